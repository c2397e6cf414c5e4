package com.sky.forecast.weather.radar.base;

/**
 * Marker interface for views attached to a {@link BasePresenter}.
 */
public interface MvpView {

}
