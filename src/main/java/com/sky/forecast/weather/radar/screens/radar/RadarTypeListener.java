/*
 * Callback through which a chosen radar type is reported to the receiver.
 */
package com.sky.forecast.weather.radar.screens.radar;

import com.sky.forecast.weather.radar.datamodel.radar.RadarType;

public interface RadarTypeListener {
    void onRadarTypeSelected(RadarType radarType);
}
