/*
 * Robolectric tests of the four home screen widget providers and WidgetSer. add binds widget ids
 * on the shadow AppWidgetManager and sends the explicit update broadcast. The providers then start
 * WidgetSer, and settle keeps running it until its condition holds, so forecasts come from the
 * test server. Each widget's drawn view is read back with getViewFor. The @Before step makes
 * broadcasts reach only the provider they name and clears WidgetCache's static state, which all
 * tests share within one JVM.
 */
package com.sky.forecast.weather.radar.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sky.forecast.weather.radar.WithServer;
import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.sky.forecast.weather.radar.datamodel.weather.DataHour;
import com.sky.forecast.weather.radar.datamodel.weather.WeatherEntity;
import com.sky.forecast.weather.radar.db.ApplicationModules;
import com.sky.forecast.weather.radar.db.Preference;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.screens.SettingScreen;
import com.sky.forecast.weather.radar.services.WidgetSer;
import com.urapps.weather.forecast.apps.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest extends WithServer {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    @Before
    public void androidLikeHost() {
        // Robolectric also hands an explicit broadcast to every receiver whose filter takes its action;
        // Android gives it to the named provider only.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            // An empty filter matches no action, so a broadcast reaches these receivers only when
            // it names their class.
            if (w.broadcastReceiver instanceof AppWidgetProvider) w.intentFilter = new IntentFilter();
        }
        // Static state that a new process would not have.
        WidgetCache.refreshingAddressIds.clear();
        WidgetCache.clearAll(app);
    }

    @Test
    public void addedWidgetsShowTheStandInForecastRefreshAndRedraw() {
        // The saved place; its weather is keyed "48.8566,2.3522".
        Preference.addDataBase(app, place("Paris, France", 48.8566, 2.3522));
        add(WidgetProvider.class, 1, 2); // two widgets of one provider
        // One widget for each of the other three providers, so that every kind gets drawn.
        int k = add(KWidgetProvider.class, 3), t = add(WidgetProviderTrans.class, 4), n = add(NewWidgetProviderTrans.class, 5);
        settle(() -> drawn(1) && drawn(2) && drawn(k) && drawn(t) && drawn(n));

        WeatherEntity e = ApplicationModules.getInstants().getWeatherData(app, "48.8566,2.3522");
        for (int id : new int[]{1, 2, k, t, n}) {
            assertEquals("Paris, France", text(id, R.id.tv_address_widget));
            assertEquals(e.getCurrently().getSummary(), text(id, R.id.tv_summary_widget));
            // The widgets show Celsius by default; a rounded 60 °F becomes 16.
            assertEquals(celsius(Math.round(e.getCurrently().getTemperature())) + "", text(id, R.id.tv_temperature_widget));
            assertTrue(text(id, R.id.tv_day_widget).length() > 4);
            if (id != k) assertTrue(text(id, R.id.tv_date_time).matches("\\d\\d:\\d\\d"));
        }
        // Humidity is stored as a fraction, so 0.62 shows as "62%".
        assertEquals(Math.round(e.getCurrently().getHumidity() * 100) + "%", text(k, R.id.hudimity));
        assertEquals(celsius(Math.round(e.getDaily().getData().get(0).getTemperatureMin())) + "°C", text(k, R.id.min_temp));
        assertEquals(celsius(Math.round(e.getDaily().getData().get(0).getTemperatureMax())) + "°C", text(k, R.id.max_temp));
        assertEquals(String.valueOf(e.getCurrently().getUvIndex()), text(k, R.id.uv_index));
        // Index 5 is the sixth hour, which is drawn in temp_6.
        DataHour h6 = e.getHourly().getData().get(5);
        assertEquals(celsius(h6.getTemperature()) + "°C", text(k, R.id.temp_6));
        assertTrue(text(k, R.id.time_6).matches("\\d\\d:\\d\\d") && text(k, R.id.updated_time).matches("\\d\\d:\\d\\d"));

        // The refresh button: the spinner shows and the service is asked again for that place.
        view(1, R.id.iv_refresh_widget).performClick();
        waitFor(() -> view(1, R.id.iv_refresh_widget_animation).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(1, R.id.iv_refresh_widget).getVisibility());
        // Peeked, not taken, so settle's runStartedServices still runs this request.
        Intent refresh = shadowOf(app).peekNextStartedService();
        assertEquals(WidgetSer.class.getName(), refresh.getComponent().getClassName());
        assertEquals("48.8566,2.3522", refresh.getStringExtra("ADDRESS_ENTITY_ID"));
        // The cached forecast is dropped, so the stand-in is asked again.
        settle(() -> idleFor(100) && view(1, R.id.iv_refresh_widget).getVisibility() == View.VISIBLE);
        assertTrue(ApplicationModules.getInstants().getWeatherData(app, "48.8566,2.3522").getUpdatedTime() > e.getUpdatedTime());
        assertEquals(View.GONE, view(1, R.id.iv_refresh_widget_animation).getVisibility());

        // A tap opens the app.
        view(n, R.id.ll_widget).performClick();
        // Tapping NewWidgetProviderTrans's layout opens SettingScreen.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingScreen.class.getName(), open.getComponent().getClassName());

        // The unit and time format are applied at the next redraw (the minute tick).
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", app);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // Each layout writes its own unit label, "O F" or "° F".
        settle(() -> "O F".equals(text(t, R.id.tv_temperature_type)) && "° F".equals(text(k, R.id.tv_temperature_type)));
        // In Fahrenheit the rounded temperature is shown with no conversion.
        assertEquals(Math.round(e.getCurrently().getTemperature()) + "", text(t, R.id.tv_temperature_widget));
        assertTrue(text(1, R.id.tv_date_time).matches("\\d\\d:\\d\\d [AP]M"));

        // Removing the last widget clears the widgets' saved places.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, WidgetProvider.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", PreferenceHelper.getWidgetAddressJson(app));
    }

    @Test
    public void widgetAddedBeforeThePlaceIsFoundStartsItsDetectionThenShowsItsWeather() {
        // No saved place is given, only current-location detection, so the widget has to wait for
        // the place to be found.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        add(WidgetProvider.class, 1);
        settle(() -> drawn(1));
        // This name has no space after the comma, unlike the saved places' names in the other
        // tests.
        assertEquals("London,United Kingdom", text(1, R.id.tv_address_widget));
    }

    @Test
    public void failedFetchStopsTheSpinnerWithoutAskingAgainWidgetSer() throws Exception {
        failedFetchStopsTheSpinnerWithoutAskingAgain(WidgetProvider.class);
    }

    @Test
    public void failedFetchStopsTheSpinnerWithoutAskingAgainWidgetNocolorSer() throws Exception {
        failedFetchStopsTheSpinnerWithoutAskingAgain(WidgetProviderTrans.class);
    }

    private void failedFetchStopsTheSpinnerWithoutAskingAgain(Class<?> provider) throws Exception {
        // Port 0 takes any free port; the socket is closed when the try ends, so requests to that
        // port are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("weather.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        try {
            Preference.addDataBase(app, place("Oslo, Norway", 59.9139, 10.7522));
            int id = add(provider, 1);
            // Finished once no WidgetSer start is pending, the address shows "--" and the refresh
            // button is back.
            settle(() -> shadowOf(app).peekNextStartedService() == null && "--".equals(text(id, R.id.tv_address_widget))
                    && view(id, R.id.iv_refresh_widget).getVisibility() == View.VISIBLE);
            // Two more seconds of looper time with no new start show that the widget does not
            // retry by itself.
            idleFor(2000);
            assertNull(shadowOf(app).peekNextStartedService());
        } finally {
            // Restored in finally so the other tests reach the test server again.
            System.setProperty("weather.server", server.getBaseUrl());
        }
    }

    /** Stored weather from days ago, none of its hours this one: each kind of widget asks for it again. */
    @Test
    public void weatherWithoutThisHourIsAskedForAgain() {
        Preference.addDataBase(app, place("Paris, France", 48.8566, 2.3522));
        // Epoch seconds three days back; the six hours start there an hour apart, so none of them
        // is the current hour.
        long old = System.currentTimeMillis() / 1000 - 3 * 86400;
        StringBuilder hours = new StringBuilder();
        for (int i = 0; i < 6; i++) hours.append(i == 0 ? "" : ",").append("{\"time\":").append(old + i * 3600).append("}");
        WeatherEntity e = new Gson().fromJson("{\"offset\":\"0\",\"currently\":{\"time\":" + old + "},\"hourly\":{\"data\":["
                + hours + "]},\"daily\":{\"data\":[{}]}}", WeatherEntity.class);
        // updatedTime is in milliseconds, unlike the entity's own times.
        e.setUpdatedTime(old * 1000);
        ApplicationModules.getInstants().saveWeatherData(app, "48.8566,2.3522", e);
        int id = 1;
        for (Class<?> provider : new Class<?>[]{WidgetProvider.class, KWidgetProvider.class, WidgetProviderTrans.class, NewWidgetProviderTrans.class}) {
            add(provider, id++);
            // Each provider's request is taken before the next provider is added, so every kind is
            // shown to ask on its own.
            waitFor(() -> shadowOf(app).peekNextStartedService() != null);
            Address asked = (Address) shadowOf(app).getNextStartedService().getSerializableExtra("ADDRESS_ENTITY");
            assertEquals("Paris, France", asked.getFormatted_address());
        }
    }

    /** Two widgets of one place refreshing, as their refresh taps leave them: the answer is saved, then both redraw without spinner. */
    @Test
    public void answerIsSavedThenStopsTheSpinnersOfBothWidgetsOfItsPlace() {
        Address paris = place("Paris, France", 48.8566, 2.3522);
        Preference.addDataBase(app, paris);
        for (int id : new int[]{1, 2}) {
            // Bound without an update broadcast and given the place directly, to start from two
            // widgets that are already refreshing.
            shadowOf(manager).bindAppWidgetId(id, new ComponentName(app, WidgetProvider.class));
            WidgetCache.setWidgetAddress(id, "48.8566,2.3522");
        }
        // Background tasks wait until the test runs them, in order, as a busy background thread would.
        List<Runnable> tasks = new ArrayList<>();
        // Background tasks are queued here instead of being run.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        WidgetSer.startWork(app, new Intent().putExtra("WIDGET_REFRESH", "").putExtra("ADDRESS_ENTITY", paris));
        // Each round runs the services, stops once a widget update has been broadcast, and
        // otherwise runs the queued tasks and tries again.
        waitFor(() -> {
            runStartedServices();
            if (shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction()))) return true;
            runAll(tasks);
            return false;
        });
        // The answer is already saved by the time the redraw is asked for.
        assertNotNull(ApplicationModules.getInstants().getWeatherData(app, "48.8566,2.3522"));
        // Running the tasks left after the broadcast completes the redraw of both widgets.
        settle(() -> runAll(tasks) && drawn(1) && drawn(2));
        assertFalse(spinning(1) || spinning(2));
    }

    /** Places widgets of a provider and sends the update, as the home screen and Android do. */
    private int add(Class<?> provider, int... ids) {
        ComponentName c = new ComponentName(app, provider);
        for (int id : ids) shadowOf(manager).bindAppWidgetId(id, c);
        // The ids travel on the broadcast as a real update carries them; only the first id is
        // returned, which suits single-widget callers.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(c).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        return ids[0];
    }

    /** Waits for the condition while the services the app starts run, as Android runs them. */
    private void settle(java.util.function.BooleanSupplier condition) {
        waitFor(() -> {
            // The services run before every check, so work they start keeps moving while the test
            // waits.
            runStartedServices();
            return condition.getAsBoolean();
        });
    }

    /** Lets the given time pass on the main looper (the app's delayed work). */
    private static boolean idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return true;
    }

    private static long celsius(double fahrenheit) {
        return Math.round((fahrenheit - 32) * 5 / 9);
    }

    private View view(int widgetId, int viewId) {
        View root = shadowOf(manager).getViewFor(widgetId);
        return root == null ? null : root.findViewById(viewId);
    }

    private String text(int widgetId, int viewId) {
        View v = view(widgetId, viewId);
        // Null when the widget or the view is missing; String.valueOf turns the CharSequence into
        // a String.
        return v == null ? null : String.valueOf(((TextView) v).getText());
    }

    private static boolean runAll(List<Runnable> tasks) {
        while (!tasks.isEmpty()) tasks.remove(0).run();
        return true;
    }

    private boolean spinning(int widgetId) {
        return view(widgetId, R.id.iv_refresh_widget_animation).getVisibility() == View.VISIBLE;
    }

    private boolean drawn(int widgetId) {
        String s = text(widgetId, R.id.tv_temperature_widget);
        // A widget counts as drawn once its temperature text is non-empty.
        return s != null && !s.isEmpty();
    }
}
