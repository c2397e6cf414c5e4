/*
 * Contract for the radar screen: receives unit settings, shows an address, and accepts radar-type
 * choices.
 */
package com.sky.forecast.weather.radar.screens.radar;

import com.sky.forecast.weather.radar.base.MvpView;
import com.sky.forecast.weather.radar.datamodel.AppSettings;

public interface RadarView extends MvpView, RadarTypeListener {
    void onSettingsLoaded(AppSettings appSettings);
    void showAddress(String address);
}
