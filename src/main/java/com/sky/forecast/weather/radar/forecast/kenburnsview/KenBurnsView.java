package com.sky.forecast.weather.radar.forecast.kenburnsview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The lock screen's weather picture: LockAct sets its image. */
public class KenBurnsView extends ImageView {

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
