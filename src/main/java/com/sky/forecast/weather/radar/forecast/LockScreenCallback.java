package com.sky.forecast.weather.radar.forecast;

/**
 * Implemented by the lock-screen window for the pages it shows.
 */
public interface LockScreenCallback {
    /** The unlock bar was slid to its end: the lock screen closes. */
    void onUnlocked();

    /** A drag started on the unlock bar: the pager must not take the gesture. */
    void disallowInterception();
}
