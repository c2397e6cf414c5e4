// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.LineDataSet (not served): one line
// of a LineChart with its style, under the names the app calls.
// In this stand-in the set draws itself: the fill below the line, the line (straight or cubic),
// the circles and the value labels. Sizes are in dp, as in MPAndroidChart.
package com.github.mikephil.charting.data;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class LineDataSet implements ILineDataSet {

    public enum Mode {
        LINEAR, CUBIC_BEZIER
    }

    private static final float CUBIC_INTENSITY = 0.2f;

    private List<Entry> entries;
    private final String label;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    private Mode mode = Mode.LINEAR;
    private IValueFormatter valueFormatter;
    private int color = Color.rgb(140, 234, 255);
    private int circleColor = Color.rgb(140, 234, 255);
    private int fillColor = Color.rgb(140, 234, 255);
    private int fillAlpha = 85;
    private Drawable fillDrawable;
    private int valueTextColor = Color.BLACK;
    private float lineWidth = 2.5f;
    private float circleRadius = 8f;
    private float valueTextSize = 17f;
    private boolean drawCircles = true;
    private boolean drawCircleHole = true;
    private boolean drawValues = true;
    private boolean drawFilled = false;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setValues(List<Entry> entries) {
        this.entries = entries;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        this.axisDependency = dependency;
    }

    @Override
    public YAxis.AxisDependency getAxisDependency() {
        return axisDependency;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCircleColor(int color) {
        this.circleColor = color;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
        this.fillDrawable = null;
    }

    public void setFillAlpha(int alpha) {
        this.fillAlpha = alpha;
    }

    public void setFillDrawable(Drawable drawable) {
        this.fillDrawable = drawable;
    }

    /** No highlight is drawn. */
    public void setHighLightColor(int color) {
    }

    @Override
    public void setValueTextColor(int color) {
        this.valueTextColor = color;
    }

    public void setLineWidth(float width) {
        this.lineWidth = width;
    }

    public void setCircleRadius(float radius) {
        this.circleRadius = radius;
    }

    public void setValueTextSize(float size) {
        this.valueTextSize = size;
    }

    public void setDrawCircles(boolean enabled) {
        this.drawCircles = enabled;
    }

    public void setDrawCircleHole(boolean enabled) {
        this.drawCircleHole = enabled;
    }

    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    /** No highlight is drawn. */
    @Override
    public void setHighlightEnabled(boolean enabled) {
    }

    public void setDrawFilled(boolean enabled) {
        this.drawFilled = enabled;
    }

    @Override
    public float getXMin() {
        float min = Float.MAX_VALUE;
        for (Entry e : entries) min = Math.min(min, e.getX());
        return min;
    }

    @Override
    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (Entry e : entries) max = Math.max(max, e.getX());
        return max;
    }

    @Override
    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (Entry e : entries) min = Math.min(min, e.getY());
        return min;
    }

    @Override
    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (Entry e : entries) max = Math.max(max, e.getY());
        return max;
    }

    @Override
    public void draw(Canvas canvas, Matrix valueToPixel, ViewPortHandler viewPortHandler, int dataSetIndex) {
        int n = entries.size();
        if (n == 0) {
            return;
        }
        float density = Resources.getSystem().getDisplayMetrics().density;
        float[] pts = new float[n * 2];
        for (int i = 0; i < n; i++) {
            pts[2 * i] = entries.get(i).getX();
            pts[2 * i + 1] = entries.get(i).getY();
        }
        valueToPixel.mapPoints(pts);

        Path line = new Path();
        line.moveTo(pts[0], pts[1]);
        for (int i = 1; i < n; i++) {
            if (mode == Mode.CUBIC_BEZIER) {
                // Control points follow the neighbours' slope, as MPAndroidChart's cubic mode does.
                int prev = Math.max(i - 2, 0);
                int next = Math.min(i + 1, n - 1);
                line.cubicTo(pts[2 * (i - 1)] + (pts[2 * i] - pts[2 * prev]) * CUBIC_INTENSITY,
                        pts[2 * (i - 1) + 1] + (pts[2 * i + 1] - pts[2 * prev + 1]) * CUBIC_INTENSITY,
                        pts[2 * i] - (pts[2 * next] - pts[2 * (i - 1)]) * CUBIC_INTENSITY,
                        pts[2 * i + 1] - (pts[2 * next + 1] - pts[2 * (i - 1) + 1]) * CUBIC_INTENSITY,
                        pts[2 * i], pts[2 * i + 1]);
            } else {
                line.lineTo(pts[2 * i], pts[2 * i + 1]);
            }
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF content = viewPortHandler.getContentRect();
        if (drawFilled) {
            // The area between the line and the bottom of the content rectangle.
            Path fill = new Path(line);
            // MPAndroidChart's default fill formatter stops the fill at zero when the set has
            // values on both sides of it; here the fill always reaches the content bottom.
            fill.lineTo(pts[2 * (n - 1)], content.bottom);
            fill.lineTo(pts[0], content.bottom);
            fill.close();
            if (fillDrawable != null) {
                canvas.save();
                canvas.clipPath(fill);
                fillDrawable.setBounds((int) content.left, (int) content.top, (int) content.right, (int) content.bottom);
                fillDrawable.draw(canvas);
                canvas.restore();
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fillColor);
                paint.setAlpha(fillAlpha);
                canvas.drawPath(fill, paint);
            }
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(lineWidth * density);
        canvas.drawPath(line, paint);

        paint.setStyle(Paint.Style.FILL);
        float radius = circleRadius * density;
        if (drawCircles) {
            for (int i = 0; i < n; i++) {
                paint.setColor(circleColor);
                canvas.drawCircle(pts[2 * i], pts[2 * i + 1], radius, paint);
                if (drawCircleHole) {
                    paint.setColor(Color.WHITE);
                    // The hole is half the circle's radius here; MPAndroidChart uses a hole radius
                    // of its own, 4 dp by default.
                    canvas.drawCircle(pts[2 * i], pts[2 * i + 1], radius / 2, paint);
                }
            }
        }

        // MPAndroidChart hides all labels when the chart holds 100 or more entries by default;
        // here they are always drawn when enabled.
        if (drawValues) {
            paint.setColor(valueTextColor);
            paint.setTextSize(valueTextSize * density);
            paint.setTextAlign(Paint.Align.CENTER);
            // Labels sit above their points, clear of the circles.
            float offset = (drawCircles ? radius : 0) + 4 * density;
            for (int i = 0; i < n; i++) {
                Entry e = entries.get(i);
                // With no formatter the label is String.valueOf, so 3 shows as 3.0; MPAndroidChart
                // falls back to its default formatter, which rounds to a set number of decimals.
                String text = valueFormatter != null
                        ? valueFormatter.getFormattedValue(e.getY(), e, dataSetIndex, viewPortHandler)
                        : String.valueOf(e.getY());
                canvas.drawText(text, pts[2 * i], pts[2 * i + 1] - offset, paint);
            }
        }
    }
}
