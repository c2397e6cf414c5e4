package com.sky.forecast.weather.radar.screens.radar.dropmenu;

import com.sky.forecast.weather.radar.datamodel.radar.RadarType;

/**
 * This interface handle event when click drop down view
 */
public interface DropMenuListener {
    /**
     * Called with the RadarType of the tapped drop menu entry.
     */
    void onRadarTypeSelected(RadarType radarType);
}
