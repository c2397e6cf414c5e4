/*
 * Drives a home-screen weather widget. onUpdate reads the time and temperature format preferences,
 * then loads the address assigned to each widget id and shows an empty layout when there is none.
 * Otherwise a background task fetches weather for a key built from the address coordinates, and
 * back on the main thread fills the layout with current, daily and six hourly values before
 * pushing it to the AppWidgetManager. Button clicks are broadcast back to this provider, and
 * onReceive turns them into address switching or a refresh request sent to WidgetSer.
 * loadFormatSettings must run before views are built, because every formatting branch reads the
 * two format fields.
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
import com.sky.forecast.weather.radar.datamodel.weather.DataDay;
import com.sky.forecast.weather.radar.datamodel.weather.DataHour;
import com.sky.forecast.weather.radar.datamodel.weather.WeatherEntity;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.screens.SettingScreen;
import com.sky.forecast.weather.radar.services.WidgetSer;
import com.urapps.weather.forecast.apps.free.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Besides the format fields, an instance holds the lazily created address source and the last
 * started load task, and the task's callbacks write back into this instance's views through them.
 */
public class KWidgetProvider extends AppWidgetProvider {
    /**
     * Formatting code only compares against "C"; any other value is rendered as Fahrenheit.
     */
    private String temperatureUnit = "C";
    /**
     * "12h" selects the hh:mm a patterns; any other value gives 24-hour HH:mm.
     */
    private String timeFormat = "12h";

    /**
     * Created on first use in updateWidget or onReceive rather than at construction.
     */
    private WidgetAddressManager dataSource;

    /**
     * Keeps the most recently started task so that a later updateWidget for the same widget id can
     * cancel it before starting a new one.
     */
    private WidgetLoadTask loadTask = null;

    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    /**
     * Picks the empty layout or an asynchronous load for one widget; in the load case the views
     * are filled and pushed later from WidgetLoadTask.onPostExecute, not inside this call.
     */
    public void updateWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        if (dataSource == null) {
            dataSource = new WidgetAddressManager();
        }

        preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        Address address = dataSource.loadAddress(context, 0, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.advwidget_screen);

        // A null address means no location is assigned to this widget, so the empty layout
        // replaces the normal one and is pushed at once.
        if (address == null) {
            views = buildEmptyViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } else {
            // The key built from latitude and longitude is what fetchWeather looks up and what
            // refreshingAddressIds is checked against.
            final String finalAddressId = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            // Starting a load cancels the task this instance still holds for the same widget.
            if (loadTask != null && loadTask.appWidgetId == appWidgetId) {
                // With AsyncTask, a cancelled task gets onCancelled instead of onPostExecute, so
                // the older load can no longer overwrite the widget with its result.
                loadTask.cancel(true);
            }
            loadTask = new WidgetLoadTask(context, appWidgetManager, appWidgetId, views, address, finalAddressId);
            // The empty string argument reaches loadEntity, which ignores its arguments.
            loadTask.execute("");
        }
    }


    /**
     * Fills the full layout from currentWeather; when it is null it shows placeholders and asks
     * WidgetSer for data unless that address is already being refreshed. It always ends by wiring
     * the click intents and pushing the views.
     */
    private void fillWidgetViews(final Context context, AppWidgetManager appWidgetManager, final int appWidgetId,
                                 RemoteViews views, Address address, final String finalAddressId, WeatherEntity currentWeather) {
        /*
         * update day
         */
        String day = DateFormatter.formatCurrentWithPattern(context, "EEE") + " "
                + DateFormatter.formatCurrentDate(context);

        // Device offset including daylight saving; for example a raw offset of one hour during
        // summer time adds the DST savings, giving 7,200,000 ms.
        int currentTimezoneOffset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            currentTimezoneOffset += TimeZone.getDefault().getDSTSavings();
        }

        String time = DateFormatter.formatNow(currentTimezoneOffset, "HH:mm");

        views.setTextViewText(R.id.tv_day_widget, day);
        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
        boolean isRequesting = false;
        if (currentWeather != null) {
            // Humidity arrives as a fraction: 0.63 becomes 63.0, rounds to 63 and shows as "63%".
            views.setTextViewText(R.id.hudimity, Math.round(currentWeather.getCurrently().getHumidity() * 100.0) + "%");
            // Preference value 0 means millimetres; the source value is in inches and is
            // converted, while any other value shows the inch figure unchanged.
            if (PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0) == 0) {
                // The pattern prints up to six decimals and drops trailing zeros, so a converted
                // 0.50 shows as "0.5 mm".
                views.setTextViewText(R.id.precipitation, new DecimalFormat("#.######").format(WeatherUtils.convertInchToMm(currentWeather.getCurrently().getPrecipIntensity())) + " " + context.getString(R.string.mm_str));
            } else {
                views.setTextViewText(R.id.precipitation, currentWeather.getCurrently().getPrecipIntensity() + context.getString(R.string.inch_str));
            }

            /*
             * Update Weather for currently
             */
            int timezoneOffset;
            try {
                // The offset string is in hours and becomes milliseconds: "5.5" gives 5.5 ×
                // 3,600,000 = 19,800,000. A missing or unparsable value falls back to 0.
                timezoneOffset = (int) (Float.parseFloat(currentWeather.getOffset()) * 60 * 60 * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
                timezoneOffset = 0;
            }

            // After this step the device offset is used for all later formatting, whatever offset
            // the weather data carried.
            if (timezoneOffset != currentTimezoneOffset) {
                timezoneOffset = currentTimezoneOffset;
            }

            // Upper-casing turns a lowercase am/pm marker into "AM"/"PM".
            if (timeFormat.equals("12h")) {
                time = UtilsLib.getDateTime(currentWeather.getUpdatedTime(), "hh:mm a").toUpperCase();
                views.setTextViewText(R.id.updated_time, time);
            } else {
                time = UtilsLib.getDateTime(currentWeather.getUpdatedTime(), "HH:mm").toUpperCase();
                views.setTextViewText(R.id.updated_time, time);
            }

            /*
             * Update hourly data
             */
            fillHourlyViews(views, currentWeather, timezoneOffset);

            // Both times are reduced to year, month, day and hour, so equal strings mean the
            // current observation falls within the present clock hour.
            String todayTimeWithOffset = DateFormatter.formatNow(timezoneOffset, "yyMMddHH");
            String currentTimeWithOffset = DateFormatter.formatWithOffset(currentWeather.getCurrently().getTime() * 1000L, timezoneOffset, "yyMMddHH");
            DataHour dataHourToday = null;
            // The null check covers formatWithOffset returning no string; in that case the hourly
            // search below is used.
            if (currentTimeWithOffset != null && todayTimeWithOffset.equals(currentTimeWithOffset)) {
                views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.getLocalizedSummary(currentWeather.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconRes(currentWeather.getCurrently().getIcon()));

                if (temperatureUnit.equals("C")) {
                    // The Fahrenheit value is rounded before and after conversion: 71.6 rounds to
                    // 72, converts to about 22.2 and shows as "22".
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(currentWeather.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_temperature_type, "° C");
                    // The first daily entry supplies today's minimum and maximum, so the daily
                    // list must have at least one element.
                    DataDay dataDay = currentWeather.getDaily().getData().get(0);
                    views.setTextViewText(R.id.min_temp, Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(dataDay.getTemperatureMin()))) + "°C");
                    views.setTextViewText(R.id.max_temp, Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(dataDay.getTemperatureMax()))) + "°C");
                } else {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(currentWeather.getCurrently().getTemperature()));
                    views.setTextViewText(R.id.tv_temperature_type, "° F");
                    DataDay dataDay = currentWeather.getDaily().getData().get(0);
                    views.setTextViewText(R.id.min_temp, Math.round(dataDay.getTemperatureMin()) + "°F");
                    views.setTextViewText(R.id.max_temp, Math.round(dataDay.getTemperatureMax()) + "°F");
                }
            } else {
                // current conditions are not for this hour: use the matching hourly entry
                ArrayList<DataHour> hourResults = currentWeather.getHourly().getData();
                // Takes the first hourly entry whose hour matches the present hour; if none
                // matches, the summary, icon and temperature views keep what the layout already
                // shows.
                for (int i = 0; i < hourResults.size(); i++) {
                    DataHour dataHour = hourResults.get(i);
                    if (dataHour != null && todayTimeWithOffset.equals(DateFormatter.formatWithOffset(dataHour.getTime() * 1000L, timezoneOffset, "yyMMddHH"))) {
                        dataHourToday = dataHour;
                        break;
                    }
                }
                if (dataHourToday != null) {
                    views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.getLocalizedSummary(dataHourToday.getSummary(), context));
                    views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconRes(dataHourToday.getIcon()));
                    if (temperatureUnit.equals("C")) {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(dataHourToday.getTemperature()))));
                        views.setTextViewText(R.id.tv_temperature_type, "° C");
                    } else {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(dataHourToday.getTemperature()));
                        views.setTextViewText(R.id.tv_temperature_type, "° F");
                    }
                }

                // The age is measured from when the data was stored, not from the observation
                // time, and this check is only reached when the current observation was stale for
                // this hour.
                long now = System.currentTimeMillis();
                long diff = now - currentWeather.getUpdatedTime();
                // refresh when the data is at least 30 minutes old
                if (diff >= AlarmManager.INTERVAL_HALF_HOUR) {
                    // Only the address is sent; the id argument is left null here.
                    requestWidgetRefresh(context, address, null);
                }
            }

            // UV index is set in both branches, always from the current observation.
            views.setTextViewText(R.id.uv_index, currentWeather.getCurrently().getUvIndex());
        } else {
            // The refresh is skipped when this address key is already in refreshingAddressIds;
            // isRequesting then decides whether the spinner is forced on below.
            if (!WidgetCache.refreshingAddressIds.contains(finalAddressId)) {
                isRequesting = true;
                requestWidgetRefresh(context, address, null);
            }
            // Placeholders shown until WidgetSer delivers data; the icon comes from the empty icon
            // name.
            views.setTextViewText(R.id.tv_address_widget, "--");
            views.setTextViewText(R.id.tv_summary_widget, "--");
            views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconRes(""));
            views.setTextViewText(R.id.tv_temperature_widget, "");
            views.setTextViewText(R.id.tv_temperature_type, "");
        }
        // All three broadcasts go back to this provider and carry the action in the WIDGET_ACTION
        // extra, which onReceive dispatches on.
        PendingIntent pendingNext = buildActionIntent(context, appWidgetId, "WIDGET_NEXT");
        PendingIntent pendingPrevious = buildActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
        PendingIntent pendingRefresh = buildActionIntent(context, appWidgetId, "WIDGET_REFRESH");

        views.setOnClickPendingIntent(R.id.iv_next_widget, pendingNext);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, pendingPrevious);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingRefresh);

        // Next and previous stay hidden even though their click intents are attached above.
        views.setViewVisibility(R.id.iv_next_widget, View.GONE);
        views.setViewVisibility(R.id.iv_previous_widget, View.GONE);

        DebugLog.loge("isWidgetRefreshing: " + WidgetCache.isRefreshing(appWidgetId));
        // The refreshing state stored in WidgetCache chooses between the static refresh icon and
        // its animated version.
        if (WidgetCache.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Forces the animation when this call just requested data, so the spinner shows even if
        // WidgetCache does not mark the widget yet.
        if (isRequesting) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent configIntent = new Intent(context, SettingScreen.class);
        // Using the widget id as the action keeps each widget's activity PendingIntent distinct,
        // since intent matching ignores extras.
        configIntent.setAction(appWidgetId + "");
        configIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        configIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
        // address text stays current.
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.main_view, configPendingIntent);


        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Fills six slots from the first six hourly entries, in list order; the hourly list needs at
     * least six entries or get(i) throws IndexOutOfBoundsException.
     */
    private void fillHourlyViews(RemoteViews views, WeatherEntity currentWeather, int timezoneOffset) {
        String time;
        int[] ivIds = new int[]{R.id.img_1, R.id.img_2, R.id.img_3, R.id.img_4, R.id.img_5, R.id.img_6};
        int[] tvTimeIds = new int[]{R.id.time_1, R.id.time_2, R.id.time_3, R.id.time_4, R.id.time_5, R.id.time_6};
        int[] tvTempIds = new int[]{R.id.temp_1, R.id.temp_2, R.id.temp_3, R.id.temp_4, R.id.temp_5, R.id.temp_6};
        ArrayList<DataHour> hourResults = currentWeather.getHourly().getData();

        for (int i = 0; i < ivIds.length; i++) {
            if (timeFormat.equals("12h")) {
                time = DateFormatter.formatWithOffset(hourResults.get(i).getTime() * 1000L, timezoneOffset, "hh:mm a").toUpperCase();
                views.setTextViewText(tvTimeIds[i], time);
            } else {
                // Any periods in the formatted text are stripped before upper-casing.
                time = DateFormatter.formatWithOffset(hourResults.get(i).getTime() * 1000L, timezoneOffset, "HH:mm").replaceAll("\\.", "").toUpperCase();
                views.setTextViewText(tvTimeIds[i], time);
            }
            if (temperatureUnit.equals("C")) {
                // Unlike the header, the hourly value is converted without first rounding: 71.6
                // converts to 22.0 and shows as "22°C".
                views.setTextViewText(tvTempIds[i], String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(hourResults.get(i).getTemperature()))) + "°C");
            } else {
                views.setTextViewText(tvTempIds[i], String.valueOf(Math.round(hourResults.get(i).getTemperature())) + "°F");
            }
            views.setImageViewResource(ivIds[i], WeatherUtils.getWeatherIconRes(hourResults.get(i).getIcon()));
        }
    }

    /**
     * Stored values are strings parsed with Boolean.parseBoolean, so anything but "true" (ignoring
     * case), including a missing value, selects 24-hour time and Celsius.
     */
    public void loadFormatSettings(Context context) {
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
     * Carries one widget's arguments from updateWidget: the fetch runs on a worker thread in
     * doInBackground, and the result is rendered on the main thread in onPostExecute through the
     * outer fillWidgetViews.
     */
    private class WidgetLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        /**
         * Read by updateWidget to decide whether this task belongs to the widget being reloaded.
         */
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String finalAddressId;

        public WidgetLoadTask(Context context, AppWidgetManager _appWidgetManager, int _appWidgetId, RemoteViews _views, Address _address, String _finalAddressId) {
            this.context = context;
            appWidgetManager = _appWidgetManager;
            appWidgetId = _appWidgetId;
            views = _views;
            address = _address;
            finalAddressId = _finalAddressId;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            return loadEntity(strings);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            showEntity(weatherEntity);
        }

        protected void showEntity(WeatherEntity currentWeather) {
            fillWidgetViews(context, appWidgetManager, appWidgetId, views, address, finalAddressId, currentWeather);
        }

        /**
         * The string arguments are ignored; the lookup uses only the address key captured at
         * construction.
         */
        protected WeatherEntity loadEntity(String... strings) {
            return dataSource.fetchWeather(context, finalAddressId);
        }
    }

    /**
     * Layout for a widget with no address: it shows today's day and date, the current time in the
     * chosen format, and a tap target that opens SettingScreen.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_empty_layout);

        String day = DateFormatter.formatCurrentWithPattern(context, "EEE") + " "
                + DateFormatter.formatCurrentDate(context);
        views.setTextViewText(R.id.tv_day_widget_empty, day);

        String time;
        if (timeFormat.equals("12h")) {
            time = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a");
            views.setTextViewText(R.id.tv_time_widget_empty, time);
        } else {
            time = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
            views.setTextViewText(R.id.tv_time_widget_empty, time);
        }

        Intent configIntent = new Intent(context, SettingScreen.class);
        configIntent.setAction(appWidgetId + "");
        // Unlike the filled layout, this intent passes the widget id as an extra instead of the
        // address text.
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, configPendingIntent);

        return views;
    }

    /**
     * Builds a broadcast to this provider for one button of one widget; the target class comes
     * from getClass, so a subclass receives its own broadcasts.
     */
    private PendingIntent buildActionIntent(Context context, int appWidgetId, String action) {
        Intent intent = new Intent(context, this.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.urapps.weather.forecast.apps.freeWIDGET_ACTION", action);

        intent.setAction(action + String.valueOf(appWidgetId)); // unique per widget so the PendingIntents stay apart

        // Every button shares request code 0; only the action string keeps the PendingIntents
        // apart.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Callers in this class pass either an address or an address key and leave the other null;
     * WidgetSer receives both extras as given.
     */
    public void requestWidgetRefresh(Context context, Address address, String finalAddressId) {
        Intent intent = new Intent(context, WidgetSer.class);
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", address);
        intent.putExtra("ADDRESS_ENTITY_ID", finalAddressId);
        WidgetSer.startWork(context, intent);
    }

    @Override
    public void onEnabled(final Context context) {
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
        loadFormatSettings(context);

        for (int appWidgetId : appWidgetIds) {
            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The super call goes first so that standard widget broadcasts still reach onUpdate,
        // onEnabled and onDisabled; only intents with extras reach the custom handling below.
        super.onReceive(context, intent);

        if (intent == null || intent.getExtras() == null) {
            return;
        }
        Bundle extras = intent.getExtras();

        String action = "";
        // Stays -1 when the broadcast carries no widget id.
        int appWidgetId = -1;
        if (extras.containsKey("com.urapps.weather.forecast.apps.freeWIDGET_ACTION")) {
            action = String.valueOf(extras.getString("com.urapps.weather.forecast.apps.freeWIDGET_ACTION", ""));
        }
        if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (!action.isEmpty()) {
            DebugLog.loge("[" + appWidgetId + "]: " + action);
            if (dataSource == null) {
                dataSource = new WidgetAddressManager();
            }
            if (action.equals("WIDGET_NEXT")) {
                dataSource.showNextAddress(context, appWidgetId);
            }
            if (action.equals("WIDGET_PREVIOUS")) {
                dataSource.showPreviousAddress(context, appWidgetId);
            }
            if (action.equals("WIDGET_REFRESH")) {
                // Removing the key from refreshingAddressIds lets a later fillWidgetViews request
                // data again. The mapping is then stored back and the weather cache cleared before
                // WidgetSer is asked to reload by key.
                String finalAddressId = WidgetCache.getWidgetAddress(context, appWidgetId);
                if (WidgetCache.refreshingAddressIds.contains(finalAddressId)) {
                    WidgetCache.refreshingAddressIds.remove(finalAddressId);
                }

                WidgetCache.setWidgetAddress(appWidgetId, finalAddressId);
                WeatherUtils.clearWeatherCache(context);
                requestWidgetRefresh(context, null, finalAddressId);

            }
        }
    }
}
