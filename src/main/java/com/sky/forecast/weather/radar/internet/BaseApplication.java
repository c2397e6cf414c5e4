/*
 * Serves as the process-wide application object. It holds the one Volley request queue that every
 * network class here sends through, and a static enabled flag that the main screen toggles. On
 * start it hooks up widget updates. getInstance returns the object that onCreate stored.
 */
package com.sky.forecast.weather.radar.internet;

import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.sky.forecast.weather.radar.widget.WidgetCache;

public class BaseApplication extends MultiDexApplication {
    public static final String TAG = "BaseApplication";
    private static BaseApplication instance;
    private static boolean enabled = true;
    private RequestQueue requestQueue;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    /**
     * Returns the object stored by onCreate, and callers reach the shared queue through it, so
     * they rely on onCreate having run first.
     */
    public static synchronized BaseApplication getInstance() {
        if (instance == null) {
            instance = new BaseApplication();
        }
        return instance;
    }

    /**
     * Created lazily from the application context, so one queue lives as long as the process and
     * requests are not tied to any activity.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // MainScreen is not in front in a new process; its onResume enables, its onPause disables.
        enabled = false;
        MultiDex.install(this);

        try {
            // Each startup step has its own try, so a failure registering the receiver still lets
            // the widgets update, and neither failure stops the app from starting.
            WidgetCache.registerWatchReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            WeatherUtils.updateWidgets(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
