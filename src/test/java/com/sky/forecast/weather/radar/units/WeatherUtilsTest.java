/*
 * Checks three WeatherUtils conversions under Robolectric, which supplies the Context that the
 * wind formatting takes.
 */
package com.sky.forecast.weather.radar.units;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The unit and time rules that no screen's test reads: wind direction, millibars, a time in a named zone. */
@RunWith(RobolectricTestRunner.class)
public class WeatherUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void windDirectionMillibarsAndTimeInThePlacesZone() {
        assertEquals("N", WeatherUtils.formatWindDirection(350, context));
        assertEquals("SW", WeatherUtils.formatWindDirection(225, context));
        assertEquals(1013, WeatherUtils.convertToMbar(1013.25));
        // The epoch value is cut back to midnight UTC of its day and moved on to noon; Tokyo is
        // nine hours ahead, which gives "21:00".
        long noonUtc = 1700000000000L - 1700000000000L % 86400000L + 12 * 3600000L;
        assertEquals("21:00", WeatherUtils.formatDate(noonUtc, "Asia/Tokyo", "HH:mm"));
    }
}
