/*
 * Enumerates the precipitation units, each carrying a short code string, and turns them into
 * display names through WeatherUtils.getUnitName.
 */
package com.sky.forecast.weather.radar.datamodel;

import android.content.Context;

import com.sky.forecast.weather.radar.units.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Precipitation {
    mm("mm"),
    in("in");

    protected String value;

    public String getValue() {
        return value;
    }

    Precipitation(String value) {
        this.value = value;
    }

    /**
     * Walks values() in declaration order, so list index equals the constant's ordinal: index 0 is
     * the name for mm and index 1 the name for in.
     */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (Precipitation unit : Precipitation.values()) {
            list.add(WeatherUtils.getUnitName(context, unit));
        }
        return list;
    }
}
