/*
 * Frame layout base that, when built with a BaseActivity context, keeps that activity and calls
 * its attachWidget hook; with any other context getBaseActivity returns null.
 */
package com.sky.forecast.weather.radar.base;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseLayout extends FrameLayout implements BaseWidgetView {

    private BaseActivity activity;

    public BaseLayout(Context context) {
        super(context);
        bindActivity(context);
    }

    private void bindActivity(Context context) {
        if (context instanceof BaseActivity) {
            activity = (BaseActivity) context;
            activity.attachWidget();
        }
    }

    public BaseActivity getBaseActivity() {
        return activity;
    }

    protected abstract void onBaseActivityReady();
}
