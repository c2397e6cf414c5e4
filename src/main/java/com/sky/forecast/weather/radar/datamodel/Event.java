/*
 * Lists app events; its single constant signals that the weather news status changed.
 */
package com.sky.forecast.weather.radar.datamodel;

public enum Event {
    WEATHER_NEWS_STATUS_CHANGED,
}
