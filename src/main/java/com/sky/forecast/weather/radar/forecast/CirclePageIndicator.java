package com.sky.forecast.weather.radar.forecast;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.sky.forecast.weather.radar.adapters.AddressPagerAdapter;

/**
 * A row of dots under a pager, the current page's dot filled. It listens to the pager itself and
 * passes the pager's events on to the listener set with setOnPageChangeListener. For the address
 * pager the two wrap-around pages are not counted: one dot per address.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private float radius;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 3 * getResources().getDisplayMetrics().density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        strokePaint.setColor(Color.argb(180, 255, 255, 255));
    }

    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null) this.viewPager.removeOnPageChangeListener(this);
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        requestLayout();
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private int getDotCount() {
        if (viewPager == null || viewPager.getAdapter() == null) return 0;
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter instanceof AddressPagerAdapter) return ((AddressPagerAdapter) adapter).getRealCount();
        return adapter.getCount();
    }

    private int getCurrentDot() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter instanceof AddressPagerAdapter && adapter.getCount() > 1) {
            return ((AddressPagerAdapter) adapter).getRealPosition(viewPager.getCurrentItem());
        }
        return viewPager.getCurrentItem();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getDotCount();
        // Each dot takes two diameters of width: itself and the gap after it.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 4 * radius);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 2 * strokePaint.getStrokeWidth());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getDotCount();
        // A single page needs no indicator.
        if (count < 2) return;
        float step = 4 * radius;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - count * step) / 2 + step / 2;
        float cy = getHeight() / 2f;
        int current = getCurrentDot();
        for (int i = 0; i < count; i++) {
            float cx = left + i * step;
            if (i == current) {
                canvas.drawCircle(cx, cy, radius, fillPaint);
            } else {
                canvas.drawCircle(cx, cy, radius, strokePaint);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // The address list may have changed size since the last page.
        requestLayout();
        invalidate();
        if (listener != null) listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) listener.onPageScrollStateChanged(state);
    }
}
