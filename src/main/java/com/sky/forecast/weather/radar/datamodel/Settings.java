/*
 * Serializable bundle of display options: switches for 12-hour time, Fahrenheit, kilometres, lock
 * screen and two notification kinds, plus three unit choices stored as integers.
 */
package com.sky.forecast.weather.radar.datamodel;

import java.io.Serializable;

public class Settings implements Serializable {
    public boolean isTimeFormat12 = false;
    public boolean isTemperatureF = false;
    public boolean isDistanceKm = true;
    public boolean isLockScreen = false;
    public boolean isDailyNotification = false;
    public boolean isOngoingNotification = false;
    public int precipitationUnit = 0;
    public int windSpeedUnit = 0;
    /**
     * Starts at 1, whereas the precipitation and wind speed choices start at 0.
     */
    public int pressureUnit = 1;
}
