/*
 * Reads and writes the weather-news settings in shared preferences and keeps the news alarm in
 * step with the enabled flag. setNewsEnabled is the only method with effects beyond storage: it
 * also posts an event and schedules or cancels the alarm.
 */
package com.sky.forecast.weather.radar.dailynoti;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sky.forecast.weather.radar.datamodel.Event;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.utility.UtilsLib;

import org.greenrobot.eventbus.EventBus;

public class WeatherNewsHelper {
    private static String prefsName = "FLAG_SHOW_WEATHER_NEWS_KEY";

    public static void markNewsShownToday(Context context) {
        // Only the day is kept, so repeated calls on one day store the same text; commit writes
        // synchronously.
        String today = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy");
        SharedPreferences.Editor editor = context.getSharedPreferences(WeatherNewsHelper.prefsName , Context.MODE_PRIVATE).edit();
        editor.putString("com.utilityFLAG_SHOW_WEATHER_NEWS", today);
        editor.commit();
    }

    public static void incrementTurnOffCount(Context context) {
        int currentCount = PreferenceHelper.getIntSPR("com.utilityCOUNT_TURN_OFF_DESCRIPTION", context, 0);
        PreferenceHelper.saveIntSPR("com.utilityCOUNT_TURN_OFF_DESCRIPTION", currentCount + 1, context);
    }

    public static boolean canShowDescription(Context context) {
        // Ten increments hide the description: a count of 9 returns true, and a count of 10
        // returns false.
        return PreferenceHelper.getIntSPR("com.utilityCOUNT_TURN_OFF_DESCRIPTION", context, 0) < 10;
    }

    /**
     * True to show weather news, otherwise false.
     * @param enabled
     */
    public static void setNewsEnabled(Context context, boolean enabled) {
        new PreferenceHelper().saveBooleanSPR("com.utilitySHOW_WEATHER_NEWS_ENABLE", enabled, context);
        // The event is posted after saving, so subscribers that read isNewsEnabled see the new
        // value.
        EventBus.getDefault().post(Event.WEATHER_NEWS_STATUS_CHANGED);
        if (enabled) {
            WeatherUtils.scheduleWeatherNewsAlarm(context);
        } else {
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent intentAlarm = new Intent(context, ScreenStatusReceiver.class);
            // cancel removes only an alarm whose PendingIntent matches this one: a broadcast to
            // ScreenStatusReceiver with request code 1.
            PendingIntent broadcastAlarm = PendingIntent.getBroadcast(context, 1, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(broadcastAlarm);
        }
    }

    /**
     * Defaults to true, so the news stays on until it is turned off.
     */
    public static boolean isNewsEnabled(Context context) {
        return new PreferenceHelper().getBooleanSPR("com.utilitySHOW_WEATHER_NEWS_ENABLE",
                context, true);
    }

}
