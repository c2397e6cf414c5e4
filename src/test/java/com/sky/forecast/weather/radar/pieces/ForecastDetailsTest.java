/*
 * Walks the main screen's detail views in one long test. Settings first choose 12-hour time; then
 * the test checks the home page's hour strip, the hourly and daily detail fragments, a single
 * day's HourlyFragment, and days when the clocks change. Each step opens a fragment and checks
 * rows against the forecast items held by the fragment's own list adapter. The back key then
 * closes it, so the next step starts from an empty back stack. The page's forecast comes from the
 * test server through the app's cache, which later steps read directly.
 */
package com.sky.forecast.weather.radar.pieces;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.github.mikephil.charting.charts.LineChart;
import com.sky.forecast.weather.radar.MainScreen;
import com.sky.forecast.weather.radar.WithServer;
import com.sky.forecast.weather.radar.datamodel.weather.DataDay;
import com.sky.forecast.weather.radar.datamodel.weather.DataHour;
import com.sky.forecast.weather.radar.db.ApplicationModules;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.forecast.AdHolder;
import com.sky.forecast.weather.radar.screens.SettingScreen;
import com.urapps.weather.forecast.apps.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForecastDetailsTest extends WithServer {

    /** The page on screen, once its forecast is shown. */
    private static View shownPage(MainScreen main) {
        // A page counts only when it is the visible one and its hour strip has an adapter, which
        // is set once the forecast arrives; until then null keeps waitFor polling.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof WeatherHomeFragment && f.getUserVisibleHint() && f.getView() != null
                    && ((RecyclerView) f.getView().findViewById(R.id.rvHour)).getAdapter() != null) {
                return f.getView();
            }
        }
        return null;
    }

    /** Row i of a detail list (0 is its header strip and chart). */
    private static View row(Fragment details, int i) {
        // The hourly fragments keep their list under lvHour and the daily one under lvDay; each
        // row is inflated fresh from the adapter, not taken from the screen.
        ListView list = details.getView().findViewById(R.id.lvHour) != null
                ? (ListView) details.getView().findViewById(R.id.lvHour) : (ListView) details.getView().findViewById(R.id.lvDay);
        return list.getAdapter().getView(i, null, list);
    }

    private static int rows(Fragment details) {
        ListView list = details.getView().findViewById(R.id.lvHour);
        // Minus one for the header at position 0, so the count is of hours only.
        return list.getAdapter().getCount() - 1;
    }

    private static void back(MainScreen main) {
        // Sends the back key to MainScreen directly; after idling, the back stack must be empty
        // again.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void thePageOpensItsHourlyAndDailyDetailsAndADaysHours() {
        Activity settings = Robolectric.buildActivity(SettingScreen.class).setup().get();
        // Tapping 24-hour and then 12-hour leaves 12-hour selected whatever was stored; Done then
        // starts the MainScreen that is built from its intent.
        click(settings, "24-hour");
        click(settings, "12-hour");
        settings.findViewById(R.id.tvDone).performClick();
        MainScreen main = Robolectric.buildActivity(MainScreen.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        Context context = main;
        waitFor(() -> shownPage(main) != null);
        View page = shownPage(main);
        // In 12-hour time the strip has room for all its 25 hours.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(25, ((RecyclerView) page.findViewById(R.id.rvHour)).getChildCount());

        // The hours, in Celsius as chosen, under a strip of the next 25 hours; a unit change redraws them.
        page.findViewById(R.id.llMoreHour).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HourlyForecastFragment hourly = main.hourlyForecastFragment;
        // Position 1 is the first hour, because 0 is the header.
        DataHour hour = (DataHour) ((ListView) hourly.getView().findViewById(R.id.lvHour)).getAdapter().getItem(1);
        // Celsius by default: an hour at 50 °F shows (50 − 32) × 5 / 9 = 10.
        assertEquals(String.valueOf(Math.round((hour.getTemperature() - 32) * 5 / 9)), text(row(hourly, 1), R.id.tvTemperature));
        assertEquals("C", text(row(hourly, 1), R.id.tvTypeTemperature));
        assertEquals(25, ((RecyclerView) row(hourly, 0).findViewById(R.id.rvHour)).getAdapter().getItemCount());
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        // Notifying settingsBus makes the open fragment redraw, so rows built now show the rounded
        // °F value unconverted.
        AdHolder.settingsBus.notifyChanged();
        assertEquals(String.valueOf(Math.round(hour.getTemperature())), text(row(hourly, 1), R.id.tvTemperature));
        assertEquals("F", text(row(hourly, 1), R.id.tvTypeTemperature));
        // The chart above draws the strip's hours in °F too: its line spans their range.
        long max = Long.MIN_VALUE, min = Long.MAX_VALUE;
        // Positions 1 to 25 are the strip's 25 hours.
        for (int i = 1; i <= 25; i++) {
            max = Math.max(max, Math.round(hour(hourly, i).getTemperature()));
            min = Math.min(min, Math.round(hour(hourly, i).getTemperature()));
        }
        LineChart chart = row(hourly, 0).findViewById(R.id.chart_hour);
        // The second data set's highest value must equal the span of the rounded temperatures:
        // hours from 41 °F to 53 °F give 12.
        assertEquals(max - min, chart.getData().getDataSetByIndex(1).getYMax(), 0);
        back(main);

        // The days, with max and min, under the day strip.
        page.findViewById(R.id.llMoreDay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DailyForecastFragment daily = main.dailyForecastFragment;
        // Position 2 is the second day; position 1 is today.
        DataDay tomorrow = (DataDay) ((ListView) daily.getView().findViewById(R.id.lvDay)).getAdapter().getItem(2);
        // Fahrenheit is still set, so the values are only rounded, not converted.
        assertEquals(String.valueOf(Math.round(tomorrow.getTemperatureMax())), text(row(daily, 2), R.id.tvMaxTemperature));
        assertEquals(String.valueOf(Math.round(tomorrow.getTemperatureMin())), text(row(daily, 2), R.id.tvMinTemperature));
        back(main);

        // A day's name under the chart: that day's 24 hours, asked of the server for the day's time, then cached.
        assertNull(ApplicationModules.getInstants().getHourlyWeatherData(context, "51.5074,-0.1278," + tomorrow.getTime()));
        ((RecyclerView) page.findViewById(R.id.rvChartDaily)).findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.rl_day_of_week_below).performClick();
        waitFor(() -> hoursShown(main.mHourlyFragment));
        HourlyFragment day = main.mHourlyFragment;
        // An ordinary day has 24 hour rows, and the first starts at the day's time.
        assertEquals(24, rows(day));
        DataHour first = hour(day, 1);
        assertEquals(tomorrow.getTime(), first.getTime());
        assertNotNull(ApplicationModules.getInstants().getHourlyWeatherData(context, "51.5074,-0.1278," + tomorrow.getTime()));
        back(main);

        // Another place's same day shows its own hours.
        HourlyFragment elsewhere = HourlyFragment.newInstance("Manchester", "Europe/London", 53.4808, -2.2426, tomorrow.getTime());
        // true puts the fragment on the back stack, which back then empties.
        main.showFragment(elsewhere, true);
        waitFor(() -> hoursShown(elsewhere));
        // Other coordinates on the same day give a different first-hour temperature from the
        // server.
        assertNotEquals(first.getTemperature(), hour(elsewhere, 1).getTemperature(), 0);
        back(main);

        // On the day the clocks go back the list has 25 hours, the strip above it 24.
        HourlyFragment clockChange = HourlyFragment.newInstance("London", "Europe/London", 51.5074, -0.1278, 1792929600L);
        main.showFragment(clockChange, true);
        waitFor(() -> hoursShown(clockChange));
        // The hour the clocks go back happens twice, so the list shows 25 rows while the strip
        // above it shows 24.
        assertEquals(25, rows(clockChange));
        assertEquals(24, ((RecyclerView) row(clockChange, 0).findViewById(R.id.rvHour)).getAdapter().getItemCount());
        back(main);

        // On the day they go forward both have its 23 hours.
        HourlyFragment springForward = HourlyFragment.newInstance("London", "Europe/London", 51.5074, -0.1278, 1774742400L);
        main.showFragment(springForward, true);
        waitFor(() -> hoursShown(springForward));
        // One hour is skipped when the clocks go forward, so the list and the strip both show 23.
        assertEquals(23, rows(springForward));
        assertEquals(23, ((RecyclerView) row(springForward, 0).findViewById(R.id.rvHour)).getAdapter().getItemCount());
    }

    private static DataHour hour(Fragment details, int i) {
        // Adapter item i, with 0 being the header, as in row.
        return (DataHour) ((ListView) details.getView().findViewById(R.id.lvHour)).getAdapter().getItem(i);
    }

    private static boolean hoursShown(Fragment details) {
        // The list's adapter is set only once the day's hours arrive, so this stays false until
        // then.
        return details.getView() != null && ((ListView) details.getView().findViewById(R.id.lvHour)).getAdapter() != null;
    }
}
