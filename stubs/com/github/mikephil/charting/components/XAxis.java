// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.XAxis (not served). The
// stand-in LineChart spans the x range of its data.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
