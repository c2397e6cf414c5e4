/*
 * Runs once per alarm intent and shows the current weather of one address as a notification. It
 * picks either the saved current-location address or the first saved address. It shows the cached
 * weather for that address at once, and asks the network for fresh data when the cache is missing
 * or at least 15 minutes old. A successful response is parsed in WeatherFetchTask, saved under a
 * "lat,lng" key and shown again. The fields address, formattedAddress and weatherEntity are set by
 * fetchWeather and read later by the task and by showNotification.
 */
package com.sky.forecast.weather.radar.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.sky.forecast.weather.radar.MainScreen;
import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.sky.forecast.weather.radar.datamodel.weather.Currently;
import com.sky.forecast.weather.radar.datamodel.weather.WeatherEntity;
import com.sky.forecast.weather.radar.db.ApplicationModules;
import com.sky.forecast.weather.radar.db.Preference;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.internet.RequestCallback;
import com.sky.forecast.weather.radar.internet.RequestType;
import com.sky.forecast.weather.radar.internet.WeatherRequester;
import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.List;

/**
 * At the scheduled hour, loads the weather of the selected location and shows it in a notification.
 */
public class AlarmClockSer extends IntentService implements Response.ErrorListener, RequestCallback {

    /**
     * Only the latest parse is kept; onSuccess cancels any earlier task before starting a new one.
     */
    private WeatherFetchTask fetchTask;
    /**
     * Set in fetchWeather and used as both the notification title and the channel name.
     */
    private String formattedAddress;
    /**
     * The weather that showNotification displays; it is replaced by the cache read in
     * fetchWeather, and by a parse result only when that result is non-null.
     */
    private WeatherEntity weatherEntity;
    /**
     * fetchWeather replaces this, possibly with null, before any request is made; the task reads
     * it to build the cache key.
     */
    private Address address = new Address();

    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    public AlarmClockSer() {
        super("AlarmClockSer");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Acts only when the intent carries HOUR_OF_DAY and the current time falls in that hour.
        // The alarms fire 6 to 10 minutes past their slot's time, so hour 7 runs from 07:00 to
        // 07:59, and an alarm delivered in another hour (a late delivery) is dropped.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("HOUR_OF_DAY")) {
            int alarmHour = intent.getExtras().getInt("HOUR_OF_DAY");
            int hourOfDay = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
            int minutes = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));
            DebugLog.loge("hour: " + alarmHour);
            DebugLog.loge("currentHour: " + hourOfDay);
            DebugLog.loge("currentMinutes: " + minutes);
            if (alarmHour == hourOfDay) {
                fetchWeather();
            }
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {
        // Responses for other request types are ignored.
        if (requestType.equals(RequestType.NOTIFI_WEATHER)) {
            // The earlier task is cancelled so a slower, older parse cannot overwrite the newer
            // result.
            if (fetchTask != null) {
                fetchTask.cancel(true);
                fetchTask = null;
            }
            fetchTask = new WeatherFetchTask(this, response);
            fetchTask.execute(new String[]{""});
        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String content) {
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
    }

    /*===========================================================================
    Update weather async task.
     ============================================================================*/
    private class WeatherFetchTask extends AsyncTask<String, Integer, Boolean> {
        String response;
        Context context;
        WeatherEntity weatherEntity = null;

        WeatherFetchTask(Context context, String response) {
            this.response = response;
            this.context = context;
        }

        /**
         * A null weatherEntity is what signals a failed parse, because this method returns true on
         * every path.
         */
        protected Boolean loadWeatherInBackground(String... args) {
            weatherEntity = WeatherUtils.parseWeatherEntity(response);
            if (weatherEntity != null) {
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weatherEntity.setAddressFormatted(address.getFormatted_address());
                    try {
                        // Builds the key in the same "lat,lng" form as locationData in
                        // fetchWeather, for example "21.03,105.85", so the next cache read finds
                        // this entry. A missing geometry throws, is caught, and skips the save,
                        // but the notification is still shown.
                        String key = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(context, key, weatherEntity);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return true;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return loadWeatherInBackground(params);
        }

        protected void onFetchFinished(Boolean result) {
            if (weatherEntity != null) {
                // When parsing fails, the earlier weatherEntity is kept, so the notification
                // repeats the cached data.
                AlarmClockSer.this.weatherEntity = weatherEntity;
            }
            // Runs on the main thread after the background parse has finished.
            showNotification();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onFetchFinished(result);
        }
    }

    /*===========================================================================
    Show weather in notification bar
     ============================================================================*/
    private void showNotification() {
        // Tapping the notification opens MainScreen; CLEAR_TOP brings back an existing instance
        // instead of stacking a new one.
        Intent weatherPartIntent = new Intent(this, MainScreen.class);
        weatherPartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // With no weather at all, nothing is posted and any earlier notification is left as it
        // was.
        if (weatherEntity != null) {
            Currently currentCondition = weatherEntity.getCurrently();
            // condition + temperature
            String temperatureText = (Math.round(WeatherUtils.convertFahrenheitToCelsius(currentCondition.getTemperature()))) + "°C ("
                    + WeatherUtils.getLocalizedSummary(currentCondition.getSummary(), this) + ")";

            // The setting is stored as a string. parseBoolean gives false for anything but "true",
            // including null, so Celsius is the default. The raw temperature is shown as °F; only
            // the Celsius text goes through convertFahrenheitToCelsius.
            if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this))) {
                temperatureText = Math.round(currentCondition.getTemperature()) + "°F ("
                        + WeatherUtils.getLocalizedSummary(currentCondition.getSummary(), this) + ")";
            }
            // icon
            int icon = WeatherUtils.getWeatherIconRes(currentCondition.getIcon());
            // Get NotificationManager reference
            NotificationManager notificationManager
                    = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // notificationID allows you to update the notification later on.
            final int notificationID = 1100;

            Notification.Builder builder = null;
            // Android 8.0 (API 26) and later need a channel before a notification can be posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = formattedAddress;
                int importance = NotificationManager.IMPORTANCE_LOW;

                try {
                    // Deletes every channel except the fixed one, so only that channel remains.
                    // Any failure is printed and ignored.
                    List<NotificationChannel> channels = notificationManager.getNotificationChannels();
                    for (NotificationChannel notificationChannel : channels) {
                        if (!"com.urapps.weather.forecast.apps.free_Notification_weather_1.0".equals(notificationChannel.getId())) {
                            notificationManager.deleteNotificationChannel(notificationChannel.getId());
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Creating a channel whose id already exists updates its name, so the channel's
                // visible name follows the current address.
                NotificationChannel mChannel = new NotificationChannel("com.urapps.weather.forecast.apps.free_Notification_weather_1.0", name, importance);

                builder = new Notification.Builder(this, "com.urapps.weather.forecast.apps.free_Notification_weather_1.0");
                notificationManager.createNotificationChannel(mChannel);
            } else {
                builder = new Notification.Builder(this);
            }

            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0 instead
            // of reusing its extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, weatherPartIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                    .setContentTitle(formattedAddress)
                    .setContentText(temperatureText)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(icon);
            // The fixed id 1100 replaces the previous weather notification instead of adding a
            // second one; fetchWeather cancels this same id.
            notificationManager.notify(notificationID, builder.build());
        }
    }

    private void fetchWeather() {
        boolean useCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);// true if the current location is used
        Type type = new TypeToken<Address>() {
        }.getType();
        // Clears the previous choice so that a missing saved address leaves address null, not a
        // stale one.
        address = null;
        if (useCurrentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);//saved address of the current location
        } else {
            List<Address> addList = Preference.getAddressList(this);
            if (addList != null && addList.size() != 0) {
                address = addList.get(0);//otherwise the first saved location
            }
        }
        if (address == null) {
            // With no address, the old weather notification is removed, since it would name a
            // location that is no longer chosen.
            NotificationManagerCompat.from(this).cancel(1100);//hide notification if address is null
        }
        // An address without geometry or location neither shows nor requests anything.
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            formattedAddress = address.getFormatted_address();
            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();

            String locationData = latitude + "," + longitude;
            // The cache key is the same "lat,lng" string that WeatherFetchTask saves under.
            WeatherEntity databaseData = ApplicationModules.getInstants().getWeatherData(this, locationData);//get weather from database
            weatherEntity = databaseData;
            // Cached data is shown even when it is stale; if the cache is empty, weatherEntity is
            // null and nothing is posted yet.
            showNotification();//show last weather of the selected location
            // 900000 ms is 15 minutes. For example, data updated 10 minutes ago skips the network,
            // while data 20 minutes old is requested again, and the answer arrives in onSuccess.
            if (databaseData != null && System.currentTimeMillis() - databaseData.getUpdatedTime() < 900000L) {
                String lastUpdatedTime = UtilsLib.getDateTime(databaseData.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss");
                DebugLog.loge("\nUse data in DB - Data updated: " + lastUpdatedTime);
            } else {
                // When offline and the cache is stale or missing, only the cached notification, if
                // any, remains.
                if (WeatherUtils.isNetworkAvailable(this)) {
                    // The response comes back through onSuccess with RequestType.NOTIFI_WEATHER.
                    new WeatherRequester(RequestType.NOTIFI_WEATHER, this).getWeatherData(latitude, longitude, 0L);// get weather from the internet
                }
            }
        }
    }
}
