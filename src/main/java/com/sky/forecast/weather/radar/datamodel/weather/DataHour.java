package com.sky.forecast.weather.radar.datamodel.weather;

/**
 * One hour of the forecast: the fields and units of Currently. Lists of hours go into Bundles, so it
 * is Serializable.
 */
public class DataHour extends Currently {
}
