/*
 * Keeps an ongoing status-bar notification showing the current temperature, summary, weather icon,
 * place name and time for one saved place. Each intent first picks the place: the current-location
 * address or the first saved address. A CachedWeatherTask then reads stored weather under a
 * "lat,lng" key and draws the notification from it. When stored data is missing or older than 15
 * minutes, a NOTIFI_TEMP_WEATHER request is sent, and onSuccess hands its response to a
 * FetchWeatherTask that parses it, redraws and stores it under the same key. The fields address,
 * addressText and weatherEntity carry state between these steps, and notification id 1122 is used
 * by every show and cancel.
 */
package com.sky.forecast.weather.radar.services;

import android.annotation.TargetApi;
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
import android.util.Log;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.sky.forecast.weather.radar.MainScreen;
import com.sky.forecast.weather.radar.units.NotificationChecker;
import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.sky.forecast.weather.radar.datamodel.weather.Currently;
import com.sky.forecast.weather.radar.datamodel.weather.WeatherEntity;
import com.sky.forecast.weather.radar.db.ApplicationModules;
import com.sky.forecast.weather.radar.db.Preference;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.internet.RequestCallback;
import com.sky.forecast.weather.radar.internet.RequestType;
import com.sky.forecast.weather.radar.internet.WeatherRequester;
import com.urapps.weather.forecast.apps.free.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.List;

public class NotiSer extends IntentService implements
        Response.ErrorListener, RequestCallback {

    /**
     * Chosen place. loadLocationWeather resets it, and FetchWeatherTask reads it later to build
     * the storage key; if it is null at that point, parsed weather is not stored.
     */
    private Address address = new Address();
    /**
     * Place name shown in the notification and, on Android O and later, also used as the channel
     * name.
     */
    private String addressText;

    /**
     * Weather the notification shows. CachedWeatherTask and FetchWeatherTask write it, and
     * updateNotification reads it.
     */
    private WeatherEntity weatherEntity;
    /**
     * Last parse task started by onSuccess, kept so that a newer response can cancel it.
     */
    private FetchWeatherTask fetchTask;

    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    public NotiSer() {
        super("NotiSer");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("NotiSer", "onCreate");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("NotiSer", "onHandleIntent");
        loadLocationWeather();
    }

    public void loadLocationWeather(){
        // With the current-location setting on, the address saved for the detected location is
        // used; otherwise the first saved place is used, if there is one.
        boolean isCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", NotiSer.this);

        Type addressType = new TypeToken<Address>(){}.getType();
        // Cleared so that a place from an earlier intent is never reused when none is found now.
        address = null;

        if (isCurrentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", addressType, NotiSer.this);
        } else {
            List<Address> addresses = Preference.getAddressList(NotiSer.this);
            if (addresses != null && addresses.size() > 0) {
                address = addresses.get(0);
            }
        }
        // With no place at all, the notification is removed instead of being left showing an old
        // place.
        if(address == null)
            NotificationManagerCompat.from(NotiSer.this).cancel(1122);

        // An address without geometry or location is skipped, and the notification is left as it
        // is.
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            addressText = address.getFormatted_address();
            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();
            synchronized (this) {
                // Key such as "48.85,2.35" for weather storage; FetchWeatherTask builds the same
                // string from address, so reads and writes match.
                String id = latitude + "," + longitude;
                new CachedWeatherTask(this, id, latitude, longitude).execute("");
            }
        }
    }

    /**
     * Update notification
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void updateNotification() {
        // Turning this setting off hides the notification on the next refresh.
        boolean isNotificationOngoing = preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING",this);

        if (!isNotificationOngoing) {
            NotificationManagerCompat.from(NotiSer.this).cancel(1122);
            return;
        }

        // Nothing is drawn until a task has set weatherEntity.
        if (weatherEntity == null) {
            return;
        }

        Currently currently = weatherEntity.getCurrently();
        // The flag is stored as a string; Boolean.parseBoolean gives false for null or any text
        // other than "true", so Celsius is the default.
        boolean isFahrenheitTemperature = Boolean
                .parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));

        String temperatureString = "--";
        int temperatureValue = 0;

        // The stored temperature is in Fahrenheit and is converted only in the Celsius branch.
        if (isFahrenheitTemperature) {
            temperatureValue = (int) Math.round(currently.getTemperature());
            // The text keeps the signed rounded value; only temperatureValue, used later to pick
            // the small icon, is remapped.
            temperatureString = temperatureValue
                    + "°F (" + WeatherUtils.getLocalizedSummary(currently.getSummary(), this) + ")";
            // Below-zero values are turned into positive numbers for the icon lookup: -5°F becomes
            // 140 - (-5) = 145, and -130 becomes 270.
            if (-130 <= temperatureValue && temperatureValue <= -1) {
                temperatureValue = 140 - temperatureValue;
            }
        } else {
            temperatureValue = (int) Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature()));
            temperatureString = temperatureValue
                    + "°C (" + WeatherUtils.getLocalizedSummary(currently.getSummary(), this) + ")";
            // In Celsius, -5 becomes 60 - (-5) = 65 and -60 becomes 120; values outside -60..-1
            // pass through unchanged.
            if (-60 <= temperatureValue && temperatureValue <= -1) {
                temperatureValue = 60 - temperatureValue;
            }
        }

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.my_notification_scre);
        Intent notificationIntent = new Intent(this, MainScreen.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping opens MainScreen; FLAG_ACTIVITY_CLEAR_TOP closes any activities above an
        // existing MainScreen in its task.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification.Builder mBuilder;
        NotificationManager mNotificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


            String channelName = addressText;

            String CHANEL_ID = "com.urapps.weather.forecast.apps.free_Notification_weather_1.0";

            Log.d("ChannelID", CHANEL_ID);

            // Delete old channel
            try {
                // Every channel whose id differs from CHANEL_ID is deleted, leaving only this
                // channel; a failure here is only logged, and the channel is still created.
                List<NotificationChannel> listNoti = mNotificationManager.getNotificationChannels();
                for (NotificationChannel mChan : listNoti) {
                    if (!CHANEL_ID.equals(mChan.getId())) {
                        mNotificationManager.deleteNotificationChannel(mChan.getId());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Low importance; creating it again on each update with the same id keeps a single
            // channel.
            NotificationChannel notificationChannel = new NotificationChannel(CHANEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);

            mBuilder = new Notification.Builder(this, CHANEL_ID);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        else
            mBuilder = new Notification.Builder(this);

        if (isFahrenheitTemperature)
            mBuilder.setSmallIcon(NotificationChecker.getFahrenheitIcon(temperatureValue));
        else
            mBuilder.setSmallIcon(NotificationChecker.getCelsiusIcon(temperatureValue));

        // 24-hour time such as "14:05" by default, or "02:05 PM" when the 12-hour setting is on.
        String strTime = UtilsLib.getDateTime(System.currentTimeMillis(),"HH:mm");
        boolean isFormatTime12h = isTimeFormat12h();
        if (isFormatTime12h) {
            strTime = UtilsLib.getDateTime(System.currentTimeMillis(),"hh:mm a");
        }

        contentView.setTextViewText(R.id.tv_temperature_second, temperatureString);
        contentView.setTextViewText(R.id.tv_address_second, addressText);
        // Both image views get the same icon, chosen from the icon value of currently.
        contentView.setImageViewResource(R.id.iv_large_weather,
                WeatherUtils.getWeatherIconRes(currently.getIcon()));
        contentView.setImageViewResource(R.id.iv_small_weather,
                WeatherUtils.getWeatherIconRes(currently.getIcon()));
        contentView.setTextViewText(R.id.tv_time_system, strTime);

        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setContent(contentView);
        mBuilder.setOngoing(true);

        Notification notification = mBuilder.build();

        // Assignment replaces the flags the builder set with FLAG_NO_CLEAR, so clearing all
        // notifications from the shade leaves this one in place.
        notification.flags = Notification.FLAG_NO_CLEAR;
        // Id 1122 matches every cancel call, so each update replaces the same notification.
        mNotificationManager.notify(1122, notification);

    }

    public boolean isTimeFormat12h() {
        // Same string-stored flag as the temperature unit; anything other than "true" means
        // 24-hour time.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this));
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {
        // Only NOTIFI_TEMP_WEATHER responses are handled. Any running fetch is cancelled first so
        // that one FetchWeatherTask runs at a time, and response is passed on as the text to
        // parse.
        if (requestType.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
            if (fetchTask != null) {
                fetchTask.cancel(true);
                fetchTask = null;
            }
            fetchTask = new FetchWeatherTask(this, response);
            fetchTask.execute("");
        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {

    }

    /**
     * Reads stored weather for the chosen place off the main thread, draws it, then decides
     * whether a fresh fetch is needed.
     */
    private class CachedWeatherTask extends AsyncTask<String, String, WeatherEntity> {

        private Context context;
        private String addressKey;
        double latitude;
        double longitude;

        public CachedWeatherTask(Context context, String addressKey, double latitude, double longitude) {
            this.context = context;
            this.addressKey = addressKey;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Also sets the service field so that updateNotification can draw it; a null read
            // clears any earlier weather.
            weatherEntity = ApplicationModules.getInstants().getWeatherData(context, addressKey);
            return weatherEntity;
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            Log.d("NotiSer", "onPostExecute ");
            // A null result (nothing stored for the key) leaves the notification untouched until
            // the weather fetched below arrives.
            if (result != null) {
                Log.d("NotiSer", "onPostExecute2");
                try {
                    updateNotification();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 900000 ms is 15 minutes; data younger than that is only logged and not fetched.
                if (System.currentTimeMillis() - result.getUpdatedTime() < 900000L) {
                    DebugLog.loge("\n" +
                            UtilsLib.getDateTime(System.currentTimeMillis(),"dd-MM-yyyy HH:mm:ss")
                            + " Use data in DB - Data updated: " +
                            UtilsLib.getDateTime(result.getUpdatedTime(),"dd-MM-yyyy HH:mm:ss"));
                    return;
                }
            }
            // Missing or stale weather is fetched again; the answer comes back in onSuccess.
            new WeatherRequester(RequestType.NOTIFI_TEMP_WEATHER, NotiSer.this).getWeatherData(latitude, longitude, 0L);
        }

    }

    /**
     * Parses a NOTIFI_TEMP_WEATHER response, redraws the notification and stores the weather along
     * with its fetch time.
     */
    private class FetchWeatherTask extends AsyncTask<String, String, Boolean> {

        private WeatherEntity weather = null;
        private String response;
        private Context context;

        FetchWeatherTask(Context context, String response) {
            this.response = response;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            weather = WeatherUtils.parseWeatherEntity(response);
            Log.d("NotiSer", "doInBackground " + weather);
            // updateNotification shows the service's weatherEntity, so the new weather goes there.
            if (weather != null) {
                weatherEntity = weather;
            }
            // Runs even when parsing failed; in that case the notification shows whatever
            // weatherEntity held before.
            try {
                updateNotification();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (weather != null) {
                // CachedWeatherTask compares this timestamp against its 15-minute limit on the
                // next run.
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    try {
                        String latlng = address.getGeometry().getLocation().getLat()
                                + "," + address.getGeometry().getLocation().getLng();
                        // Stored under the same "lat,lng" key that CachedWeatherTask reads; a
                        // failure is only logged.
                        ApplicationModules.getInstants().saveWeatherData(context, latlng, weather);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
        }

    }


}
