package com.sky.forecast.weather.radar.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sky.forecast.weather.radar.datamodel.weather.DataDay;
import com.sky.forecast.weather.radar.forecast.ClickHandler;
import com.sky.forecast.weather.radar.forecast.ForecastItemClickListener;
import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.urapps.weather.forecast.apps.free.R;

import java.util.ArrayList;

/**
 * @brief This is a custom adapter for {@link android.support.v7.widget.RecyclerView} view that displays daily forecast weather data <br/>
 * This adapter is used to bind daily information to forecast list items
 */
public class DayAdapter extends RecyclerView.Adapter {
    /**
     * The adapter keeps the caller's list reference, so changes to that list show up once the
     * adapter is notified.
     */
    protected Context context;
    private ArrayList<DataDay> days;
    private String timezone;
    private boolean useFahrenheit;

    private ClickHandler dayClickListener;
    private ForecastItemClickListener itemClickListener;

    /**
     * @brief Constructor creating a new instance of daily adapter using named parameters
     * @param context      context for the specified application
     * @param days         list of {@link DataDay} objects that should be binded to a view
     * @param timezone     the place's named time zone, e.g. "Europe/Paris"
     * @param useFahrenheit flag specifying if temperatures are shown without conversion
     */
    public DayAdapter(Context context, ArrayList<DataDay> days, String timezone, boolean useFahrenheit,
                      ClickHandler dayClickListener, ForecastItemClickListener itemClickListener) {
        this.context = context;
        this.days = days;
        this.timezone = timezone;
        this.useFahrenheit = useFahrenheit;
        this.dayClickListener = dayClickListener;
        this.itemClickListener = itemClickListener;
    }

    /**
     * @brief Inflates a daily item row and returns a new instance of view holder {@link DayViewHolder} class
     * @param parent    parent ViewGroup
     * @param viewType  new view type
     * @return  returns {@link DayViewHolder} object
     */
    public DayViewHolder createDayViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false lets the row's layout params resolve, while
        // RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.day_element, parent, false);
        return new DayViewHolder(view);
    }

    /**
     * @brief Binds daily information to the forecast list item row <br/>
     * This method will obtain a {@link DataDay} object for a given position and bind it to an item row
     * @param holder    {@link DayViewHolder} object
     * @param position  item row position
     */
    public void bindDayViewHolder(DayViewHolder holder, final int position) {
        // Position must lie within the days list, or get throws.
        DataDay day = days.get(position);

        String dayStr = WeatherUtils.formatDayDate(day.getTime(), timezone, context);
        // Day text is underlined only when an item click listener exists, marking it as tappable;
        // otherwise it is set as plain text.
        if(itemClickListener != null) {
            // The two-argument Html.fromHtml overload exists only from API 24, so older devices
            // use the one-argument form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.dayText.setText(Html.fromHtml("<u>" + dayStr + "</u>", Html.FROM_HTML_MODE_LEGACY));
            }
            else {
                holder.dayText.setText(Html.fromHtml("<u>" + dayStr + "</u>"));
            }
        }
        else {
            holder.dayText.setText(dayStr);
        }

        holder.weatherIcon.setImageResource(WeatherUtils.getWeatherIconRes(day.getIcon()));

        // Source temperatures are Fahrenheit; Celsius values are derived from them and rounded to
        // whole degrees.
        long maximumTemperature = Math.round(day.getTemperatureMax());
        long minimumTemperature = Math.round(day.getTemperatureMin());
        long maximumTemperatureC = Math.round(WeatherUtils.convertFahrenheitToCelsius(day.getTemperatureMax()));
        long minimumTemperatureC = Math.round(WeatherUtils.convertFahrenheitToCelsius(day.getTemperatureMin()));

        // Format temperatures
        if(useFahrenheit) {
            // Values rounding to 0 through 9 get a leading zero, e.g. 7.4 becomes "07" and -0.4
            // becomes "00". Negative values keep their sign without padding (-3 shows as "-3"),
            // and 9.6 rounds to 10 and shows as "10".
            if(minimumTemperature < 10 && minimumTemperature >= 0) {
                holder.minTemperature.setText("0" + Math.round(day.getTemperatureMin()));
            }
            else {
                holder.minTemperature.setText("" + Math.round(day.getTemperatureMin()));
            }

            if(maximumTemperature < 10 && maximumTemperature >= 0) {
                holder.maxTemperature.setText("0" + Math.round(day.getTemperatureMax()));
            }
            else {
                holder.maxTemperature.setText("" + Math.round(day.getTemperatureMax()));
            }
        }
        else {
            // Celsius uses the same padding rule as Fahrenheit, applied to the converted and
            // rounded values.
            if(maximumTemperatureC < 10 && maximumTemperatureC >= 0) {
                holder.maxTemperature.setText("0" + Math.round(WeatherUtils.convertFahrenheitToCelsius(day.getTemperatureMax())));
            }
            else {
                holder.maxTemperature.setText("" + Math.round(WeatherUtils.convertFahrenheitToCelsius(day.getTemperatureMax())));
            }

            if(minimumTemperatureC < 10 && minimumTemperatureC >= 0) {
                holder.minTemperature.setText("0" + Math.round(WeatherUtils.convertFahrenheitToCelsius(day.getTemperatureMin())));
            }
            else {
                holder.minTemperature.setText("" + Math.round(WeatherUtils.convertFahrenheitToCelsius(day.getTemperatureMin())));
            }
        }

        // Listeners are set again on every bind because holders are recycled. The null check runs
        // at click time, so a missing handler makes the tap a no-op.
        holder.dayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(dayClickListener != null) {
                    dayClickListener.onForecastPanelClick(view, false);
                }
            }
        });
        // The position is the one captured when this row was bound. It stays valid only while the
        // row is rebound after list changes.
        holder.dayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(itemClickListener != null) {
                    itemClickListener.onItemClick(view, position, false);
                }
            }
        });
    }

    /**
     * @brief {@link #getItemCount()} returns the current number of forecast days
     * @return  days array list size
     */
    @Override
    public int getItemCount() {
        return days.size();
    }

    /**
     * @brief This is a custom inner {@link RecyclerView.ViewHolder} implementation that holds daily forecast item row elements
     */
    public class DayViewHolder extends RecyclerView.ViewHolder {
        public TextView dayText;
        public TextView minTemperature;
        public TextView maxTemperature;
        public ImageView weatherIcon;
        public RelativeLayout dayLayout;

        public DayViewHolder(View v) {
            super(v);
            dayText = (TextView) v.findViewById(R.id.tvDayItem);
            minTemperature = (TextView) v.findViewById(R.id.tvMinTemperature);
            maxTemperature = (TextView) v.findViewById(R.id.tvMaxTemperature);
            weatherIcon = (ImageView) v.findViewById(R.id.ivIconDay);
            dayLayout = (RelativeLayout) v.findViewById(R.id.rl_day);
        }
    }

    /**
     * The cast holds because onCreateViewHolder only ever returns DayViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder dayViewHolder, int position) {
        bindDayViewHolder((DayViewHolder) dayViewHolder, position);
    }

    /**
     * There is a single row layout, so viewType has no effect.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createDayViewHolder(viewGroup, viewType);
    }
}
