/*
 * Refreshes weather widgets for one address as a queued job. onHandleWork resolves the address
 * from the job extras and passes it to updateWidgetForAddress. That method either starts location
 * detection or runs CoordinateWeatherTask to read cached weather stored under a "lat,lng" key.
 * Missing or stale data leads to a network request whose callbacks parse and save the result
 * (onSuccess) or fall back to the cache (onError), then redraw the widgets. The coordinate key
 * travels as the request's extra and is also kept in requestedKey for the error path. Separately,
 * a Handler message redraws the widgets every 30 minutes until the service stops.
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
import com.sky.forecast.weather.radar.units.PermissionHelper;
import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.sky.forecast.weather.radar.widget.WidgetCache;
import com.urapps.weather.forecast.apps.free.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class WidgetSer extends MyJobIntentService implements Handler.Callback, RequestCallback {

    /**
     * Identifies the timed refresh message, so removeMessages cancels only that message.
     */
    private final int refreshWhat = 22;
    private WeatherRequester weatherFetcher;
    private LocationDetector locationTracker;
    private Handler handler;
    private Context context;
    private LocationLookupTask locationTask;

    /**
     * Enqueues the intent under job id 103400, so every call goes through the same job queue. An
     * exception from enqueueing is printed and dropped.
     */
    public static void startWork(Context context, Intent intent) {
        try {
            enqueueWork(context, WidgetSer.class, 103400, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        locationTracker = new LocationDetector(this);
        weatherFetcher = new WeatherRequester(this);
        // Scheduled as soon as the service is created, before any work arrives. This starts the
        // loop that handleMessage keeps going.
        scheduleRefresh(30 * 60 * 1000); // Auto refresh widget after 30 minutes
        try {
            DebugLog.logd("register ACTION_TIME_TICK");
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Work without extras is ignored, and only bundles containing WIDGET_REFRESH lead to a
        // refresh.
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        try {
            Bundle bundle = intent.getExtras();
            if (bundle.containsKey("WIDGET_REFRESH")) {
                Address address;
                address = (Address) bundle.getSerializable("ADDRESS_ENTITY");
                // A serialized Address in the bundle takes priority. The id lookup is the
                // fallback, and that id is also kept in addressId.
                if (address == null) {
                    addressId = bundle.getString("ADDRESS_ENTITY_ID");
                    address = WeatherUtils.getAddressById(context, addressId);
                }

                if (address != null) {
                    DebugLog.logd("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
                    updateWidgetForAddress(address);
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public boolean onStopCurrentWork() {
        // The pending timed refresh is removed, so no redraw fires after the work is stopped.
        cancelScheduledRefresh();
        return true;
    }

    @Override
    public void onDestroy() {
        try {
            cancelScheduledRefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public void updateWidgetForAddress(final Address address) {
        // Returns with no effect when offline or when the address is null.
        if (!UtilsLib.isNetworkConnect(context) || address == null) {
            return;
        }

        DebugLog.logd("address_id: " + address.getFormatted_address());
        // The screen counts as on by default, and also when reading its state fails. When the
        // screen is off, the method returns without refreshing and leaves only the 30-minute
        // timer.
        boolean screenOn = true;
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // isInteractive is used from API 21; isScreenOn is used on earlier versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                screenOn = pm.isInteractive();
            } else {
                screenOn = pm.isScreenOn();
            }
        } catch (Exception ex) {
            screenOn = true;
        }
        if (!screenOn)
            return;

        // A current-location address without coordinates cannot form a cache key, so location
        // detection starts instead. LocateSer is also started when location permission is granted.
        if (address.isCurrentAddress && address.getGeometry() == null) {
            locationTracker.detectLocation(context);
            if (PermissionHelper.getInstance().hasLocationPermission(context)) {
                Intent service = new Intent(context, LocateSer.class);
                LocateSer.start(context, service);
            }
        } else {
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();
            // An earlier coordinate task is cancelled, so its onPostExecute does not run and only
            // the newest address is acted on. For example, lat 10.5 and lng 20.25 give the key
            // "10.5,20.25".
            if (coordinateTask != null) {
                coordinateTask.cancel(true);
            }
           String cacheKey =lat + "," + lng;
            coordinateTask = new CoordinateWeatherTask(this, cacheKey,lat,lng);
            coordinateTask.execute(new String[]{""});
            return;
        }
    }

    /**
     * Holds the running coordinate task; updateWidgetForAddress replaces it on each call that has
     * coordinates.
     */
    CoordinateWeatherTask coordinateTask=null;


    /**
     * Reads the cache off the main thread, then decides on the main thread between redrawing the
     * widgets and requesting fresh weather.
     */
    private class CoordinateWeatherTask extends AsyncTask {

        private Context context;
        private String cacheKey;
        private double latitude;
        private double longitude;
        public CoordinateWeatherTask(Context context, String cacheKey,double lat,double lon) {
            this.context = context;
            this.cacheKey = cacheKey;
            this.latitude=lat;
            this.longitude=lon;
        }

        @Override
        protected WeatherEntity doInBackground(Object[] params) {
            return loadWeather((String[]) params);
        }

        @Override
        protected void onPostExecute(Object weatherEntity) {
            onWeatherLoaded((WeatherEntity) weatherEntity);
        }

        protected WeatherEntity loadWeather(String... params) {
            return ApplicationModules.getInstants().getWeatherData(context, cacheKey);
        }

        protected void onWeatherLoaded(WeatherEntity weatherEntity) {
            // A coordinate that is exactly 0 on either axis ends processing here, with no redraw
            // and no request.
            if(latitude==0 || longitude ==0){
             return;
            }
            // Data counts as fresh when it is less than 1,800,000 ms old. Data updated 10 minutes
            // ago (600,000 ms) leads to a redraw; data 40 minutes old leads to a request. Before
            // redrawing, the widget cache entry for the location key is cleared, and the redraw is
            // delayed by 1000 ms.
            if (weatherEntity != null && (System.currentTimeMillis() - weatherEntity.getUpdatedTime() < 30 * 60 * 1000)) {//30 minutes
                WidgetCache.clearWidgetByAddress(WeatherUtils.buildLocationKey(latitude, longitude));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WeatherUtils.updateWidgets(WidgetSer.this.context);
                    }
                }, 1000);
            }
            else {
                // The extra is the same "lat,lng" text that onSuccess receives as its cache key.
                // requestedKey keeps the same key for onError.
                weatherFetcher.setExtra(latitude+","+longitude);
                requestedKey = cacheKey;
                weatherFetcher.getCachedWeatherData(latitude, longitude, 0);
            }
        }
    }


    /**
     * requestedKey is the key of the latest weather request, read by onError. cityTask is the
     * running fallback task.
     */
    String addressId;
    String requestedKey;
    WeatherLoadTask cityTask = null;

    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {
        // A newer response cancels the older lookup task, so only the latest one's redraw in
        // onPostExecute runs.
        if (locationTask != null) {
            locationTask.cancel(true);
            locationTask = null;
        }
        locationTask = new LocationLookupTask(requestType, this, response, extra);
        locationTask.execute(new String[]{""});
    }

    /**
     * Parses a response in the background. A weather response is saved under its key; an IP
     * location response becomes the current address.
     */
    private class LocationLookupTask extends AsyncTask {

        WeatherEntity weather = null;
        private RequestType request;
        private String response;
        private String cacheKey;
        private Context context;

        LocationLookupTask(RequestType requestType, Context context, String response, String cacheKey) {
            request = requestType;
            this.response = response;
            this.cacheKey = cacheKey;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Object[] objects) {
            return fetchLocation((String[]) objects);
        }

        protected Boolean fetchLocation(String... params) {
            if (request.equals(RequestType.WEATHER_REQUEST)) {
                weather = WeatherUtils.parseWeatherEntity(response);
                if (weather != null) {
                    // Stamps the current time, so CoordinateWeatherTask's 30-minute freshness test
                    // counts from this fetch.
                    weather.setUpdatedTime(System.currentTimeMillis());

                    if (cacheKey != null) {
                        ApplicationModules.getInstants().saveWeatherData(WidgetSer.this.context, cacheKey, weather);
                    }

                    // Clears the key's widget entry and drops the key from refreshingAddressIds,
                    // undoing the mark that WeatherLoadTask sets when it finds no cached data.
                    WidgetCache.clearWidgetByAddress(cacheKey);

                    if (WidgetCache.refreshingAddressIds.contains(cacheKey)) {
                        WidgetCache.refreshingAddressIds.remove(cacheKey);
                    }
                }
            } else if (request.equals(RequestType.CURRENT_LOCATION_IP)) {
                // If parsing fails, the result is null and the next getter throws. The exception
                // is caught, the address keeps no geometry and gets a string resource as its text,
                // and updateWidgetForAddress then takes the location-detection branch again.
                LocationNetwork locationNetwork = parseLocationNetwork(response);
                Address address = new Address();
                address.isCurrentAddress = true;
                try {
                    address.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                    address.setGeometry(new Geometry(new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));
                    // Stores the address and the update flag before the posted call to
                    // updateWidgetForAddress runs.
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                } catch (Exception e) {
                    address.setFormatted_address(context.getString(R.string.txt_advertisement));
                }
                // The lookup and its task start on the main thread, as the other requests do.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        updateWidgetForAddress(address);
                    }
                });
            }
            // Returns true for both request types, so onPostExecute redraws the widgets regardless
            // of the parse result.
            return true;
        }

        @Override
        protected void onPostExecute(Object o) {
            onLocationDone((Boolean) o);
        }

        protected void onLocationDone(Boolean result) {
            // The widgets redraw once the parse and save are done.
            WeatherUtils.updateWidgets(context);
        }
    }

    /**
     * Parses in two steps, first the text into a JsonObject and then that object into
     * LocationNetwork. Malformed input returns null.
     */
    private LocationNetwork parseLocationNetwork(String res) {
        try {
            Gson gson = new Gson();
            JsonObject obj = gson.fromJson(res, JsonObject.class);
            return gson.fromJson(obj, new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
        // When a weather request fails, any cached data under the requested key is shown
        // instead.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            if (cityTask != null) {
                cityTask.cancel(true);
            }
            // The fallback reads the cache under requestedKey, the key of the latest request made
            // by CoordinateWeatherTask.
            cityTask = new WeatherLoadTask(this, requestedKey);
            cityTask.execute(new String[]{""});
        }
    }

    private class WeatherLoadTask extends AsyncTask {

        private Context context;
        private String cacheKey;

        public WeatherLoadTask(Context context, String cacheKey) {
            this.context = context;
            this.cacheKey = cacheKey;
        }

        @Override
        protected WeatherEntity doInBackground(Object[] params) {
            return loadWeather((String[]) params);
        }

        @Override
        protected void onPostExecute(Object weatherEntity) {
            onWeatherLoaded((WeatherEntity) weatherEntity);
        }

        protected WeatherEntity loadWeather(String... params) {
            return ApplicationModules.getInstants().getWeatherData(context, cacheKey);
        }

        protected void onWeatherLoaded(WeatherEntity weatherEntity) {
            // When no cached data exists, the key is marked in refreshingAddressIds. Either way,
            // the entry is cleared and the widgets are redrawn.
            if (weatherEntity == null) {
                WidgetCache.refreshingAddressIds.add(cacheKey);
            }
            WidgetCache.clearWidgetByAddress(cacheKey);
            WeatherUtils.updateWidgets(WidgetSer.this.context);

        }
    }

    /**
     * Creates the Handler lazily on the calling thread, with this service as its callback.
     * Removing the existing message first keeps at most one refresh pending, so repeated calls
     * restart the countdown instead of stacking.
     */
    public void scheduleRefresh(long delayMs) {
        if (handler == null) {
            handler = new Handler(this);
        }
        handler.removeMessages(refreshWhat);
        Message message = new Message();
        message.what = refreshWhat;
        handler.sendMessageDelayed(message, delayMs);
    }

    public void cancelScheduledRefresh() {
        if (handler != null) {
            handler.removeMessages(refreshWhat);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // Redraws the widgets, then reschedules only while context is set. This forms a 30-minute
        // loop that lasts until cancelScheduledRefresh runs.
        if (message.what == refreshWhat) {
            WeatherUtils.updateWidgets(context);
            if (context != null) {
                scheduleRefresh(30 * 60 * 1000); // Auto refresh widget after 30 minutes
            }
        }
        return false;
    }
}
