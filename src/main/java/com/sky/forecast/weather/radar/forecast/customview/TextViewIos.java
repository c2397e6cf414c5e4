package com.sky.forecast.weather.radar.forecast.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text in the thin face used for the large temperature figures.
 */
public class TextViewIos extends TextView {

    public TextViewIos(Context context) {
        super(context);
        init();
    }

    public TextViewIos(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextViewIos(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
    }
}
