/*
 * Describes one radar option with a title, a type string and two int icon values, icon and
 * iconActive, all supplied by the constructor.
 */
package com.sky.forecast.weather.radar.datamodel.radar;

public class RadarType {
    public String title = "";
    public String type = "";
    public int icon = 0;
    public int iconActive = 0;

    public RadarType(String title, String type, int icon, int iconActive) {
        this.title = title;
        this.type = type;
        this.icon = icon;
        this.iconActive = iconActive;
    }
}
