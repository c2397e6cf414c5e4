/*
 * Draws a half-circle progress arc: a dashed track over the top half, a solid arc from the left
 * end covering the progress fraction, and a filled dot at the end of that arc. setMax and
 * setProgress store the value and call invalidate. onDraw works out all geometry again from the
 * current size and padding on every frame, and only the bounds rectangle is reused.
 */
package com.sky.forecast.weather.radar.myview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The sun's path over the day: a dashed half circle from sunrise (left) to sunset (right), the
 * part already travelled drawn solid, and the sun at the current position. Progress runs from 0
 * to max; 50 of 100 puts the sun at the top.
 */
public class CircularSeekBar extends View {
    private int max = 100;
    private int progress = 0;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sunPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    public CircularSeekBar(Context context) {
        super(context);
        init();
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Stroke widths and dash lengths are given in dp and multiplied by the display density, so
        // they keep the same physical size on every screen.
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(1.5f * density);
        trackPaint.setColor(Color.argb(160, 255, 255, 255));
        trackPaint.setPathEffect(new DashPathEffect(new float[]{4 * density, 4 * density}, 0));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(2 * density);
        progressPaint.setColor(Color.parseColor("#ead709"));
        sunPaint.setStyle(Paint.Style.FILL);
        sunPaint.setColor(Color.parseColor("#ffd740"));
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float sunRadius = 6 * getResources().getDisplayMetrics().density;
        // Horizontal space loses a sun radius on each side and vertical space loses one at the
        // top, so the dot stays inside the padding at either end and at the peak.
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * sunRadius;
        float height = getHeight() - getPaddingTop() - getPaddingBottom() - sunRadius;
        // The half circle spans the width, unless the view is too flat for that.
        float radius = Math.min(width / 2, height);
        // A view smaller than the sun margins gives a zero or negative radius, and then nothing is
        // drawn at all.
        if (radius <= 0) return;
        float cx = getPaddingLeft() + sunRadius + width / 2;
        float cy = getPaddingTop() + sunRadius + radius;
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Canvas angles start at 3 o'clock and grow clockwise on screen. A start of 180 is
        // therefore the left end, and a 180-degree sweep passes over the top to the right end.
        canvas.drawArc(arcBounds, 180, 180, false, trackPaint);

        // Progress is clamped to 0..1, and a max of 0 or less counts as no progress, which avoids
        // a division by zero; for example, 150 of 100 draws the full arc.
        float fraction = max > 0 ? Math.max(0, Math.min(1, progress / (float) max)) : 0;
        float sweep = 180 * fraction;
        canvas.drawArc(arcBounds, 180, sweep, false, progressPaint);
        // The dot sits at the arc's end angle. With a sweep of 90 the angle is 270 degrees, where
        // cos is 0 and sin is -1, so the dot lands at (cx, cy - radius), the top.
        double angle = Math.toRadians(180 + sweep);
        canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)), sunRadius, sunPaint);
    }
}
