/*
 * Sets up what the server-backed tests share: one StandinServer per test class on a free port,
 * with its base URL kept in the "weather.server" system property for the whole class. It also
 * gives helpers that drive the app without a device. The helpers run the main looper by hand,
 * because Robolectric holds posted work and network callbacks there until the looper is idled.
 * waitFor polls that looper, click and find walk the view tree by text, and runStartedServices
 * does the system's job for started services.
 */
package com.sky.forecast.weather.radar;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.sky.forecast.weather.radar.datamodel.location.Geometry;
import com.sky.forecast.weather.radar.datamodel.location.Location;
import com.sky.forecast.weather.radar.db.PreferenceHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandinServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the Robolectric tests that reach the stand-in server: starts it on this machine and points the app at it. */
public abstract class WithServer {
    /**
     * Static so that startServer and stopServer, which JUnit runs once per class, work on the same
     * instance; tests read its base URL and change its answers through it.
     */
    protected static StandinServer server;
    /** The services run so far, by class name. */
    protected final Map<String, ServiceController<?>> services = new HashMap<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 asks for any free port, so the base URL is only known after start.
        server = new StandinServer(0, "London, United Kingdom");
        server.start();
        // Set only after start, so the property names a server that is already listening; tests
        // that point it elsewhere put this value back.
        System.setProperty("weather.server", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Clearing the property keeps a later test class from reaching a server that has stopped.
        System.clearProperty("weather.server");
    }

    /** Runs the main looper, as the app's network answers arrive, until the condition holds (at most 15 s). */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline uses the wall clock, not the looper's clock, because network answers come
        // in on real threads; polling every 50 ms gives about 300 passes.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idling before the check runs callbacks already posted, so a condition that is
            // already met returns without any sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Keeps the thread's interrupt flag set for the caller; the wait itself goes on
                // until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // Reached only when the deadline passes, and it fails the test with this message.
        fail("condition not met in time");
    }

    /** Taps the view that shows the text, or the clickable row around it, as a touch would. */
    protected static void click(Activity activity, String text) {
        // The text must be on screen: if no view shows it, find returns null and the climb that
        // follows cannot run.
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.isClickable()) view = (View) view.getParent();
        // The climb stops at the first clickable view, so a label inside a clickable row fires the
        // row's listener.
        view.performClick();
        // Idles so that work posted by the click listener, such as a fragment change or a started
        // activity, has run when click returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static View find(View view, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text matches too;
        // the search is depth-first in child order and the first match wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        // The instanceof test in the loop condition makes the loop run zero times for views that
        // are not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Runs the services the app has started, as Android does: each is created once, then gets every start. */
    protected void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Idles first so that services started from posted work are already in the queue.
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is idled after each start, so services started by a service are picked up by
        // this same loop; the loop ends when no started service is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            String name = intent.getComponent().getClassName();
            // A service class is created only on its first start within this test instance,
            // because JUnit makes a new instance for each test; later starts reuse the controller.
            if (!services.containsKey(name)) services.put(name, Robolectric.buildService(serviceClass(name), intent).create());
            // Each start goes to onStartCommand with its own intent and flags 0; the start id is
            // always 1.
            services.get(name).withIntent(intent).startCommand(0, 1);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            // The name comes from the started intent's component; a class that is not on the test
            // classpath ends the test with an AssertionError.
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The text of the view with this id under root ("" when there is none). */
    protected static String text(View root, int id) {
        View view = root.findViewById(id);
        // A view with this id that is not a TextView makes the cast throw.
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static Address place(String name, double lat, double lng) {
        // Builds only what the tests need of an address: its formatted name and its coordinates.
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    /** London as the current place, as found before. */
    protected static void currentPlaceLondon() {
        Context context = RuntimeEnvironment.getApplication();
        // This flag and the saved address make London the current place; its coordinates give the
        // id "51.5074,-0.1278" that other tests look up.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        PreferenceHelper.saveObjectSPR(place("London, United Kingdom", 51.5074, -0.1278), "KEY_OBJECT_ADDRESS", context);
    }
}
