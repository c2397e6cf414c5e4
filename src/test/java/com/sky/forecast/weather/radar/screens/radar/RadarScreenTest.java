/*
 * Opens RadarScreen from an intent that carries a name and coordinates, then reads back its labels
 * and the last URL its WebView loaded; helpers open the screen, read that URL and tap a drop-menu
 * row by its text. The first test reaches RadarScreen from MainScreen's page preview and from its
 * drawer, after passing through SettingScreen's Done. The other tests check that the stored radar
 * type and wind unit shape the URL, and that the drop menu stores the chosen type and sends the
 * change to the page already loaded as a javascript: URL instead of reloading it.
 */
package com.sky.forecast.weather.radar.screens.radar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sky.forecast.weather.radar.MainScreen;
import com.sky.forecast.weather.radar.WithServer;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.screens.SettingScreen;
import com.urapps.weather.forecast.apps.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadarScreenTest extends WithServer {

    /**
     * RadarScreen reads the place from these three extras; lat and lng go in as doubles.
     */
    private static RadarScreen open(String name, double lat, double lng) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RadarScreen.class)
                .putExtra("ADDRESS_NAME", name).putExtra("ADDRESS_LAT", lat).putExtra("ADDRESS_LNG", lng);
        return Robolectric.buildActivity(RadarScreen.class, intent).setup().get();
    }

    /**
     * Robolectric's WebView shadow only records calls and fetches nothing, so this is the latest
     * loadUrl argument, javascript: calls included.
     */
    private static String page(RadarScreen screen) {
        return shadowOf((WebView) screen.findViewById(R.id.web_view_radar)).getLastLoadedUrl();
    }

    /**
     * find returns the row's label, and the click goes to its parent, the whole row; idling before
     * the tap lets the menu lay out, and idling after lets the tap's work run.
     */
    private static void tapRow(RadarScreen screen, String title) {
        shadowOf(Looper.getMainLooper()).idle();
        ((View) find(screen.findViewById(R.id.fr_drop_menu_radar), title).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The radar preview of the page on screen, once it holds its WebView. */
    private static ViewGroup preview(MainScreen main) {
        // Chooses the fragment the user sees whose web_radar_address container already holds a
        // WebView as its first child; it returns null until then, so callers poll.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getUserVisibleHint() && f.getView() != null && f.getView().findViewById(R.id.web_radar_address) != null
                    && ((ViewGroup) f.getView().findViewById(R.id.web_radar_address)).getChildAt(0) instanceof WebView) {
                return f.getView().findViewById(R.id.web_radar_address);
            }
        }
        return null;
    }

    @Test
    public void opensFromThePagesPreviewAndFromTheDrawerWithThePlace() {
        // Done on SettingScreen starts MainScreen, and that started intent is used to build
        // MainScreen.
        Activity settings = Robolectric.buildActivity(SettingScreen.class).setup().get();
        settings.findViewById(R.id.tvDone).performClick();
        MainScreen main = Robolectric.buildActivity(MainScreen.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        waitFor(() -> preview(main) != null);
        // The preview's page is the browser's work: its static image stays up.
        ViewGroup preview = preview(main);
        // The preview loads a different host from the one RadarScreen loads below, with the same
        // query.
        assertEquals("http://radar.mapsite.example/en/radar-mobile?lat=51.5074&lng=-0.1278&overlay=rain&metric=mm",
                shadowOf((WebView) preview.getChildAt(0)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, ((View) preview.getParent()).findViewById(R.id.iv_fake_radar_map).getVisibility());

        ((View) preview.getParent()).findViewById(R.id.tv_overlay_web_radar).performClick();
        // The overlay over the preview and the drawer's radar row each start RadarScreen, and both
        // intents are checked the same way.
        Intent fromPage = shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.llWeatherRadar).performClick();
        Intent fromDrawer = shadowOf(main).getNextStartedActivity();
        for (Intent intent : new Intent[]{fromPage, fromDrawer}) {
            RadarScreen radar = Robolectric.buildActivity(RadarScreen.class, intent).setup().get();
            // The name that reaches RadarScreen along these paths has no space after the comma.
            assertEquals("London,United Kingdom", text(radar, R.id.tv_address_radar));
            assertEquals("https://radar.forecast-app.example/en/radar-mobile?lat=51.5074&lng=-0.1278&overlay=rain&metric=mm",
                    page(radar));
        }
    }

    @Test
    public void loadsThePagesForThePlaceAndTheStoredType() {
        Context context = RuntimeEnvironment.getApplication();
        // Wind type and wind unit 1 are stored before opening; the URL then carries overlay=wind
        // and metric=mph, so unit 1 maps to mph here.
        PreferenceHelper.setRadarType(context, "wind");
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 1, context);
        RadarScreen tokyo = open("Tokyo, Japan", 35.6762, 139.6503);
        assertEquals("Tokyo, Japan", text(tokyo, R.id.tv_address_radar));
        assertEquals("Wind", text(tokyo, R.id.tv_type_radar));
        assertEquals("https://radar.forecast-app.example/en/radar-mobile?lat=35.6762&lng=139.6503&overlay=wind&metric=mph",
                page(tokyo));
    }

    @Test
    public void theDropMenuSwitchesTheTypeStoresItAndTellsThePage() {
        RadarScreen screen = open("Paris, France", 48.8566, 2.3522);
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        screen.findViewById(R.id.iv_drop_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The current type (the default, now stored) is the highlighted row.
        assertEquals("rain", PreferenceHelper.getRadarType(context));
        View menu = screen.findViewById(R.id.fr_drop_menu_radar);
        // The highlighted row is drawn in black text and the others in white.
        assertEquals(context.getResources().getColor(R.color.black), ((TextView) find(menu, "Rain")).getCurrentTextColor());
        assertEquals(context.getResources().getColor(R.color.white), ((TextView) find(menu, "Wind")).getCurrentTextColor());

        // Offline a tap only says so.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see no connection; the earlier info is kept so it
        // can be restored below.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tapRow(screen, "Clouds");
        assertEquals(context.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        // Offline, both the stored type and the label stay unchanged.
        assertEquals("rain", PreferenceHelper.getRadarType(context));
        assertEquals("Rain", text(screen, R.id.tv_type_radar));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        tapRow(screen, "Clouds");
        assertEquals("clouds", PreferenceHelper.getRadarType(context));
        assertEquals("Clouds", text(screen, R.id.tv_type_radar));
        // A successful pick also closes the menu.
        assertEquals(View.GONE, menu.getVisibility());
        // The loaded page is switched in place with a javascript: call that sets its overlay, not
        // reloaded.
        assertEquals("javascript:W.store.set('overlay', 'clouds')", page(screen));

        // A layer with a unit also has the page show it in the chosen unit.
        screen.findViewById(R.id.iv_drop_menu).performClick();
        // The menu has to be reopened because the previous pick closed it.
        tapRow(screen, "Temperature");
        assertEquals("temp", PreferenceHelper.getRadarType(context));
        // Stored as temp; with no temperature unit set in this test, the page is told °C.
        assertEquals("javascript:W.overlays.temp.setMetric('°C')", page(screen));
    }
}
