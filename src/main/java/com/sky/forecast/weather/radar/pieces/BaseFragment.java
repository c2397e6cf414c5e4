/*
 * Gives each screen fragment one shared wiring: it listens for forecast updates, lifecycle events,
 * settings changes and request results. onCreate builds a ForecastLoader around the fragment and
 * registers it on three event sources, and onDestroy removes it from all three, so those calls
 * must stay paired. Every callback here is empty, so subclasses override only the ones they need.
 * The unit and clock-format helpers read string preferences through whatever context getContext
 * returns.
 */
package com.sky.forecast.weather.radar.pieces;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sky.forecast.weather.radar.MainScreen;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.forecast.AdHolder;
import com.sky.forecast.weather.radar.forecast.ForecastLoader;
import com.sky.forecast.weather.radar.forecast.events.lifecycle.ActivityLifecycleListener;
import com.sky.forecast.weather.radar.forecast.events.settings.ForecastSettingsListener;
import com.sky.forecast.weather.radar.forecast.events.update.ForecastUpdateListener;
import com.sky.forecast.weather.radar.forecast.tracking.ForecastEventBus;
import com.sky.forecast.weather.radar.forecast.tracking.ForecastTracker;
import com.sky.forecast.weather.radar.internet.RequestCallback;
import com.sky.forecast.weather.radar.internet.RequestType;
import com.sky.forecast.weather.radar.screens.BaseScreen;

public class BaseFragment extends Fragment implements Response.ErrorListener,
        ForecastUpdateListener, ActivityLifecycleListener,
        ForecastSettingsListener, RequestCallback {

    /**
     * Built in onCreate with this fragment as its listener, so it is null before onCreate runs.
     */
    private ForecastLoader presenter;
    public MainScreen mainScreen = MainScreen.getInstance();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Registration happens after super.onCreate, so a subclass that calls super first is already
     * on all three sources when its own setup runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new ForecastLoader(this);
        ForecastEventBus.register(this);
        ForecastTracker.register(this);
        AdHolder.settingsBus.register(this);
    }

    /**
     * Returns the activity that BaseScreen reports as current, not the host the fragment was
     * attached to, and every helper below reads preferences through it.
     */
    @Override
    public Context getContext() {
        return BaseScreen.getCurrentActivity();
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy stops the three sources from calling back into a
        // fragment that is being destroyed.
        ForecastEventBus.unregister(this);
        ForecastTracker.unregister(this);
        AdHolder.settingsBus.unregister(this);
        super.onDestroy();
    }

    /**
     * Empty default; subclasses override only the callbacks they use.
     */
    @Override
    public void onError(RequestType type, int statusCode, String url) {

    }

    @Override
    public void onSettingsChanged() {

    }

    @Override
    public void onSuccess(RequestType type, String response, String url) {

    }

    @Override
    public void onForecastUpdated() {

    }

    @Override
    public void onLocationChanged() {

    }

    @Override
    public void updateCurrentTime() {

    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so a missing key (null)
     * or any other stored text reads as false, meaning 24-hour time.
     */
    public boolean is12HourFormat() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext()));
    }

    public boolean isFahrenheit() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getContext()));
    }

    public boolean isKmDistance() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getContext()));
    }

    /**
     * The "" + msg concatenation turns a null message into the text "null" instead of failing.
     */
    public void showToast(String msg) {
        Toast.makeText(MainScreen.getInstance(), "" + msg, Toast.LENGTH_LONG).show();
    }

}
