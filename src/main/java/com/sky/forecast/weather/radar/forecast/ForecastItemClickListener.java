package com.sky.forecast.weather.radar.forecast;

import android.view.View;

/**
 * Receives a click on one row of a list: a day, an hour or an address.
 */
public interface ForecastItemClickListener {
    void onItemClick(View view, int position, boolean longClick);
}
