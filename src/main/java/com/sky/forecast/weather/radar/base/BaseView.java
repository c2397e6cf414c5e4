package com.sky.forecast.weather.radar.base;

/**
 * View contract implemented by the base activity.
 */
public interface BaseView extends MvpView {
    default void showLoading() {
    }

    default void hideLoading() {
    }
}
