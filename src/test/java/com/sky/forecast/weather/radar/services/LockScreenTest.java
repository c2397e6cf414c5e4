/*
 * Robolectric tests of the lock screen. Once started, LockActSer holds a receiver for screen-on.
 * screenOn starts it, sends the broadcast, destroys it and then runs whatever it started,
 * returning the LockAct if one was started. LockAct shows its screen as windows added to the
 * WindowManager, and lockView finds the one that holds the view pager. setUp allows overlays and
 * saves London with hour-old cached weather, which the tests expect to be fetched again and shown.
 * The other tests cover the unlock slide, the lock-off and ringing cases, the settings menu and
 * MainScreen starting the keeper.
 */
package com.sky.forecast.weather.radar.services;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import com.sky.forecast.weather.radar.MainScreen;
import com.sky.forecast.weather.radar.WithServer;
import com.sky.forecast.weather.radar.datamodel.weather.DataDay;
import com.sky.forecast.weather.radar.datamodel.weather.WeatherEntity;
import com.sky.forecast.weather.radar.db.ApplicationModules;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.urapps.weather.forecast.apps.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest extends WithServer {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Allows drawing over other apps in every test, as the lock screen is shown in overlay
        // windows.
        ShadowSettings.setCanDrawOverlays(true);
        currentPlaceLondon();
        // The place's cached weather, an hour old.
        PreferenceHelper.saveStringSPR("KEY_ADD_DATABASE_WEATHER", "{\"timezone\":\"Europe/London\",\"offset\":\"0\","
                + "\"currently\":{\"summary\":\"Clear\",\"icon\":\"clear-day\",\"temperature\":50,\"windSpeed\":10,\"pressure\":1013,\"dewPoint\":32},"
                + "\"hourly\":{\"data\":[]},\"daily\":{\"data\":[{\"temperatureMin\":41,\"temperatureMax\":59}]},"
                + "\"updatedTime\":" + (System.currentTimeMillis() - 3600000) + ",\"addressFormatted\":\"London, United Kingdom\"}", app);
    }

    /** The receiver LockActSer keeps gets screen-on; a LockAct it starts is started the way Android would. */
    private LockAct screenOn(boolean lockOn) {
        new PreferenceHelper().saveBooleanSPR("KEY_LOCK_SCREEN", lockOn, app);
        // create() and then startCommand run the service's start path as Android would, with no
        // flags and start id 1.
        ServiceController<LockActSer> keeper = Robolectric.buildService(LockActSer.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // The broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // Destroyed before the services run, so a second call in the same test starts a fresh
        // keeper instead of reusing the first.
        keeper.destroy();
        runStartedServices();
        // The services map is filled by runStartedServices; with no LockAct entry, the screen-on
        // started no lock screen.
        return services.containsKey(LockAct.class.getName()) ? (LockAct) services.get(LockAct.class.getName()).get() : null;
    }

    /** The lock screen's window, or null when none is shown. */
    private static View lockView() {
        ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        // Searches every window root, so the empty overlay window is skipped and the result is
        // null when only that window remains.
        return wm.getViews().stream().filter(v -> v.findViewById(R.id.viewpager_lock_screen) != null).findFirst().orElse(null);
    }

    private static long celsius(double fahrenheit) {
        // Rounds the converted value half up: 50 °F gives 10, 41 gives 5 and 59 gives 15. Celsius
        // is expected because no Fahrenheit choice is saved in these tests.
        return Math.round((fahrenheit - 32) * 5 / 9);
    }

    /** Whether LockActSer is among the services asked for (started or stopped) so far. */
    private static boolean keeperIn(Supplier<Intent> next) {
        boolean found = false;
        // Drains the supplier until it returns null, which leaves the shadow's queue empty; found
        // uses |= so later intents are still consumed after a match.
        for (Intent i = next.get(); i != null; i = next.get()) {
            found |= LockActSer.class.getName().equals(i.getComponent().getClassName());
        }
        return found;
    }

    @Test
    public void screenOnShowsPlaceWeatherAndUnlockCloses() {
        LockAct lock = screenOn(true);
        View root = lockView();
        assertNotNull(root);
        // The cached weather is stale: the stand-in is asked, and its answer is kept for the place and shown.
        waitFor(() -> ApplicationModules.getInstants().getWeatherData(app, "51.5074,-0.1278") != null);
        WeatherEntity e = ApplicationModules.getInstants().getWeatherData(app, "51.5074,-0.1278");
        DataDay today = e.getDaily().getData().get(0);
        assertEquals("London, United Kingdom", text(root, R.id.tv_address_lock));
        assertEquals(app.getString(R.string.min_temperature) + celsius(today.getTemperatureMin()), text(root, R.id.tv_temperature_min_lock));
        assertEquals(app.getString(R.string.max_temperature) + celsius(today.getTemperatureMax()), text(root, R.id.tv_temperature_max_lock));
        assertEquals(celsius(e.getCurrently().getDewPoint()) + "", text(root, R.id.tvDewPointLock));

        // Sliding the unlock bar to its end closes the lock screen.
        View bar = root.findViewById(R.id.iv_unlock);
        // Measured and laid out at 300 by 40, so the move to x 300 reaches the bar's right edge.
        bar.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 300, 40);
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        // A single move to the full width, with no ACTION_UP, is enough to unlock.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 300, 20, 0));
        assertTrue(shadowOf(lock).isStoppedBySelf());
        assertNull(lockView());
        // Its other window, the empty overlay, goes with it.
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews().isEmpty());
    }

    @Test
    public void screenOnWithLockOffOrDuringCallShowsNothing() {
        // With the lock off, screen-on starts no LockAct.
        assertNull(screenOn(false));
        // The phone-state permission lets the call state be read; with a call ringing, the lock
        // stays hidden even though it is switched on.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertNull(screenOn(true));
        assertNull(lockView());
    }

    @Test
    public void lockMenuOffStopsKeeperAndDoneClosesWithUnlockBroadcast() {
        LockAct lock = screenOn(true);
        lockView().findViewById(R.id.iv_setting_lock).performClick();
        // The settings icon opens this dialog; its toggles act at once, before Done is pressed.
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.tg_lock_screen_menu).performClick();
        // Turning the lock off in the menu asks for LockActSer to be stopped.
        assertTrue(keeperIn(shadowOf(app)::getNextStoppedService));
        // Daily notifications on: a slot already past today (here 0:06 to 0:10) first goes off tomorrow.
        PreferenceHelper.saveIntSPR("key_notiff_hour_morning", 0, app);
        menu.findViewById(R.id.tg_notifi_screen_menu).performClick();
        List<ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(3, alarms.size());
        // Every scheduled alarm must lie in the future, not just the slot moved to tomorrow.
        for (ScheduledAlarm alarm : alarms) assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        menu.findViewById(R.id.tvDoneLock).performClick();
        assertTrue(shadowOf(lock).isStoppedBySelf());
        assertNull(lockView());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.sky.forecast.weather.radar.unlock", sent.get(sent.size() - 1).getAction());
    }

    /** The settings screen saves the choice and opens the main screen, which starts LockActSer for it. */
    @Test
    public void mainScreenStartsKeeperWhenLockIsOn() {
        new PreferenceHelper().saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        // setup runs create, start and resume; the saved lock choice then makes MainScreen start
        // the keeper.
        Robolectric.buildActivity(MainScreen.class).setup();
        assertTrue(keeperIn(shadowOf(app)::getNextStartedService));
    }
}
