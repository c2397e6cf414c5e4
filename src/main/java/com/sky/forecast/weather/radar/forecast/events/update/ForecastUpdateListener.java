package com.sky.forecast.weather.radar.forecast.events.update;

/**
 * Called back by ForecastEventBus on the main thread. Both do nothing unless overridden.
 */
public interface ForecastUpdateListener {

    /** New weather was stored, or the time format changed: forecasts are drawn again. */
    default void onForecastUpdated() {
    }

    /** The location or the address list changed, or the distance unit changed. */
    default void onLocationChanged() {
    }
}
