// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.YAxis (not served): a y axis
// and the side a data set is plotted against.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    protected boolean granularityEnabled = false;
    protected boolean drawZeroLine = false;

    public void setGranularityEnabled(boolean enabled) {
        this.granularityEnabled = enabled;
    }

    public void setDrawZeroLine(boolean enabled) {
        this.drawZeroLine = enabled;
    }
}
