/*
 * Holds the address and coordinates given by the radar screen and, on start(), pushes unit
 * settings and the address to whichever view is attached. Settings come first: the temperature
 * unit from WeatherUtils and the wind unit from shared preferences are wrapped in an AppSettings
 * and delivered only when a view exists. attachView must precede start(), otherwise
 * showCurrentAddress hits a null view and only logs.
 */
package com.sky.forecast.weather.radar.screens.radar;

import android.content.Context;

import com.sky.forecast.weather.radar.base.BasePresenter;
import com.sky.forecast.weather.radar.datamodel.AppSettings;
import com.sky.forecast.weather.radar.datamodel.WindSpeed;
import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.utility.DebugLog;
import com.utility.SharedPreference;

public class RadarPresenter extends BasePresenter<RadarView> {
    private String address = "";
    private double latitude = 0;
    private double longitude = 0;
    private int zoom = 0;
    private AppSettings settings;
    private String temperatureUnit = "";
    private String windSpeedUnit = "";
    private Context context;

    /**
     * The Double arguments are unboxed into primitive fields, so passing null for either
     * coordinate throws NullPointerException here.
     */
    RadarPresenter(Context context, String address, Double latitude, Double longitude) {
        this.context = context;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    void start() {
        loadAppSettings();
        showCurrentAddress();
    }

    private void showCurrentAddress() {
        try {
            // A null address skips the update; a missing view throws, and the exception is caught
            // and logged.
            if (address != null) {
                getView().showAddress(address);
            }
        } catch (Exception exception) {
            DebugLog.loge(exception);
        }
    }

    private void loadAppSettings() {
        if (WeatherUtils.isFahrenheit(context)){
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }

        // With no stored value, the Kmh constant's string form is used as the wind unit.
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        settings = new AppSettings(temperatureUnit, windSpeedUnit);

        if (getView() != null) {
            getView().onSettingsLoaded(settings);
        }
    }
}
