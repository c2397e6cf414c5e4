// Stand-in for MPAndroidChart's com.github.mikephil.charting.interfaces.datasets.ILineDataSet (not
// served): what LineData and the stand-in LineChart need of a data set. In this stand-in each data
// set draws itself.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.ViewPortHandler;

public interface ILineDataSet {
    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();

    YAxis.AxisDependency getAxisDependency();

    void setHighlightEnabled(boolean enabled);

    void setValueTextColor(int color);

    /**
     * Draws the set into the handler's content rectangle; valueToPixel maps (x, y) values to
     * pixels.
     */
    void draw(Canvas canvas, Matrix valueToPixel, ViewPortHandler viewPortHandler, int dataSetIndex);
}
