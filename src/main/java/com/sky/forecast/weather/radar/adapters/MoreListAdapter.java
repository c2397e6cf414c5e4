/*
 * Fills one reusable list row per DataDay with date, icon, min and max temperature, wind,
 * precipitation, cloud cover, humidity, UV index, pressure and an optional summary. getView
 * inflates a row with a MoreViewHolder only when no view is handed back for reuse; otherwise it
 * takes the holder from the view's tag, then sets every field for the day at that position. The
 * temperature unit is fixed when the adapter is built. Wind, precipitation and pressure units are
 * read from PreferenceHelper on every getView call, and summary visibility and rain or snow labels
 * come from static fields of WeatherHomeFragment.
 */
package com.sky.forecast.weather.radar.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sky.forecast.weather.radar.datamodel.weather.DataDay;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.pieces.WeatherHomeFragment;
import com.sky.forecast.weather.radar.units.DateFormatter;
import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.urapps.weather.forecast.apps.free.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * This is a custom adapter for the daily weather details list
 */
public class MoreListAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<DataDay> items;
    /**
     * Named time zone passed to WeatherUtils.formatDayDate for the date line.
     */
    private String timezone = "";
    /**
     * Offset from UTC in milliseconds passed to DateFormatter.formatLongDate for the long date
     * line.
     */
    private int offsetMillis = 0;
    private boolean useFahrenheit;
    private boolean kmDistance;
    private boolean use12Hour;

    /**
     * The list is stored as given, not copied; getCount and getItem read it on every call.
     */
    public MoreListAdapter(Activity activity, ArrayList<DataDay> values, String timezone, int offsetMillis, boolean fahrenheit,
                           boolean kmDistance, boolean use12Hour) {
        this.activity = activity;
        this.items = values;
        this.timezone = timezone;
        this.offsetMillis = offsetMillis;
        this.useFahrenheit = fahrenheit;
        this.kmDistance = kmDistance;
        this.use12Hour = use12Hour;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row reports type 0, so any row view can be reused for any position.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row's position doubles as its id.
        return position;
    }

    /**
     * Caches the row's child views and is stored as the row view's tag, so a reused row skips
     * every findViewById call.
     */
    public class MoreViewHolder {
        TextView hourText;
        TextView dateHourly;
        TextView humidity;
        TextView precipitation;
        TextView windSpeed;
        TextView precipProbability;
        TextView uvIndex;
        TextView windChill;
        TextView dewPoint;
        TextView cloudCover;
        TextView pressure;
        ImageView weatherIcon;
        TextView moreSummary;
        TextView temperature;
        TextView minTemperature;
        TextView maxTemperature;
        TextView windDirection;
        TextView dayText;
        TextView temperatureType;
        LinearLayout temperatureLayout;
        LinearLayout minMaxLayout;
        View blurImage;
    }

    /**
     * This method creates or reuses the view for a daily forecast list item row
     * @param position          item row position
     * @param convertView       convert view
     * @param parent            parent view group
     * @return                  View object
     */
    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        MoreViewHolder holder;

        // A null convertView means no row is free for reuse, so a new row is inflated and its
        // holder built; otherwise the holder saved by setTag is read back.
        if (convertView == null) {
            holder = new MoreViewHolder();

            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.more_list_element, null);
            holder.hourText = (TextView) vi.findViewById(R.id.tvTimeHour);
            holder.dateHourly = (TextView) vi.findViewById(R.id.tvDateHourly);
            holder.humidity = (TextView) vi.findViewById(R.id.tvHumidity);
            holder.precipitation = (TextView) vi.findViewById(R.id.tvPrecipitation);
            holder.windSpeed = (TextView) vi.findViewById(R.id.tvWidSpeed);
            holder.precipProbability = (TextView) vi.findViewById(R.id.tvPrecipProbability);
            holder.uvIndex = (TextView) vi.findViewById(R.id.tvUvIndex);
            holder.windChill = (TextView) vi.findViewById(R.id.tvWillChill);
            holder.dewPoint = (TextView) vi.findViewById(R.id.tvDewPoint);
            holder.cloudCover = (TextView) vi.findViewById(R.id.tvCloudCover);
            holder.pressure = (TextView) vi.findViewById(R.id.tvPressure);
            holder.weatherIcon = (ImageView) vi.findViewById(R.id.ivWeather);
            holder.moreSummary = (TextView) vi.findViewById(R.id.tvMore_Summary);
            holder.temperature = (TextView) vi.findViewById(R.id.tvTemperature);
            holder.minTemperature = (TextView) vi.findViewById(R.id.tvMinTemperature);
            holder.maxTemperature = (TextView) vi.findViewById(R.id.tvMaxTemperature);
            holder.windDirection = (TextView) vi.findViewById(R.id.tvWindDrect);
            holder.dayText = (TextView) vi.findViewById(R.id.tvDay);
            holder.temperatureType = (TextView) vi.findViewById(R.id.tvTypeTemperature);
            holder.temperatureLayout = (LinearLayout) vi.findViewById(R.id.llTemperature);
            holder.minMaxLayout = (LinearLayout) vi.findViewById(R.id.llMinMaxTemperature);
            holder.blurImage = vi.findViewById(R.id.img_blur);
            vi.setTag(holder);
        } else {
            holder = (MoreViewHolder) convertView.getTag();
            Log.d("holder",""+convertView.getTag());
        }
        // Visibility is set on every call because a reused row may carry settings from an earlier
        // bind.
        holder.blurImage.setVisibility(View.GONE);
        holder.dateHourly.setVisibility(View.VISIBLE);

        DataDay moreItem = (DataDay) getItem(position);
        holder.dayText.setVisibility(View.VISIBLE);
        // Daily rows show min/max temperatures instead of a single temperature
        holder.temperatureLayout.setVisibility(View.GONE);
        holder.minMaxLayout.setVisibility(View.VISIBLE);

        // Get temperature
        if(useFahrenheit) {
            // Wind chill shows the day's maximum apparent temperature. All values in this branch
            // are already Fahrenheit and are only rounded.
            holder.windChill.setText(activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(moreItem.getApparentTemperatureMax())));
            holder.dewPoint.setText(activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(moreItem.getDewPoint())));
            holder.maxTemperature.setText(String.valueOf(Math.round(moreItem.getTemperatureMax())));
            holder.minTemperature.setText(String.valueOf(Math.round(moreItem.getTemperatureMin())));
        }
        else {
            // Each value is converted to Celsius before rounding, so the rounding applies to the
            // Celsius figure and not to the Fahrenheit one.
            holder.windChill.setText(activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(moreItem.getApparentTemperatureMax()))));
            holder.dewPoint.setText(activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(moreItem.getDewPoint()))));
            holder.maxTemperature.setText(String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(moreItem.getTemperatureMax()))));
            holder.minTemperature.setText(String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(moreItem.getTemperatureMin()))));
        }

        // Display wind speed
        int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", activity, 0);
        // Preference value 0, which is also the default when unset, converts the speed to km/h; 1
        // shows the stored value as mi/h; any other value converts to metres per second.
        if(windSpeedUnit == 0) {
            holder.windSpeed.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.convertMphToKmh(moreItem.getWindSpeed())) + " " + activity.getString(R.string.distance_km));
        }
        else if(windSpeedUnit == 1) {
            holder.windSpeed.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(moreItem.getWindSpeed()) + " mi/h");
        }
        else {
            holder.windSpeed.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.convertMphToMs(moreItem.getWindSpeed())) + " " + activity.getString(R.string.distance_mpers));
        }

        // Display precipitation
        int precipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", activity, 0);
        // Preference value 0, the default, shows millimetres with up to six decimals and no
        // trailing zeros, so 2.0 shows as "2" and 0.5 as "0.5".
        if(precipitationUnit == 0) {
            DecimalFormat df = new DecimalFormat("#.######");
            holder.precipitation.setText(activity.getString(R.string.details_weather_precipitation) + " " + df.format(WeatherUtils.convertInchToMm(moreItem.getPrecipIntensity())) + " " + activity.getString(R.string.mm_str));
        }
        else {
            // The inch value always shows four decimals, so 0.02 shows as "0.0200"; the decimal
            // separator follows the default locale.
            holder.precipitation.setText(activity.getString(R.string.details_weather_precipitation) + " " + String.format("%.4f", moreItem.getPrecipIntensity()) + " " + activity.getString(R.string.inch_str));
        }

        // Display cloud cover
        holder.cloudCover.setText(activity.getText(R.string.lbl_cloud_cover) + " " + Math.round(moreItem.getCloudCover() * 100.0) + "%");

        // The date line uses the named time zone, while the long date below uses the millisecond
        // offset, with the time scaled from seconds by 1000.
        String dateStr = WeatherUtils.formatDayDate(moreItem.getTime(), timezone, activity);
        holder.dayText.setText("");
        holder.dateHourly.setText(dateStr);
        holder.hourText.setText(DateFormatter.formatLongDate(moreItem.getTime() * 1000L, offsetMillis, activity));

        // Display humidity
        holder.humidity.setText(activity.getString(R.string.details_weather_humidity) + " " + Math.round(moreItem.getHumidity() * 100.0) + "%");

        // Display precipitation probability
        try {
            // A case-insensitive "snow" type picks the snow label; a null type or any other type
            // uses the rain label, and both show a whole percent, so 0.756 becomes "76%".
            if (moreItem.getPrecipType() != null && moreItem.getPrecipType().toLowerCase().equals("snow")) {
                holder.precipProbability.setText(WeatherHomeFragment.chanceOfSnowText + ": " + Math.round(moreItem.getPrecipProbability() * 100.0) + "%");
            }
            else {
                holder.precipProbability.setText(WeatherHomeFragment.chanceOfRainText + ": " + Math.round(moreItem.getPrecipProbability() * 100.0) + "%");
            }
        }
        catch (Exception ex) {
            // If building either label throws, the row falls back to the generic
            // precipitation-probability label with the same percentage.
            holder.precipProbability.setText(activity.getText(R.string.precip_probability_str) + " " + Math.round(moreItem.getPrecipProbability() * 100.0) + "%");
        }

        // Display UV index
        holder.uvIndex.setText(activity.getString(R.string.uv_index_str) + " " + moreItem.getUvIndex());

        // Display pressure
        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", activity, 1);
        // The default here is 1, so an unset preference shows rounded hPa. The mmHg, atm and mbar
        // branches print the converter's result as returned, without rounding.
        if(pressureUnit == 0) {
            holder.pressure.setText(activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.convertToMmHg(moreItem.getPressure()) + " " + activity.getString(R.string.mmhg_str));
        }
        else if(pressureUnit == 1) {
            holder.pressure.setText(activity.getString(R.string.details_weather_pressure) + " " + Math.round(moreItem.getPressure()) + " " + activity.getString(R.string.hpa_str));
        }
        else if(pressureUnit == 2) {
            holder.pressure.setText(activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.convertToAtm(moreItem.getPressure()) + " " + activity.getString(R.string.atm_str));
        }
        else {
            holder.pressure.setText(activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.convertToMbar(moreItem.getPressure()) + " " + activity.getString(R.string.mbar_str));
        }
        holder.temperature.setVisibility(View.GONE);
        holder.weatherIcon.setImageResource(WeatherUtils.getWeatherIconRes(moreItem.getIcon()));

        // A static flag shared with WeatherHomeFragment decides for every row whether the summary
        // is shown.
        if(WeatherHomeFragment.summaryVisible) {
            holder.moreSummary.setText(moreItem.getSummary());
            holder.moreSummary.setVisibility(View.VISIBLE);
        }
        else {
            holder.moreSummary.setVisibility(View.GONE);
        }

        // The bearing is turned into display text by WeatherUtils.formatWindDirection using the
        // activity's resources.
        holder.windDirection.setText(activity.getString(R.string.details_weather_wind_direct) + " " + WeatherUtils.formatWindDirection(moreItem.getWindBearing(), activity));
        return vi;
    }
}
