/*
 * Fills a RecyclerView with one row per DataDay, showing a weather icon and the chance of
 * precipitation, plus a tappable day-of-week label when showDates is set. The RecyclerView
 * callbacks call createDailyViewHolder and bindDailyViewHolder directly to create and bind rows.
 */
package com.sky.forecast.weather.radar.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sky.forecast.weather.radar.datamodel.weather.DataDay;
import com.sky.forecast.weather.radar.forecast.ForecastItemClickListener;
import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.urapps.weather.forecast.apps.free.R;

import java.util.ArrayList;

public class DailyForecastAdapter extends RecyclerView.Adapter {

    private ForecastItemClickListener itemClickListener;

    private ArrayList<DataDay> days;

    private Context context;

    private String  timeZone;
    /**
     * When false, every row hides its day label and no click listener is attached.
     */
    private boolean showDates=false;

    public class DailyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvDay;
        public ImageView ivSummary, ivRainIcon;
        public RelativeLayout rlDay;
        public LinearLayout llRainChance;
        public TextView tvRainChance;
        public DailyViewHolder(View v){
            super(v);
            tvDay=(TextView)v.findViewById(R.id.tv_day_of_week);
            ivSummary=(ImageView)v.findViewById(R.id.iv_summary);
            rlDay=(RelativeLayout)v.findViewById(R.id.rl_day_of_week);
            tvRainChance=(TextView)v.findViewById(R.id.tvRainChanceValue);
            ivRainIcon=(ImageView)v.findViewById(R.id.ivIconRainChance);
            llRainChance=(LinearLayout)v.findViewById(R.id.llRainChance);
        }
    }

    public DailyForecastAdapter(Context context, ArrayList<DataDay> days,
                                String timeZone, ForecastItemClickListener listener, boolean showDates) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.itemClickListener =listener;
        this.showDates=showDates;
    }

    public DailyViewHolder createDailyViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(context).inflate(
                R.layout.daily_element, parent, false);
        return new DailyViewHolder(view);
    }

    public void bindDailyViewHolder(DailyViewHolder holder, final int position) {

        DataDay day=days.get(position);
        if (showDates) {
            // The day time is multiplied by 1000 from seconds to milliseconds and formatted with
            // the pattern EEE in the given time zone.
            long time = day.getTime() * 1000L;
            String dateStr = WeatherUtils.formatDate(time, timeZone, "EEE");
            holder.tvDay.setText(dateStr);
            // A click reports the position captured at bind time, with false as the third
            // argument.
            holder.rlDay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(v, position, false);
                    }
                }
            });

            holder.rlDay.setVisibility(View.VISIBLE);
        }else {
            // GONE also frees the label's space, unlike INVISIBLE.
            holder.rlDay.setVisibility(View.GONE);
        }

        holder.ivSummary.setImageResource(WeatherUtils.getWeatherIconRes(day.getIcon()));
        // Any exception while filling the rain block hides the whole block, rather than leaving a
        // recycled row half filled.
        try {
            // A probability of 0.37 becomes Math.round(37.0) = 37 and shows as 37%.
            holder.tvRainChance.setText(Math.round(day.getPrecipProbability()*100.0)+"%");
            // Only a type equal to snow, ignoring case, picks the snow icon; a null or any other
            // type picks the rain icon.
            if (day.getPrecipType()!=null && day.getPrecipType().toLowerCase().equals("snow"))
                holder.ivRainIcon.setImageResource(R.drawable.ic_snow_probability);
            else
                holder.ivRainIcon.setImageResource(R.drawable.ic_rain_probability);
            // The block is made visible again here because a recycled row may have had it hidden
            // by the catch branch.
            holder.llRainChance.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            holder.llRainChance.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDailyViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDailyViewHolder((DailyViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

}
