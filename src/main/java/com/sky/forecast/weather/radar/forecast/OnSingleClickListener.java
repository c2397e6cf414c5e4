package com.sky.forecast.weather.radar.forecast;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that ignores a click arriving within MIN_CLICK_INTERVAL ms of the last one it
 * passed on, so a double tap does not open a screen twice.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 600;
    private long lastClickTime = -MIN_CLICK_INTERVAL;

    public abstract void onSingleClick(View view);

    @Override
    public final void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_CLICK_INTERVAL) return;
        lastClickTime = now;
        onSingleClick(view);
    }
}
