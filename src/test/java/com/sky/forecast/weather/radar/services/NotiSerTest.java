/*
 * Tests the ongoing notification from the settings screen through NotiSer. The test switches the
 * notification on with Fahrenheit and 12-hour time and then fires its repeating alarm by hand.
 * runAlarm takes the service start that the alarm caused and runs NotiSer's handler directly. The
 * posted notification, id 1122, is read back by inflating its RemoteViews. Saved weather that is
 * an hour old makes the first run fetch from the test server; later runs check that losing the
 * place, and then turning the switch off, removes the notification.
 */
package com.sky.forecast.weather.radar.services;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sky.forecast.weather.radar.MainScreen;
import com.sky.forecast.weather.radar.WithServer;
import com.sky.forecast.weather.radar.datamodel.weather.Currently;
import com.sky.forecast.weather.radar.datamodel.weather.WeatherEntity;
import com.sky.forecast.weather.radar.db.ApplicationModules;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.screens.SettingScreen;
import com.urapps.weather.forecast.apps.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ongoing notification: switched on with units chosen on the settings screen, refreshed by its alarm. */
@RunWith(RobolectricTestRunner.class)
public class NotiSerTest extends WithServer {

    /**
     * Weather is stored under the place's latitude and longitude joined by a comma.
     */
    private static final String KEY = "51.5074,-0.1278";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    @Test
    public void settingsSwitchPostsPlacesWeatherInChosenUnitsRefreshingStaleWeather() {
        currentPlaceLondon();
        // Weather an hour old, at 212 °F: stale, so the alarm fetches it again.
        WeatherEntity stale = new com.google.gson.Gson().fromJson("{\"currently\":{\"temperature\":212,\"summary\":\"Old\",\"icon\":\"clear-day\"}}", WeatherEntity.class);
        stale.setUpdatedTime(System.currentTimeMillis() - 3600000L);
        ApplicationModules.getInstants().saveWeatherData(app, KEY, stale);

        SettingScreen settings = Robolectric.buildActivity(SettingScreen.class).setup().get();
        // Each pair of clicks ends on its second choice, so the saved values show that the last
        // click wins: Fahrenheit and 12-hour.
        click(settings, "C");
        click(settings, "F");
        click(settings, "24-hour");
        click(settings, "12-hour");
        settings.findViewById(R.id.tg_notifi_second_settings).performClick();
        settings.findViewById(R.id.tvDone).performClick();
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", app));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", app));

        // The alarm repeats every 30 minutes.
        assertEquals(30 * 60 * 1000L, alarm().getIntervalMs());
        runAlarm();
        waitFor(() -> ApplicationModules.getInstants().getWeatherData(app, KEY).getUpdatedTime() > stale.getUpdatedTime()
                && !text(R.id.tv_temperature_second).startsWith("212"));

        Currently currently = ApplicationModules.getInstants().getWeatherData(app, KEY).getCurrently();
        // Shown unconverted because Fahrenheit is chosen, with the temperature rounded: 59.6 and
        // Clear would give "60°F (Clear)".
        assertEquals(Math.round(currently.getTemperature()) + "°F (" + currently.getSummary() + ")", text(R.id.tv_temperature_second));
        assertEquals("London, United Kingdom", text(R.id.tv_address_second));
        assertTrue(text(R.id.tv_time_system).matches("\\d\\d:\\d\\d (AM|PM)"));
        Intent tap = shadowOf(shadowOf(manager).getNotification(1122).contentIntent).getSavedIntent();
        assertEquals(MainScreen.class.getName(), tap.getComponent().getClassName());

        // Without a place, and once switched off, the next alarm takes the notification away.
        PreferenceHelper.saveStringSPR("KEY_OBJECT_ADDRESS", null, app);
        runAlarm();
        assertNull(shadowOf(manager).getNotification(1122));
        currentPlaceLondon();
        runAlarm();
        waitFor(() -> shadowOf(manager).getNotification(1122) != null);
        new PreferenceHelper().saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, app);
        runAlarm();
        waitFor(() -> shadowOf(manager).getNotification(1122) == null);
    }

    /** The repeating alarm of the ongoing notification. */
    private ScheduledAlarm alarm() {
        for (ScheduledAlarm scheduled : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Returns the one scheduled alarm whose PendingIntent starts a service; any alarm that
            // opens an activity or sends a broadcast is skipped.
            if (shadowOf(scheduled.operation).isService()) return scheduled;
        }
        return null;
    }

    /** Fires the alarm as Android does, then runs the service it started. */
    private void runAlarm() {
        // Firing only queues the service start on the shadow; nothing runs until handleIntent
        // below, on the test thread.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotiSer.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(NotiSer.class, started).create().handleIntent();
    }

    /** A text of the posted notification's view. */
    private String text(int id) {
        Notification posted = shadowOf(manager).getNotification(1122);
        // Empty rather than null when nothing is posted, so the startsWith check in the polling
        // condition cannot throw.
        if (posted == null) return "";
        // apply inflates the RemoteViews into real views under a throwaway parent, so their texts
        // can be read.
        View view = posted.contentView.apply(app, new FrameLayout(app));
        return ((TextView) view.findViewById(id)).getText().toString();
    }

}
