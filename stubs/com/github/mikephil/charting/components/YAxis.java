// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.YAxis (not served): a y axis
// and the side a data set is plotted against.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    protected boolean granularityEnabled = false;
    protected boolean drawZeroLine = false;

    /** setGranularityEnabled */
    public void c(boolean enabled) {
        this.granularityEnabled = enabled;
    }

    /** setDrawZeroLine */
    public void e(boolean enabled) {
        this.drawZeroLine = enabled;
    }
}
