package com.sky.forecast.weather.radar.forecast.tracking;

import android.os.Handler;
import android.os.Looper;

import com.sky.forecast.weather.radar.forecast.events.update.ForecastUpdateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Registry of the screens that show forecasts. They are told, always on the main thread, when
 * the forecast must be drawn again (new weather stored, or the time format changed) and when the
 * location changed (new location or address list, or the distance unit changed).
 */
public class ForecastEventBus {
    private static final List<ForecastUpdateListener> listeners = new ArrayList<>();
    private static Handler mainHandler;

    public static synchronized void register(ForecastUpdateListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static synchronized void unregister(ForecastUpdateListener listener) {
        listeners.remove(listener);
    }

    public static void postForecastUpdated() {
        post(true);
    }

    public static void postLocationChanged() {
        post(false);
    }

    private static void post(final boolean forecast) {
        final List<ForecastUpdateListener> copy;
        synchronized (ForecastEventBus.class) {
            copy = new ArrayList<>(listeners);
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (ForecastUpdateListener listener : copy) {
                    // A screen that unregistered after the snapshot is skipped.
                    if (!isRegistered(listener)) continue;
                    if (forecast) {
                        listener.onForecastUpdated();
                    } else {
                        listener.onLocationChanged();
                    }
                }
            }
        });
    }

    private static synchronized boolean isRegistered(ForecastUpdateListener listener) {
        return listeners.contains(listener);
    }

    /**
     * Runs the task now when called on the main thread; from any other thread it is posted to the
     * main looper, since listeners touch views.
     */
    public static void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            synchronized (ForecastEventBus.class) {
                if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
            }
            mainHandler.post(task);
        }
    }
}
