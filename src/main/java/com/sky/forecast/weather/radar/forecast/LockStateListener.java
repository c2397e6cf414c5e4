package com.sky.forecast.weather.radar.forecast;

/**
 * Told when the lock screen is switched on or off; source names where the switch was made.
 */
public interface LockStateListener {
    void onLockStateChanged(boolean isActivated, String source);
}
