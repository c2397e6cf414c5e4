package com.sky.forecast.weather.radar.forecast.kenburnsview;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image that slowly zooms in and drifts, then back, over a 20-second cycle (the Ken Burns
 * effect). It redraws itself every frame only while it is attached and shown.
 */
public class KenBurnsView extends ImageView {
    private static final long CYCLE_MS = 20000;
    private static final float MAX_EXTRA_SCALE = 0.15f;
    private long startTime;

    public KenBurnsView(Context context) {
        super(context);
        init();
    }

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setScaleType(ScaleType.CENTER_CROP);
        startTime = SystemClock.uptimeMillis();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long elapsed = (SystemClock.uptimeMillis() - startTime) % CYCLE_MS;
        // 0 → 1 in the first half of the cycle, 1 → 0 in the second.
        float phase = elapsed / (float) CYCLE_MS * 2;
        if (phase > 1) phase = 2 - phase;
        float scale = 1 + MAX_EXTRA_SCALE * phase;
        // Zooms towards a point right of and above the centre, so the image also drifts.
        canvas.save();
        canvas.scale(scale, scale, getWidth() * 0.6f, getHeight() * 0.4f);
        super.onDraw(canvas);
        canvas.restore();
        if (isShown()) postInvalidateOnAnimation();
    }
}
