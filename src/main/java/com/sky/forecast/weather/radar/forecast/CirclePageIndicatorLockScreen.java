package com.sky.forecast.weather.radar.forecast;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The dots under the lock screen's two pages.
 */
public class CirclePageIndicatorLockScreen extends CirclePageIndicator {

    public CirclePageIndicatorLockScreen(Context context) {
        super(context);
    }

    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
