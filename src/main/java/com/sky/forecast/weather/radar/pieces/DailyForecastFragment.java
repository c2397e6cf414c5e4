/*
 * Shows a multi-day forecast screen: setupViews reads the day list, offset, timezone and address
 * name from the fragment arguments, fills a list header with a horizontal day strip and a min/max
 * temperature line chart, and fills the ListView below it. The list adapter and the strip adapter
 * both get the same days list, which resetDays refills from allDays without replacing it. The
 * chart draws temperatures shifted down by the highest daily minimum, and per-series maps turn
 * each shifted point back into its rounded temperature for the labels. onLocationChanged and
 * onForecastUpdated rebuild only the list adapter, so they depend on setupViews having already
 * run.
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
import com.sky.forecast.weather.radar.adapters.DailyForecastAdapter;
import com.sky.forecast.weather.radar.adapters.MoreListAdapter;
import com.sky.forecast.weather.radar.units.AdsHelper;
import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.sky.forecast.weather.radar.datamodel.weather.DataDay;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.forecast.AdHolder;
import com.urapps.weather.forecast.apps.free.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DailyForecastFragment extends BaseFragment {
    private RelativeLayout mainView;

    private PreferenceHelper preferences = new PreferenceHelper();
    /**
     * Working list handed to both adapters; only its contents change, so the adapters keep a valid
     * reference.
     */
    private ArrayList<DataDay> days = new ArrayList<>();
    /**
     * Full list from the KEY_DAY argument; days is refilled from it.
     */
    private ArrayList<DataDay> allDays = new ArrayList<>();
    private int offset = 0;
    private String addressName;
    private TextView addressText;

    private String timezone;
    private Toolbar toolbar;
    private View rootView;
    private ListView listView;
    private MoreListAdapter dayAdapter;
    private DailyForecastAdapter hourlyAdapter;
    private LinearLayout bannerLayout;

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.days_frag, container, false);
        mainView = (RelativeLayout) rootView.findViewById(R.id.main_view);

        // Static counter, raised once for each view this fragment creates.
        AdHolder.dailyOpenCount++;
        setupViews();

        return rootView;
    }

    /**
     * Clears and refills days in place rather than assigning a new list, so any adapter already
     * holding days sees the change.
     */
    private void resetDays() {
        days.clear();
        days.addAll(allDays);
    }
    /**
     * Must run after rootView is inflated, since every lookup here goes through it.
     */
    private void setupViews() {
        toolbar = rootView.findViewById(R.id.toolbar_daily);
        addressText = rootView.findViewById(R.id.tv_address_name);
        listView = rootView.findViewById(R.id.lvDay);
        bannerLayout = rootView.findViewById(R.id.ll_banner_bottom);

        // init Toolbar
        ((AppCompatActivity)getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity)this.getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        updateBanner();

        Bundle bundle = getArguments();
        // Replaces the allDays list created at construction with the deserialized one from the
        // arguments.
        allDays = (ArrayList<DataDay>) bundle.getSerializable("KEY_DAY");

        offset = bundle.getInt("KEY_OFFSET");
        timezone = bundle.getString("KEY_TIMEZONE");
        addressName = bundle.getString("KEY_ADDRESS_NAME");

        addressText.setText(addressName);
        resetDays();

        // Unit and clock preferences are read once here; a later change only shows after one of
        // the callbacks below builds a new adapter.
        dayAdapter = new MoreListAdapter(getActivity(), days, timezone, offset, isFahrenheit(), isKmDistance(), is12HourFormat());

        View header = LayoutInflater.from(getActivity()).inflate(R.layout.hours_chart_screen, null, false);
        // The header is added before setAdapter, which ListView requires on older Android
        // releases; the header then scrolls with the rows.
        listView.addHeaderView(header);

        RecyclerView rvHour = (RecyclerView) header.findViewById(R.id.rvHour);
        LineChart lcHour = (LineChart) header.findViewById(R.id.chart_hour);
        LinearLayout llHour = (LinearLayout) header.findViewById(R.id.chart_hour_wrapper);

        // The header chart and strip are built once from days and are not rebuilt by the callbacks
        // below.
        populateCharts(getActivity(), lcHour, llHour, rvHour, days, isFahrenheit());

        listView.setAdapter(dayAdapter);

        // With no days the list, and so its header chart, is hidden instead of showing an empty
        // list.
        if (days.size() == 0) {
            listView.setVisibility(View.GONE);
            mainScreen.setBackground(R.drawable.bg_search_location);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
        dayAdapter.notifyDataSetChanged();
    }

    /**
     * Moves the shared ad view into this screen's bottom banner container.
     */
    public void updateBanner() {
        AdsHelper.attachAdToView(bannerLayout, AdHolder.adView);
    }

    @Override
    public void onLocationChanged() {
        super.onLocationChanged();
        // Builds a new adapter on the same days list so current unit and time-format preferences
        // are applied; days itself is not reloaded.
        dayAdapter = new MoreListAdapter(getActivity(), days, timezone, offset, isFahrenheit(), isKmDistance(), is12HourFormat());
        listView.setAdapter(dayAdapter);
        dayAdapter.notifyDataSetChanged();
    }

    @Override
    public void onForecastUpdated() {
        super.onForecastUpdated();

        dayAdapter = new MoreListAdapter(getActivity(), days, timezone, offset, isFahrenheit(), isKmDistance(), is12HourFormat());
        listView.setAdapter(dayAdapter);
        dayAdapter.notifyDataSetChanged();

    }

    /**
     * Fills the strip first, then the chart, both from the same list and in the same order, so
     * chart point i matches strip item i.
     */
    private void populateCharts(Activity activity, LineChart lcHour, LinearLayout llHour, RecyclerView rvHour, ArrayList<DataDay> dayForecasts, boolean isFahrenheit) {
        setupHourlyList(activity, rvHour, dayForecasts);
        fillChart(activity, lcHour, llHour, rvHour, dayForecasts, isFahrenheit);
    }

    private void setupHourlyList(Activity activity, RecyclerView rvHour, ArrayList<DataDay> dayForecasts) {
        // Horizontal strip over the full day list; the null and true arguments go to the adapter
        // unchanged.
        hourlyAdapter = new DailyForecastAdapter(activity, dayForecasts, timezone, null, true);
        rvHour.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        rvHour.setItemAnimator(new DefaultItemAnimator());
        rvHour.setAdapter(hourlyAdapter);
        hourlyAdapter.notifyDataSetChanged();
    }

    /**
     * Builds two series per day, max (maxValues) and min (minValues), each rounded to whole degrees.
     * When isFahrenheit is true the stored temperatures are used as they are; otherwise each
     * passes through WeatherUtils.convertFahrenheitToCelsius first. An empty list returns before drawing,
     * so the chart keeps the visibility set by its layout.
     */
    private void fillChart(Activity activity, LineChart lcHour, LinearLayout llHour, RecyclerView rvHour, ArrayList<DataDay> dayForecasts, boolean isFahrenheit) {
        // The min/max helpers need at least one value
        if (dayForecasts.isEmpty()) {
            return;
        }

        float[] maxValues = new float[dayForecasts.size()];
        float[] minValues = new float[dayForecasts.size()];

        if (isFahrenheit) {
            for (int i = 0; i < dayForecasts.size(); i++) {
                // Math.round returns an int, so a value of 72.6 is stored as 73.0; labels and axis
                // bounds therefore use whole degrees.
                maxValues[i] = Math.round(dayForecasts.get(i).getTemperatureMax());
                minValues[i] = Math.round(dayForecasts.get(i).getTemperatureMin());
            }
        } else {
            for (int i = 0; i < dayForecasts.size(); i++) {
                maxValues[i] = Math.round(WeatherUtils.convertFahrenheitToCelsius(dayForecasts.get(i).getTemperatureMax()));
                minValues[i] = Math.round(WeatherUtils.convertFahrenheitToCelsius(dayForecasts.get(i).getTemperatureMin()));
            }
        }

        styleChart(activity, lcHour, llHour, rvHour, maxValues, minValues);

        // Shown only after data and styling are set, which the empty-list return above skips.
        lcHour.setVisibility(View.VISIBLE);
    }

    /**
     * Several settings are set twice and the later call wins: pinch zoom ends off and scaling is
     * off on both axes, so the chart does not zoom.
     */
    private void styleChart(Activity activity, LineChart lcHour, LinearLayout llHour, RecyclerView rvHour, float[] maxValues, float[] minValues) {
        lcHour.getDescription().setEnabled(false);
        lcHour.setTouchEnabled(true);
        lcHour.setDragDecelerationFrictionCoef(0.9f);
        lcHour.setDragEnabled(true);
        lcHour.setScaleEnabled(true);
        lcHour.setDrawGridBackground(false);
        lcHour.setHighlightPerDragEnabled(true);
        lcHour.setPinchZoom(true);

        Legend l = lcHour.getLegend();
        l.setForm(Legend.LegendForm.CIRCLE);
        l.setTextColor(Color.WHITE);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        // The legend is styled but then disabled, so none of its settings show.
        l.setEnabled(false);

        XAxis xAxis = lcHour.getXAxis();
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawGridLines(true);
        xAxis.setDrawAxisLine(true);
        xAxis.setEnabled(false);

        YAxis leftAxis = lcHour.getAxisLeft();
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
        // Bounds use the same shift as the plotted points: for maxima 70 and 75 and minima 50 and
        // 55, the shift is 55, the maxima become 15 and 20 and the minima -5 and 0, giving an axis
        // from -6 to 21, one degree of room at each edge.
        leftAxis.setAxisMaximum(maxOf(subtractFrom(maxValues, maxOf(minValues))) + 1);
        leftAxis.setAxisMinimum(minOf(subtractFrom(minValues, maxOf(minValues))) - 1);
        leftAxis.setDrawGridLines(false);
        leftAxis.setGranularityEnabled(true);
        leftAxis.setEnabled(false);

        // Both data sets depend on the left axis, so this range of -10 to 50 does not scale the
        // drawn lines.
        YAxis rightAxis = lcHour.getAxisRight();
        rightAxis.setTextColor(Color.RED);
        rightAxis.setAxisMaximum(50f);
        rightAxis.setAxisMinimum(-10f);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawZeroLine(false);
        rightAxis.setGranularityEnabled(false);
        rightAxis.setEnabled(false);

        View v = inflateView(activity, R.layout.daily_element);
        // Half an item width of padding on each side, with the chart at least the strip width
        // minus one item: an item of 100 and a strip of 700 give 50 on each side and a minimum
        // chart width of 600.
        llHour.setPadding(measureWidth(v) / 2, 0, measureWidth(v) / 2, 0);
        lcHour.setMinimumWidth(measureWidth(rvHour) - measureWidth(v));
        try {
            // If the dimension lookup fails the error is only logged and the chart keeps its
            // earlier minimum height.
            lcHour.setMinimumHeight((int) activity.getResources().getDimension(com.intuit.sdp.R.dimen._80sdp));
        } catch (Exception e) {
            e.printStackTrace();
        }
        lcHour.setDrawBorders(false);
        lcHour.setPinchZoom(false);
        lcHour.setDoubleTapToZoomEnabled(false);
        lcHour.setScaleEnabled(true);
        lcHour.setScaleYEnabled(false);
        lcHour.setScaleXEnabled(false);

        lcHour.invalidate();

        configureChartData(activity, lcHour, maxValues, minValues);
    }

    /**
     * Seeds with a[0], so an empty array throws; on ties the later element is taken, which gives
     * the same value.
     */
    private float maxOf(float[] a) {
        float v = a[0];
        for (int i = 0; i < a.length; i++) {
            if (a[i] >= v) {
                v = a[i];
            }
        }
        return v;
    }

    private float minOf(float[] a) {
        float v = a[0];
        for (int i = 0; i < a.length; i++) {
            if (a[i] <= v) {
                v = a[i];
            }
        }
        return v;
    }

    /**
     * Returns a new array; the input is not changed.
     */
    private float[] subtractFrom(float[] a, float b) {
        float[] result = new float[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = a[i] - b;
        }
        return result;
    }

    private void configureChartData(Activity activity, LineChart chart, float[] maxValues, float[] minValues) {
        buildDataSets(activity, chart, maxValues, minValues);

        // Disabling highlight on the whole LineData overrides the per-set
        // setHighlightEnabled(true) below, so no point can be highlighted.
        chart.getData().setHighlightEnabled(false);

        for (ILineDataSet set : chart.getData().getDataSets()) {
            LineDataSet ds = (LineDataSet) set;
            // Applied after buildDataSets, so both the new and the reused data sets get smooth
            // curves and fills.
            ds.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            ds.setDrawFilled(true);
        }
    }

    private void buildDataSets(Activity activity, LineChart chart, float[] maxValues, float[] minValues) {
        ArrayList<Entry> values = new ArrayList<>();
        // Both series are shifted by the same value, the highest minimum, so the top of the
        // minimum line sits at zero and the gap between the two lines is unchanged.
        float[] shiftedMin = subtractFrom(minValues, maxOf(minValues));
        float[] shiftedMax = subtractFrom(maxValues, maxOf(minValues));

        // Maps each shifted chart value back to its original temperature for the value labels
        final Map<Float, Float> entry2Value = new HashMap<>();
        final Map<Float, Float> entry1Value = new HashMap<>();

        for (int i = 0; i < shiftedMin.length; i++) {
            float val = shiftedMin[i];
            // Keys repeat only when two days share the same original minimum, because the shift is
            // constant, so an overwrite stores the same temperature.
            entry2Value.put(val, minValues[i]);

            values.add(new Entry(i, val));
        }

        ArrayList<Entry> maxEntries = new ArrayList<>();
        for (int i = 0; i < shiftedMax.length; i++) {
            float val = shiftedMax[i];
            entry1Value.put(val, maxValues[i]);

            maxEntries.add(new Entry(i, val));
        }

        // A chart that already has data gets its first two sets' values replaced in place; a new
        // chart gets two freshly styled sets.
        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {

            LineDataSet set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
            LineDataSet set2 = (LineDataSet) chart.getData().getDataSetByIndex(1);

            set1.setValues(values);
            set2.setValues(maxEntries);

            // Both notifications are needed: the first recomputes the data's bounds and the second
            // makes the chart rebuild from them.
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            // create a dataset
            LineDataSet set1 = new LineDataSet(values, "DataSet 1");
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setColor(ColorTemplate.getHoloBlue());
            set1.setCircleColor(Color.WHITE);
            set1.setLineWidth(2f);
            set1.setValueTextSize(14f);
            set1.setCircleRadius(3f);
            // Fill alpha is out of 255, so 65 gives a mostly transparent fill under the line.
            set1.setFillAlpha(65);
            set1.setFillColor(ColorTemplate.getHoloBlue());
            set1.setHighLightColor(Color.rgb(244, 117, 117));
            set1.setDrawCircleHole(false);
            set1.setDrawCircles(true);
            set1.setDrawValues(true);
            set1.setValueFormatter(new IValueFormatter() {

                @Override
                public String getFormattedValue(float value, Entry entry, int i, ViewPortHandler viewPortHandler) {
                    try {
                        // Looks up the label by the plotted value; a value not in the map throws
                        // on intValue and the catch returns an empty label.
                        int val = entry2Value.get(value).intValue();
                        return String.valueOf(val) + "\u00b0";
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "";
                    }
                }
            });
            set1.setHighlightEnabled(true);

            // Maximum series, added second, so index 1 in the update branch above refers to it.
            LineDataSet set2 = new LineDataSet(maxEntries, "DataSet 2");
            set2.setAxisDependency(YAxis.AxisDependency.LEFT);
            set2.setColor(Color.parseColor("#ead709"));
            set2.setCircleColor(Color.WHITE);
            set2.setLineWidth(2f);
            set2.setValueTextSize(14f);
            set2.setCircleRadius(3f);
            set2.setFillAlpha(65);
            set2.setFillColor(ColorTemplate.getHoloBlue());
            set2.setDrawCircleHole(false);
            set2.setHighLightColor(Color.rgb(244, 117, 117));
            set2.setValueFormatter(new IValueFormatter() {

                @Override
                public String getFormattedValue(float value, Entry entry, int i, ViewPortHandler viewPortHandler) {
                    try {
                        // Same lookup as the minimum series, but through the map of maximum
                        // temperatures.
                        int val = entry1Value.get(value).intValue();
                        return String.valueOf(val) + "\u00b0";
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "";
                    }
                }
            });

            // create a data object with the datasets
            LineData data = new LineData(set1, set2);
            // White value text here applies to the labels of both sets.
            data.setValueTextColor(Color.WHITE);
            // set data
            chart.setData(data);
        }
    }

    /**
     * Inflates with no parent, so the layout root's own layout parameters are not applied; the
     * view is only used to measure its width.
     */
    private View inflateView(Context context, int resID) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        return li.inflate(resID, null);
    }

    private int measureWidth(View v) {
        // A spec of 0 is MeasureSpec.UNSPECIFIED with size 0, so this gives the view's natural
        // width, not the width it has on screen.
        v.measure(0, 0);
        return v.getMeasuredWidth();
    }

}
