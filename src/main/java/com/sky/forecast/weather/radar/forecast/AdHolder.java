package com.sky.forecast.weather.radar.forecast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.sky.forecast.weather.radar.forecast.events.settings.ForecastSettingsListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide static state shared by the screens: the ad slots they place, the registry told
 * when the temperature unit changes, the feedback address and a few counters. Everything here is
 * lost when the process ends.
 */
public class AdHolder {

    /** Bottom banner shared by the radar screen and the daily and day-detail pages. */
    public static AdView adView;
    /** Bottom banner of the hourly page. */
    public static AdView bannerAd;
    public static AdView pageBanner;
    public static AdView topBanner;
    public static AdView middleBanner;
    public static AdView exitBanner;
    /** Ads shown on the ad page of the address pager; null until one is loaded. */
    public static AdView homeNativeAd;
    public static AdView secondaryAd;
    public static InterstitialAd giftInterstitial;
    /** Ad unit of the banner at the bottom of the location list. */
    public static final String EXIT_BANNER = "banner_exit";

    public static String feedbackEmail = "feedback@skyportal.example";

    /** Times the daily and the hourly pages were opened in this process. */
    public static int dailyOpenCount = 0;
    public static int hourlyOpenCount = 0;

    /** Set when the lock toggle on the home screen was used. */
    public static boolean lockToggled = false;

    public static final SettingsBus settingsBus = new SettingsBus();

    /**
     * Screens registered here are told on the main thread when the temperature unit changed.
     */
    public static class SettingsBus {
        private final List<ForecastSettingsListener> listeners = new ArrayList<>();

        public synchronized void register(ForecastSettingsListener listener) {
            if (!listeners.contains(listener)) listeners.add(listener);
        }

        public synchronized void unregister(ForecastSettingsListener listener) {
            listeners.remove(listener);
        }

        public void notifyChanged() {
            final List<ForecastSettingsListener> copy;
            synchronized (this) {
                copy = new ArrayList<>(listeners);
            }
            com.sky.forecast.weather.radar.forecast.tracking.ForecastEventBus.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (ForecastSettingsListener listener : copy) {
                        // A screen that unregistered after the snapshot is skipped.
                        if (listeners.contains(listener)) listener.onSettingsChanged();
                    }
                }
            });
        }
    }
}
