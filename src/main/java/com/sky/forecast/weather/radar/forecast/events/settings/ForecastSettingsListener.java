package com.sky.forecast.weather.radar.forecast.events.settings;

/**
 * Called back by AdHolder.settingsBus on the main thread.
 */
public interface ForecastSettingsListener {

    /** The temperature unit changed. */
    void onSettingsChanged();
}
