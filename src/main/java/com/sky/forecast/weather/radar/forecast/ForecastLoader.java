package com.sky.forecast.weather.radar.forecast;

import com.sky.forecast.weather.radar.internet.RequestCallback;

/**
 * The presenter a forecast page is created with; results go back through the page's
 * RequestCallback.
 */
public class ForecastLoader {
    private RequestCallback callback;

    public ForecastLoader(RequestCallback callback) {
        this.callback = callback;
    }
}
