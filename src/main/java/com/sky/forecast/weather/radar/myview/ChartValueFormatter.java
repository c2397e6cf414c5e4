/*
 * Supplies the text drawn above each chart point: the value rounded to a whole number, with a
 * degree sign after it.
 */
package com.sky.forecast.weather.radar.myview;

import android.content.Context;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Labels each point of a temperature chart with its whole degrees, e.g. 21.6 shows as "22°".
 * The values arrive already in the unit the user chose.
 */
public class ChartValueFormatter implements IValueFormatter {
    private Context context;

    public ChartValueFormatter(Context context) {
        this.context = context;
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        // Math.round on a float rounds half up, so 21.5 gives "22°" and -21.5 gives "-21°".
        return Math.round(value) + "°";
    }
}
