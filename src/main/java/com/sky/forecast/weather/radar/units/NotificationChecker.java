/*
 * Pairs an instance check of the notification setting, which needs the stored context, with static
 * icon lookups that need no context.
 */
package com.sky.forecast.weather.radar.units;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

import com.urapps.weather.forecast.apps.free.R;

/**
 * Whether the user lets the app post notifications, and the small icons of the ongoing
 * temperature notification.
 */
public class NotificationChecker {
    private Context context;

    public NotificationChecker(Context context) {
        this.context = context;
    }

    public boolean areNotificationsEnabled() {
        // NotificationManagerCompat reports the user's app-level notification switch; false means
        // notifications this app posts are not shown.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Small icon for a Fahrenheit value (negatives arrive shifted into 141 to 270). One icon
     * stands for every value.
     */
    public static int getFahrenheitIcon(int value) {
        return R.drawable.ic_w_temp_f;
    }

    /**
     * Small icon for a Celsius value (negatives arrive shifted into 61 to 120). One icon stands
     * for every value.
     */
    public static int getCelsiusIcon(int value) {
        return R.drawable.ic_w_temp_c;
    }
}
