/*
 * Binds a list of DataHour entries to hourly rows that show a weather icon, a precipitation chance
 * with a rain or snow icon, and a local time label. RecyclerView calls onCreateViewHolder and
 * onBindViewHolder, which hand off to createHourlyViewHolder and bindHourlyViewHolder. Each bind
 * reads one entry by position and sets the icon, the rain-chance views and the time label. Clicks
 * on a row go to the shared ClickHandler, and touches report the row's position to the
 * ForecastPanelListener.
 */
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
import com.utility.UtilsLib;

import java.util.ArrayList;

/**
 * This is a custom adapter for an hourly forecast RecyclerView showing precipitation chances
 */
public class HourlyRainAdapter extends RecyclerView.Adapter {
    /**
     * Passed with every timestamp to DateFormatter.formatWithOffset, so each label shows the
     * place's clock rather than the device's.
     */
    private int offsetMillis = 0;
    public int selectedPosition = 0;

    protected Context context;
    private ArrayList<DataHour> hours;
    private boolean use12Hour;
    private boolean useFahrenheit;

    private ClickHandler clickListener;
    private ForecastPanelListener touchListener;

    /**
     * HourlyRainAdapter constructor
     * @param context               application context
     * @param hours                 list of {@link DataHour} objects that are used by an adapter
     * @param offsetMillis          the place's offset from UTC in milliseconds
     * @param useFahrenheit         temperature unit flag
     * @param use12Hour             specifies if 12-hour format should be used
     * @param clickListener         click listener is triggered when an item is clicked
     */
    public HourlyRainAdapter(Context context, ArrayList<DataHour> hours, int offsetMillis, boolean useFahrenheit, boolean use12Hour,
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
     * Looks up the row's child views once when a row is inflated, so rebinding a recycled row only
     * sets values.
     */
    public class HourlyViewHolder extends RecyclerView.ViewHolder {
        public TextView hourText;
        public ImageView weatherIcon;
        public TextView rainChanceValue;
        public ImageView rainChanceIcon;

        private LinearLayout hourLayout;
        public LinearLayout rainChanceLayout;

        public HourlyViewHolder(View v) {
            super(v);
            hourText = (TextView) v.findViewById(R.id.tvHourItem);
            weatherIcon = (ImageView) v.findViewById(R.id.ivIconHourly);
            rainChanceValue = (TextView) v.findViewById(R.id.tvRainChanceValue);
            rainChanceIcon = (ImageView) v.findViewById(R.id.ivIconRainChance);
            hourLayout = (LinearLayout) v.findViewById(R.id.ll_hour);
            rainChanceLayout = (LinearLayout) v.findViewById(R.id.llRainChance);
        }
    }

    public HourlyViewHolder createHourlyViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hourly_element, parent, false);
        return new HourlyViewHolder(view);
    }

    /**
     * Sets every view of the row on each call, because RecyclerView hands back rows that still
     * show an earlier hour.
     */
    public void bindHourlyViewHolder(HourlyViewHolder holder, final int position) {
        DataHour hour = hours.get(position);

        holder.weatherIcon.setImageResource(WeatherUtils.getWeatherIconRes(hour.getIcon()));

        // The rain-chance views are filled as one unit: if any step throws, the catch hides the
        // whole layout, so no row is left half filled.
        try {
            // The probability is a fraction scaled to a whole percent; for example 0.37 becomes
            // 37.0, rounds to 37, and shows as "37%".
            holder.rainChanceValue.setText(Math.round(hour.getPrecipProbability() * 100.0) + "%");
            // The type is lowercased first, so "Snow" and "SNOW" also match; a null type or any
            // other type gets the rain icon.
            if (hour.getPrecipType() != null && hour.getPrecipType().toLowerCase().equals("snow")) {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
            } else {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
            }
            holder.rainChanceLayout.setVisibility(View.VISIBLE);
        }
        catch (Exception ex) {
            // Also undoes VISIBLE from an earlier bind of this recycled row.
            holder.rainChanceLayout.setVisibility(View.GONE);
        }

        // The time label's width is set per format: 50 dp fits a 24-hour "HH:mm" label, and the
        // wider 70 dp fits the 12-hour label with its marker.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.hourText.getLayoutParams();
        if(!use12Hour) {
            params.width = UtilsLib.convertDPtoPixel(context, 50);
            // The entry's time is multiplied by 1000 to give milliseconds; for example
            // 1,600,000,000 becomes 1,600,000,000,000.
            holder.hourText.setText(DateFormatter.formatWithOffset(hour.getTime()*1000L, offsetMillis, "HH:mm"));
        }
        else {
            params.width = UtilsLib.convertDPtoPixel(context, 70);
            // The 12-hour text is lowercased and has every period removed, so a marker such as
            // "P.M." ends up as "pm".
            holder.hourText.setText(DateFormatter.formatWithOffset(hour.getTime()*1000L, offsetMillis, "hh:mm a").toLowerCase().replaceAll("\\.", ""));
        }
        holder.hourText.setLayoutParams(params);

        holder.hourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(clickListener != null) {
                    clickListener.onForecastPanelClick(view, false);
                }
            }
        });
        holder.hourLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false leaves the touch unconsumed, so the view still handles it and
                // the click listener above can fire.
                touchListener.onForecastPanelTouch(view, position);
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder hourlyViewHolder, int position) {
        bindHourlyViewHolder((HourlyViewHolder) hourlyViewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHourlyViewHolder(viewGroup, viewType);
    }
}
