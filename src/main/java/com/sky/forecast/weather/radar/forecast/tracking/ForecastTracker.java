package com.sky.forecast.weather.radar.forecast.tracking;

import com.sky.forecast.weather.radar.forecast.events.lifecycle.ActivityLifecycleListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Registry of the screens that show the current time. The home screen's minute tick is passed on
 * to them on the main thread.
 */
public class ForecastTracker {
    private static final List<ActivityLifecycleListener> listeners = new ArrayList<>();

    public static synchronized void register(ActivityLifecycleListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static synchronized void unregister(ActivityLifecycleListener listener) {
        listeners.remove(listener);
    }

    public static void postTimeTick() {
        final List<ActivityLifecycleListener> copy;
        synchronized (ForecastTracker.class) {
            copy = new ArrayList<>(listeners);
        }
        ForecastEventBus.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (ActivityLifecycleListener listener : copy) {
                    if (isRegistered(listener)) listener.updateCurrentTime();
                }
            }
        });
    }

    private static synchronized boolean isRegistered(ActivityLifecycleListener listener) {
        return listeners.contains(listener);
    }
}
