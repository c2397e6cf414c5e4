/*
 * Logs a tick message and calls WeatherUtils.updateWidgets for every broadcast it receives,
 * ignoring the intent's action and extras.
 */
package com.sky.forecast.weather.radar.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.utility.DebugLog;

public class WatchReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logd("ON_TICKK");
        WeatherUtils.updateWidgets(context);
    }

}
