/*
 * Builds the fixed list of radar map layers, each with a display title, the lowercase key that
 * RadarTypes matches and resolves against, and two drawable ids. The list is rebuilt on every
 * call, so callers may change their copy freely.
 */
package com.sky.forecast.weather.radar.units.radar;

import android.content.Context;

import com.sky.forecast.weather.radar.datamodel.radar.RadarType;
import com.urapps.weather.forecast.apps.free.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The map layers the radar page offers, in menu order. A type is also the layer's overlay name on
 * the page.
 */
public class RadarTypeRepository {

    /**
     * A new list on each call; the first entry is the default layer.
     */
    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> types = new ArrayList<>();
        // Entries give the title, then the key that RadarTypes compares against, then two drawable
        // ids; every layer uses the same icon for both.
        types.add(new RadarType("Rain", "rain", R.drawable.ic_w_rain, R.drawable.ic_w_rain));
        types.add(new RadarType("Wind", "wind", R.drawable.ic_w_wind, R.drawable.ic_w_wind));
        types.add(new RadarType("Temperature", "temp", R.drawable.ic_w_clear_day, R.drawable.ic_w_clear_day));
        types.add(new RadarType("Clouds", "clouds", R.drawable.ic_w_cloudy, R.drawable.ic_w_cloudy));
        types.add(new RadarType("Snow", "snow", R.drawable.ic_w_snow, R.drawable.ic_w_snow));
        return types;
    }
}
