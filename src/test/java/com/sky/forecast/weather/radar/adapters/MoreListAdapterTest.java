/*
 * Builds one row of MoreListAdapter for a fixed forecast day, under two sets of unit settings, and
 * reads each text view by id. The wind, precipitation and pressure units come from int preferences
 * saved before the adapter is made. Fahrenheit comes from a constructor flag. The expected strings
 * are the same input converted by hand.
 */
package com.sky.forecast.weather.radar.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.sky.forecast.weather.radar.WithServer;
import com.sky.forecast.weather.radar.datamodel.weather.DataDay;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.urapps.weather.forecast.apps.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

/** The forecast comes in °F, mph, inches and hPa; a day's row shows it in the chosen units. */
@RunWith(RobolectricTestRunner.class)
public class MoreListAdapterTest extends WithServer {

    private static View row(Activity activity, boolean fahrenheit, int wind, int precipitation, int pressure) {
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", wind, activity);
        PreferenceHelper.saveIntSPR("key_precipitation_unit", precipitation, activity);
        PreferenceHelper.saveIntSPR("key_pressure_unit", pressure, activity);
        // Gson reads this lenient JSON with unquoted names, so the fields get known values: 50.4
        // °F max, 23 min, 41 feels-like, 14 dew point, 10 mph wind, 0.1 in of rain and 1013.25
        // hPa.
        DataDay day = new Gson().fromJson("{time:1765843200,temperatureMax:50.4,temperatureMin:23,"
                + "apparentTemperatureMax:41,dewPoint:14,windSpeed:10,precipIntensity:0.1,pressure:1013.25}", DataDay.class);
        // getView with no view to recycle inflates a new row; the FrameLayout is only there as a
        // parent for layout params.
        return new MoreListAdapter(activity, new ArrayList<>(Collections.singletonList(day)), "Europe/London", 0,
                fahrenheit, true, false).getView(0, null, new FrameLayout(activity));
    }

    @Test
    public void aDayRowShowsTheChosenUnits() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Celsius with units 0, 0, 0: (50.4 − 32) × 5 / 9 = 10.2 shows as 10, and 23 °F shows as
        // −5. Wind is 10 × 1.609344 = 16.09 km/h, shown as 16. Rain is 0.1 × 25.4 = 2.54 mm.
        // Pressure is 1013.25 × 0.750062 = 760 mmHg.
        View celsius = row(activity, false, 0, 0, 0);
        assertEquals("10", text(celsius, R.id.tvMaxTemperature));
        assertEquals("-5", text(celsius, R.id.tvMinTemperature));
        assertEquals("Feels like: 5", text(celsius, R.id.tvWillChill));
        assertEquals("Dew point: -10", text(celsius, R.id.tvDewPoint));
        assertEquals("Wind speed: 16 km/h", text(celsius, R.id.tvWidSpeed));
        assertEquals("Precipitation: 2.54 mm", text(celsius, R.id.tvPrecipitation));
        assertEquals("Pressure: 760 mmHg", text(celsius, R.id.tvPressure));

        // Fahrenheit shows 50.4 as 50. Wind unit 2 gives 10 × 0.44704 = 4.47, shown as 4 m/s.
        // Precipitation unit 1 keeps inches with four decimals. Pressure unit 2 gives 1013.25 /
        // 1013.25 = 1.0 atm.
        View fahrenheit = row(activity, true, 2, 1, 2);
        assertEquals("50", text(fahrenheit, R.id.tvMaxTemperature));
        assertEquals("23", text(fahrenheit, R.id.tvMinTemperature));
        assertEquals("Wind speed: 4 m/s", text(fahrenheit, R.id.tvWidSpeed));
        assertEquals("Precipitation: 0.1000 in", text(fahrenheit, R.id.tvPrecipitation));
        assertEquals("Pressure: 1.0 atm", text(fahrenheit, R.id.tvPressure));
    }
}
