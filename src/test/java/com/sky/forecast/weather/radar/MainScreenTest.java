/*
 * Drives MainScreen and SettingScreen under Robolectric against the test server from WithServer.
 * The tests read results back through the stored weather cache and the pager's page views. Page 1
 * holds the current place, London, and page 2 holds the saved place, Tokyo. The helpers set up
 * places, rewrite cache entries to simulate age, and pump the main looper and drawing, so that
 * asynchronous loads and drawer animations can finish before assertions.
 */
package com.sky.forecast.weather.radar;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sky.forecast.weather.radar.adapters.AddressPagerAdapter;
import com.sky.forecast.weather.radar.datamodel.weather.WeatherEntity;
import com.sky.forecast.weather.radar.db.ApplicationModules;
import com.sky.forecast.weather.radar.db.Preference;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.pieces.NaviDrawFrag;
import com.sky.forecast.weather.radar.pieces.WeatherHomeFragment;
import com.sky.forecast.weather.radar.screens.SettingScreen;
import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.urapps.weather.forecast.apps.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends WithServer {

    /**
     * Both coordinate strings are the keys that stored weather is saved and looked up under.
     */
    private static final String LONDON = "51.5074,-0.1278";
    private static final String TOKYO = "35.6762,139.6503";

    @Test
    public void firstStartDoneOpensMainScreenWithThePlacesForecast() {
        // A launcher intent marks this as a first start, so SettingScreen stays open until Done is
        // pressed.
        SettingScreen settings = Robolectric.buildActivity(SettingScreen.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        settings.findViewById(R.id.tvDone).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainScreen.class.getName(), next.getComponent().getClassName());

        MainScreen main = Robolectric.buildActivity(MainScreen.class, next).setup().get();
        // Both conditions are needed: the forecast must be saved and also drawn on page 1.
        waitFor(() -> stored(LONDON) != null && !text(page(main, 1), R.id.tvTemperature).isEmpty());
        assertEquals("London,United Kingdom", text(main.findViewById(R.id.toolbar), R.id.tvTitle));
        // celsius() rounds the stored Fahrenheit value, so this also checks that the page shows
        // Celsius.
        assertEquals(celsius(stored(LONDON)), text(page(main, 1), R.id.tvTemperature));
        // auto background is on: the picture follows the current weather
        assertEquals(WeatherUtils.getBackgroundResource(stored(LONDON).getCurrently().getIcon()),
                shadowOf(((ImageView) main.findViewById(R.id.ivHome)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void laterStartGoesStraightToMainScreenWithTheWidgetsPlace() {
        // With KEY_REMEMBER set, SettingScreen forwards straight to MainScreen and carries over
        // the widget's place.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", RuntimeEnvironment.getApplication());
        SettingScreen settings = Robolectric.buildActivity(SettingScreen.class,
                new Intent().putExtra("KEY_LOCATION_WIDGET", "Tokyo, Japan")).setup().get();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainScreen.class.getName(), next.getComponent().getClassName());
        assertEquals("Tokyo, Japan", next.getStringExtra("KEY_LOCATION_WIDGET"));
        assertTrue(next.getBooleanExtra("KEY_HAS_WIDGET", false));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void savedPlacePageShowsItsOwnTime() {
        MainScreen main = startWithPlaces();
        main.getPager().setCurrentItem(2);
        waitFor(() -> stored(TOKYO) != null && !text(page(main, 2), R.id.tvHour).isEmpty());
        assertEquals("Tokyo, Japan", text(main.findViewById(R.id.toolbar), R.id.tvTitle));
        WeatherEntity tokyo = stored(TOKYO);
        // The expected time is the stored current time, in epoch seconds, formatted in Tokyo's own
        // zone rather than the device's zone.
        assertEquals(DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochSecond(tokyo.getCurrently().getTime())
                .atZone(ZoneId.of(tokyo.getTimezone()))), text(page(main, 2), R.id.tvHour));
    }

    @Test
    public void cacheIsShownUpTo30MinutesAndRefreshFetchesAfter15() {
        MainScreen main = startWithPlaces();
        waitFor(() -> stored(LONDON) != null && !text(page(main, 1), R.id.tvTemperature).isEmpty());
        AddressPagerAdapter pages = (AddressPagerAdapter) main.getPager().getAdapter();

        // At 20 minutes old the entry is under 30, so refreshPageData shows the cached 212 °F,
        // displayed as "100", without fetching.
        ageLondon(20);
        pages.refreshPageData(1);
        waitFor(() -> text(page(main, 1), R.id.tvTemperature).equals("100"));

        ((WeatherHomeFragment) pages.getItem(1)).onRefresh();
        waitFor(() -> System.currentTimeMillis() - stored(LONDON).getUpdatedTime() < 60000
                && text(page(main, 1), R.id.tvTemperature).equals(celsius(stored(LONDON))));

        // At 40 minutes the entry is past the 30-minute limit, so even a plain page refresh must
        // fetch.
        ageLondon(40);
        pages.refreshPageData(1);
        waitFor(() -> System.currentTimeMillis() - stored(LONDON).getUpdatedTime() < 60000
                && text(page(main, 1), R.id.tvTemperature).equals(celsius(stored(LONDON))));
    }

    @Test
    public void backClosesTheDrawerThenAsksBeforeLeaving() {
        MainScreen main = startWithPlaces();
        main.toggleDrawer();
        // The drawer opens by animation, so frames must run before isDrawerOpen turns true.
        frames(main);
        assertTrue(NaviDrawFrag.drawerLayout.isDrawerOpen(GravityCompat.START));
        back(main);
        assertFalse(NaviDrawFrag.drawerLayout.isDrawerOpen(GravityCompat.START));
        // Keeping the latest dialog lets the next check require a new dialog rather than an old
        // one.
        Dialog before = ShadowDialog.getLatestDialog();
        back(main);
        // The second back press must show a new, visible dialog and keep the screen running.
        assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void offlineItSaysSo() {
        Context context = RuntimeEnvironment.getApplication();
        // A null active network makes the device look offline before the screen starts.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainScreen main = startWithPlaces();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(find(dialog.getWindow().getDecorView(), context.getString(R.string.network_not_found)) != null);
    }

    @Test
    public void closedDuringTheSplashItGoesNoFurther() {
        ActivityController<MainScreen> controller = Robolectric.buildActivity(MainScreen.class).setup();
        // Keeps the request object from setup, so a later request can be detected by identity.
        Object asked = shadowOf(controller.get()).getLastRequestedPermission();
        controller.pause().stop().destroy();
        // Ten seconds is enough to pass the splash's end on the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The splash's end would ask for the location again, on the closed screen.
        assertSame(asked, shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void aColdPlacesDailyBarsReachUpToItsWarmestDay() {
        // Alert, Canada: every day's maximum is below 0 °C.
        Context context = RuntimeEnvironment.getApplication();
        // The current-location setting makes the stored address below serve as the first page's
        // place.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        PreferenceHelper.saveObjectSPR(place("Alert, Canada", 82.5, -62.3), "KEY_OBJECT_ADDRESS", context);
        MainScreen main = Robolectric.buildActivity(MainScreen.class, new Intent(context, MainScreen.class)).setup().get();
        // The page view and the chart rows appear asynchronously, so the wait requires all three
        // before measuring.
        waitFor(() -> main.getPager().getAdapter() != null && page(main, 1).findViewById(R.id.rvChartDaily) != null
                && ((RecyclerView) page(main, 1).findViewById(R.id.rvChartDaily)).getChildCount() > 0);
        RecyclerView bars = page(main, 1).findViewById(R.id.rvChartDaily);
        // The warmest day's label gets the smallest top margin. That must be 0 even when every
        // maximum is negative.
        int top = Integer.MAX_VALUE;
        for (int i = 0; i < bars.getChildCount(); i++) {
            top = Math.min(top, ((ViewGroup.MarginLayoutParams) bars.getChildAt(i).findViewById(R.id.tv_temp_max).getLayoutParams()).topMargin);
        }
        assertEquals(0, top);
    }

    /** A later start: the current place London (as found before) and the saved place Tokyo. */
    private static MainScreen startWithPlaces() {
        Context context = RuntimeEnvironment.getApplication();
        // Gives the current place London, which is page 1.
        currentPlaceLondon();
        // Saves Tokyo, which becomes page 2.
        Preference.addDataBase(context, place("Tokyo, Japan", 35.6762, 139.6503));
        MainScreen main = Robolectric.buildActivity(MainScreen.class, new Intent(context, MainScreen.class)).setup().get();
        // page() needs the adapter, so the wait holds until it is set.
        waitFor(() -> main.getPager().getAdapter() != null);
        return main;
    }

    /** Stores London's weather as saved minutes ago, with a current 212 °F (100 °C) to tell it apart. */
    private static void ageLondon(int minutes) {
        // Round-tripping through a JSON tree lets the test overwrite fields regardless of the
        // entity's setters.
        JsonObject json = new Gson().toJsonTree(stored(LONDON)).getAsJsonObject();
        // 212 °F converts to exactly 100 °C, a value that cannot be mistaken for a fetched
        // temperature.
        json.getAsJsonObject("currently").addProperty("temperature", 212);
        // The long literal keeps the minutes-to-milliseconds product in long arithmetic.
        json.addProperty("updatedTime", System.currentTimeMillis() - minutes * 60000L);
        ApplicationModules.getInstants().saveWeatherData(RuntimeEnvironment.getApplication(), LONDON,
                new Gson().fromJson(json, WeatherEntity.class));
    }

    private static WeatherEntity stored(String key) {
        // The tests treat null as "not fetched yet" in their waits.
        return ApplicationModules.getInstants().getWeatherData(RuntimeEnvironment.getApplication(), key);
    }

    private static String celsius(WeatherEntity weather) {
        return String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(weather.getCurrently().getTemperature())));
    }

    private static View page(MainScreen main, int position) {
        View view = ((AddressPagerAdapter) main.getPager().getAdapter()).getItem(position).getView();
        // A fragment has no view until it is created, so an empty View lets polling callers look
        // up ids without a null check.
        return view == null ? new View(main) : view;
    }

    private static void back(MainScreen main) {
        // The back key is sent through onKeyDown, where the screen decides between closing the
        // drawer and showing the exit dialog.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Running frames lets the drawer finish closing, or the dialog appear, before the next
        // assertion.
        frames(main);
    }

    /** Two seconds of display frames: the drawer slides by them. */
    private static void frames(MainScreen main) {
        // The bitmap is only a draw target. Each of the 20 steps advances the main looper by 100
        // ms and then draws the window once.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            main.getWindow().getDecorView().draw(canvas);
        }
    }
}
