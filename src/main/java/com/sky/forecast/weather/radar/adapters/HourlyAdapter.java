package com.sky.forecast.weather.radar.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sky.forecast.weather.radar.datamodel.weather.DataHour;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.pieces.WeatherHomeFragment;
import com.sky.forecast.weather.radar.units.DateFormatter;
import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.urapps.weather.forecast.apps.free.R;

import java.util.ArrayList;

/**
 * ListView adapter for the hourly detail rows, built on the same row layout as the daily details
 * but showing one temperature instead of min and max. Stored values are Fahrenheit and mph; the
 * unit and clock flags are read once, when the adapter is built.
 */
public class HourlyAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<DataHour> hours;
    private String timezone;
    private int offsetMillis;
    private boolean fahrenheit;
    private boolean use12Hour;

    public HourlyAdapter(Activity activity, ArrayList<DataHour> hours, String timezone, int offsetMillis,
                         boolean fahrenheit, boolean kmDistance, boolean use12Hour) {
        this.activity = activity;
        this.hours = hours;
        this.timezone = timezone;
        this.offsetMillis = offsetMillis;
        this.fahrenheit = fahrenheit;
        this.use12Hour = use12Hour;
    }

    @Override
    public int getCount() {
        return hours.size();
    }

    @Override
    public Object getItem(int position) {
        return hours.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private static class HourViewHolder {
        TextView dayText, dateText, timeText, temperature, temperatureType, summary, windChill, dewPoint,
                humidity, precipProbability, cloudCover, windSpeed, windDirection, pressure, uvIndex;
        View minMaxLayout, temperatureLayout, blurImage, precipitation;
        ImageView weatherIcon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        HourViewHolder holder;
        if (row == null) {
            row = LayoutInflater.from(activity).inflate(R.layout.more_list_element, parent, false);
            holder = new HourViewHolder();
            holder.dayText = (TextView) row.findViewById(R.id.tvDay);
            holder.dateText = (TextView) row.findViewById(R.id.tvDateHourly);
            holder.timeText = (TextView) row.findViewById(R.id.tvTimeHour);
            holder.weatherIcon = (ImageView) row.findViewById(R.id.ivWeather);
            holder.temperatureLayout = row.findViewById(R.id.llTemperature);
            holder.temperature = (TextView) row.findViewById(R.id.tvTemperature);
            holder.temperatureType = (TextView) row.findViewById(R.id.tvTypeTemperature);
            holder.minMaxLayout = row.findViewById(R.id.llMinMaxTemperature);
            holder.summary = (TextView) row.findViewById(R.id.tvMore_Summary);
            holder.windChill = (TextView) row.findViewById(R.id.tvWillChill);
            holder.dewPoint = (TextView) row.findViewById(R.id.tvDewPoint);
            holder.humidity = (TextView) row.findViewById(R.id.tvHumidity);
            holder.precipitation = row.findViewById(R.id.tvPrecipitation);
            holder.precipProbability = (TextView) row.findViewById(R.id.tvPrecipProbability);
            holder.cloudCover = (TextView) row.findViewById(R.id.tvCloudCover);
            holder.windSpeed = (TextView) row.findViewById(R.id.tvWidSpeed);
            holder.windDirection = (TextView) row.findViewById(R.id.tvWindDrect);
            holder.pressure = (TextView) row.findViewById(R.id.tvPressure);
            holder.uvIndex = (TextView) row.findViewById(R.id.tvUvIndex);
            holder.blurImage = row.findViewById(R.id.img_blur);
            row.setTag(holder);
        } else {
            holder = (HourViewHolder) row.getTag();
        }
        DataHour hour = hours.get(position);
        // Times are in seconds.
        long timeMillis = hour.getTime() * 1000L;

        holder.blurImage.setVisibility(View.GONE);
        holder.minMaxLayout.setVisibility(View.GONE);
        holder.temperatureLayout.setVisibility(View.VISIBLE);
        holder.precipitation.setVisibility(View.GONE);
        holder.dayText.setText("");
        holder.dateText.setText(WeatherUtils.formatDayDate(hour.getTime(), timezone, activity));
        holder.timeText.setText(DateFormatter.formatWithOffset(timeMillis, offsetMillis, use12Hour ? "hh:mm a" : "HH:mm"));
        holder.weatherIcon.setImageResource(WeatherUtils.getWeatherIconRes(hour.getIcon()));

        holder.temperature.setText(String.valueOf(Math.round(toUnit(hour.getTemperature()))));
        holder.temperatureType.setText(fahrenheit ? "F" : "C");
        holder.windChill.setText(activity.getText(R.string.details_weather_wind_chill) + " " + Math.round(toUnit(hour.getApparentTemperature())));
        holder.dewPoint.setText(activity.getString(R.string.DewPoint) + ": " + Math.round(toUnit(hour.getDewPoint())));

        if (WeatherHomeFragment.summaryVisible) {
            holder.summary.setText(hour.getSummary());
            holder.summary.setVisibility(View.VISIBLE);
        } else {
            holder.summary.setVisibility(View.GONE);
        }
        // Fractions: a humidity of 0.63 shows as 63%.
        holder.humidity.setText(activity.getString(R.string.details_weather_humidity) + " " + Math.round(hour.getHumidity() * 100) + "%");
        String chanceText = "snow".equalsIgnoreCase(hour.getPrecipType()) ? WeatherHomeFragment.chanceOfSnowText : WeatherHomeFragment.chanceOfRainText;
        holder.precipProbability.setText(chanceText + ": " + Math.round(hour.getPrecipProbability() * 100) + "%");
        holder.cloudCover.setText(activity.getText(R.string.lbl_cloud_cover) + " " + Math.round(hour.getCloudCover() * 100) + "%");
        holder.windSpeed.setText(activity.getString(R.string.details_weather_wind_speed) + " " + WeatherUtils.formatWindSpeed(activity, hour.getWindSpeed()));
        holder.windDirection.setText(activity.getString(R.string.details_weather_wind_direct) + " " + WeatherUtils.formatWindDirection(hour.getWindBearing(), activity));
        // Pressure unit: 0 mmHg, 1 hPa (the default), 2 atm, anything else mbar.
        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", activity, 1);
        String pressure;
        if (pressureUnit == 0) {
            pressure = WeatherUtils.convertToMmHg(hour.getPressure()) + " " + activity.getString(R.string.mmhg_str);
        } else if (pressureUnit == 1) {
            pressure = Math.round(hour.getPressure()) + " " + activity.getString(R.string.hpa_str);
        } else if (pressureUnit == 2) {
            pressure = WeatherUtils.convertToAtm(hour.getPressure()) + " " + activity.getString(R.string.atm_str);
        } else {
            pressure = WeatherUtils.convertToMbar(hour.getPressure()) + " " + activity.getString(R.string.mbar_str);
        }
        holder.pressure.setText(activity.getString(R.string.details_weather_pressure) + " " + pressure);
        holder.uvIndex.setText(activity.getString(R.string.uv_index_str) + " " + hour.getUvIndex());
        return row;
    }

    private double toUnit(double fahrenheit) {
        return this.fahrenheit ? fahrenheit : WeatherUtils.convertFahrenheitToCelsius(fahrenheit);
    }
}
