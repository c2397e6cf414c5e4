// Stand-in for MPAndroidChart's com.github.mikephil.charting.formatter.IValueFormatter (not served):
// turns a plotted value into the label drawn above its point.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

public interface IValueFormatter {
    String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler);
}
