/*
 * A ViewPager subclass that adds no behaviour. Both constructors only pass their arguments on, and
 * the two-argument one is the one layout inflation calls.
 */
package com.sky.forecast.weather.radar.myview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The home screen's address pager, declared in its layout under this name.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
