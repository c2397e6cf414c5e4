/*
 * Android home-screen widget provider that shows a saved location's address, the device date and
 * time, and the current weather summary, icon and temperature. onUpdate reads the time-format and
 * unit preferences into fields, then calls updateWidget for each widget id. updateWidget pushes an
 * empty layout when there is no address; otherwise it starts a WeatherLoadTask that fetches
 * weather off the main thread and hands the result to bindWidgetViews. bindWidgetViews uses the
 * current conditions or a matching hourly entry, and requests a WidgetSer refresh when data is
 * missing or stale. Taps on the widget come back through onReceive as broadcasts built by
 * buildActionIntent, and refresh state is shared through WidgetCache.
 */
package com.sky.forecast.weather.radar.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.sky.forecast.weather.radar.units.DateFormatter;
import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.sky.forecast.weather.radar.datamodel.weather.DataHour;
import com.sky.forecast.weather.radar.datamodel.weather.WeatherEntity;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.screens.SettingScreen;
import com.sky.forecast.weather.radar.services.WidgetSer;
import com.urapps.weather.forecast.apps.free.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class NewWidgetProviderTrans extends AppWidgetProvider {

    /**
     * Either "C" or "F", set by loadUnitPreferences and read in bindWidgetViews; it stays "C"
     * until preferences are loaded.
     */
    private String temperatureUnit = "C";
    /**
     * Either "12h" or "24h", chosen by loadUnitPreferences; any value other than "12h" makes the
     * 24-hour pattern be used.
     */
    private String timeFormat = "12h";

    private WidgetAddressManager addressManager;
    /**
     * Holds only the most recent task, so a running task for another widget is replaced here
     * without being cancelled.
     */
    private WeatherLoadTask loadTask = null;

    /**
     * Captures everything bindWidgetViews needs, so the background fetch and the main-thread
     * binding can run as one unit per widget.
     */
    private class WeatherLoadTask extends AsyncTask<String, Boolean, WeatherEntity> {

        private Context context;
        private AppWidgetManager manager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public WeatherLoadTask(Context context, AppWidgetManager manager, int widgetId, RemoteViews views, Address address, String locationKey) {
            this.context = context;
            this.manager = manager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // The params passed to execute are ignored; a null result is handled in
            // bindWidgetViews by showing placeholders and requesting a refresh.
            return addressManager.fetchWeather(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity entity) {
            // Runs on the main thread and only when the task was not cancelled, because AsyncTask
            // calls onCancelled instead for cancelled tasks.
            bindWidgetViews(context, manager, widgetId, views, address, locationKey, entity);
        }
    }

    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    public void updateWidget(Context context, AppWidgetManager manager, int widgetId) {
        if (addressManager == null) {
            addressManager = new WidgetAddressManager();
        }

        preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        // A null address means the widget has no location yet and gets the empty layout.
        Address address = addressManager.loadAddress(context, 0, widgetId);

        // Created before the null check but only passed on in the branch that has an address.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_new_trans_layout);
        if (address == null) {
            manager.updateAppWidget(widgetId, buildEmptyViews(context, widgetId));
        } else {
            // This key is later checked against WidgetCache.refreshingAddressIds, so it has to be
            // built the same way as the keys stored there.
            String locationKey = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            // Starting a load cancels the previous task for the same widget.
            if (loadTask != null && loadTask.widgetId == widgetId) {
                loadTask.cancel(true);
            }
            loadTask = new WeatherLoadTask(context, manager, widgetId, views, address, locationKey);
            loadTask.execute("");
        }
    }

    /**
     * Fills the views in a fixed order: date, time and address first, then weather or
     * placeholders, then click intents and refresh-icon visibility, and finally pushes them with
     * updateAppWidget.
     */
    private void bindWidgetViews(Context context, AppWidgetManager manager, int widgetId, RemoteViews views, Address address, String locationKey, WeatherEntity entity) {
        boolean needRefresh = false;
        String pattern = "EEE";
        // Produces the weekday in the "EEE" pattern followed by the formatted current date, joined
        // by a space.
        String dayText = DateFormatter.formatCurrentWithPattern(context, pattern);
        dayText += " " + DateFormatter.formatCurrentDate(context);

        // Offset in milliseconds including daylight saving; for example a raw offset of 3,600,000
        // plus 3,600,000 DST savings gives 7,200,000.
        int deviceOffset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()))
            deviceOffset += TimeZone.getDefault().getDSTSavings();

        String deviceTime = DateFormatter.formatNow(deviceOffset, "HH:mm");
        if (timeFormat.equals("12h")) {
            deviceTime = DateFormatter.formatNow(deviceOffset, "hh:mm a");
        }

        views.setTextViewText(R.id.tv_date_time, deviceTime);
        views.setTextViewText(R.id.tv_day_widget, dayText);
        // Set before the weather branch so the address still shows when no hourly entry matches.
        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());

        if (entity != null) {
            int gmtOffset = 0;
            try {
                // Converts an hour offset string to milliseconds, so "5.5" gives 5.5 × 60 × 60 ×
                // 1000 = 19,800,000; if parsing fails, it stays 0.
                gmtOffset = (int) (( (Float.parseFloat(entity.getOffset()) * 60) *60f) * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            // Any value other than deviceOffset is replaced, so every hour key below is computed
            // with the device's offset.
            if (gmtOffset != deviceOffset) {
                gmtOffset = deviceOffset;
            }

            String localTime = DateFormatter.formatNow(gmtOffset, "HH:mm");
            if (timeFormat.equals("12h")) {
                localTime = DateFormatter.formatNow(gmtOffset, "hh:mm a");
            }

            // A "yyMMddHH" key compares instants by clock hour only: two times in the same hour
            // give equal strings, and times in different hours give different strings.
            String nowHourKey = DateFormatter.formatNow(gmtOffset, "yyMMddHH");
            // The entity times are in seconds, so they are multiplied by 1000 before formatting.
            String currentHourKey = DateFormatter.formatWithOffset(entity.getCurrently().getTime() * 1000L, gmtOffset, "yyMMddHH");

            // The current conditions are used only when they fall in the same hour as now;
            // otherwise the hourly list is searched.
            if(currentHourKey != null && nowHourKey.equals(currentHourKey)){
                views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.getLocalizedSummary(entity.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconRes(entity.getCurrently().getIcon()));

                if (temperatureUnit.equals("C")) {
                    // Temperatures are stored in Fahrenheit; for Celsius the value is rounded,
                    // converted and then rounded again.
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(entity.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(entity.getCurrently().getTemperature()));
                    views.setTextViewText(R.id.tv_temperature_type, "O F");
                }
            } else {
                // Linear scan for the first hourly entry whose hour key equals the current hour;
                // null entries are skipped.
                ArrayList<DataHour> dataHourList = entity.getHourly().getData();
                DataHour dataHourS = null;
                boolean hourFound = false;

                int k=0;
                while (k < dataHourList.size()) {
                    DataHour dh = dataHourList.get(k);
                    if (dh != null) {
                        String hourKey = DateFormatter.formatWithOffset(dh.getTime() * 1000L, gmtOffset, "yyMMddHH");
                        if (nowHourKey.equals(hourKey)) {
                            dataHourS = dh;
                            hourFound = true;
                            break;
                        }
                    }
                    k++;
                }

                // When no hour matches, only the date, time and address set earlier are updated.
                if (hourFound) {
                    views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.getLocalizedSummary(dataHourS.getSummary(), context));
                    views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconRes(dataHourS.getIcon()));

                    if (temperatureUnit.equals("C")) {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(dataHourS.getTemperature()))));
                        views.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(dataHourS.getTemperature()));
                        views.setTextViewText(R.id.tv_temperature_type, "O F");
                    }
                }

                // Only in the hourly branch: once the data is at least INTERVAL_HALF_HOUR
                // (1,800,000 ms) old, a refresh is requested for this address.
                if (System.currentTimeMillis() - entity.getUpdatedTime() >= AlarmManager.INTERVAL_HALF_HOUR) {
                    requestRefresh(context, address, null);
                }
            }
        } else {

            // Missing weather triggers a refresh only if this location key is not already being
            // refreshed, which avoids duplicate requests; needRefresh then forces the spinner on.
            if (!WidgetCache.refreshingAddressIds.contains(locationKey)) {
                requestRefresh(context, address, null);
                needRefresh = true;
            }

            views.setTextViewText(R.id.tv_address_widget, "--");
            views.setTextViewText(R.id.tv_summary_widget, "--");
            // An empty icon code is passed so the placeholder state gets whatever icon
            // getWeatherIconRes returns for it.
            views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconRes(""));
            views.setTextViewText(R.id.tv_temperature_widget, "");
            views.setTextViewText(R.id.tv_temperature_type, "");
        }

        // set click actions for next, previous and refresh
        PendingIntent pendingIntentNext = buildActionIntent(context, widgetId, "WIDGET_NEXT");
        // Each action gets its own PendingIntent, because buildActionIntent puts the action and
        // widget id into the intent action.
        PendingIntent pendingIntentPrevious = buildActionIntent(context, widgetId, "WIDGET_PREVIOUS");
        PendingIntent pendingRefresh = buildActionIntent(context, widgetId, "WIDGET_REFRESH");
        views.setOnClickPendingIntent(R.id.iv_next_widget, pendingIntentNext);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, pendingIntentPrevious);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingRefresh);

        // Next and previous keep their click intents but are hidden in this layout.
        views.setViewVisibility(R.id.iv_next_widget, View.GONE);
        views.setViewVisibility(R.id.iv_previous_widget, View.GONE);

        DebugLog.loge("isWidgetRefreshing: "+WidgetCache.isRefreshing(widgetId));
        // Shows either the static refresh icon or its animation, depending on whether WidgetCache
        // marks this widget as refreshing.
        if (WidgetCache.isRefreshing(widgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Checked after the cache state so a refresh started above shows the animation even before
        // WidgetCache records it.
        if (needRefresh) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intent = new Intent(context, SettingScreen.class);
        // Intent equality ignores extras, so the widget id is used as the action; with request
        // code 0 and FLAG_UPDATE_CURRENT this keeps each widget's settings intent separate.
        intent.setAction(String.valueOf(widgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.ll_widget, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        manager.updateAppWidget(widgetId, views);
    }

    public void loadUnitPreferences(Context context) {
        // The flags are stored as strings, and parseBoolean gives false for null or anything other
        // than "true", so missing keys mean 24-hour time and Celsius.
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context))) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    /**
     * Layout for a widget with no address: it shows only the date and time, and tapping it opens
     * settings with the widget id as an extra.
     */
    public RemoteViews buildEmptyViews(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_empty_layout);
        String pattern = "EEE";
        String dayText = DateFormatter.formatCurrentWithPattern(context, pattern);
        dayText += " " + DateFormatter.formatCurrentDate(context);
        views.setTextViewText(R.id.tv_day_widget_empty, dayText);

        if (timeFormat.equals("12h")) {
            // Unlike bindWidgetViews, this formats the current millis through UtilsLib without an
            // explicit offset.
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent intent = new Intent(context, SettingScreen.class);
        intent.setAction(String.valueOf(widgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }

    private PendingIntent buildActionIntent(Context context, int widgetId, String action) {
        // Targets this provider class, so taps come back to onReceive; for example widget 42's
        // next button gets the action "WIDGET_NEXT42", while the plain action goes in the extra
        // that onReceive reads.
        Intent intent = new Intent(context, getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra("com.urapps.weather.forecast.apps.freeWIDGET_ACTION", action);
        intent.setAction(action + String.valueOf(widgetId));

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Binding passes the address with a null id, and the refresh tap passes a null address with
     * the cached address key as the id.
     */
    public void requestRefresh(Context context, Address address, String id) {
        Intent intent = new Intent(context, WidgetSer.class);
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", address);
        intent.putExtra("ADDRESS_ENTITY_ID", id);
        WidgetSer.startWork(context, intent);
    }

    @Override
    public void onEnabled(Context context) {
        // Starts WidgetSer when the widget is enabled; any exception from starting it is ignored.
        super.onEnabled(context);
        try {
            Intent intent = new Intent(context, WidgetSer.class);
            WidgetSer.startWork(context, intent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDisabled(Context context) {
        try {
            // Clears widget cache state and stops WidgetSer if it is running, before delegating to
            // the superclass.
            WidgetCache.clearAll(context);

            if (WeatherUtils.isServiceRunning(context, WidgetSer.class)) {
                Intent intent = new Intent(context, WidgetSer.class);
                context.stopService(intent);
            }
        } catch (Exception e) {
        }

        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Preferences are read once for the whole batch, and each widget is wrapped in its own try
        // so one failure does not stop the rest.
        loadUnitPreferences(context);
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first so standard widget broadcasts still reach onUpdate, onEnabled and
        // onDisabled; custom actions are recognised only by the extra read below.
        super.onReceive(context, intent);
        if (intent == null) return;
        if (intent.getExtras() == null) return;

        String action = "";
        // Stays -1 when the intent carries no widget id extra.
        int appWidgetId = -1;
        Bundle extras = intent.getExtras();
        if (extras.containsKey("com.urapps.weather.forecast.apps.freeWIDGET_ACTION")) {
            action = String.valueOf(extras.getString("com.urapps.weather.forecast.apps.freeWIDGET_ACTION", ""));
        }

        if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Broadcasts without the custom action extra, such as the standard update broadcasts, stop
        // here.
        if (action.isEmpty()) return;

        DebugLog.loge("[" + appWidgetId + "]: " + action);

        if (addressManager == null) {
            addressManager = new WidgetAddressManager();
        }

        if (action.equals("WIDGET_NEXT")) {
            addressManager.showNextAddress(context, appWidgetId);
        }

        if (action.equals("WIDGET_PREVIOUS")) {
            addressManager.showPreviousAddress(context, appWidgetId);
        }

        if (action.equals("WIDGET_REFRESH")) {
            // The refresh tap drops the widget's address key from the refreshing set, stores it
            // again for the widget, clears the weather cache, and requests a refresh by that key.
            String address = WidgetCache.getWidgetAddress(context, appWidgetId);
            if (WidgetCache.refreshingAddressIds.contains(address)) {
                WidgetCache.refreshingAddressIds.remove(address);
            }
            WidgetCache.setWidgetAddress(appWidgetId, address);
            WeatherUtils.clearWeatherCache(context);
            requestRefresh(context, null, address);
        }
    }
}
