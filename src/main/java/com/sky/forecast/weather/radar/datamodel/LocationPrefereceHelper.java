/*
 * Saves and reads one integer position through PreferenceHelper under the fixed key "POSITION", so
 * a value passed to the setter is what the getter later returns.
 */
package com.sky.forecast.weather.radar.datamodel;

import android.content.Context;

import com.sky.forecast.weather.radar.db.PreferenceHelper;

public class LocationPrefereceHelper {
    private final static String POSITION_TAG = "POSITION";

    public void setLocationPosition(int position, Context context) {
        PreferenceHelper.saveIntSPR(POSITION_TAG, position, context);
    }

    public int getLocationPosition(Context context) {
        return PreferenceHelper.getIntSPR(POSITION_TAG, context);
    }
}
