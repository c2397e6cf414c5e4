/*
 * Shows one day of hourly weather for a place whose name, time zone, coordinates and time arrive
 * as fragment arguments from newInstance. onCreate copies the arguments and creates a
 * WeatherRequester, and onCreateView inflates the layout and calls loadHourlyData. That method
 * draws from the local cache or starts a network request whose answer returns through onSuccess,
 * which draws the data and then caches it. showWeather fills the hour list and adds a header with
 * a horizontal strip of up to 24 hours over a line chart. The chart draws each temperature shifted
 * down by the day's minimum, with a flat line at that minimum as its floor.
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
import com.sky.forecast.weather.radar.datamodel.weather.DataHour;
import com.sky.forecast.weather.radar.datamodel.weather.WeatherEntity;
import com.sky.forecast.weather.radar.db.ApplicationModules;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.forecast.AdHolder;
import com.sky.forecast.weather.radar.internet.RequestType;
import com.sky.forecast.weather.radar.internet.WeatherRequester;
import com.sky.forecast.weather.radar.units.AdsHelper;
import com.sky.forecast.weather.radar.units.DateFormatter;
import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.urapps.weather.forecast.apps.free.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HourlyFragment extends BaseFragment {

    /**
     * Copy of the hours currently shown; HourlyAdapter is given this list, so setHours refills it
     * in place instead of replacing it.
     */
    private ArrayList<DataHour> hours = new ArrayList<>();
    private HourlyAdapter listAdapter;
    private LinearLayout bannerLayout;
    private ListView hourList;
    private View progressBar;
    private Toolbar toolbar;
    private TextView addressText;
    private TextView timeText;
    private String addressName;
    private long time;
    private String timeZone;
    private double latitude;
    private double longitude;
    private View rootView;
    private HourViewAdapter chartAdapter;
    /**
     * Holds the parsed response's own hour list, unlike hours, which is a separate copy.
     */
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    /**
     * Time-zone offset of the shown data in milliseconds, taken from the weather entity; stays 0
     * until a response with a parseable offset is shown.
     */
    private int offsetMillis = 0;
    private WeatherRequester weatherRequest;
    private PreferenceHelper preferences = new PreferenceHelper();
    private RelativeLayout hourlyLayout;
    /**
     * Makes the date label be written only once, from the first data shown.
     */
    private boolean timeLabelSet = false;

    public HourlyFragment() {

    }

    /**
     * The place and time travel as Bundle arguments so that onCreate can read them back; time is
     * in seconds, since showWeather multiplies it by 1000 before formatting.
     */
    public static HourlyFragment newInstance(String address_name, String timeZone, double latitude, double longitude, long time) {
        Bundle args = new Bundle();
        DebugLog.loge("address_name: " + address_name);
        args.putString("address_name", address_name);
        args.putString("timeZone", timeZone);
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        args.putLong("time", time);
        HourlyFragment fragment = new HourlyFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fields and the requester are filled only when the address key is present; otherwise
        // addressName stays null and onCreateView returns no layout of its own.
        Bundle args = this.getArguments();
        if (args != null && args.containsKey("address_name")) {
            addressName = args.getString("address_name");
            timeZone = args.getString("timeZone");
            latitude = args.getDouble("latitude");
            longitude = args.getDouble("longitude");
            time = args.getLong("time");
            weatherRequest = new WeatherRequester(this);
            DebugLog.loge("address_name: " + addressName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments the base Fragment implementation is used, which gives no view, so
        // nothing below runs.
        if (addressName != null) {
            rootView = inflater.inflate(R.layout.hours_frag, container, false);
            hourlyLayout = (RelativeLayout) rootView.findViewById(R.id.relHourly);
            initViews();
            loadHourlyData();
            return rootView;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Needs onCreateView to have set rootView first; the toolbar setup below casts getContext() to
     * AppCompatActivity, so the current activity must be one.
     */
    private void initViews() {
        progressBar = rootView.findViewById(R.id.progressBar);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        addressText = (TextView) rootView.findViewById(R.id.tv_address_name);
        timeText = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        hourList = (ListView) rootView.findViewById(R.id.lvHour);
        bannerLayout = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        setupAds();

        // The progress bar stays visible until loadHourlyData finds cached data, finds no network,
        // or a response or error arrives.
        progressBar.setVisibility(View.VISIBLE);
        addressText.setText(addressName);
        timeText.setText(getContext().getString(R.string.title_hourly_weather));
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Cached data for this place and time is used first. The network is used only when the cache
     * has nothing, and the result arrives later through onSuccess or onError.
     */
    public void loadHourlyData() {
        // A null result means no cached entry for this place and time.
        WeatherEntity mWeatherData = ApplicationModules.getInstants().getHourlyWeatherData(getContext(), hoursKey());
        if (mWeatherData != null) {
            progressBar.setVisibility(View.GONE);
            showWeather(mWeatherData);
        } else {
            // Without a connection no request is sent; the toast is shown and the spinner hidden
            // so the screen does not wait forever.
            if (!UtilsLib.isNetworkConnect(getContext())) {
                UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
                progressBar.setVisibility(View.GONE);
                return;
            }
            // Asynchronous: the answer comes back to this fragment through onSuccess or onError,
            // since the requester was built with this.
            weatherRequest.getHourlyWeatherData(latitude, longitude, time);
        }
    }

    /**
     * A day's hours are kept under the place and the day's time, so places sharing a day keep
     * their own.
     */
    private String hoursKey() {
        // Appends the raw seconds value, so each distinct time passed in gets its own cache entry
        // for the same place.
        return WeatherUtils.buildLocationKey(latitude, longitude) + "," + time;
    }

    public void setupAds() {
        // Moves the shared banner ad from AdHolder into this screen's bottom layout.
        AdsHelper.attachAdToView(bannerLayout, AdHolder.adView);
    }

    /**
     * A null list leaves the shown hours unchanged instead of clearing them.
     */
    private void setHours(List<DataHour> newHours) {
        if (newHours != null) {
            hours.clear();
            hours.addAll(newHours);
        }
    }

    public void showWeather(WeatherEntity weather) {
        if (weather != null) {
            // Example: an offset of "5.5" gives 5.5 × 60 × 60 × 1000 = 19,800,000 ms; text that
            // does not parse leaves the previous value, 0 at first.
            try {
                // offset is given in hours
                offsetMillis = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException e) {
            }

            // time is in seconds, so it is scaled to milliseconds and formatted with the place's
            // offset instead of the device zone.
            if (!timeLabelSet) {
                timeText.setText(DateFormatter.formatLongDate(time * 1000, offsetMillis, getContext()));
                timeLabelSet = true;
            }

            hourlyData = weather.getHourly().getData();
            setHours(weather.getHourly().getData());
            this.timeZone = weather.getTimezone();

            // A new adapter is built on every call, reading the unit and clock preferences at that
            // moment.
            listAdapter = new HourlyAdapter(getActivity(), hours, weather.getTimezone(), offsetMillis, isFahrenheit(), isKmDistance(), is12HourFormat());
            hourList.setAdapter(listAdapter);
            View layout = LayoutInflater.from(getActivity()).inflate(
                    R.layout.hours_chart_screen, null, false);
            // The chart layout is added as a list header, so it scrolls with the hour rows.
            hourList.addHeaderView(layout);
            RecyclerView hourRecyclerView = (RecyclerView) layout.findViewById(R.id.rvHour);
            LineChart mChart = (LineChart) layout.findViewById(R.id.chart_hour);
            LinearLayout chartWrapper = (LinearLayout) layout.findViewById(R.id.chart_hour_wrapper);
            ArrayList<DataHour> hoursData = new ArrayList<DataHour>();
            // Example: 48 hours gives the first 24 for the chart, and 10 hours gives all 10.
            for (int i = 0; i < 24 && i < hours.size(); i++) {
                hoursData.add(hours.get(i));
            }
            // Skipped with no hours, since the chart's min/max helpers read element 0.
            if (!hoursData.isEmpty()) {
                setupCharts(getActivity(), mChart, chartWrapper, hourRecyclerView, hoursData, offsetMillis, isFahrenheit(), is12HourFormat());
            }
            listAdapter.notifyDataSetChanged();
            // With no hours the list is hidden and the main screen gets the search background.
            if (hours.size() == 0) {
                hourList.setVisibility(View.GONE);
                mainScreen.setBackground(R.drawable.bg_search_location);
            } else {
                hourList.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSuccess(RequestType type, String response, String url) {
        super.onSuccess(type, response, url);
        // The spinner is hidden for every request type, even ones this fragment ignores.
        progressBar.setVisibility(View.GONE);
        if (type.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            // The requester is marked idle before parsing, so a parse failure still lets a later
            // request go out.
            weatherRequest.setRequesting(false);
            WeatherEntity weatherData = WeatherUtils.parseWeatherEntity(response);
            if (weatherData != null) {
                try {
                    // Data without a current block is neither shown nor cached; it is cached only
                    // after showWeather returns, so an exception thrown while drawing skips the
                    // save and is logged.
                    if (weatherData.getCurrently() != null) {
                        showWeather(weatherData);
                        ApplicationModules.getInstants().saveHourlyWeatherData(getContext(), hoursKey(), weatherData);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        }

    }

    @Override
    public void onError(RequestType type, int statusCode, String url) {
        super.onError(type, statusCode, url);
        // A failed request only hides the spinner; whatever was on screen stays.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The strip is filled before the chart so that styleChart can measure the RecyclerView when it
     * sizes the chart.
     */
    private void setupCharts(Activity mActivity, LineChart mChart, LinearLayout chartWrapper, RecyclerView hourRecyclerView, ArrayList<DataHour> data, int offset, boolean isFahrenheit, boolean is12HourFormat) {
        setupHourlyList(mActivity, hourRecyclerView, data, offset, isFahrenheit, is12HourFormat);
        buildChart(mActivity, mChart, hourRecyclerView, chartWrapper, data, isFahrenheit);
    }

    /**
     * The strip uses the same offset and unit flags as the list, so its hour labels and
     * temperatures agree with the rows below.
     */
    private void setupHourlyList(Context mActivity, RecyclerView hourRecyclerView, ArrayList<DataHour> data, int offset, boolean isFahrenheit, boolean is12HourFormat) {
        chartAdapter = new HourViewAdapter(mActivity, data, offset, isFahrenheit, is12HourFormat, null, null, true);
        hourRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false));
        hourRecyclerView.setItemAnimator(new DefaultItemAnimator());
        hourRecyclerView.setAdapter(chartAdapter);
        chartAdapter.notifyDataSetChanged();
    }

    /**
     * Temperatures are rounded to whole degrees. When the flag is true they are used as given;
     * otherwise each one passes through WeatherUtils.convertFahrenheitToCelsius first.
     */
    private void buildChart(final Activity mActivity, final LineChart mChart, RecyclerView hourRecyclerView, LinearLayout chartWrapper, final ArrayList<DataHour> data, boolean isFahrenheit) {
        // Both arrays share one index per hour; each baseline entry is the day's lowest rounded
        // temperature. Example: 70.4, 65.6, 72.0 in Fahrenheit give raw 70, 66, 72 and baseline
        // 66, 66, 66.
        float[] rawValues = new float[data.size()];
        float[] baselineValues = new float[data.size()];
        if (isFahrenheit) {
            for (int i = 0; i < data.size(); i++) {
                rawValues[i] = (Math.round(data.get(i).getTemperature()));
            }
            for (int i = 0; i < rawValues.length; i++) {
                baselineValues[i] = minValue(rawValues);
            }
        } else {
            for (int i = 0; i < data.size(); i++) {
                rawValues[i] = (Math.round(WeatherUtils.convertFahrenheitToCelsius(data.get(i).getTemperature())));
            }
            for (int i = 0; i < rawValues.length; i++) {
                baselineValues[i] = minValue(rawValues);
            }
        }
        // The chart is made visible only after its data and styling are in place.
        styleChart(mActivity, mChart, hourRecyclerView, chartWrapper, rawValues, baselineValues);
        mChart.setVisibility(View.VISIBLE);
    }

    /**
     * Sets up gestures, legend, axes, size and padding, then hands the values to animateChart to
     * become data sets.
     */
    private void styleChart(Activity mActivity, LineChart mChart, RecyclerView hourRecyclerView, LinearLayout chartWrapper, float[] rawValues, float[] baselineValues) {
        mChart.getDescription().setEnabled(false);
        mChart.setTouchEnabled(true);
        mChart.setDragDecelerationFrictionCoef(0.9f);
        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(true);
        mChart.setDrawGridBackground(false);
        mChart.setHighlightPerDragEnabled(true);
        mChart.setPinchZoom(true);

        Legend l = mChart.getLegend();

        // modify the Legend
        l.setForm(Legend.LegendForm.CIRCLE);
        l.setTextColor(Color.WHITE);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setEnabled(false);
        XAxis xAxis = mChart.getXAxis();
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawGridLines(true);
        xAxis.setDrawAxisLine(true);
        xAxis.setEnabled(false);

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
        // Ranges come from values shifted by the baseline maximum. Example: raw 70, 66, 72 with
        // baseline 66 shift to 4, 0, 6 and 0, 0, 0, so the left axis runs from -1 to 7, one degree
        // of room at each end.
        leftAxis.setAxisMaximum(maxValue(subtractValue(rawValues, maxValue(baselineValues))) + 1);
        leftAxis.setAxisMinimum(minValue(subtractValue(baselineValues, maxValue(baselineValues))) - 1);
        leftAxis.setDrawGridLines(false);
        leftAxis.setGranularityEnabled(true);
        leftAxis.setEnabled(false);
        // Both data sets depend on the left axis, so the fixed -10 to 50 range here does not bound
        // them.
        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setTextColor(Color.RED);
        rightAxis.setAxisMaximum(50f);
        rightAxis.setAxisMinimum(-10f);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawZeroLine(false);
        rightAxis.setGranularityEnabled(false);
        rightAxis.setEnabled(false);
        // A single strip cell, inflated unattached only so its natural width can be measured.
        final View vMock = inflateView(mActivity, R.layout.hour_view_element);
        int padding = 0;
        try {
            padding = (int) mActivity.getResources().getDimension(com.intuit.sdp.R.dimen._13sdp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Example: a 100 px cell and 20 px padding give 30 px on the left and 50 px on the right,
        // half a cell's width on each side less the padding on the left.
        chartWrapper.setPadding(measureWidth(vMock) / 2 - padding, 0, measureWidth(vMock) / 2, 0);
        // Example: a 2400 px strip, 100 px cell and 20 px padding give 2400 − 100 + 40 = 2340 px.
        mChart.setMinimumWidth(measureWidth(hourRecyclerView) - measureWidth(vMock) + 2 * padding);
        try {
            mChart.setMinimumHeight((int) mActivity.getResources().getDimension(com.intuit.sdp.R.dimen._60sdp));
        } catch (Exception e) {
            e.printStackTrace();
        }
        mChart.setDrawBorders(false);
        // These later calls override the earlier gesture settings, so pinch, double-tap and both
        // axis scalings end up off.
        mChart.setPinchZoom(false);
        mChart.setDoubleTapToZoomEnabled(false);
        mChart.setScaleEnabled(true);
        mChart.setScaleYEnabled(false);
        mChart.setScaleXEnabled(false);
        mChart.invalidate();
        animateChart(mActivity, mChart, rawValues, baselineValues);
    }

    /**
     * Reads a[0] first, so an empty array throws; showWeather skips charting when there are no
     * hours for this reason.
     */
    private float maxValue(float[] a) {
        float mx = a[0];
        for (int i = 0; i < a.length; i++) {
            if (a[i] >= mx) mx = a[i];
        }
        return mx;
    }

    /**
     * Same precondition as maxValue: the array must hold at least one element.
     */
    private float minValue(float[] a) {
        float mn = a[0];
        for (int i = 0; i < a.length; i++) {
            if (a[i] <= mn) mn = a[i];
        }
        return mn;
    }

    /**
     * Returns a new array; the input is left unchanged.
     */
    private float[] subtractValue(float[] a, float x) {
        float[] b = new float[a.length];
        for (int i = 0; i < a.length; i++) {
            b[i] = a[i] - x;
        }
        return b;
    }

    /**
     * Builds or refreshes the data, then turns off highlighting and sets every data set to
     * straight segments with filled area below.
     */
    private void animateChart(Context mActivity, LineChart mChart, float[] rawValues, float[] baselineValues) {
        populateChartData(mActivity, mChart, rawValues, baselineValues);
        mChart.getData().setHighlightEnabled(false);
        for (ILineDataSet set : mChart.getData().getDataSets()) {
            LineDataSet dataSet = (LineDataSet) set;
            dataSet.setMode(LineDataSet.Mode.LINEAR);
            dataSet.setDrawFilled(true);
        }
    }

    /**
     * The first data set is the flat baseline and the second holds the temperatures, both shifted
     * by the baseline maximum so the floor sits at zero.
     */
    private void populateChartData(Context mActivity, LineChart mChart, float[] rawValues, float[] baselineValues) {
        final ArrayList<Entry> yValsLeftAxis = new ArrayList<Entry>();
        // Example: baseline 66, 66, 66 becomes 0, 0, 0, and raw 70, 66, 72 becomes 4, 0, 6.
        float[] converted = subtractValue(baselineValues, maxValue(baselineValues));
        float[] converted_rightAxis = subtractValue(rawValues, maxValue(baselineValues));
        // shifted values are mapped back to the original temperatures for the labels
        final Map<Float, Float> vals = new HashMap<Float, Float>();
        final Map<Float, Float> vals_rightAxis = new HashMap<Float, Float>();
        // Entry x is the hour index 0 to 23, matching the order of cells in the strip.
        for (int i = 0; i < converted.length; i++) {
            vals.put(converted[i], baselineValues[i]);
            yValsLeftAxis.add(new Entry(i, converted[i]));
        }
        ArrayList<Entry> yValsRightAxis = new ArrayList<Entry>();
        for (int i = 0; i < converted_rightAxis.length; i++) {
            // Keyed by shifted value, so equal shifted values share one label; since every raw
            // value has the same shift, equal keys always mean equal temperatures.
            vals_rightAxis.put(converted_rightAxis[i], rawValues[i]);
            yValsRightAxis.add(new Entry(i, converted_rightAxis[i]));
        }
        // Existing chart data is updated in place, and this relies on indexes 0 and 1 holding the
        // baseline and temperature sets as created below.
        if (mChart.getData() != null && mChart.getData().getDataSetCount() > 0) {
            LineDataSet set1 = (LineDataSet) mChart.getData().getDataSetByIndex(0);
            LineDataSet set2 = (LineDataSet) mChart.getData().getDataSetByIndex(1);
            set1.setValues(yValsLeftAxis);
            set2.setValues(yValsRightAxis);
            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();
        } else {
            // create a dataset
            LineDataSet set1 = new LineDataSet(yValsLeftAxis, "DataSet 1");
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
            // Looks up the original temperature for a shifted value; a value missing from the map
            // makes get return null, so the catch returns an empty label.
            set1.setValueFormatter(new IValueFormatter() {

                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    try {
                        return vals.get(value).intValue() + "\u00B0";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return "";
                }

            });
            LineDataSet set2 = new LineDataSet(yValsRightAxis, "DataSet 2");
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
            // Example: shifted value 6 maps back to 72 and is shown as "72°".
            set2.setValueFormatter(new IValueFormatter() {

                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    try {
                        return vals_rightAxis.get(value).intValue() + "\u00B0";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return "";
                }

            });
            // create a data object with the datasets
            LineData data = new LineData(set1, set2);
            data.setValueTextColor(Color.WHITE);
            // set data
            mChart.setData(data);
        }
    }

    private View inflateView(Context context, int layout) {
        // The view is inflated without a parent, so its layout parameters from XML are not
        // applied; it is used only for measuring.
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(layout, null);
        return v;
    }

    private int measureWidth(View v) {
        // UNSPECIFIED lets the view take its natural size, so the result does not depend on any
        // parent constraints.
        int measureSpec = View.MeasureSpec.UNSPECIFIED;
        v.measure(measureSpec, measureSpec);
        return v.getMeasuredWidth();
    }

}
