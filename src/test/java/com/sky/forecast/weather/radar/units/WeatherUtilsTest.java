package com.sky.forecast.weather.radar.units;

import android.content.Context;

import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.sky.forecast.weather.radar.db.ApplicationModules;
import com.sky.forecast.weather.radar.db.Preference;
import com.sky.forecast.weather.radar.db.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The unit, time and address-list rules every screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class WeatherUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void conversionsFromTheForecastUnits() {
        assertEquals(0, WeatherUtils.convertFahrenheitToCelsius(32), 1e-9);
        assertEquals(100, WeatherUtils.convertFahrenheitToCelsius(212), 1e-9);
        assertEquals(16.09, WeatherUtils.convertMphToKmh(10), 0.01);
        assertEquals(4.47, WeatherUtils.convertMphToMs(10), 0.01);
        assertEquals(25.4, WeatherUtils.convertInchToMm(1), 1e-9);
        assertEquals(760, WeatherUtils.convertToMmHg(1013.25));
        assertEquals(1.0, WeatherUtils.convertToAtm(1013.25), 1e-9);
        assertEquals(1013, WeatherUtils.convertToMbar(1013.25));
        assertEquals("N", WeatherUtils.formatWindDirection(350, context));
        assertEquals("SW", WeatherUtils.formatWindDirection(225, context));
    }

    @Test
    public void windSpeedShowsInTheChosenUnit() {
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, context);
        assertEquals("16 km/h", WeatherUtils.formatWindSpeed(context, 10));
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 1, context);
        assertEquals("10 mph", WeatherUtils.formatWindSpeed(context, 10));
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 2, context);
        assertEquals("4 m/s", WeatherUtils.formatWindSpeed(context, 10));
    }

    @Test
    public void timesReadAtThePlaceIn12Or24Hours() {
        long noonUtc = 1700000000000L - 1700000000000L % 86400000L + 12 * 3600000L;
        assertEquals("13:00", DateFormatter.formatWithOffset(noonUtc, 3600000, "HH:mm"));
        assertEquals("07:00 AM", DateFormatter.formatWithOffset(noonUtc, -5 * 3600000, "hh:mm a"));
        assertEquals("21:00", WeatherUtils.formatDate(noonUtc, "Asia/Tokyo", "HH:mm"));
    }

    @Test
    public void savedAddressesAddAndRemoveAndTheCurrentPlaceComesFirst() {
        for (String name : new String[]{"Paris", "Rome", "Oslo"}) {
            Preference.addDataBase(context, new Address(name, false));
        }
        Preference.removeDataBase(context, 1);
        Preference.removeAddressInDB(context, "Oslo");
        assertEquals(1, Preference.getAddressList(context).size());
        assertEquals("Paris", Preference.getAddressList(context).get(0).getFormatted_address());

        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        List<Address> shown = ApplicationModules.getAddressList(context);
        assertEquals(2, shown.size());
        assertTrue(shown.get(0).isCurrentAddress);
        assertEquals("Paris", shown.get(1).getFormatted_address());
    }
}
