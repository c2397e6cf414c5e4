package com.sky.forecast.weather.radar.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sky.forecast.weather.radar.datamodel.weather.DataHour;
import com.sky.forecast.weather.radar.forecast.ClickHandler;
import com.sky.forecast.weather.radar.forecast.ForecastPanelListener;
import com.sky.forecast.weather.radar.units.DateFormatter;
import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.urapps.weather.forecast.apps.free.R;

import java.util.ArrayList;

/**
 * This is a custom adapter for an hourly forecast RecyclerView
 */
public class HourViewAdapter extends RecyclerView.Adapter {
    /**
     * RecyclerView adapter for hourly rows showing time, icon and an optional temperature.
     */
    private int offsetMillis = 0;
    protected Context context;
    private ArrayList<DataHour> hours;
    private boolean use12Hour;
    private boolean useFahrenheit;
    private boolean hideTemperature = false;

    private ClickHandler clickListener;
    private ForecastPanelListener touchListener;

    /**
     * HourViewAdapter constructor
     * @param context               application context
     * @param hours                 list of {@link DataHour} objects that are used by an adapter
     * @param offsetMillis          the place's offset from UTC in milliseconds
     * @param useFahrenheit         specifies if temperatures are shown without conversion
     * @param use12Hour             specifies if 12-hour format should be used
     * @param clickListener         click listener is triggered when an item is clicked
     */
    public HourViewAdapter(Context context, ArrayList<DataHour> hours, int offsetMillis, boolean useFahrenheit, boolean use12Hour,
                           ClickHandler clickListener, ForecastPanelListener touchListener) {
        this.context = context;
        this.offsetMillis = offsetMillis;
        this.hours = hours;
        this.use12Hour = use12Hour;
        this.useFahrenheit = useFahrenheit;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
    }

    /**
     * HourViewAdapter constructor
     * @param context               application context
     * @param hours                 list of {@link DataHour} objects that are used by an adapter
     * @param offsetMillis          the place's offset from UTC in milliseconds
     * @param useFahrenheit         specifies if temperatures are shown without conversion
     * @param use12Hour             specifies if 12-hour format should be used
     * @param clickListener         click listener is triggered when an item is clicked
     * @param hideTemperature       hides temperature labels
     */
    public HourViewAdapter(Context context, ArrayList<DataHour> hours, int offsetMillis, boolean useFahrenheit, boolean use12Hour,
                           ClickHandler clickListener, ForecastPanelListener touchListener, boolean hideTemperature) {
        this.context = context;
        this.offsetMillis = offsetMillis;
        this.hours = hours;
        this.use12Hour = use12Hour;
        this.useFahrenheit = useFahrenheit;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
        this.hideTemperature = hideTemperature;
    }

    /**
     * Inner class, so the adapter can reach its private hourLayout and degreeSymbol fields.
     */
    public class HourViewHolder extends RecyclerView.ViewHolder {
        public TextView hourText;
        public TextView temperature;
        public ImageView weatherIcon;
        private LinearLayout hourLayout;
        private TextView degreeSymbol;

        public HourViewHolder(View v) {
            super(v);
            hourText = (TextView) v.findViewById(R.id.tvHourItem);
            temperature = (TextView) v.findViewById(R.id.tvTemperature);
            weatherIcon = (ImageView) v.findViewById(R.id.ivIconHourly);
            hourLayout = (LinearLayout) v.findViewById(R.id.ll_hour);
            degreeSymbol = (TextView) v.findViewById(R.id.degree_symbol);
        }
    }

    public HourViewHolder createHourViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hour_view_element, parent, false);
        return new HourViewHolder(view);
    }

    public void bindHourViewHolder(HourViewHolder holder, final int position) {
        // Position must lie within the hours list, or get throws.
        DataHour hour = hours.get(position);

        holder.weatherIcon.setImageResource(WeatherUtils.getWeatherIconRes(hour.getIcon()));

        // Source temperatures are Fahrenheit; Celsius values are converted and then rounded.
        if(useFahrenheit) {
            holder.temperature.setText(String.valueOf(Math.round(hour.getTemperature())));
        }
        else {
            holder.temperature.setText(String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(hour.getTemperature()))));
        }

        // Both branches set visibility explicitly because recycled holders keep their previous
        // state.
        if(hideTemperature) {
            holder.temperature.setVisibility(View.GONE);
            holder.degreeSymbol.setVisibility(View.GONE);
        }
        else {
            holder.temperature.setVisibility(View.VISIBLE);
            holder.degreeSymbol.setVisibility(View.VISIBLE);
        }

        // Times are in seconds and become milliseconds. The 12-hour form strips periods, so an "a"
        // marker printed as "p.m." shows as "pm".
        if(!use12Hour) {
            holder.hourText.setText(DateFormatter.formatWithOffset(hour.getTime()*1000L, offsetMillis, "HH:mm"));
        }
        else {
            holder.hourText.setText(DateFormatter.formatWithOffset(hour.getTime()*1000L, offsetMillis, "hh:mm a").replaceAll("\\.", ""));
        }
        holder.hourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(clickListener != null) {
                    clickListener.onForecastPanelClick(view, false);
                }
            }
        });
        // Returning false leaves the touch unconsumed, so the click listener on the same layout
        // still fires.
        holder.hourLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(touchListener != null) {
                    touchListener.onForecastPanelTouch(view, position);
                }
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder hourViewHolder, int position) {
        bindHourViewHolder((HourViewHolder) hourViewHolder, position);
    }

    /**
     * There is a single row layout; the view type is passed through but has no effect.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHourViewHolder(viewGroup, viewType);
    }
}
