/*
 * Pairs a temperature unit string with a wind speed unit string; the no-argument constructor keeps
 * the defaults "C" and "Kmh".
 */
package com.sky.forecast.weather.radar.datamodel;

public class AppSettings {

    public String temperature = "C";
    public String windSpeed = "Kmh";

    public AppSettings() {
    }

    public AppSettings(String temperature, String windSpeed) {
        this.temperature = temperature;
        this.windSpeed = windSpeed;
    }
}
