/*
 * Starts MainScreen with no place available from the IP lookup and a fixed GPS last-known
 * location. It then checks that the first page's title becomes the place name for those
 * coordinates. The current-location setting is stored before the screen is built, because the
 * screen reads it on start.
 */
package com.sky.forecast.weather.radar;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.urapps.weather.forecast.apps.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The current place on MainScreen's first page from a GPS fix (from the IP lookup: MainScreenTest's first start). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenPlaceTest extends WithServer {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // As the settings screen's Done leaves it.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
    }

    @Test
    public void gpsFixIsTheFirstPagesPlace() {
        // With the IP lookup returning no place, the GPS fix is the only source for the title.
        server.setIpPlace(null);
        // Without both location permissions granted, the screen cannot read the last known
        // location set below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.87);
        fix.setLongitude(151.21);
        // The title expected at the end is the name these coordinates must resolve to.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        // Android starts the services the screen asks for.
        waitFor(() -> {
            // Started services are run on every check, so the lookup can finish between checks.
            runStartedServices();
            return "New South Wales, Australia".equals(text(screen, R.id.tvTitle));
        });
    }
}
