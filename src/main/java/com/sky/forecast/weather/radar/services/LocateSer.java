/*
 * Runs as a queued background job that gets one high-accuracy fused location fix and turns it into
 * a saved address. Each job connects the Play services API client. onConnected asks for a single
 * update, and onLocationChanged keeps the fix in lastLocation and starts GetDressIntentSer with
 * that fix and a LocationResultReceiver. The receiver passes the result to a ResultTask, which
 * either saves the returned address or sends a network geocoding request; an AddressLookupTask
 * then parses and saves that JSON reply. Saved addresses and several failure paths end with the
 * location-service broadcast, and a provider-change receiver either reconnects or reuses
 * lastLocation.
 */
package com.sky.forecast.weather.radar.services;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.MyJobIntentService;
import android.support.v4.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sky.forecast.weather.radar.units.FamousCitiesStore;
import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.sky.forecast.weather.radar.datamodel.GeoPlace;
import com.sky.forecast.weather.radar.datamodel.address.AddressLocation;
import com.sky.forecast.weather.radar.datamodel.address.Components;
import com.sky.forecast.weather.radar.datamodel.address.CurrentLocation;
import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.sky.forecast.weather.radar.datamodel.location.Geometry;
import com.sky.forecast.weather.radar.db.ApplicationModules;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.internet.UrlBuilder;
import com.sky.forecast.weather.radar.internet.RequestCallback;
import com.sky.forecast.weather.radar.internet.RequestType;
import com.sky.forecast.weather.radar.internet.HttpRequester;
import com.utility.DebugLog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class LocateSer extends MyJobIntentService implements Response.ErrorListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, LocationSource.OnLocationChangedListener, RequestCallback {

    /**
     * Set to this service in onCreate before the API client is built, because the builder, the
     * permission check and the preference writes all read it.
     */
    private Context context;
    private GoogleApiClient apiClient;
    /**
     * Most recent non-null fix. It is null until the first update arrives; ResultTask then returns
     * without a lookup, and both tasks take their saved coordinates from it.
     */
    protected Location lastLocation;
    /**
     * True from scheduleLocationLookup until ResultTask starts. While it is still true, each
     * onConnected schedules the address lookup again, so a reconnect before the result arrives
     * repeats the request.
     */
    protected boolean locationRequested = false;
    /**
     * Built on a Handler of the thread that runs onCreate, so onReceiveResult is delivered on that
     * thread and must hand its work to ResultTask.
     */
    private LocationResultReceiver resultReceiver;
    private PreferenceHelper preferences = new PreferenceHelper();
    /**
     * Only the latest geocoding reply is parsed; a new reply asks this task to cancel before it is
     * replaced.
     */
    private AddressLookupTask addressTask;

    /**
     * Queues the intent under the fixed job id 104654, which JobIntentService expects to stay the
     * same for every enqueue of this class. Any exception from enqueueing is printed and the work
     * is dropped.
     */
    public static void start(Context ctx, Intent intent) {
        try {
            enqueueWork(ctx, LocateSer.class, 104654, intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * context must be set before createApiClient reads it, and resultReceiver must exist before
     * any lookup hands it to the address service. The provider receiver registered here is removed
     * in onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        resultReceiver = new LocationResultReceiver(new Handler());
        createApiClient();
        registerReceiver(providerReceiver,
                new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    /**
     * A client is built only when Play services reports SUCCESS; otherwise apiClient stays null
     * and connectApiClient does nothing. If the availability check throws, the location-service
     * broadcast is still sent.
     */
    protected synchronized void createApiClient() {
        try {
            int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            if (status == ConnectionResult.SUCCESS) {
                apiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }
        } catch (Exception ex) {
            sendBroadcast(new Intent("com.droidteam.weather.location.service"));
        }
    }

    /**
     * Disconnecting first makes each call a fresh connection, so onConnected runs again and a new
     * location request is made. The client is built lazily if an earlier check left it null.
     */
    private void connectApiClient() {
        disconnectApiClient();
        if (apiClient == null) {
            createApiClient();
        }
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    private void disconnectApiClient() {
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    /**
     * Only starts the asynchronous connection; the fix, the address lookup and the broadcasts all
     * happen later in the callbacks.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        connectApiClient();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(providerReceiver);
        disconnectApiClient();
        super.onDestroy();
    }

    /**
     * Without both permissions no update is requested, but a pending lookup is still scheduled
     * with whatever lastLocation holds. Any exception is swallowed.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (context == null) {
            return;
        }

        try {
            if (hasLocationPermission(context)) {
                LocationRequest locationRequest = LocationRequest.create();
                // High accuracy, a 10 s interval with 1 s fastest, and one update, so the listener
                // fires at most once for each connection.
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(10000L);
                locationRequest.setFastestInterval(1000L);
                locationRequest.setNumUpdates(1);

                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            } else {
                DebugLog.loge("Location permission not granted");
            }

            if (locationRequested) {
                scheduleLocationLookup();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * True only when both fine and coarse location are granted; either one missing counts as no
     * permission.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context ctx) {
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reconnects the same client, not a new one.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        apiClient.connect();
    }

    /**
     * Ends the attempt without a fix and broadcasts so receivers still hear back.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        disconnectApiClient();
        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
    }

    /**
     * A null fix is ignored; otherwise it is stored before the lookup starts, because
     * startAddressService reads lastLocation.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            return;
        }

        lastLocation = location;
        scheduleLocationLookup();
    }

    /**
     * Only re-resolves an address when a fix has been seen.
     */
    private void refreshLocation() {
        if (lastLocation != null) {
            scheduleLocationLookup();
        }
    }

    /**
     * On a location-provider change, GPS on starts a fresh connection for a new fix; GPS off
     * resolves the address of the fix already held.
     */
    BroadcastReceiver providerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isGpsEnabled()) {
                // Reconnect
                connectApiClient();
            } else {
                // Try using old lastLocation
                refreshLocation();
            }
        }
    };

    /**
     * Any exception, such as a missing provider, counts as disabled.
     */
    public boolean isGpsEnabled() {
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            return false;
        }
    }

    private void lookupAddress(double lat, double lon) {
        try {
            // Offline, no request is sent and no broadcast follows for this lookup. Online, the
            // reply comes back through onSuccess or onError.
            if (WeatherUtils.isNetworkAvailable(this)) {
                String url = UrlBuilder.buildLatLngGeocodeUrl(lat, lon);
                // The request is tagged ADDRESS_DETAILS, which onSuccess and onError use to route
                // the reply. An exception while building or sending it is swallowed, with no
                // broadcast.
                new HttpRequester().requestGetWithErrors(url, "GET_ADDRESS_FROM_LAT_LNG", true, this
                        , RequestType.ADDRESS_DETAILS);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * A Volley error ends the lookup with a broadcast and nothing saved.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        broadcastLocationUpdate();
    }

    /**
     * Replies of other request types are ignored, and an empty body is dropped without a
     * broadcast.
     */
    @Override
    public void onSuccess(RequestType type, String response, String extra) {
        if (type == RequestType.ADDRESS_DETAILS) {
            if (response == null || response.isEmpty()) {
                return;
            }

            if (addressTask != null) {
                addressTask.cancel(true);
                addressTask = null;
            }
            addressTask = new AddressLookupTask(this, response);
            addressTask.execute(new String[]{""});
        }
    }

    /**
     * Builds "region, country" from the components of level-1 administrative areas and countries,
     * skipping all others. Example: components locality "Leeds", administrative_area_level_1
     * "England", country "United Kingdom" give "England, United Kingdom"; the comma is added only
     * when text already precedes. Null input gives ""; if reading the components throws, the full
     * formatted address is returned.
     */
    private String formatAddress(AddressLocation currentLocation) {
        if (currentLocation == null) return "";
        try {
            StringBuilder sb = new StringBuilder();
            ArrayList<Components> arrComponent = currentLocation.address_components;
            for (int i = 0; i < arrComponent.size(); i++) {
                if (arrComponent.get(i).types.contains("administrative_area_level_1")) {
                    sb.append(arrComponent.get(i).long_name);
                }
                if (arrComponent.get(i).types.contains("country")) {
                    sb.append(sb.length() > 0 ? ", " : "").append(arrComponent.get(i).long_name);
                }
            }
            return sb.toString().trim();
        } catch (Exception e) {
            DebugLog.loge(e);
            return currentLocation.getFormatted_address();
        }
    }

    /**
     * Only address lookups answer a failure with a broadcast.
     */
    @Override
    public void onError(RequestType type, int errorCode, String message) {
        if (type == RequestType.ADDRESS_DETAILS) {
            broadcastLocationUpdate();
        }
    }

    /**
     * Parses the geocoding JSON off the main thread and stores the first result as the current
     * address.
     */
    private class AddressLookupTask extends AsyncTask {
        private String addressJson;
        private Context context;

        AddressLookupTask(Context ctx, String json) {
            addressJson = json;
            context = ctx;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return parseAndSaveAddress((String[]) params);
        }

        /**
         * No parse or no results: broadcast and return false. Otherwise only the first result is
         * used. With the full-address setting off, the short "region, country" text replaces the
         * formatted address. Any later exception is swallowed and the task still returns true.
         */
        protected Boolean parseAndSaveAddress(String... params) {
            CurrentLocation currentLocation = parseLocation(addressJson);

            if (currentLocation == null || currentLocation.getResults().isEmpty()) {
                sendBroadcast(new Intent("com.droidteam.weather.location.service"));
                return false;
            }
            String addressShortName = "";
            try {
                String addressFormatted = currentLocation.getResults().get(0).getFormatted_address();
                addressShortName = formatAddress(currentLocation.getResults().get(0));

                if (!WeatherUtils.isFullAddressEnabled(context))
                    addressFormatted = addressShortName;

                Address address = new Address();
                // The saved coordinates come from lastLocation, not from the geocoding result.
                Geometry geometry = new Geometry(new com.sky.forecast.weather.radar.datamodel.location.Location(
                        lastLocation.getLatitude(), lastLocation.getLongitude()));

                address.setFormatted_address(addressFormatted);
                address.setGeometry(geometry);

                // Saves the address, then marks current weather as needing an update before the
                // broadcast, so receivers see both changes.
                PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);

                Intent intent = new Intent("com.droidteam.weather.location.service");
                sendBroadcast(intent);
                updateNotification();

                WeatherUtils.notifyLocationUpdated(context);

                // Save
                DecimalFormat df = new DecimalFormat("#.####");
                GeoPlace geoPlace = new GeoPlace();
                geoPlace.latitude = df.format(lastLocation.getLatitude());
                geoPlace.longitude = df.format(lastLocation.getLongitude());
                geoPlace.full_address_name = addressFormatted;
                geoPlace.short_address_name = addressShortName;

                FamousCitiesStore.savePlace(context, geoPlace);
            } catch (Exception ex) {
            }
            return true;
        }

        protected void onAddressReady(Boolean result) {

        }

        @Override
        protected void onPostExecute(Object o) {
            onAddressReady((Boolean) o);
        }
    }

    private void broadcastLocationUpdate() {
        Intent intent = new Intent("com.droidteam.weather.location.service");
        sendBroadcast(intent);
    }

    /**
     * Parses in two steps, first to a JsonObject and then to CurrentLocation. Malformed JSON
     * returns null, which parseAndSaveAddress treats like an empty result.
     */
    private CurrentLocation parseLocation(String json) {
        try {
            Gson gson = new Gson();
            JsonObject jo = gson.fromJson(json, JsonObject.class);
            return gson.fromJson(jo, new TypeToken<CurrentLocation>() {
            }.getType());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Marks the lookup as pending before starting the service, so a reconnect in between repeats
     * it.
     */
    public void scheduleLocationLookup() {
        locationRequested = true;
        startAddressService();
    }

    /**
     * Latest result task; a newer result asks the old one to cancel before replacing it.
     */
    private ResultTask resultTask;

    // The Java class which will receive the information from the IntentService
    class LocationResultReceiver extends ResultReceiver {
        public LocationResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Runs on the handler thread, so parsing and saving are moved to a background task.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultTask != null) {
                resultTask.cancel(true);
                resultTask = null;
            }
            resultTask = new ResultTask(resultCode, resultData);
            resultTask.execute(new String[]{""});
        }
    }

    // Background thread to process location lookup
    private class ResultTask extends AsyncTask {
        int resultCode;
        Bundle resultData;

        @Override
        protected Object doInBackground(Object[] params) {
            return processResult((String[]) params);
        }

        protected void onResultReady(Boolean result) {

        }

        @Override
        protected void onPostExecute(Object o) {
            onResultReady((Boolean) o);
        }

        ResultTask(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        /**
         * Result code 0 with a non-empty string saves that string as the address at lastLocation's
         * coordinates. A non-zero code or an empty string falls back to the geocoding request.
         */
        protected Boolean processResult(String... params) {
            // Code from here will run in background thread.
            locationRequested = false;

            // We receive our result in the form of a bundle.
            String locationString = resultData.getString("com.urapps.weather.forecast.apps.free.RESULT_DATA_KEY");

            if (lastLocation == null) {
                return true;
            }

            if (resultCode != 0) {
                DebugLog.loge("ERROR: " + locationString);
                // The address lookup failed, so ask the geocoding request instead.
                lookupAddress(lastLocation.getLatitude(), lastLocation.getLongitude());
            } else if (locationString == null || locationString.isEmpty()) {
                // We need to look up the address
                lookupAddress(lastLocation.getLatitude(), lastLocation.getLongitude());
            } else {
                // We have an address, broadcast it.
                Address address = new Address();
                address.setFormatted_address(locationString);
                Geometry geometry = new Geometry(new com.sky.forecast.weather.radar.datamodel.location.Location(
                        lastLocation.getLatitude(), lastLocation.getLongitude()));
                address.setGeometry(geometry);
                PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);

                Intent intent = new Intent("com.droidteam.weather.location.service");

                sendBroadcast(intent);
                updateNotification();
            }

            return true;
        }
    }

    /**
     * Hands over the receiver and the current fix; when called from onConnected without a fix,
     * lastLocation may be null. Exceptions from starting the service are swallowed.
     */
    protected void startAddressService() {
        try {
            // Resolve the address of the last location in GetDressIntentSer.
            Intent intent = new Intent(this, GetDressIntentSer.class);
            intent.putExtra("com.urapps.weather.forecast.apps.free.RECEIVER", resultReceiver);
            intent.putExtra("com.urapps.weather.forecast.apps.free.LOCATION_DATA_EXTRA", lastLocation);
            context.startService(intent);
        } catch (Exception ex) {

        }
    }

    /**
     * Notifies location listeners, then starts the repeating notification only when the
     * ongoing-notification preference is true.
     */
    public void updateNotification() {
        WeatherUtils.notifyLocationUpdated(this);

        if (preferences.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this))
            scheduleNotificationAlarm();
    }

    /**
     * Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for NotiSer
     * before the new alarm is set. The alarm fires first at the current time and then about every
     * half hour, and NotiSer is also started at once.
     */
    private void scheduleNotificationAlarm() {
        Intent intent = new Intent(this, NotiSer.class);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pending);

        startService(new Intent(this, NotiSer.class));
    }

}
