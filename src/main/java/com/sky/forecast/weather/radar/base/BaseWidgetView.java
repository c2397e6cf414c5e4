package com.sky.forecast.weather.radar.base;

/**
 * View contract for sub-widgets that bind themselves to a {@link BaseActivity}.
 */
public interface BaseWidgetView extends BaseView {

}
