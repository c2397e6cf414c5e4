/*
 * Shows a location's hourly forecast as a list of hours whose header holds a horizontal strip of
 * hour cells above a temperature line chart. initViews reads the hours, time zone, UTC offset and
 * address from the fragment arguments. It copies the hours into the list the list adapter reads
 * and takes up to the first 25 for the header. The location, forecast and settings callbacks
 * rebuild the list adapter with the current unit and clock settings, and the last two also redraw
 * the header. Drawing runs setupHourList, then populateChart, styleChart and setHourlyData, which
 * size the chart from measured cell widths and plot temperatures shifted so their minimum sits at
 * zero.
 */
package com.sky.forecast.weather.radar.pieces;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.sky.forecast.weather.radar.adapters.HourViewAdapter;
import com.sky.forecast.weather.radar.adapters.HourlyAdapter;
import com.sky.forecast.weather.radar.forecast.AdHolder;
import com.sky.forecast.weather.radar.units.AdsHelper;
import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.sky.forecast.weather.radar.datamodel.weather.DataHour;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.urapps.weather.forecast.apps.free.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HourlyForecastFragment extends BaseFragment {

    TextView addressText;
    TextView hourlyTimeText;
    protected ListView hourList;
    LinearLayout bannerLayout;
    private HourlyAdapter adapter;
    private HourViewAdapter chartAdapter;
    // The header's hour strip and chart and the hours they show, drawn again in a new unit or
    // clock format.
    private RecyclerView recyclerView;
    private LineChart chart;
    private LinearLayout wrapper;
    /**
     * The first hours, at most 25, shown in the header; kept so the forecast and settings
     * callbacks can redraw the strip and chart without slicing the list again.
     */
    private ArrayList<DataHour> chartHours = new ArrayList<>();
    // Shifted chart values mapped back to their temperatures for the labels; refilled with each
    // drawing, so the formatters of reused data sets read the current ones.
    private final Map<Float, Float> valueMap1 = new HashMap<>();
    private final Map<Float, Float> valueMap2 = new HashMap<>();
    /**
     * The list object every HourlyAdapter here is built on; syncHourlyData refills this same
     * object rather than replacing it, so an adapter already holding it sees the new contents.
     */
    private ArrayList<DataHour> hours = new ArrayList<>();
    /**
     * The list read from the arguments under KEY_HOURLY; hours is filled from it.
     */
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private PreferenceHelper preferences = new PreferenceHelper();
    private RelativeLayout hourlyLayout;
    private String addressName;
    private String timezone;
    private int utcOffset = 0;
    private View rootView;
    private Toolbar toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.hours_frag, container, false);
        hourlyLayout = (RelativeLayout) rootView.findViewById(R.id.relHourly);
        // Counts each creation of this view in a static counter on AdHolder; onCreateView can run
        // more than once for one fragment, so the count is per view created.
        AdHolder.hourlyOpenCount++;
        initViews();
        return rootView;
    }

    private void syncHourlyData() {
        // A missing KEY_HOURLY argument leaves hours as it was, empty on first use, which
        // initViews then treats as the no-data case.
        if (hourlyData == null) return;

        hours.clear();
        hours.addAll(hourlyData);
    }

    private void initViews() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        addressText = (TextView) rootView.findViewById(R.id.tv_address_name);
        hourlyTimeText = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        hourList = (ListView)rootView.findViewById(R.id.lvHour);
        bannerLayout = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // showBanner uses bannerLayout, so it must stay after the findViewById calls above.
        showBanner();
        // getInt gives 0 when KEY_OFFSET is absent, and getString gives null for a missing time
        // zone or address.
        Bundle bundle = getArguments();
        hourlyData = (ArrayList<DataHour>) bundle.getSerializable("KEY_HOURLY");
        syncHourlyData();
        timezone = bundle.getString("KEY_TIMEZONE");
        utcOffset = bundle.getInt("KEY_OFFSET");
        addressName = bundle.getString("KEY_ADDRESS_NAME");
        addressText.setText(addressName);
        hourlyTimeText.setText(getContext().getString(R.string.title_hourly_weather));
        // The adapter takes the unit, distance and clock flags from BaseFragment at this moment,
        // which is why every callback below builds a new one.
        adapter = new HourlyAdapter(getActivity(), hours, timezone,
                utcOffset, isFahrenheit(), isKmDistance(), is12HourFormat());
        // Inflated without a parent and added as the list header, so the hour strip and chart
        // scroll away with the rows. The header is added before setAdapter, an order older
        // ListView versions require.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.hours_chart_screen, null, false);
        hourList.addHeaderView(view);

        recyclerView = (RecyclerView) view.findViewById(R.id.rvHour);
        chart = (LineChart) view.findViewById(R.id.chart_hour);

        wrapper = (LinearLayout) view.findViewById(R.id.chart_hour_wrapper);
        // the chart shows at most the next 25 hours
        ArrayList<DataHour> hours = chartHours = new ArrayList<>();
        // Here the local hours is the same list as chartHours, while this.hours is the full list;
        // for 40 hours the loop copies indices 0 to 24, for 10 hours all 10.
        for (int i = 0; i < 25 && i < this.hours.size(); i++) {
            hours.add(this.hours.get(i));
        }

        // The chart helpers read the first element of their arrays, so the header is drawn only
        // when at least one hour exists.
        if (!hours.isEmpty()) {
            setupCharts(getActivity(), chart,wrapper, recyclerView,hours,utcOffset, isFahrenheit(),is12HourFormat());
        }
        hourList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // With no hours at all, the list, header included, is hidden and the inherited mainScreen
        // is given the bg_search_location background instead.
        if (this.hours.size() == 0) {
            hourList.setVisibility(View.GONE);
            mainScreen.setBackground(R.drawable.bg_search_location);
        } else {
            hourList.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Hands the shared AdHolder.bannerAd to AdsHelper to be placed in the bottom banner container.
     */
    public void showBanner() {
        AdsHelper.attachAdToView(bannerLayout, AdHolder.bannerAd);
    }

    @Override
    public void onLocationChanged() {
        super.onLocationChanged();
        adapter = new HourlyAdapter(getActivity(), hours, timezone,
                utcOffset, isFahrenheit(), isKmDistance(), is12HourFormat());
        hourList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onForecastUpdated() {
        super.onForecastUpdated();
        adapter = new HourlyAdapter(getActivity(), hours, timezone,
                utcOffset, isFahrenheit(), isKmDistance(), is12HourFormat());
        hourList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        if (!chartHours.isEmpty()) {
            setupCharts(getActivity(), chart, wrapper, recyclerView, chartHours, utcOffset, isFahrenheit(), is12HourFormat());
        }
    }

    @Override
    public void onSettingsChanged() {
        super.onSettingsChanged();
        adapter = new HourlyAdapter(getActivity(), hours, timezone,
                utcOffset, isFahrenheit(), isKmDistance(), is12HourFormat());
        hourList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        if (!chartHours.isEmpty()) {
            setupCharts(getActivity(), chart, wrapper, recyclerView, chartHours, utcOffset, isFahrenheit(), is12HourFormat());
        }
    }

    /**
     * The strip is set up first; styleChart then measures the recycler view, whose adapter is set
     * by this point.
     */
    private void setupCharts(Activity activity, LineChart chart, LinearLayout wrapper, RecyclerView recyclerView, ArrayList<DataHour> list, int offset, boolean isF, boolean is12H) {
        setupHourList(activity, recyclerView, list, offset, isF, is12H);
        populateChart(activity, chart, recyclerView, wrapper, list, isF);
    }

    private void setupHourList(Context context, RecyclerView recyclerView, ArrayList<DataHour> list, int offset, boolean isF, boolean is12H) {
        // Built over the same hours as the chart, so cell i and chart point i come from the same
        // hour; the horizontal LinearLayoutManager lays the cells out left to right.
        chartAdapter = new HourViewAdapter(context, list, offset, isF, is12H, null, null, true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(chartAdapter);
        chartAdapter.notifyDataSetChanged();
    }

    private void populateChart(Activity activity, LineChart chart, RecyclerView recyclerView, LinearLayout wrapper, ArrayList<DataHour> list, boolean isF) {
        // rawValues holds the rounded hourly temperatures. baselineValues is a flat line at their
        // minimum. For example, 61.4, 64.6 and 59.5 °F give rawValues 61, 65, 60 and baselineValues
        // 60, 60, 60.
        float[] rawValues = new float[list.size()];
        float[] baselineValues = new float[list.size()];

        // Temperatures are read as Fahrenheit: with isF they are only rounded, otherwise converted
        // to Celsius first, so 50 °F becomes 10. Math.round rounds halves up, so 64.5 gives 65.
        if (isF) {
            for (int i = 0; i < list.size(); i++) {
                rawValues[i] = Math.round(list.get(i).getTemperature());
            }
            for (int i = 0; i < rawValues.length; i++) {
                baselineValues[i] = minValue(rawValues);
            }
        } else {
            for (int i = 0; i < list.size(); i++) {
                rawValues[i] = Math.round(WeatherUtils.convertFahrenheitToCelsius(list.get(i).getTemperature()));
            }
            for (int i = 0; i < rawValues.length; i++) {
                baselineValues[i] = minValue(rawValues);
            }
        }
        // Every baseline slot holds the minimum temperature, so the baseline's maximum, subtracted
        // later, equals that minimum.
        styleChart(activity, chart, recyclerView, wrapper, rawValues, baselineValues);
        chart.setVisibility(View.VISIBLE);
    }

    /**
     * Legend, description and every axis end up disabled, so only the two filled lines and their
     * value labels show.
     */
    private void styleChart(Activity activity, LineChart chart, RecyclerView recyclerView, LinearLayout wrapper, float[] rawValues, float[] baselineValues) {
        // no description text
        chart.getDescription().setEnabled(false);

// enable touch gestures
        chart.setTouchEnabled(true);

        chart.setDragDecelerationFrictionCoef(0.9f);

        // enable scaling and dragging
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(true);

        // if disabled, scaling can be done on x- and y-axis separately
        chart.setPinchZoom(true);

        Legend l = chart.getLegend();
        l.setForm(Legend.LegendForm.CIRCLE);
        l.setTextColor(Color.WHITE);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setEnabled(false);

// x-axis

        XAxis xAxis = chart.getXAxis();
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawGridLines(true);
        xAxis.setDrawAxisLine(true);
        xAxis.setEnabled(false);

// left axis
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
        // Both data sets use the left axis. Shifted values run from 0 to max minus min, and the
        // range is padded by 1 on each side: for 61, 65 and 60 the axis spans -1 to 6.
        leftAxis.setAxisMaximum(maxValue(minus(rawValues, maxValue(baselineValues))) + 1);
        leftAxis.setAxisMinimum(minValue(minus(baselineValues, maxValue(baselineValues))) - 1);
        leftAxis.setDrawGridLines(false);
        leftAxis.setGranularityEnabled(true);
        leftAxis.setEnabled(false);

// right axis
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setTextColor(Color.RED);
        rightAxis.setAxisMaximum(50f);
        rightAxis.setAxisMinimum(-10f);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawZeroLine(false);
        rightAxis.setGranularityEnabled(false);
        rightAxis.setEnabled(false);

        // A lone hour cell, inflated only to measure its width.
        View view = inflateView(activity, R.layout.hour_view_element);

        // marginTop stays 0 if the dimension lookup fails, so the offsets below fall back to plain
        // half cell widths.
        int marginTop = 0;
        try {
            marginTop = (int) activity.getResources().getDimension(com.intuit.sdp.R.dimen._13sdp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Padding of about half a cell on each side starts and ends the plotted span half a cell
        // in from the strip's edges; with 100 px cells and a 20 px marginTop the padding is 30 px
        // left and 50 px right.
        wrapper.setPadding(measureWidth(view) / 2 - marginTop, 0, measureWidth(view) / 2, 0);

        // For 25 cells of 100 px the strip measures 2500 px, so the chart gets 2500 - 100 + 40 =
        // 2440 px.
        int chartLength = measureWidth(recyclerView) - measureWidth(view) + 2 * marginTop;
        chart.setMinimumWidth(chartLength);

        try {
            // If this lookup fails the chart keeps its previous minimum height.
            chart.setMinimumHeight((int) activity.getResources().getDimension(com.intuit.sdp.R.dimen._60sdp));
        } catch (Exception e) {
            e.printStackTrace();
        }


        // These settings come after the earlier ones and override them: pinch zoom, double-tap
        // zoom and scaling on both axes end up off, so the chart cannot be zoomed.
        chart.setDrawBorders(false);
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setScaleEnabled(true);
        chart.setScaleYEnabled(false);
        chart.setScaleXEnabled(false);

        chart.invalidate();
        // Data sets are created or refreshed last, after the axis ranges and sizes are in place.
        setHourlyData(activity, chart, rawValues, baselineValues);
    }

    /**
     * Returns the largest element. array[0] is read first, so an empty array throws, which is why
     * callers check for an empty hour list; NaN elements fail the comparison and are skipped
     * unless at index 0.
     */
    private float maxValue(float[] array) {
        float max = array[0];
        for (int i = 0; i < array.length; i++) {
            if (array[i] >= max) {
                max = array[i];
            }
        }
        return max;
    }

    /**
     * Mirror of maxValue for the smallest element, with the same non-empty precondition.
     */
    private float minValue(float[] array) {
        float min = array[0];
        for (int i = 0; i < array.length; i++) {
            if (array[i] <= min) {
                min = array[i];
            }
        }
        return min;
    }

    /**
     * Returns a new array with vMin subtracted from each element, leaving the input as it is; for
     * {61, 65, 60} and 60 it gives {1, 5, 0}.
     */
    private float[] minus(float[] a, float vMin) {
        float[] minArr = new float[a.length];
        for (int i = 0; i < a.length; i++) {
            minArr[i] = a[i] - vMin;
        }
        return minArr;
    }

    /**
     * Builds the two plotted lines from the shifted arrays and either creates the chart's data or
     * refreshes the existing data sets in place.
     */
    private void setHourlyData(Context context, LineChart chart, float[] rawValues, float[] baselineValues) {

        ArrayList<Entry> values = new ArrayList<>();

        // values are shifted by the maximum; the maps give back the original temperature for the labels
        final float[] shiftedBaseline = minus(baselineValues, maxValue(baselineValues));
        final float[] shiftedValues = minus(rawValues, maxValue(baselineValues));

        // Clearing first keeps keys from an earlier drawing from surviving. With 61, 65 and 60,
        // valueMap2 ends up as 1→61, 5→65, 0→60 and valueMap1 as just 0→60, since every shifted
        // baseline is 0; equal keys always map to equal temperatures because all values move by
        // the same amount.
        valueMap1.clear();
        valueMap2.clear();

        for (int i = 0; i < shiftedBaseline.length; i++) {
            valueMap1.put(shiftedBaseline[i], baselineValues[i]);
            values.add(new Entry(i, shiftedBaseline[i]));
        }

        ArrayList<Entry> values2 = new ArrayList<>();
        for (int i = 0; i < shiftedValues.length; i++) {
            valueMap2.put(shiftedValues[i], rawValues[i]);
            values2.add(new Entry(i, shiftedValues[i]));
        }

        LineDataSet set1;
        LineDataSet set2;
        // Existing data always come from the else branch below, which creates exactly two sets, so
        // indices 0 and 1 and the casts hold.
        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {
            set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
            set2 = (LineDataSet) chart.getData().getDataSetByIndex(1);
            set1.setValues(values);
            set2.setValues(values2);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            // create a dataset and give it a type
            set1 = new LineDataSet(values, "DataSet 1");
            // The baseline set draws no circles, values or highlight, so only its line and fill
            // show.
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setColor(ColorTemplate.getHoloBlue());
            set1.setCircleColor(Color.WHITE);
            set1.setLineWidth(1f);
            set1.setValueTextSize(14f);
            set1.setCircleRadius(3f);
            set1.setFillAlpha(65);
            set1.setFillColor(Color.WHITE);
            set1.setHighLightColor(Color.rgb(244, 117, 117));
            set1.setDrawCircleHole(false);
            set1.setDrawCircles(false);
            set1.setDrawValues(false);
            set1.setHighlightEnabled(false);
            set1.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    try {
                        // A value with no key makes get return null, the unboxing throws and the
                        // label falls back to an empty string; a found value prints as its whole
                        // number with a degree sign, such as 60°.
                        return (valueMap1.get(value).intValue() + "" + "\u00B0");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return "";
                    }
                }
            });


            // create a dataset and give it a type
            set2 = new LineDataSet(values2, "DataSet 2");
            // The temperature line shares the left axis with the baseline, so both use the same
            // shifted scale.
            set2.setAxisDependency(YAxis.AxisDependency.LEFT);
            set2.setColor(Color.parseColor("#ead709"));
            set2.setCircleColor(Color.WHITE);
            set2.setLineWidth(2f);
            set2.setValueTextSize(14f);
            set2.setCircleRadius(3f);
            set2.setFillAlpha(65);
            set2.setFillColor(Color.WHITE);
            set2.setDrawCircleHole(false);
            set2.setHighLightColor(Color.rgb(244, 117, 117));
            set2.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    try {
                        // Same lookup against valueMap2; this set leaves value drawing on, so each
                        // point is labelled with its rounded temperature rather than its shifted
                        // height.
                        return (valueMap2.get(value).intValue() + "" + "\u00B0");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return "";
                    }
                }
            });


            // create a data object with the datasets
            LineData data = new LineData(set1, set2);
            data.setValueTextColor(Color.WHITE);

            // set data
            chart.setData(data);
        }

        // Applied on both paths, so reused data sets also get linear segments and filled areas,
        // and highlighting stays off.
        chart.getData().setHighlightEnabled(false);
        for (ILineDataSet dataSet : chart.getData().getDataSets()) {
            LineDataSet set = (LineDataSet) dataSet;
            set.setMode(LineDataSet.Mode.LINEAR);
            set.setDrawFilled(true);
        }
    }

    /**
     * Inflating with a null parent ignores the root's layout params; the view is never attached
     * and is used only for measuring.
     */
    private View inflateView(Context context, int resourceId) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(resourceId, null);

    }

    /**
     * Passes UNSPECIFIED for both specs, so the width is what the view's content asks for with no
     * limit, not its laid-out width on screen.
     */
    private int measureWidth(View view) {

        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredWidth();

    }

}
