/*
 * Shows the weather for one saved address on each home-screen widget and handles taps on the
 * widget's buttons. onUpdate calls updateWidget for each widget id. updateWidget loads the
 * widget's address through WidgetAddressManager and shows an empty layout if there is none.
 * Otherwise it starts a WeatherFetchTask, which reads the settings and fetches weather off the
 * main thread, then calls bindWeatherViews to fill and push the RemoteViews. Button taps come back
 * as broadcasts to this class with an action extra and are handled in onReceive, which may ask
 * WidgetSer for a refresh through requestRefresh. The timeFormat and temperatureUnit fields are
 * shared state: loadSettings writes them, and the view builders read them.
 */
package com.sky.forecast.weather.radar.widget;

import android.annotation.SuppressLint;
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

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Created lazily in both updateWidget and onReceive, whichever runs first on this instance.
     */
    private WidgetAddressManager addressManager;
    /**
     * Either "C" or "F". Starts as "C" until loadSettings runs, and bindWeatherViews reads it when
     * it picks the conversion and the unit label.
     */
    private String temperatureUnit = "C";
    /**
     * Either "12h" or "24h". It starts as "12h", but loadSettings resets it to "24h" unless the
     * stored preference parses as true.
     */
    private String timeFormat = "12h";
    /**
     * Only the most recently started task is kept here, so starting a task for another widget
     * replaces the reference without cancelling the earlier one.
     */
    private WeatherFetchTask fetchTask = null;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    /**
     * Does not draw weather itself. It either pushes the empty layout right away or hands the
     * address and a fresh RemoteViews to a background task that binds them later.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        // Create address manager
        if (addressManager == null)
            addressManager = new WidgetAddressManager();

        preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);

        // Load address that will be showed on widget
        Address address = addressManager.loadAddress(context, 0, appWidgetId);

        // Create remote view
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        // Get address fail? Show widget empty
        if (address == null) {
            // Load widget settings
            loadSettings(context);

            // Update widget
            appWidgetManager.updateAppWidget(appWidgetId, buildEmptyViews(context, appWidgetId));

            // loadSettings ran just above so that buildEmptyViews uses the stored 12h/24h choice.
            // Returning here means no fetch task is started for a widget without an address.
            return;
        }

        // Get location key
        String location = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());

        // Cancel task fetching data before for this widget
        if (fetchTask != null && fetchTask.appWidgetId == appWidgetId) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older result
            // for this same widget cannot overwrite the newer one.
            fetchTask.cancel(true);
        }

        // Start task fetching weather
        fetchTask = new WeatherFetchTask(context, appWidgetManager, appWidgetId, views, address, location);
        // The string argument reaches doInBackground, but fetchWeather ignores its parameters.
        fetchTask.execute("");
    }

    /**
     * Runs from onPostExecute on the main thread. It fills the views from the current-conditions
     * block when that block belongs to this hour, and otherwise from the matching hourly entry. It
     * then wires the taps and pushes the result with updateAppWidget.
     */
    @SuppressLint("SetTextI18n")
    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String location, WeatherEntity weather) {

        // Get common data
        String dayOfWeek = DateFormatter.formatCurrentWithPattern(context, "EEE");
        String todayDate = DateFormatter.formatCurrentDate(context);
        // Gives the day name, for example "Mon", followed by the formatted date.
        String date = dayOfWeek + " " + todayDate;

        int timezoneRawOffset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            // Adds daylight saving to the device offset. For example, a raw offset of 3,600,000 ms
            // with 3,600,000 ms of savings gives 7,200,000 ms.
            timezoneRawOffset = timezoneRawOffset + TimeZone.getDefault().getDSTSavings();
        }
        String time24hFormatted = DateFormatter.formatNow(timezoneRawOffset, "HH:mm");
        String time = time24hFormatted; // Default format time is 24h
        // With 12h the time reads like "03:05 PM"; otherwise it reads like "15:05".
        if (timeFormat.equals("12h")) time = DateFormatter.formatNow(timezoneRawOffset, "hh:mm a");

        views.setTextViewText(R.id.tv_date_time, time);
        views.setTextViewText(R.id.tv_day_widget, date);
        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
        // Set before any branch runs, so this background stays when neither the current nor an
        // hourly icon is applied.
        views.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);

        // Becomes true only when weather is null and a refresh request is actually sent, and then
        // it forces the refresh animation on.
        boolean isGetWeatherFail = false;

        // Data weather not null
        if (weather != null) {
            int timezoneRawOffsetByLocation = 0;

            // Get timezone
            try {
                // The offset is read as hours, possibly fractional. For example, "5.5" becomes 5.5
                // × 3,600,000 = 19,800,000 ms. A parse failure is logged and leaves 0.
                timezoneRawOffsetByLocation = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            if (timezoneRawOffsetByLocation != timezoneRawOffset) {
                // The location offset is replaced by the device offset whenever the two differ, so
                // every time string below is in device time.
                timezoneRawOffsetByLocation = timezoneRawOffset;
            }

            // Get time by timezone
            time24hFormatted = DateFormatter.formatNow(timezoneRawOffsetByLocation, "HH:mm");
            time = time24hFormatted; // Default format time is 24h
            if (timeFormat.equals("12h"))
                time = DateFormatter.formatNow(timezoneRawOffsetByLocation, "hh:mm a");

            // Get time for query weather
            String currentTimeYyMMddHH = DateFormatter.formatNow(timezoneRawOffsetByLocation, "yyMMddHH");
            // The API time is in seconds. Multiplying by 1000L keeps the arithmetic in long
            // milliseconds.
            String hourTimeYyMMddHH = DateFormatter.formatWithOffset(weather.getCurrently().getTime() * 1000L, timezoneRawOffsetByLocation, "yyMMddHH");

            // The comparison works to the hour. A reading at 14:59 and a current time of 14:02 on
            // the same day give the same yyMMddHH key, but 15:00 does not.
            if (hourTimeYyMMddHH != null && currentTimeYyMMddHH.equals(hourTimeYyMMddHH)) { // Show currently data
                views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.getLocalizedSummary(weather.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconRes(weather.getCurrently().getIcon()));
                views.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getBackgroundResource(weather.getCurrently().getIcon()));

                if (temperatureUnit.equals("C")) {
                    // Temperatures arrive in Fahrenheit and are rounded twice. For example, 71.6
                    // rounds to 72, converts to 22.2 and rounds to 22.
                    long tempC = Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())));
                    views.setTextViewText(R.id.tv_temperature_widget, tempC + "");
                    views.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weather.getCurrently().getTemperature()));
                    views.setTextViewText(R.id.tv_temperature_type, "O F");
                }
                // Clears any bitmap on the overlay image so the resource background set above
                // shows.
                views.setImageViewBitmap(R.id.iv_background_widget, null);
            } else {
                // Show hourly data
                DataHour dataHour = null;

                // Records whether the scan below found an hourly entry whose hour key equals the
                // current one.
                Boolean isCurrentHour = false;

                // Find data hour by current hour
                for (int i = 0; i < weather.getHourly().getData().size(); i++) {
                    DataHour current = weather.getHourly().getData().get(i);
                    if (current == null) {
                        continue;
                    }

                    String dataTimeYyMMddHH = DateFormatter.formatWithOffset(current.getTime() * 1000L, timezoneRawOffsetByLocation, "yyMMddHH");
                    if (currentTimeYyMMddHH.equals(dataTimeYyMMddHH)) {
                        dataHour = current;
                        isCurrentHour = true;
                        break;
                    }
                }

                // When nothing matches, the summary, icon and temperature are not set on this new
                // RemoteViews, so the layout's own defaults show.
                if (isCurrentHour) {
                    views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.getLocalizedSummary(dataHour.getSummary(), context));
                    views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconRes(dataHour.getIcon()));
                    views.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getBackgroundResource(dataHour.getIcon()));

                    if (temperatureUnit.equals("C")) {
                        long tempC = Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(dataHour.getTemperature())));
                        views.setTextViewText(R.id.tv_temperature_widget, tempC + "");
                        views.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(dataHour.getTemperature()));
                        views.setTextViewText(R.id.tv_temperature_type, "O F");
                    }
                    views.setImageViewBitmap(R.id.iv_background_widget, null);
                }

                long now = System.currentTimeMillis();
                // The staleness check is 30 × 60 × 1000 = 1,800,000 ms. It runs only on this
                // hourly path, so data whose current block matches this hour does not trigger a
                // refresh here.
                if (now - weather.getUpdatedTime() >= 30 * 60 * 1000) { // 30 minutes
                    requestRefresh(context, address, null);
                }
            }
        } else {
            // Auto refresh
            if (!WidgetCache.refreshingAddressIds.contains(location)) {
                // The location key is skipped when it is already in refreshingAddressIds, which
                // keeps repeated updates from queuing duplicate requests while one is in flight.
                requestRefresh(context, address, null);
                isGetWeatherFail = true;
            }

            // These placeholders replace the address and weather fields while no data is
            // available.
            views.setTextViewText(R.id.tv_address_widget, "--");
            views.setTextViewText(R.id.tv_summary_widget, "--");
            views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconRes(""));
            views.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getBackgroundResource(""));
            views.setTextViewText(R.id.tv_temperature_widget, "");
            views.setTextViewText(R.id.tv_temperature_type, "");
        }

        // Handle event next - previous - refresh address
        PendingIntent nextPendingIntent = createActionIntent(context, appWidgetId, "WIDGET_NEXT");
        PendingIntent previousPendingIntent = createActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
        PendingIntent refreshPendingIntent = createActionIntent(context, appWidgetId, "WIDGET_REFRESH");
        views.setOnClickPendingIntent(R.id.iv_next_widget, nextPendingIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, previousPendingIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshPendingIntent);

        // Next and previous get click intents but are hidden, so they cannot be tapped from this
        // layout.
        views.setViewVisibility(R.id.iv_next_widget, View.GONE);
        views.setViewVisibility(R.id.iv_previous_widget, View.GONE);

        DebugLog.loge("isWidgetRefreshing: " + WidgetCache.isRefreshing(appWidgetId));
        // Shows the spinner instead of the refresh button while WidgetCache reports that this
        // widget is refreshing.
        if (WidgetCache.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Overrides the choice above, so the spinner shows right after a refresh request for
        // missing data.
        if (isGetWeatherFail) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        // Event click on widget view
        Intent intentSetting = new Intent(context, SettingScreen.class);
        // All these PendingIntents use request code 0. Intent matching compares the action but not
        // the extras, so putting the widget id in the action keeps one PendingIntent per widget.
        intentSetting.setAction(String.valueOf(appWidgetId));
        intentSetting.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intentSetting.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so the
        // latest address name is delivered.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentSetting, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget, pendingIntent);

        // Update widget view
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Boolean.parseBoolean returns true only for "true", ignoring case. A missing or other value
     * therefore gives the defaults "24h" and "C".
     */
    public void loadSettings(Context context) {
        timeFormat = "24h";
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
            timeFormat = "12h";
        }

        temperatureUnit = "C";
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context))) {
            temperatureUnit = "F";
        }
    }

    /**
     * Reads timeFormat but does not call loadSettings, so callers load the settings first. The
     * time here uses the device clock through UtilsLib without any offset.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        // Build view empty
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_empty_layout);

        // Set date and month
        views.setTextViewText(R.id.tv_day_widget_empty, DateFormatter.formatCurrentWithPattern(context, "EEE") + " " + DateFormatter.formatCurrentDate(context));
        views.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);

        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        // Event click on widget view
        Intent intentSetting = new Intent(context, SettingScreen.class);
        intentSetting.setAction(String.valueOf(appWidgetId));
        // Unlike the intent in bindWeatherViews, this one carries the widget id instead of the
        // address name and omits FLAG_ACTIVITY_CLEAR_TASK.
        intentSetting.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intentSetting.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentSetting, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntent);

        return views;
    }

    /**
     * Builds an explicit broadcast back to this provider class. The action becomes, for example,
     * "WIDGET_NEXT7" for widget 7, which keeps PendingIntents distinct, while onReceive reads the
     * plain action from the extra.
     */
    private PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.urapps.weather.forecast.apps.freeWIDGET_ACTION", action);
        intent.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Callers pass either an address or an address id. bindWeatherViews sends the address with a
     * null id, and the refresh tap sends a null address with the id. The Address is put into the
     * intent as an extra.
     */
    public void requestRefresh(Context context, Address address, String addressId) {
        Intent intent = new Intent(context, WidgetSer.class);
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", address);
        intent.putExtra("ADDRESS_ENTITY_ID", addressId);
        WidgetSer.startWork(context, intent);
    }

    /**
     * Runs when the first widget is placed. It starts WidgetSer with a plain intent, and any
     * exception from starting it is swallowed.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
            WidgetSer.startWork(context, new Intent(context, WidgetSer.class));
        } catch (Exception e) {
            // Ignored
        }
    }

    /**
     * Runs when the last widget is removed. It clears the widget cache and stops WidgetSer if it
     * is running, then the base class runs even if that work threw.
     */
    @Override
    public void onDisabled(Context context) {
        // Clear widget cache
        try {
            WidgetCache.clearAll(context);
            if (WeatherUtils.isServiceRunning(context, WidgetSer.class)) {
                context.stopService(new Intent(context, WidgetSer.class));
            }
        } catch (Exception e) {
            // Ignored
        }
        super.onDisabled(context);
    }


    /**
     * Each widget is updated inside its own try, so one failure does not stop the rest of the ids.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
                // Ignored
            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Handles the custom button actions first, then passes every intent to super. The base class
     * dispatches the standard widget broadcasts, such as update to onUpdate.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            String action = "";
            // Stays -1 when the id extra is missing. When the key is present, getInt falls back to
            // 0 only if the value cannot be read as an int.
            int appWidgetId = -1;
            // The action comes from the extra, not the intent action. When it is missing it stays
            // empty and the block below is skipped.
            if (extras.containsKey("com.urapps.weather.forecast.apps.freeWIDGET_ACTION"))
                action = String.valueOf(extras.getString("com.urapps.weather.forecast.apps.freeWIDGET_ACTION", ""));
            if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID))
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            if (!action.isEmpty()) {
                DebugLog.loge("[" + appWidgetId + "]: " + action);
                if (addressManager == null)
                    addressManager = new WidgetAddressManager();

                // Address paging is delegated entirely to WidgetAddressManager.
                if (action.equals("WIDGET_NEXT")) {
                    addressManager.showNextAddress(context, appWidgetId);
                }

                if (action.equals("WIDGET_PREVIOUS")) {
                    addressManager.showPreviousAddress(context, appWidgetId);
                }

                // Removing the id from refreshingAddressIds lets the new request go through even
                // if an earlier one is still marked in progress. The weather cache is cleared
                // before the request so the service does not reuse old data.
                if (action.equals("WIDGET_REFRESH")) {
                    // Refresh address
                    String addressId = WidgetCache.getWidgetAddress(context, appWidgetId);
                    if (WidgetCache.refreshingAddressIds.contains(addressId)) {
                        WidgetCache.refreshingAddressIds.remove(addressId);
                    }

                    // Writes back the same address id read above, keeping it mapped to this
                    // widget.
                    WidgetCache.setWidgetAddress(appWidgetId, addressId);

                    // Clear weather cache
                    WeatherUtils.clearWeatherCache(context);

                    // Refresh address
                    requestRefresh(context, null, addressId);
                }
            }
        }

        super.onReceive(context, intent);
    }

    // Weather fetch task
    private class WeatherFetchTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private RemoteViews views;
        private int appWidgetId;
        private AppWidgetManager appWidgetManager;
        private Address address;
        private String location;

        public WeatherFetchTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String location) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.location = location;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            return fetchWeather(strings);
        }

        /**
         * Loads the settings off the main thread so the unit and time format are set before
         * bindWeatherViews reads them.
         */
        protected WeatherEntity fetchWeather(String... params) {
            // Load widget settings
            loadSettings(context);

            // addressManager is non-null here because updateWidget creates it before starting any
            // task.
            return addressManager.fetchWeather(context, location);
        }

        /**
         * A null result is passed on as is, and bindWeatherViews then shows placeholders and may
         * request a refresh.
         */
        protected void applyWeather(WeatherEntity result) {
            // Update widget
            bindWeatherViews(context, appWidgetManager, appWidgetId, views, address, location, result);
        }

        /**
         * Not called when the task was cancelled, so only an uncancelled fetch updates the widget.
         */
        @Override
        protected void onPostExecute(WeatherEntity result) {
            applyWeather(result);
        }
    }
}
