/*
 * Both getters look up a platform dimension resource by name at run time and return its size in
 * whole pixels.
 */
package com.sky.forecast.weather.radar.units;

import android.content.Context;
import android.content.res.Resources;

/**
 * Sizes of the system bars, read from the platform's dimensions; 0 where the platform has none.
 */
public class DisplayUtils {

    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimension(context, "navigation_bar_height");
    }

    private static int getSystemDimension(Context context, String name) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 for an unknown name, so devices without such a dimension get 0
        // instead of a resource lookup error.
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }
}
