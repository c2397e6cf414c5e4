/*
 * Checks the navigation drawer end to end: the unit settings screen it opens, the values shown
 * after units change, the toggles that store and apply units at once, and the alarms behind the
 * notification toggles. Preferences are the shared state. The settings screen writes them, a
 * second MainScreen reads them when it is built, and the drawer's toggles write them and redraw
 * the open page. Alarms and started services are read back from Robolectric's shadows.
 */
package com.sky.forecast.weather.radar.pieces;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sky.forecast.weather.radar.MainScreen;
import com.sky.forecast.weather.radar.WithServer;
import com.sky.forecast.weather.radar.datamodel.weather.Currently;
import com.sky.forecast.weather.radar.datamodel.weather.DataDay;
import com.sky.forecast.weather.radar.datamodel.weather.WeatherEntity;
import com.sky.forecast.weather.radar.db.ApplicationModules;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.screens.SettingScreen;
import com.sky.forecast.weather.radar.services.NotiSer;
import com.urapps.weather.forecast.apps.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's unit settings and toggles: stored, and shown at once on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class NaviDrawFragTest extends WithServer {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void unitSettingsAndTogglesChangeTheShownValues() {
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        loadedPage(main);

        // Unit settings: the settings screen in reset mode, each row's menu, Done.
        MainScreen.naviDrawer.getView().findViewById(R.id.ll_unit_settings).performClick();
        Intent unitIntent = shadowOf(main).getNextStartedActivity();
        assertTrue(unitIntent.getBooleanExtra("key_resetting_unit", false));
        SettingScreen settings = Robolectric.buildActivity(SettingScreen.class, unitIntent).setup().get();
        // In reset mode the notification settings section is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.ll_nottif_setting).getVisibility());
        // Each pair taps the first choice and then the second, so the second ends up selected
        // whatever was stored: F, mph, mmHg and in.
        for (String[] pick : new String[][]{{"C", "F"}, {"km/h", "mph"}, {"hPa", "mmHg"}, {"mm", "in"}}) {
            click(settings, pick[0]);
            click(settings, pick[1]);
        }
        settings.findViewById(R.id.tvDone).performClick();
        // Fahrenheit is stored as the string "true"; the others as ints: wind 1 for mph, pressure
        // 0 for mmHg, precipitation 1 for inches.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
        assertEquals(1, PreferenceHelper.getIntSPR("key_wind_speed_unit", app));
        assertEquals(0, PreferenceHelper.getIntSPR("key_pressure_unit", app));
        assertEquals(1, PreferenceHelper.getIntSPR("key_precipitation_unit", app));

        // Done starts a new MainScreen, built here from that intent, so it starts with the new
        // units.
        MainScreen second = Robolectric.buildActivity(MainScreen.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        View page = loadedPage(second).getView();
        // The expected values come from the cached weather for the current address, the same data
        // the page shows.
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(app,
                ApplicationModules.getAddressId(ApplicationModules.getCurrentAddress(app)));
        Currently now = weather.getCurrently();
        DataDay today = weather.getDaily().getData().get(0);
        // In Fahrenheit and mph the values are only rounded, not converted.
        assertEquals(Math.round(now.getTemperature()) + "", text(page, R.id.tvTemperature));
        assertEquals("°F", text(page, R.id.current_temp_unit_symbol));
        assertEquals(Math.round(now.getWindSpeed()) + " mph", text(page, R.id.tvWindSpeed));
        page.findViewById(R.id.llMoreDay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Collects every non-empty text of the daily fragment in the container; the list's string
        // form is then searched by substring.
        String daily = texts(second.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView()).toString();
        assertTrue(daily, daily.contains(String.format("%.4f", today.getPrecipIntensity()) + " in,"));
        // Inches are shown with four decimals; pressure in mmHg is hPa × 0.750062, so 1013 hPa
        // gives 759.8, shown as 760.
        assertTrue(daily, daily.contains(Math.round(today.getPressure() * 0.750062) + " mmHg,"));

        // The drawer shows the stored units; its toggles store and act at once.
        View drawer = MainScreen.naviDrawer.getView();
        ToggleButton fahrenheit = drawer.findViewById(R.id.tgTemperature);
        // The drawer starts from the stored Fahrenheit choice.
        assertTrue(fahrenheit.isChecked());
        fahrenheit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("false", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
        // Back to Celsius: 68 °F shows (68 − 32) × 5 / 9 = 20; the top maximum gets a degree sign.
        assertEquals(Math.round((now.getTemperature() - 32) * 5 / 9) + "", text(page, R.id.tvTemperature));
        assertEquals("°C", text(page, R.id.current_temp_unit_symbol));
        assertEquals(Math.round((today.getTemperatureMax() - 32) * 5 / 9) + "°", text(page, R.id.max_temp_top));
        // The distance toggle switches the shown wind between mph and km/h.
        ToggleButton km = drawer.findViewById(R.id.tgDistance);
        // Unchecked while wind is in mph; tapping it stores 0, and 10 mph then shows 10 × 1.609344
        // = 16.1, rounded to 16 km/h.
        assertTrue(!km.isChecked());
        km.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, PreferenceHelper.getIntSPR("key_wind_speed_unit", app));
        assertEquals(Math.round(now.getWindSpeed() * 1.609344) + " km/h", text(page, R.id.tvWindSpeed));

        // The daily notification keeps the times chosen for its slots: here morning at 7:30.
        PreferenceHelper.saveIntSPR("key_notiff_hour_morning", 7, app);
        PreferenceHelper.saveIntSPR("key_notiff_minutes", 30, app);
        // The hour and minute preferences were saved before these taps, so the alarms they
        // schedule use them.
        drawer.findViewById(R.id.tg_alarm).performClick();
        drawer.findViewById(R.id.tg_notifi_ongoing).performClick();
        assertEquals("true", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", app));
        int daySlots = 0;
        // Checks every scheduled alarm: the one for NotiSer repeats every 30 minutes, and the rest
        // are the daily notification's slots.
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent operation = shadowOf(alarm.operation).getSavedIntent();
            if (operation.getComponent().getClassName().equals(NotiSer.class.getName())) {
                assertEquals(30 * 60 * 1000L, alarm.getIntervalMs());
            } else {
                Calendar at = Calendar.getInstance();
                at.setTimeInMillis(alarm.getTriggerAtMs());
                // Each slot alarm fires at the hour in its intent's HOUR_OF_DAY extra, with the
                // minute between 36 and 40.
                assertEquals(operation.getIntExtra("HOUR_OF_DAY", -1), at.get(Calendar.HOUR_OF_DAY));
                assertTrue(at.get(Calendar.MINUTE) >= 36 && at.get(Calendar.MINUTE) <= 40);
                daySlots += at.get(Calendar.HOUR_OF_DAY);
            }
        }
        // The slot hours must add up to 7 + 12 + 18 = 37, as they do for one slot at each of those
        // hours.
        assertEquals(7 + 12 + 18, daySlots);
        // One of the toggles also started NotiSer at once.
        assertEquals(NotiSer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private WeatherHomeFragment loadedPage(MainScreen main) {
        // A one-element array lets the lambda, which can capture only effectively final locals,
        // hand the fragment back.
        WeatherHomeFragment[] found = new WeatherHomeFragment[1];
        waitFor(() -> {
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof WeatherHomeFragment && fragment.getView() != null
                        && ((TextView) fragment.getView().findViewById(R.id.current_temp_unit_symbol)).length() > 0) {
                    found[0] = (WeatherHomeFragment) fragment;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Depth-first, a parent before its children; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).length() > 0) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
