/*
 * Holds the numbers for one chart bar; the constructor sets only progress, min and max, so
 * progressMax, tempMax and tempMin stay zero until assigned.
 */
package com.sky.forecast.weather.radar.datamodel;

public class BarChartItem {
    public int progress = 0;
    public int progressMax = 0;
    public int min = 0;
    public int max = 0;
    public int tempMax = 0;
    public int tempMin = 0;

    public BarChartItem(int progress, int min, int max) {
        this.progress = progress;
        this.min = min;
        this.max = max;
    }
}
