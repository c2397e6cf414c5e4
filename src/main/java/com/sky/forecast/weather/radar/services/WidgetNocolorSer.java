/*
 * Refreshes the home-screen widgets with weather for a place, reusing stored weather younger than
 * 30 minutes and otherwise asking the network. A WIDGET_REFRESH intent names the place, and
 * refreshWidget either starts location detection (for a current location with no coordinates yet)
 * or runs an AddressWeatherTask. That task checks storage and, if needed, sends a request whose
 * key it remembers in requestedKey. Network answers come back through onSuccess into a
 * WeatherRefreshTask, which stores the weather, or builds the current-location address and loops
 * back into refreshWidget; a failed weather request runs a WidgetCacheTask instead. Separately, a
 * Handler redraws all widgets every 30 minutes while the service lives.
 */
package com.sky.forecast.weather.radar.services;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.MyJobIntentService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sky.forecast.weather.radar.units.PermissionHelper;
import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.sky.forecast.weather.radar.datamodel.LocationNetwork;
import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.sky.forecast.weather.radar.datamodel.location.Geometry;
import com.sky.forecast.weather.radar.datamodel.location.Location;
import com.sky.forecast.weather.radar.datamodel.weather.WeatherEntity;
import com.sky.forecast.weather.radar.db.ApplicationModules;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.internet.LocationDetector;
import com.sky.forecast.weather.radar.internet.RequestCallback;
import com.sky.forecast.weather.radar.internet.RequestType;
import com.sky.forecast.weather.radar.internet.WeatherRequester;
import com.sky.forecast.weather.radar.widget.WidgetCache;
import com.urapps.weather.forecast.apps.free.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class WidgetNocolorSer extends MyJobIntentService
        implements Handler.Callback, RequestCallback {

    /**
     * Set to the service in onCreate; handleMessage reschedules only while it is set.
     */
    private Context context;
    private LocationDetector locationClient;
    private WeatherRequester weatherClient;

    /**
     * Message code for the periodic redraw; scheduleRefresh removes pending ones before posting,
     * so only one is queued.
     */
    private final int REFRESH_WHAT = 22;
    private Handler handler;

    /**
     * Last task started by onSuccess, kept so that the next response can cancel it.
     */
    private WeatherRefreshTask refreshTask;

    public static void startWork(Context context, Intent intent) {
        try {
            // Job id 103230 is used for all work sent to this service; a failure to enqueue is
            // logged and dropped.
            enqueueWork(context, WidgetNocolorSer.class, 103230, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public WidgetNocolorSer() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        locationClient = new LocationDetector(this);
        weatherClient = new WeatherRequester(this);
        // 1800000 ms is 30 minutes, the delay before the first periodic widget redraw.
        scheduleRefresh(1800000L);

        try {
            DebugLog.logd("register ACTION_TIME_TICK");
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Intents without extras, or without WIDGET_REFRESH, do nothing.
        if(intent != null && intent.getExtras() != null){
            try {
                Bundle bundle = intent.getExtras();
                if (bundle.containsKey("WIDGET_REFRESH")) {
                    Address address =
                            (Address) bundle.getSerializable("ADDRESS_ENTITY");
                    // A serialized address takes precedence; otherwise the id is looked up among
                    // the saved places.
                    if (address == null) {
                        String addressId =
                                bundle.getString("ADDRESS_ENTITY_ID");
                        address = WeatherUtils.getAddressById(context, addressId);
                    }

                    if (address != null) {
                        DebugLog.logd("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
                        refreshWidget(address);
                    }
                }
            } catch (Exception e){
                DebugLog.loge(e);
            }
        }
    }

    @Override
    public boolean onStopCurrentWork() {
        // Stops the periodic redraw when the current work is stopped.
        cancelRefresh();
        return true;
    }

    @Override
    public void onDestroy() {
        try {
            cancelRefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public void refreshWidget(Address address){
        // Without a network connection or a place, nothing is refreshed.
        if(!UtilsLib.isNetworkConnect(context) || address == null){
            return;
        }
        DebugLog.logd("address_id: " + address.getFormatted_address());

        // Stays true if the power service call fails, so the refresh is not blocked in that case.
        boolean isInteractive = true;
        try{
            PowerManager powerManager =  (PowerManager)getSystemService(Context.POWER_SERVICE);
            // isInteractive exists from Lollipop on, and older versions use isScreenOn; with the
            // screen off the refresh is skipped.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                isInteractive =  powerManager.isInteractive();
            } else {
                isInteractive =  powerManager.isScreenOn();
            }
        } catch (Exception ignored){
        }

        if(!isInteractive){
            return;
        }

        // A current-location place with no coordinates yet needs a location first; the detector
        // call always runs, but LocateSer starts only when permission is granted.
        if (address.isCurrentAddress && address.getGeometry() == null) {
            locationClient.detectLocation(context);
            // Start the location service only when location permission is granted
            if(PermissionHelper.getInstance().hasLocationPermission(context)){
                Intent intent =
                        new Intent(context, LocateSer.class);
                LocateSer.start(context, intent);
            }

        } else {
            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();

            // A previous lookup that is still running is cancelled, so only the newest place is
            // handled.
            if (addressTask != null) {
                addressTask.cancel(true);
            }
            // Same "lat,lng" form as the storage key, for example "48.85,2.35".
            String id = latitude + "," + longitude;
            addressTask = new AddressWeatherTask(this, id, latitude, longitude);
            addressTask.execute("");
        }

    }

    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {
        // One refresh task at a time. The widgets are redrawn once the task has finished.
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }
        // extra is the key set with setExtra before the request and is passed on as the storage
        // key.
        refreshTask =
                new WeatherRefreshTask(requestType, this, response, extra);
        refreshTask.execute("");
    }

    /**
     * Parses the IP-location answer in two steps, first into a JsonObject and then into
     * LocationNetwork; returns null on any parse failure.
     */
    private LocationNetwork parseLocationNetwork(String json) {
        try {
            Gson gson = new Gson();
            JsonObject object = gson.fromJson(json, JsonObject.class);
            TypeToken<LocationNetwork> typeToken =
                    new TypeToken<LocationNetwork>() {
                    };
            return gson.fromJson(object, typeToken.getType());
        } catch (Exception pe) {
            pe.printStackTrace();
        }
        return null;
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {

        // Only failed weather requests are handled; requestedKey holds only the key of the latest
        // request made by AddressWeatherTask.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new WidgetCacheTask(this, requestedKey);
            cacheTask.execute("");
        }
    }

    /**
     * Pending cache fallback, cancelled when another failure arrives.
     */
    WidgetCacheTask cacheTask = null;
    /**
     * Key of the latest weather request, set just before the request is sent.
     */
    String requestedKey;

    /**
     * Falls back to stored weather after a failed request, then redraws the widgets.
     */
    private class WidgetCacheTask extends AsyncTask<String, String, WeatherEntity> {

        private Context context;
        private String addressKey;

        public WidgetCacheTask(Context context, String addressKey) {
            this.context = context;
            this.addressKey = addressKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return ApplicationModules.getInstants().getWeatherData(context, addressKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            updateWidgetCache(result);
        }

        protected void updateWidgetCache(WeatherEntity result) {
            // When nothing is stored, the key is added to WidgetCache.refreshingAddressIds.
            if (result == null) {
                WidgetCache.refreshingAddressIds.add(addressKey);
            }
            // clear cache
            WidgetCache.clearWidgetByAddress(addressKey);
            WeatherUtils.updateWidgets(WidgetNocolorSer.this.context);
        }
    }

    /**
     * Handles both weather responses and IP-location responses off the main thread, then redraws
     * every widget.
     */
    private class WeatherRefreshTask extends AsyncTask<String, String, Boolean> {

        private WeatherEntity weather = null;
        private String response;
        private String cacheKey;
        private RequestType requestType;
        private Context context;

        WeatherRefreshTask(RequestType requestType, Context context, String response, String cacheKey) {
            this.response = response;
            this.cacheKey = cacheKey;
            this.context = context;
            this.requestType = requestType;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            if (requestType.equals(RequestType.WEATHER_REQUEST)) {
                weather = WeatherUtils.parseWeatherEntity(response);

                if (weather != null) {
                    weather.setUpdatedTime(System.currentTimeMillis());
                    // Save weather entity
                    if (cacheKey != null) {
                        // Stored with its fetch time so that AddressWeatherTask can apply its
                        // 30-minute limit.
                        ApplicationModules.getInstants().saveWeatherData(WidgetNocolorSer.this.context, cacheKey, weather);
                    }
                    // clear cache
                    WidgetCache.clearWidgetByAddress(cacheKey);
                    // Once fresh weather is stored, the key leaves the refreshing set that
                    // WidgetCacheTask may have added it to.
                    if (WidgetCache.refreshingAddressIds.contains(cacheKey)) {
                        WidgetCache.refreshingAddressIds.remove(cacheKey);
                    }
                }

            } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                // A null result makes the first call on locationNetwork throw, which lands in the
                // catch below.
                LocationNetwork locationNetwork = parseLocationNetwork(response);

                Address currentAddress = new Address();
                currentAddress.isCurrentAddress = true;
                try{
                    currentAddress.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                    currentAddress.setGeometry(new Geometry(new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));
                    // Saved as the current-location address and flagged with
                    // IS_NEED_UPDATE_CURRENT.
                    PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", context);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                } catch (Exception e){
                    // When the failure comes before setGeometry, the address keeps no coordinates,
                    // so refreshWidget takes the location-detection branch.
                    currentAddress.setFormatted_address(context.getString(R.string.txt_advertisement));
                }
                // The lookup and its task start on the main thread, as the other requests do.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        refreshWidget(currentAddress);
                    }
                });
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Runs after either branch, even when nothing was parsed.
            WeatherUtils.updateWidgets(WidgetNocolorSer.this.context);
        }
    }

    /**
     * Pending storage lookup, cancelled by refreshWidget when a newer one starts.
     */
    AddressWeatherTask addressTask = null;

    /**
     * Reads stored weather for one "lat,lng" key and either redraws from it or requests fresh
     * data.
     */
    private class AddressWeatherTask extends AsyncTask<String, String, WeatherEntity> {

        private Context context;
        private String addressKey;
        double latitude;
        double longitude;
        WeatherEntity weather;

        public AddressWeatherTask(Context context, String addressKey, double latitude, double longitude) {
            this.context = context;
            this.addressKey = addressKey;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            weather = ApplicationModules.getInstants().getWeatherData(context, addressKey);
            return weather;
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            showAddressWeather(result);
        }

        protected void showAddressWeather(WeatherEntity result) {
            // A coordinate of exactly 0 stops the task with no redraw and no request.
            if (latitude == 0 || longitude == 0) return;
            if (result != null) {
                // 1800000 ms is 30 minutes; for example, data saved 10 minutes ago is reused
                // without a request.
                if (System.currentTimeMillis() - result.getUpdatedTime() <
                        1800000L) {
                    // Clears this place's widget cache, then redraws one second later on the main
                    // thread, where onPostExecute runs.
                    WidgetCache.clearWidgetByAddress(WeatherUtils.buildLocationKey(latitude, longitude));
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            WeatherUtils.updateWidgets(WidgetNocolorSer.this.context);
                        }
                    }, 1000);
                    return;
                }
            }
            // The extra comes back as the extra argument of onSuccess and becomes the storage key;
            // requestedKey covers the failure path.
            weatherClient.setExtra(latitude + "," + longitude);
            requestedKey = addressKey;
            weatherClient.getCachedWeatherData(latitude, longitude, 0L);
        }
    }

    /**
     * Replaces any pending redraw with one after delay milliseconds.
     */
    public void scheduleRefresh(long delay) {
        if (handler == null) {
            handler = new Handler(this);
        }
        handler.removeMessages(REFRESH_WHAT);
        Message message = new Message();
        message.what = REFRESH_WHAT;
        handler.sendMessageDelayed(message, delay);
    }

    public void cancelRefresh() {
        if (handler != null) {
            handler.removeMessages(REFRESH_WHAT);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // Each tick redraws all widgets and queues the next one 30 minutes later; returning false
        // also lets the Handler run its own handling.
        if (message.what == REFRESH_WHAT) {
            WeatherUtils.updateWidgets(context);
            if(context != null) {
                // refresh scheduler
                scheduleRefresh(1800000L);
            }
        }
        return false;
    }

}
