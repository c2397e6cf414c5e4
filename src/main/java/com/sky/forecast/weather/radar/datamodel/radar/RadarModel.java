/*
 * Holds a minimum and a maximum temperature as whole numbers, both set only through the
 * constructor.
 */
package com.sky.forecast.weather.radar.datamodel.radar;

public class RadarModel {
    public int minTemperature;
    public int maxTemperature;

    public RadarModel(int minTemperature, int maxTemperature) {
        this.minTemperature = minTemperature;
        this.maxTemperature = maxTemperature;
    }
}
