/*
 * Enumerates the pressure units, each carrying a short code string, and turns them into display
 * names through WeatherUtils.getUnitName.
 */
package com.sky.forecast.weather.radar.datamodel;

import android.content.Context;

import com.sky.forecast.weather.radar.units.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Pressure {
    mmHg("mmHg"),
    inHg("inHg"),
    hPa("hPa"),
    mbar("mbar");

    protected String value;

    public String getValue() {
        return value;
    }

    Pressure(String value) {
        this.value = value;
    }

    /**
     * Walks values() in declaration order, so list index equals ordinal: for example index 2 holds
     * the display name for hPa and index 3 the one for mbar.
     */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (Pressure unit : Pressure.values()) {
            list.add(WeatherUtils.getUnitName(context, unit));
        }
        return list;
    }
}
