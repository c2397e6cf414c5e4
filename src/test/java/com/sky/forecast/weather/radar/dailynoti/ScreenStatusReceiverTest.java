/*
 * Follows the daily weather news from the switch that schedules it, through both ways it reaches
 * the screen, and back to off. Turning news on with WeatherNewsHelper sets a daily repeating alarm
 * at 7:00. The test then drives the service path, where FetchWeatherService fetches from the test
 * server and shows NewsDialog, and the broadcast path, where ScreenStatusReceiver starts
 * NewsDialogScreen. Both must show the same cached weather. The steps share preferences, the alarm
 * shadow and the weather cached in ApplicationModules, so their order matters.
 */
package com.sky.forecast.weather.radar.dailynoti;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.MyJobIntentService;
import android.view.View;

import com.sky.forecast.weather.radar.MainScreen;
import com.sky.forecast.weather.radar.WithServer;
import com.sky.forecast.weather.radar.datamodel.weather.Currently;
import com.sky.forecast.weather.radar.datamodel.weather.WeatherEntity;
import com.sky.forecast.weather.radar.db.ApplicationModules;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.urapps.weather.forecast.apps.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The daily weather news: its 7 o'clock alarm, the fetch and the two views of the place's weather of the day. */
@RunWith(RobolectricTestRunner.class)
public class ScreenStatusReceiverTest extends WithServer {

    /**
     * Robolectric gives each test a new application, so preferences saved in one test are gone in
     * the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void newsAlarmShowsThePlacesWeatherOfTheDayUntilTurnedOff() {
        // The news is for the saved current place, so London is stored first; the second test
        // covers the case with no place saved.
        currentPlaceLondon();
        // Wind unit 2 means m/s, which matches the 0.44704 factor in assertShowsWeather.
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 2, app);
        // NewsDialogScreen checks this permission; it is taken away later to test the other
        // branch.
        ShadowSettings.setCanDrawOverlays(true);
        // A static flag, so it is set here instead of relying on what earlier tests left in it.
        MainScreen.isActiveScreen = false; // the app is not in front

        WeatherNewsHelper.setNewsEnabled(app, true);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        Calendar at = Calendar.getInstance();
        // The earliest scheduled alarm's trigger time is read in the local calendar to check the
        // hour and the minute.
        at.setTimeInMillis(alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());

        // Before Android O the receiver hands the news to FetchWeatherService: it fetches the
        // place's weather from the stand-in and shows it in NewsDialog.
        MyJobIntentService.enqueueWork(app, FetchWeatherService.class, FetchWeatherService.jobId, new Intent());
        // enqueueWork only records a service start; runStartedServices creates the service and
        // hands it the work.
        runStartedServices();
        // getLatestDialog stays null until some dialog has been shown, so the wait covers both the
        // fetch and the show.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The weather is read back from the app's cache under London's id, so the expected texts
        // come from the same data the dialog used.
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(app, "51.5074,-0.1278");
        assertShowsWeather(ShadowDialog.getLatestDialog().getWindow().getDecorView(), weather);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_got_it).performClick();
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        // From O on the alarm's broadcast opens the overlay activity with the stored weather.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idles so the receiver runs and starts its activity before the queue of started
        // activities is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals(NewsDialogScreen.class.getName(), overlay.getComponent().getClassName());
        // The activity is built from the receiver's own intent, as the system would start it.
        NewsDialogScreen screen = Robolectric.buildActivity(NewsDialogScreen.class, overlay).setup().get();
        assertShowsWeather(screen.rootView, weather);
        // More details starts MainScreen and finishes the overlay, so a new instance is built for
        // the settings link.
        screen.rootView.findViewById(R.id.btn_more_details).performClick();
        assertEquals(MainScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        screen = Robolectric.buildActivity(NewsDialogScreen.class, overlay).setup().get();
        screen.rootView.findViewById(R.id.tv_link_app_settings).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().hasExtra("OPEN_APP_SETTINGS"));
        // Without the permission to draw over other apps it shows nothing and ends at once.
        ShadowSettings.setCanDrawOverlays(false);
        // The permission is now off, so the activity finishes during setup without showing
        // anything.
        assertTrue(Robolectric.buildActivity(NewsDialogScreen.class, overlay).setup().get().isFinishing());

        // Turned off, the alarm is gone and a late broadcast shows nothing.
        WeatherNewsHelper.setNewsEnabled(app, false);
        // Turning the news off cancels the alarm, so none is left scheduled.
        assertNull(alarms.peekNextScheduledAlarm());
        // Sends the receiver the news extra directly; with the news off it must start no activity.
        app.sendBroadcast(new Intent(app, ScreenStatusReceiver.class).putExtra("seAlarmClock", "weather_news"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutASavedPlaceTheNewsDialogClosesAtOnce() {
        new NewsDialog().show(app, dialog -> { });
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    private static void assertShowsWeather(View view, WeatherEntity weather) {
        Currently currently = weather.getCurrently();
        // Converts the current °F reading the way the views do: 45 °F gives 13 × 5 / 9 = 7.2,
        // which rounds to 7.
        long celsius = Math.round((currently.getTemperature() - 32) * 5 / 9);
        // When there is a precipitation type, it is shown capitalised in brackets before the
        // chance: "rain" at 0.4 gives "(Rain) 40%", and no type gives just "40%".
        String type = currently.getPrecipType() == null || currently.getPrecipType().isEmpty() ? ""
                : "(" + currently.getPrecipType().substring(0, 1).toUpperCase() + currently.getPrecipType().substring(1) + ") ";
        assertEquals("London, United Kingdom", text(view, R.id.tv_address_name));
        // One-digit positive temperatures get a leading zero, so 7 shows as "07"; 0, negative
        // values and 10 or more show as they are.
        assertEquals(celsius > 0 && celsius < 10 ? "0" + celsius : "" + celsius, text(view, R.id.tvTemperature));
        assertEquals("C", text(view, R.id.tvTypeTemperature));
        assertEquals("" + Math.round((weather.getDaily().getData().get(0).getTemperatureMax() - 32) * 5 / 9), text(view, R.id.tvMaxTemperature));
        // Wind in m/s is mph × 0.44704, followed by ", " and more text that is not checked.
        assertTrue(text(view, R.id.tvWind).startsWith(Math.round(currently.getWindSpeed() * 0.44704) + " m/s, "));
        assertEquals(type + Math.round(currently.getPrecipProbability() * 100) + "%", text(view, R.id.tv_rain_probability));
    }
}
