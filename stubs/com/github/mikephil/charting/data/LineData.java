// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.LineData (not served): the data
// sets of a LineChart and the range of their values.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets;
    private float xMin, xMax, yMin, yMax;

    public LineData(ILineDataSet... dataSets) {
        this(new ArrayList<>(Arrays.asList(dataSets)));
    }

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets;
        notifyDataChanged();
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }

    /** The value range is measured again after the sets' entries changed. */
    public void notifyDataChanged() {
        // MPAndroidChart also keeps a y range per axis side; here one range spans left and right
        // sets alike, so both axes share it.
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        for (ILineDataSet set : dataSets) {
            xMin = Math.min(xMin, set.getXMin());
            xMax = Math.max(xMax, set.getXMax());
            yMin = Math.min(yMin, set.getYMin());
            yMax = Math.max(yMax, set.getYMax());
        }
    }

    /** Passes it on to every set. */
    public void setHighlightEnabled(boolean enabled) {
        for (ILineDataSet set : dataSets) {
            set.setHighlightEnabled(enabled);
        }
    }

    /** Passes it on to every set. */
    public void setValueTextColor(int color) {
        for (ILineDataSet set : dataSets) {
            set.setValueTextColor(color);
        }
    }

    public float getXMin() {
        return xMin;
    }

    public float getXMax() {
        return xMax;
    }

    public float getYMin() {
        return yMin;
    }

    public float getYMax() {
        return yMax;
    }
}
