/*
 * Robolectric tests of how LocateSer turns a last-known GPS fix into the app's current place. Each
 * test plants a fix on the shadow LocationManager, starts the service, runs it through
 * runStartedServices and polls until a location broadcast or a saved current address appears in
 * ApplicationModules. The first test swaps in NamingGeocoder, so the name comes from Android's
 * Geocoder. The second leaves Geocoder answering nothing, so the name comes from the test server,
 * and then switches the GPS provider off and on to see which fix the service passes on.
 */
package com.sky.forecast.weather.radar.services;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.sky.forecast.weather.radar.WithServer;
import com.sky.forecast.weather.radar.db.ApplicationModules;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** GPS path: LocateSer's one fix, named by GetDressIntentSer's Geocoder or else by the reverse geocode request. */
@RunWith(RobolectricTestRunner.class)
public class LocateSerTest extends WithServer {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any test body runs, since both tests start LocateSer right after planting
        // a fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Android's Geocoder naming every fix with the address lines 1 Rue de Rivoli / Paris / France. */
    @Implements(Geocoder.class)
    public static class NamingGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address address = new Address(Locale.FRANCE);
            address.setAddressLine(0, "1 Rue de Rivoli");
            address.setAddressLine(1, "Paris");
            address.setAddressLine(2, "France");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = NamingGeocoder.class)
    public void geocoderNamesTheFixWhichBecomesTheCurrentPlace() {
        // The fix must be in place before the start, as the service reads it as the last known GPS
        // location.
        fix(48.86, 2.34);
        LocateSer.start(app, new Intent(app, LocateSer.class));
        runStartedServices();
        // Polls until at least one broadcast carries the service's location action.
        waitFor(() -> locationBroadcasts() > 0);
        // The short address is the last two of all three lines.
        assertEquals("Paris, France", ApplicationModules.getCurrentAddress(app).getFormatted_address());
        // The latitude comes from the fix itself, since the Geocoder's address is given no
        // coordinates.
        assertEquals(48.86, ApplicationModules.getCurrentAddress(app).getGeometry().getLocation().getLat(), 1e-9);
    }

    @Test
    public void gpsOffReusesTheLastFixAndGpsOnNamesANewOne() {
        fix(52.52, 13.40);
        LocateSer.start(app, new Intent(app, LocateSer.class));
        runStartedServices();
        waitFor(() -> ApplicationModules.getCurrentAddress(app) != null);
        // Geocoder empty: the reverse geocode request named it.
        assertEquals("Berlin, Germany", ApplicationModules.getCurrentAddress(app).getFormatted_address());

        LocationManager manager = app.getSystemService(LocationManager.class);
        // Planted before GPS goes off, so a service that read the current fix would report 45.76
        // and fail the check for the earlier 52.52.
        fix(45.76, 4.83);
        // Emptied so that the next started service can only be one caused by the provider change.
        shadowOf(app).clearStartedServices();
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        Location reused = shadowOf(app).getNextStartedService().getParcelableExtra("com.urapps.weather.forecast.apps.free.LOCATION_DATA_EXTRA");
        assertEquals(52.52, reused.getLatitude(), 1e-9);

        shadowOf(app).clearStartedServices();
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        runStartedServices();
        // Polls on the name rather than on the broadcast count, which is already above zero from
        // the first fix.
        waitFor(() -> "Auvergne-Rhône-Alpes, France".equals(ApplicationModules.getCurrentAddress(app).getFormatted_address()));
        assertEquals(45.76, ApplicationModules.getCurrentAddress(app).getGeometry().getLocation().getLat(), 1e-9);
    }

    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * Counts the app's whole broadcast history, which nothing in these tests clears, so the count
     * never goes down.
     */
    private int locationBroadcasts() {
        int n = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.droidteam.weather.location.service".equals(intent.getAction())) n++;
        }
        return n;
    }
}
