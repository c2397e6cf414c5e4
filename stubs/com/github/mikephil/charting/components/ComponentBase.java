// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.ComponentBase (not served):
// what the app sets on every chart component. The stand-in LineChart draws the data only, so
// these settings are kept but draw nothing.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {
    protected boolean enabled = true;
    protected int textColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }
}
