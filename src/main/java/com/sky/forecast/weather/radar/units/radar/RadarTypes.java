/*
 * Maps a caller's layer type onto one of the repository's keys and derives that layer's title and
 * display unit from it. getOverlayName is the single point of resolution: every other method goes
 * through it, so unknown input always falls back to the rain layer. The unit comes from saved
 * preferences and becomes a URL-encoded query fragment for the radar page.
 */
package com.sky.forecast.weather.radar.units.radar;

import android.content.Context;

import com.sky.forecast.weather.radar.datamodel.radar.RadarType;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.units.WeatherUtils;

/**
 * Radar layer names, titles and the units the page shows them in. Types are matched ignoring
 * case; an unknown or empty type stands for the default layer.
 */
public class RadarTypes {
    /**
     * Must equal a key present in RadarTypeRepository's list. Otherwise getTitle finds no match
     * for the fallback and returns "".
     */
    public static final String DEFAULT_TYPE = "rain";

    /**
     * Returns the list's own spelling, so "WIND" becomes "wind". A null, empty or unlisted type
     * matches nothing, because equalsIgnoreCase(null) is false, and yields DEFAULT_TYPE. The
     * result is therefore never null.
     */
    public static String getOverlayName(String type) {
        for (RadarType radarType : RadarTypeRepository.getRadarTypes(null)) {
            if (radarType.type.equalsIgnoreCase(type)) {
                return radarType.type;
            }
        }
        return DEFAULT_TYPE;
    }

    public static String getTitle(Context context, String type) {
        // Resolving first makes an unknown type show the Rain title rather than nothing. The exact
        // equals below is enough because overlayName already uses the list's spelling.
        String overlayName = getOverlayName(type);
        for (RadarType radarType : RadarTypeRepository.getRadarTypes(context)) {
            if (radarType.type.equals(overlayName)) {
                return radarType.title;
            }
        }
        return "";
    }

    /**
     * The unit the layer is shown in, following the app's settings; "" for a layer without one.
     */
    public static String getMetric(Context context, String type) {
        // Switching on the resolved name is never null-unsafe, and it sees only canonical keys.
        // "clouds" has no unit and reaches default.
        switch (getOverlayName(type)) {
            case "temp":
                return WeatherUtils.isFahrenheit(context) ? "°F" : "°C";
            case "wind":
                // Stored choice 0 gives km/h and 1 gives mph. Any other stored value, such as 2,
                // gives m/s.
                int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
                if (windSpeedUnit == 0) {
                    return "km/h";
                } else if (windSpeedUnit == 1) {
                    return "mph";
                }
                return "m/s";
            case "rain":
                // Rain and snow share one precipitation preference. With 0, rain shows mm and snow
                // shows cm; any other value shows inches for both.
                return PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0) == 0 ? "mm" : "in";
            case "snow":
                return PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0) == 0 ? "cm" : "in";
            default:
                return "";
        }
    }

    /**
     * The part of the page URL after the overlay: the layer's unit, e.g. "&metric=km%2Fh"; "" for
     * a layer without one.
     */
    public static String getOverlayParams(Context context, String type) {
        String metric = getMetric(context, type);
        if (metric.isEmpty()) {
            return "";
        }
        return "&metric=" + WeatherUtils.encodeQuery(metric);
    }
}
