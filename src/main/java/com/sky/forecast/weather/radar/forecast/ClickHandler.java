package com.sky.forecast.weather.radar.forecast;

import android.view.View;

/**
 * Receives clicks on the forecast panels and on the lock screen's buttons.
 */
public interface ClickHandler {
    void onForecastPanelClick(View view, boolean isClosed);
}
