// Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.LineChart (not served): a View
// that draws its LineData's sets as lines, with their value labels, within the y range of the axis
// each set depends on (the data's own range where the axis sets none) and the x range of the data.
// Axes, grid, legend and description are not drawn, and there is no touch handling: the touch and
// zoom settings are taken and not acted on.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private LineData data;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    /** Draws again with the data's new values. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setDragDecelerationEnabled(boolean enabled) {
    }

    public void setDragDecelerationFrictionCoef(float coef) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setScaleXEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setDrawBorders(boolean enabled) {
    }

    /**
     * wrap_content is 50 dp, as in MPAndroidChart; the minimum width and height set from code win
     * when larger.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) dp(50);
        setMeasuredDimension(Math.max(getSuggestedMinimumWidth(), resolveSize(size, widthMeasureSpec)),
                Math.max(getSuggestedMinimumHeight(), resolveSize(size, heightMeasureSpec)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        // MPAndroidChart's default minimum offset of 15 dp keeps the labels inside the view.
        float offset = dp(15);
        RectF content = viewPortHandler.getContentRect();
        content.set(getPaddingLeft() + offset, getPaddingTop() + offset,
                getWidth() - getPaddingRight() - offset, getHeight() - getPaddingBottom() - offset);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            YAxis axis = set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? axisRight : axisLeft;
            set.draw(canvas, valueToPixel(content, axis), viewPortHandler, i);
        }
    }

    /**
     * Maps the x range of the data and the y range of the axis onto content, y growing upwards. A
     * range of zero width is widened by one on each side.
     */
    private Matrix valueToPixel(RectF content, YAxis axis) {
        float xMin = data.getXMin();
        float xMax = data.getXMax();
        // MPAndroidChart also pads an unset end by the axis's space, 10% of the range by default;
        // here the lowest and highest points sit on the content edges.
        float yMin = Float.isNaN(axis.getAxisMinimum()) ? data.getYMin() : axis.getAxisMinimum();
        float yMax = Float.isNaN(axis.getAxisMaximum()) ? data.getYMax() : axis.getAxisMaximum();
        if (xMax == xMin) {
            xMax += 1;
            xMin -= 1;
        }
        if (yMax == yMin) {
            yMax += 1;
            yMin -= 1;
        }
        Matrix matrix = new Matrix();
        matrix.setTranslate(-xMin, -yMax);
        matrix.postScale(content.width() / (xMax - xMin), -content.height() / (yMax - yMin));
        matrix.postTranslate(content.left, content.top);
        return matrix;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
