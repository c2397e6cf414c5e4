package com.sky.forecast.weather.radar.forecast.events.lifecycle;

/**
 * Called back by ForecastTracker on the main thread once a minute while the home screen lives.
 */
public interface ActivityLifecycleListener {

    /** Redraws the shown clock; does nothing unless overridden. */
    default void updateCurrentTime() {
    }
}
