/*
 * Enumerates the wind speed units, each carrying a short code string, and turns them into display
 * names through WeatherUtils.getUnitName.
 */
package com.sky.forecast.weather.radar.datamodel;

import android.content.Context;

import com.sky.forecast.weather.radar.units.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum WindSpeed {
    Mph("Mph"),
    Kmh("Kmh"),
    Ms("Ms"),
    Knot("Knot"),
    Fts("Fts");

    protected String value;

    public String getValue() {
        return value;
    }

    WindSpeed(String value) {
        this.value = value;
    }

    /**
     * Walks values() in declaration order, so list index equals ordinal: index 0 is the name for
     * Mph, index 1 for Kmh, up to index 4 for Fts.
     */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (WindSpeed unit : WindSpeed.values()) {
            list.add(WeatherUtils.getUnitName(context, unit));
        }
        return list;
    }
}
