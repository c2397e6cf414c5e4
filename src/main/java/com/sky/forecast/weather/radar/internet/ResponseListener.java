/*
 * Receives a request's outcome as a success flag and an untyped result.
 */
package com.sky.forecast.weather.radar.internet;

public interface ResponseListener {
    void onResult(boolean isSuccess, Object result);
}
