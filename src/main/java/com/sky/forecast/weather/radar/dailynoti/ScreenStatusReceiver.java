package com.sky.forecast.weather.radar.dailynoti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.MyJobIntentService;

import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.internet.BaseApplication;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;

/**
 * Receiver that starts the news overlay activity unless the checks below stop it.
 */
public class ScreenStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        String alarmClockExtra = bundle.getString("seAlarmClock");
        DebugLog.loge("action: " + action);
        DebugLog.loge("alarmClockExtra: " + alarmClockExtra);

        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn;
        // Nothing is shown while BaseApplication.isEnabled() returns true.
        boolean isMainScreenInFront = BaseApplication.isEnabled();

        // isInteractive is available from KITKAT_WATCH on; older devices use isScreenOn.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = pm.isInteractive();
        } else {
            isScreenOn = pm.isScreenOn();
        }
        if (isMainScreenInFront) {
            return;
        }

        PreferenceHelper preferenceHelper = new PreferenceHelper();
        // The same key and default as WeatherNewsHelper.isNewsEnabled. With the news turned off,
        // nothing is shown.
        boolean isNewsEnabled = preferenceHelper.getBooleanSPR("com.utilitySHOW_WEATHER_NEWS_ENABLE", context, true);
        if (!isNewsEnabled) {
            return;
        }
        showNewsDialog(context);


    }

    /**
     * Without overlay permission the feature is switched off instead, which also cancels its
     * alarm. Before Android O the news is fetched and shown by FetchWeatherService in a system
     * alert dialog; from O on, where only overlay windows may be added, by the overlay activity.
     */
    public void showNewsDialog(Context context) {
        if (RuntimePermissions.checkOverlayPermission(context)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                MyJobIntentService.enqueueWork(context, FetchWeatherService.class, FetchWeatherService.jobId, new Intent());
                return;
            }
            Intent intent = new Intent(context, NewsDialogScreen.class);
            // NEW_TASK is required when starting an activity from a receiver's context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            WeatherNewsHelper.setNewsEnabled(context, false);
        }
    }

}
