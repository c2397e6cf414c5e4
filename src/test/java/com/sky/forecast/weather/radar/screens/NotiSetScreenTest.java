/*
 * Drives NotiSetScreen through its toggle and a TimePickScreen round trip, then inspects the
 * alarms held by Robolectric's AlarmManager shadow and fires them into AlarmClockSer to see which
 * notification gets posted. The first test depends on wall-clock time: the picked hour is the
 * current one, so the morning alarm counts as inside its hour when it is fired. The second test
 * shifts the default time zone so that every fixed slot is already behind the local clock, then
 * checks that the alarms moved ahead. runAlarm connects a fired alarm to the service by taking the
 * next started service intent and running it on this thread.
 */
package com.sky.forecast.weather.radar.screens;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TimePicker;

import com.sky.forecast.weather.radar.WithServer;
import com.sky.forecast.weather.radar.datamodel.weather.Currently;
import com.sky.forecast.weather.radar.db.ApplicationModules;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.services.AlarmClockSer;
import com.urapps.weather.forecast.apps.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Daily notifications: times picked on NotiSetScreen become the alarms, and an alarm posts the place's weather. */
@RunWith(RobolectricTestRunner.class)
public class NotiSetScreenTest extends WithServer {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pickedTimeIsLabelledAndScheduledAndItsAlarmPostsThePlacesWeather() throws Exception {
        // The title check at the end expects London, so the place is set before the screen opens.
        currentPlaceLondon();

        NotiSetScreen screen = Robolectric.buildActivity(NotiSetScreen.class).setup().get();
        // Before any pick, the afternoon slot shows its default in 12-hour form.
        assertEquals("12:00 PM", text(screen, R.id.tv_afternoon_time));
        screen.findViewById(R.id.toggle_notiff_show).performClick();
        // The toggle is stored as the string "true", not as a boolean.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));

        // The morning slot is set to this hour, 5 minutes past, so its alarm may post now.
        Calendar now = Calendar.getInstance();
        // Within the last 5 seconds of an hour, a 6 s sleep carries the clock into the next hour,
        // so hour below matches the hour in which the alarm fires.
        if (now.get(Calendar.MINUTE) == 59 && now.get(Calendar.SECOND) > 55) Thread.sleep(6000);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        screen.findViewById(R.id.layout_morning_notify).performClick();
        // The screen starts TimePickScreen for a result; that same intent builds the picker and
        // later hands the result back.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        TimePickScreen picker = Robolectric.buildActivity(TimePickScreen.class, pick).setup().get();
        ((TimePicker) picker.findViewById(R.id.time_pick_picker)).setHour(hour);
        ((TimePicker) picker.findViewById(R.id.time_pick_picker)).setMinute(5);
        picker.findViewById(R.id.time_pick_done).performClick();
        // The result data is null and only the code goes back, so the labels below show that the
        // picked time reaches the screen some way other than this intent.
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), null);

        // 12-hour label: hour 0 gives 12:05 AM, 12 gives 12:05 PM and 13 gives 1:05 PM.
        assertEquals((hour % 12 == 0 ? 12 : hour % 12) + ":05 " + (hour < 12 ? "AM" : "PM"), text(screen, R.id.tv_morning_time));
        // The afternoon and night slots take the picked minute too, but keep their hours 12 and
        // 18.
        assertEquals("12:05 PM", text(screen, R.id.tv_afternoon_time));
        assertEquals("6:05 PM", text(screen, R.id.tv_night_time));

        // Each slot's alarm: its hour, 6 to 10 minutes past the picked minute, daily, naming its hour.
        ScheduledAlarm morning = null, other = null;
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            // Each alarm's PendingIntent carries its slot hour as HOUR_OF_DAY; the default -1
            // would fail the next check.
            int slotHour = shadowOf(alarm.operation).getSavedIntent().getIntExtra("HOUR_OF_DAY", -1);
            assertEquals(slotHour, at.get(Calendar.HOUR_OF_DAY));
            // With the picked minute 5, 6 to 10 minutes later gives minutes 11 to 15.
            assertTrue(at.get(Calendar.MINUTE) >= 11 && at.get(Calendar.MINUTE) <= 15);
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            int code = shadowOf(alarm.operation).getRequestCode();
            if (code == 111) morning = alarm;
            // other is a non-morning slot whose hour differs from now, so it fires outside its
            // hour; when hour is 12 or 18, the slot with that hour is passed over.
            if (code != 111 && slotHour != hour) other = alarm;
            // Request codes map to slots: 111 takes the picked hour, 112 noon, and any other code
            // 18.
            assertEquals(code == 111 ? hour : code == 112 ? 12 : 18, slotHour);
        }
        // Exactly three alarms, one per slot.
        assertEquals(3, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());

        // A slot's alarm that arrives outside its hour posts nothing.
        runAlarm(other);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNull(shadowOf(manager).getNotification(1100));

        // The morning alarm fetches the stand-in's weather for the place and posts it.
        runAlarm(morning);
        // The service fetches weather asynchronously, so the test polls until notification 1100
        // appears.
        waitFor(() -> shadowOf(manager).getNotification(1100) != null);
        Notification posted = shadowOf(manager).getNotification(1100);
        // The expected text is built from the same weather data the app gets for these
        // coordinates.
        Currently currently = ApplicationModules.getInstants().getWeatherData(app, "51.5074,-0.1278").getCurrently();
        assertEquals("London, United Kingdom", posted.extras.getString(Notification.EXTRA_TITLE));
        // Fahrenheit is converted to Celsius and rounded: 50 gives (50 - 32) * 5 / 9 = 10, shown
        // as "10°C (summary)".
        assertEquals(Math.round((currently.getTemperature() - 32) * 5 / 9) + "°C (" + currently.getSummary() + ")",
                posted.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void slotsAlreadyPastTodayStartTomorrow() {
        // Late in the evening here, after every slot's time (6, 12 and 18 o'clock).
        TimeZone zone = TimeZone.getDefault();
        // The number of hours to add to UTC so that local time reads 23:xx; with UTC at 10:00 it
        // is 13, which the next line folds to -11 because offsets above 12 wrap by 24.
        int offset = 23 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // %+03d forces a sign and two digits: -11 gives GMT-11:00, and 5 gives GMT+05:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset)));
        try {
            NotiSetScreen screen = Robolectric.buildActivity(NotiSetScreen.class).setup().get();
            screen.findViewById(R.id.toggle_notiff_show).performClick();
            assertAlarmsAhead();
            // Done on the settings screen, with the daily notification on, sets them too.
            SettingScreen settings = Robolectric.buildActivity(SettingScreen.class).setup().get();
            settings.findViewById(R.id.tvDone).performClick();
            assertAlarmsAhead();
        } finally {
            // Restored in finally so that a failing assertion does not leave later tests in the
            // shifted zone.
            TimeZone.setDefault(zone);
        }
    }

    private void assertAlarmsAhead() {
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // At 23:xx the 6, 12 and 18 o'clock slots are all past, so every trigger must fall on
            // the next day to be after now.
            assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        }
    }

    /** Fires the alarm as Android does, then runs the service it started. */
    private void runAlarm(ScheduledAlarm alarm) {
        // fireAlarm sends the alarm's PendingIntent; the service it started is then taken and
        // checked to be AlarmClockSer before it runs.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmClockSer.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the service's work on this thread; idling the main looper afterwards
        // delivers anything it posted there.
        Robolectric.buildIntentService(AlarmClockSer.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
