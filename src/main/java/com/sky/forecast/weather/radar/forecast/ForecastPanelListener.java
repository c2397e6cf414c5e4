package com.sky.forecast.weather.radar.forecast;

import android.view.View;

/**
 * Told when a touch starts on a horizontally scrolling panel, so the pager around it can stop
 * taking the gesture.
 */
public interface ForecastPanelListener {
    void onForecastPanelTouch(View view, int position);
}
