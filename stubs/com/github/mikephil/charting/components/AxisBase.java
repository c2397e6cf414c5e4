// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.AxisBase (not served): an
// axis's range and line settings. The stand-in LineChart places the data within the range set
// here; an end that is not set follows the data.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    protected float axisMinimum = Float.NaN;
    protected float axisMaximum = Float.NaN;
    protected boolean drawGridLines = true;
    protected boolean drawAxisLine = true;

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    public void setAxisMinimum(float min) {
        this.axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        this.axisMaximum = max;
    }

    /** NaN when not set. */
    public float getAxisMinimum() {
        // MPAndroidChart returns the minimum it computed here, never NaN.
        return axisMinimum;
    }

    /** NaN when not set. */
    public float getAxisMaximum() {
        return axisMaximum;
    }
}
