/*
 * Draws a weather widget for the address WidgetAddressManager picks, loading cached weather on an
 * AsyncTask and binding it into RemoteViews on the main thread. onUpdate reads the clock and unit
 * preferences once, then for each widget shows an empty layout or starts a load whose result goes
 * to bindWeatherViews. That method shows the current reading, or the hourly entry for the present
 * hour when the reading is from another hour. It starts WidgetNocolorSer when data is missing or
 * stale. Next, previous and refresh buttons broadcast back here, and onReceive routes them by an
 * action extra.
 */
package com.sky.forecast.weather.radar.widget;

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
import com.sky.forecast.weather.radar.services.WidgetNocolorSer;
import com.urapps.weather.forecast.apps.free.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProviderTrans extends AppWidgetProvider {

    /**
     * Either "C" or "F" after loadPreferences; bindWeatherViews treats any value other than "C" as
     * Fahrenheit.
     */
    private String temperatureUnit = "C";
    /**
     * Either "12h" or "24h" after loadPreferences; only "12h" selects the hh:mm a pattern.
     */
    private String timeFormat = "12h";
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Last load started by this provider instance. updateWidget cancels it only when it belongs to
     * the same widget id, so loads for different widgets in one onUpdate pass all run.
     */
    private WeatherLoadTask weatherLoadTask = null;
    private WidgetAddressManager widgetAddressManager;

    /**
     * Reads the widget's weather off the main thread and hands it to bindWeatherViews on the main
     * thread, carrying every argument that call needs. A cancelled task does not reach
     * onPostExecute, so its views are never pushed.
     */
    private class WeatherLoadTask extends AsyncTask<String, WeatherEntity, WeatherEntity> {
        private Context context;
        private AppWidgetManager manager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String addressId;

        public WeatherLoadTask(Context context, AppWidgetManager manager, int widgetId, RemoteViews views, Address address, String addressId) {
            super();
            this.context = context;
            this.manager = manager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.addressId = addressId;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // The string parameters are ignored; the task gets all its inputs through the
            // constructor.
            return loadWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            showWeather(result);
        }

        protected WeatherEntity loadWeather(String... params) {
            return widgetAddressManager.fetchWeather(context, addressId);
        }

        protected void showWeather(WeatherEntity weatherEntity) {
            bindWeatherViews(context, manager, widgetId, views, address, addressId, weatherEntity);
        }
    }

    public void updateWidget(Context context, AppWidgetManager manager, int appWidgetId) {
        if (widgetAddressManager == null) {
            widgetAddressManager = new WidgetAddressManager();
        }
        preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        // Always asks for list position 0. A null result means the address list is empty or the
        // first address has no coordinates yet, and the widget then gets the empty layout.
        Address address = widgetAddressManager.loadAddress(context, 0, appWidgetId);

        // This layout object travels into the task, and bindWeatherViews fills it in once the
        // weather has loaded.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_trans_layout);
        if (address == null) {
            views = buildEmptyViews(context, appWidgetId);
            manager.updateAppWidget(appWidgetId, views);
            return;
        }

        // Same coordinate key that WidgetAddressManager saves and that the weather lookup and the
        // refreshing list use.
        String addressId = WeatherUtils.buildLocationKey(
                address.getGeometry().getLocation().getLat(),
                address.getGeometry().getLocation().getLng());

        // Cancels a load this instance started earlier for this widget so an older result cannot
        // overwrite a newer one.
        if (weatherLoadTask != null && weatherLoadTask.widgetId == appWidgetId) weatherLoadTask.cancel(true);
        weatherLoadTask = new WeatherLoadTask(context, manager, appWidgetId, views, address, addressId);
        weatherLoadTask.execute("");

    }

    /**
     * Fills the header with the date, time and address, then the weather part, the button intents
     * and the refresh indicator. The finished views are pushed to the widget in the last call, and
     * nothing shows before it.
     */
    private void bindWeatherViews(Context context, AppWidgetManager manager, int appWidgetId, RemoteViews views, Address address, String addressId, WeatherEntity weatherEntity) {
        String day = String.format("%s %s", DateFormatter.formatCurrentWithPattern(context, "EEE"), DateFormatter.formatCurrentDate(context));
        // Device offset in milliseconds including daylight saving. A zone one hour ahead of UTC,
        // in summer with a one-hour shift, gives 3,600,000 + 3,600,000 = 7,200,000.
        int offset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            offset = offset + TimeZone.getDefault().getDSTSavings();
        }
        String timeNow24 = DateFormatter.formatNow(offset, "HH:mm");
        String timeNow12 = DateFormatter.formatNow(offset, "hh:mm a");

        views.setTextViewText(R.id.tv_date_time, timeFormat.equals("12h") ? timeNow12 : timeNow24);
        views.setTextViewText(R.id.tv_day_widget, day);
        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());


        boolean needGetWeatherData = false;
        if (weatherEntity != null) {
            int dataOffset;
            try {
                // The data offset is hours as text, so "5.5" becomes 5.5 × 3,600,000 = 19,800,000
                // ms; unparseable text counts as 0.
                dataOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60f * 60f * 1000f);
            } catch (Exception e) {
                DebugLog.loge(e);
                dataOffset = 0;
            }

            // Whichever branch runs, dataOffset ends equal to the device offset, so every time
            // formatted below is in device local time.
            boolean isDefault = false;
            if (dataOffset == offset) isDefault = true;
            if (!isDefault) {
                dataOffset = offset;
            }

            timeNow24 = DateFormatter.formatNow(dataOffset, "HH:mm");
            if (timeFormat.equals("12h")) {
                timeNow12 = DateFormatter.formatNow(dataOffset, "hh:mm a");
            }
            // Both stamps are cut to the hour, so a reading from 14:05 still counts as current at
            // 14:50 the same day, while one from 13:59 sends the code to the hourly search.
            // Reading times are multiplied by 1000 because they are in seconds.
            String dateNow = DateFormatter.formatNow(dataOffset, "yyMMddHH");
            String dataDate = DateFormatter.formatWithOffset(weatherEntity.getCurrently().getTime() * 1000L, dataOffset, "yyMMddHH");

            if (dateNow == null || dataDate == null || !dateNow.equals(dataDate)) {
                boolean hourFound = false;
                DataHour dataHour = null;

                ArrayList<DataHour> hourlyList = weatherEntity.getHourly().getData();
                // When nothing matches, dataHour is left at the last entry, so it may only be used
                // while hourFound is true.
                for (int i = 0; i < hourlyList.size(); i++) {
                    dataHour = hourlyList.get(i);
                    if (dataHour != null) {
                        String dataHourDateHour = DateFormatter.formatWithOffset(dataHour.getTime() * 1000L, dataOffset, "yyMMddHH");
                        if (dateNow.equals(dataHourDateHour)) {
                            hourFound = true;
                            break;
                        }
                    }
                }

                // When no hourly entry matches, summary, icon and temperature keep what the layout
                // defines.
                if (hourFound) {
                    views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.getLocalizedSummary(dataHour.getSummary(), context));
                    views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconRes(dataHour.getIcon()));

                    if (temperatureUnit.equals("C")) {
                        // The temperature is treated as Fahrenheit and rounded before conversion,
                        // so 71.6 becomes 72. The converted value is then rounded again to a whole
                        // number.
                        long temperatureC = Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(dataHour.getTemperature())));
                        String temperatureStr = temperatureC + "";
                        views.setTextViewText(R.id.tv_temperature_widget, temperatureStr);
                        views.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        String temperatureStr = Math.round(dataHour.getTemperature()) + "";
                        views.setTextViewText(R.id.tv_temperature_widget, temperatureStr);
                        views.setTextViewText(R.id.tv_temperature_type, "O F");
                    }
                    views.setImageViewBitmap(R.id.iv_background_widget, null);
                }

                // The stale check lives only in this branch, so a refresh for old data is
                // requested only when the current reading is from another hour. Thirty minutes is
                // 1,800,000 ms.
                long age = System.currentTimeMillis() - weatherEntity.getUpdatedTime();
                if (age >= 30 * 60 * 1000L) {
                    startRefreshService(context, address, null);
                }

            } else {
                views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.getLocalizedSummary(weatherEntity.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconRes(weatherEntity.getCurrently().getIcon()));

                if (temperatureUnit.equals("C")) {
                    long temperatureC = Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())));
                    String temperatureStr = temperatureC + "";
                    views.setTextViewText(R.id.tv_temperature_widget, temperatureStr);
                    views.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    String temperatureStr = Math.round(weatherEntity.getCurrently().getTemperature()) + "";
                    views.setTextViewText(R.id.tv_temperature_widget, temperatureStr);
                    views.setTextViewText(R.id.tv_temperature_type, "O F");
                }
                views.setImageViewBitmap(R.id.iv_background_widget, null);
            }
        } else { // no data
            // A key already in the refreshing list means a fetch is under way, so no second
            // service start is made for it.
            if (!WidgetCache.refreshingAddressIds.contains(addressId)) {
                // Forces the spinner below even when WidgetCache has not marked this widget as
                // refreshing.
                needGetWeatherData = true;
                startRefreshService(context, address, null);
            }

            views.setTextViewText(R.id.tv_address_widget, "--");
            views.setTextViewText(R.id.tv_summary_widget, "--");
            views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconRes(""));
            views.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getBackgroundResource(""));
            views.setTextViewText(R.id.tv_temperature_widget, "");
            views.setTextViewText(R.id.tv_temperature_type, "");
        }

        // Each button intent targets this class, so taps come back through onReceive.
        PendingIntent buttonSwitchNext = buildActionIntent(context, appWidgetId, "WIDGET_NEXT");
        PendingIntent buttonSwitchPrevious = buildActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
        PendingIntent buttonRefresh = buildActionIntent(context, appWidgetId, "WIDGET_REFRESH");

        views.setOnClickPendingIntent(R.id.iv_next_widget, buttonSwitchNext);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, buttonSwitchPrevious);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, buttonRefresh);

        DebugLog.loge("isWidgetRefreshing: " + WidgetCache.isRefreshing(appWidgetId));
        // The animated icon replaces the refresh button while WidgetCache marks this widget as
        // refreshing. The needGetWeatherData check after it can only switch the spinner on.
        if (WidgetCache.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        if (needGetWeatherData) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        /** Open Application **/
        Intent intent = new Intent(context, SettingScreen.class);
        // The widget id as action keeps each widget's open-app PendingIntent separate, because
        // request code 0 is shared and extras do not count when the system matches PendingIntents.
        // FLAG_UPDATE_CURRENT then swaps in the latest address extra.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.ll_widget, pendingIntent);
        manager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Both settings are stored as text. Boolean.parseBoolean gives false for null or anything but
     * "true" in any case, so missing settings mean 24-hour time and Celsius.
     */
    public void loadPreferences(Context context) {
        boolean is12h = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        if (is12h) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        if (isFahrenheit) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    /**
     * Used when no address can be shown. The date and time come from the device clock, and a tap
     * opens SettingScreen with the widget id as an extra.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_empty_layout);
        views.setTextViewText(R.id.tv_day_widget_empty, String.format("%s %s", DateFormatter.formatCurrentWithPattern(context, "EEE"), DateFormatter.formatCurrentDate(context)));
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent intentEmpty = new Intent(context, SettingScreen.class);
        intentEmpty.setAction(String.valueOf(appWidgetId));
        intentEmpty.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intentEmpty.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentEmpty, PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntent);
        return views;
    }

    private PendingIntent buildActionIntent(Context context, int appWidgetId, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.urapps.weather.forecast.apps.freeWIDGET_ACTION", action);
        // An action such as WIDGET_NEXT followed by the widget id keeps each button of each widget
        // a distinct PendingIntent. onReceive reads the command from the extra, not from this
        // action.
        intent.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Callers pass either an address with a null id, from bindWeatherViews, or a null address with
     * a stored key, from the refresh button.
     */
    public void startRefreshService(Context context, Address address, String forceAddressId) {
        Intent intent = new Intent(context, WidgetNocolorSer.class);
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", address);
        intent.putExtra("ADDRESS_ENTITY_ID", forceAddressId);
        WidgetNocolorSer.startWork(context, intent);
    }

    /**
     * The platform calls this when the first instance of this widget is placed, and the service
     * starts with no extras.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        /** Start widget service **/
        try {
            Intent serviceIntent = new Intent(context, WidgetNocolorSer.class);
            WidgetNocolorSer.startWork(context, serviceIntent);
        } catch (Exception e) {
            DebugLog.loge(e);
        }

    }

    /**
     * Runs when the last instance is removed. Per-widget preferences and in-memory maps are
     * cleared before the service is stopped.
     */
    @Override
    public void onDisabled(Context context) {
        /** Stop Service **/
        try {
            WidgetCache.clearAll(context);
            if (WeatherUtils.isServiceRunning(context, WidgetNocolorSer.class)) {
                Intent serviceIntent = new Intent(context, WidgetNocolorSer.class);
                context.stopService(serviceIntent);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        super.onDisabled(context);
    }

    /**
     * Preferences are read once for all ids. An exception for one widget is swallowed so the
     * remaining widgets still update.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        loadPreferences(context);
        for (int widgetId : appWidgetIds) {
            try {
                updateWidget(context, appWidgetManager, widgetId);
            } catch (Exception e) {
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class handles the standard widget broadcasts, such as updates that reach
        // onUpdate. Button broadcasts carry their own action strings and fall through to the code
        // below.
        super.onReceive(context, intent);
        int widgetId = -1;
        String action = "";
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            if (bundle.containsKey("com.urapps.weather.forecast.apps.freeWIDGET_ACTION"))
                action = String.valueOf(bundle.getString("com.urapps.weather.forecast.apps.freeWIDGET_ACTION", ""));
            if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID))
                widgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

            // Broadcasts without the button extra, including the standard widget ones, stop here.
            if (!action.isEmpty()) {
                DebugLog.loge("[" + widgetId + "]: " + action);
                if (widgetAddressManager == null) {
                    widgetAddressManager = new WidgetAddressManager();
                }
                if (action.equals("WIDGET_NEXT")) {
                    widgetAddressManager.showNextAddress(context, widgetId);
                }
                if (action.equals("WIDGET_PREVIOUS")) {
                    widgetAddressManager.showPreviousAddress(context, widgetId);
                }
                if (action.equals("WIDGET_REFRESH")) {
                    // Removes the key from the refreshing list so a new fetch is not blocked, and
                    // marks the widget as refreshing so its next redraw shows the spinner. It then
                    // drops cached weather and starts the service for this key alone.
                    String addressId = WidgetCache.getWidgetAddress(context, widgetId);
                    if (WidgetCache.refreshingAddressIds.contains(addressId)) {
                        WidgetCache.refreshingAddressIds.remove(addressId);
                    }
                    WidgetCache.setWidgetAddress(widgetId, addressId);
                    WeatherUtils.clearWeatherCache(context);

                    startRefreshService(context, null, addressId);
                }
            }
        }
    }

}
