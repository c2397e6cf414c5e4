/*
 * Runs the app's launcher activity under Robolectric on the JVM and prints what reaches the
 * screen. main starts StandinServer and hands its base URL to the app through the weather.server
 * system property. It then runs Screen.start as a single JUnit request and exits 1 if that fails.
 * Screen.start applies each step of host.taps and after every step calls follow, which settles the
 * looper and keeps Android's activity stack in the static fields stack, controllers, requests,
 * stopped, overHome and home. All helpers share that static state, and settle is the only place
 * where time passes, services run and toasts print, so every step reaches it.
 */
package host;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;

import standin.StandinServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the Android host for the app on the JVM. It starts the stand-in server, points the app at it,
 * starts the manifest's launcher activity under Robolectric the way Android does, follows the activities it
 * starts (the one below pauses and stops; a finished one started for a result hands it to the one below, which
 * comes back), lets the main looper, the clock, the services the app starts and the network settle while the front
 * window draws its frames, then prints the texts on the screen and writes a PNG of the window to target/start.png.
 * Dialogs and windows over other apps print when they come up, and each toast when it shows; intents that leave
 * the app print their action, data and text; a permission the app asks for is not given. -Dhost.taps="Done,..."
 * plays, in order, what a person and the system do, letting the app settle after each step: a text (in double
 * quotes if it holds commas) or an id name
 * taps that view (in the dialog showing, if any, or on the home screen's widgets there); "^" taps the toolbar's
 * navigation button; "=text" types into the edit field on screen and waits; "<" presses back; "#" presses Home;
 * "!ACTION" has the system send that broadcast; "~name" slides the view with that id in a window drawn over other
 * apps from its left end to its right end; "@" has the alarms whose time has come go off, "@Name" the next alarm
 * of the component Name now, then runs the services they start and prints the posted notifications; "+Name" adds a
 * widget of the provider Name as a launcher does and prints its views' texts. -Dhost.fix=lat,lng grants the
 * location permission and gives the device a GPS fix there. When the app opens the screen for drawing over other
 * apps, the person allows it. A WebView prints the last URL it was asked to load. Not a test and no app logic.
 */
public class AppHost {

    public static void main(String[] args) throws Exception {
        // The server runs for the whole session and is stopped only after the JUnit run returns,
        // so whatever the app fetches while settling can reach it.
        StandinServer server = new StandinServer(0);
        server.start();
        // The device is where its network puts it, so its clock keeps that place's time zone.
        if (server.getIpTimeZone() != null) {
            // When getIpTimeZone gives null, the JVM's own default zone stays; the alarm times
            // that fireAlarms prints use whichever zone is in effect.
            TimeZone.setDefault(TimeZone.getTimeZone(server.getIpTimeZone()));
        }
        // The property is set before JUnitCore runs, so code in the run that reads weather.server
        // sees this base URL.
        System.setProperty("weather.server", server.getBaseUrl());
        System.out.println("stand-in server: " + server.getBaseUrl());
        // Request.method runs only Screen.start under its RobolectricTestRunner; anything it
        // throws is collected in the Result rather than propagated here.
        Result result = new JUnitCore().run(Request.method(Screen.class, "start"));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        // System.exit ends the JVM even if threads the app left running would keep it alive; the
        // status is 0 only when start finished without throwing.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The qualifiers give a 360 by 640 dp screen at xhdpi, whose density of 2 makes windows 720 by
     * 1280 pixels; native graphics mode makes draw() paint real pixels into the bitmaps.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {

        /**
         * The order matters: the location fix comes first, so it is in place from the launcher's
         * first onCreate, then the launcher, then each step followed by follow(), then the report.
         * A step with nothing to act on throws IllegalStateException, which ends the session as a
         * failure that main prints and turns into exit status 1.
         */
        @Test
        public void start() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            String fix = System.getProperty("host.fix", "");
            if (!fix.isEmpty()) {
                giveFix(context, fix.split(","));
            }
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
            // Only this package's activities taking MAIN with the LAUNCHER category are
            // candidates.
            List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(main, 0);
            if (launchers.isEmpty()) {
                throw new IllegalStateException("no launcher activity in the manifest");
            }
            // If several activities qualify, the first one the package manager returns is
            // launched.
            String name = launchers.get(0).activityInfo.name;
            System.out.println("launcher: " + name);
            // Request code -1 marks a start that wants no result, so closing the launcher never
            // hands a result to anything.
            start(new ShadowActivity.IntentForResult(new Intent(main).setClassName(context, name), -1));
            Activity activity = follow();
            // Steps are comma-separated; one in double quotes may hold commas.
            for (String text : System.getProperty("host.taps", "").split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)")) {
                // The split breaks at a comma only when an even number of double quotes follows it
                // to the end. For example Done,"a, b",< gives Done, "a, b" and <, and this line
                // strips the quotes around the middle step, leaving a, b.
                text = text.trim().replaceAll("^\"(.*)\"$", "$1");
                // Empty steps, from an unset host.taps or a trailing comma, are skipped.
                if (text.isEmpty()) {
                    continue;
                }
                if (text.startsWith("!")) {
                    System.out.println("broadcast: " + text.substring(1));
                    context.sendBroadcast(new Intent(text.substring(1)));
                    // The broadcast settles for only two seconds here; follow() at the end of the
                    // step settles again for host.settleSeconds.
                    settle(2);
                } else if (text.startsWith("@")) {
                    fireAlarms(context, text.substring(1));
                } else if (text.startsWith("~")) {
                    slide(text.substring(1));
                } else if (text.startsWith("+")) {
                    addWidget(context, text.substring(1));
                } else if (text.equals("#")) {
                    pressHome();
                    settle(2);
                } else if (text.equals("<")) {
                    System.out.println("back");
                    // Back goes to the newest dialog of the current activity if one is showing,
                    // otherwise to the activity, and both a down and an up event are sent, as a
                    // real key press delivers both.
                    List<Dialog> dialogs = dialogs(activity);
                    for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                        KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                        if (dialogs.isEmpty()) {
                            activity.dispatchKeyEvent(key);
                        } else {
                            dialogs.get(0).dispatchKeyEvent(key);
                        }
                    }
                } else if (text.startsWith("=")) {
                    // The focused view is preferred; if it is not an EditText, the first visible
                    // EditText in the tap roots is used.
                    View focused = activity.getWindow().getDecorView().findFocus();
                    EditText field = (EditText) (focused instanceof EditText ? focused
                            : find(roots(activity), view -> view instanceof EditText));
                    if (field == null) {
                        throw new IllegalStateException("no edit field on the screen");
                    }
                    System.out.println("type: " + text.substring(1));
                    // The field is cleared and then filled one character at a time, so text-change
                    // listeners see each keystroke as typing would produce; the twelve-second
                    // settle gives work started by the text time to finish.
                    field.setText("");
                    for (char c : text.substring(1).toCharArray()) {
                        field.append(String.valueOf(c));
                    }
                    settle(12);
                } else {
                    // "^" is the toolbar's navigation button (the menu or back icon), which shows no text and has no id.
                    String tapped = text;
                    // A TextView matches only when its trimmed text equals the step exactly, and
                    // any view matches when its resource entry name equals it; the first match in
                    // front-to-back root order wins. tapped exists because text is reassigned in
                    // the loop and a lambda can only capture an effectively final variable.
                    View view = find(roots(activity), text.equals("^")
                            ? v -> v instanceof ImageButton && v.getParent().getClass().getSimpleName().equals("Toolbar")
                            : v -> v instanceof TextView && tapped.equals(String.valueOf(((TextView) v).getText()).trim())
                            || tapped.equals(idName(v)));
                    if (view == null) {
                        throw new IllegalStateException("nothing on the screen shows " + text);
                    }
                    System.out.println("tap: " + text);
                    // The touch lands on the innermost clickable view under the finger.
                    while (!view.isClickable() && view.getParent() instanceof View) {
                        view = (View) view.getParent();
                    }
                    // performClick runs the click handling directly, with no touch events, so
                    // touch listeners on the way are not involved.
                    view.performClick();
                }
                // Every step ends with follow(), which settles and handles activities the step
                // started or finished; the top activity it returns is the one later steps act on.
                activity = follow();
            }
            // With the home screen in front there is no activity window to draw, so only widgets
            // and overlays print and no PNG is written.
            if (home) {
                System.out.println("screen: home");
                printWidgets();
                printOverlays();
                return;
            }
            View window = activity.getWindow().getDecorView();
            System.out.println("screen: " + activity.getClass().getName());
            printTexts(window, "  ");
            for (Dialog dialog : dialogs(activity)) {
                System.out.println("dialog:");
                printTexts(dialog.getWindow().getDecorView(), "  ");
            }
            printOverlays();
            // Measuring exactly at the window's current size before drawing brings pending layout
            // in line with that size; Math.max(1, ...) keeps createBitmap from rejecting a zero
            // size when the window was never laid out.
            window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                    Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            // The path is relative to the working directory; if target does not exist,
            // FileOutputStream throws and the run fails.
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("window: " + png.getAbsolutePath());
        }

        /** The activities started, the one on top last. */
        private static final Deque<Activity> stack = new ArrayDeque<>();
        /**
         * Each activity's Robolectric controller, which drives its later lifecycle calls; the
         * entry is removed when the activity is closed.
         */
        private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
        /** What each activity was started with, and the request code its result goes back with. */
        private static final Map<Activity, ShadowActivity.IntentForResult> requests = new HashMap<>();
        /** The activities no longer on screen (stopped). */
        private static final Set<Activity> stopped = new HashSet<>();
        /** The activities started while the home screen was in front: when they finish, it is in front again. */
        private static final Set<Activity> overHome = new HashSet<>();
        /** The home screen is in front (after Home, a widget added, or the app left). */
        private static boolean home;

        /**
         * Settles, then starts each activity the app starts, as Android would (the one below pauses and stops), prints
         * intents that leave the app, and closes the activities that finished: the one started for a result hands it
         * to the one below, which comes back on screen. Returns the top one.
         */
        private static Activity follow() throws Exception {
            // At most ten rounds run, so an app that keeps starting or finishing activities cannot
            // keep the loop going forever; a round that changes nothing ends it early.
            for (int i = 0; i < 10; i++) {
                // Each round first settles for host.settleSeconds, default 8, before looking at
                // what the top activity started.
                settle(Integer.getInteger("host.settleSeconds", 8));
                boolean moved = false;
                // Started intents are read from the current top; once start() pushes a new
                // activity, the next read comes from the new top, so a chain of starts is followed
                // within one round.
                for (ShadowActivity.IntentForResult next; (next = shadowOf(stack.peek()).getNextStartedActivityForResult()) != null;
                     moved = true) {
                    Intent intent = next.intent;
                    // The overlay settings screen is never opened: the permission is granted at
                    // once, and below the caller gets a canceled result if it asked for one.
                    if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
                        System.out.println("allowed: drawing over other apps");
                        ShadowSettings.setCanDrawOverlays(true);
                    } else if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                        // The person backs out of the question (-Dhost.fix grants location before the start).
                        System.out.println("permissions asked, not given: "
                                + String.join(", ", intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
                    } else if (intent.getComponent() == null
                            || !intent.getComponent().getPackageName().equals(stack.peek().getPackageName())) {
                        // Any intent without a component, or with another package's component, is
                        // reported as leaving; only explicit intents to this package become
                        // activities here.
                        printLeaving(intent);
                    } else {
                        System.out.println("started: " + intent.getComponent().getClassName());
                        start(next);
                        // continue skips the canceled result below, since the new activity hands
                        // back its own result when it closes.
                        continue;
                    }
                    // The person comes back.
                    if (next.requestCode >= 0) {
                        // Only starts for a result (request code 0 or more) get RESULT_CANCELED
                        // back, with the intent they were started with.
                        shadowOf(stack.peek()).receiveResult(intent, Activity.RESULT_CANCELED, null);
                    }
                }
                // A copy of the stack is walked because close() removes from it; every finishing
                // activity is closed, not only the top one.
                for (Activity done : new ArrayList<>(stack)) {
                    if (done.isFinishing() && !done.isDestroyed()) {
                        close(done);
                        moved = true;
                    }
                }
                if (!moved) {
                    break;
                }
            }
            // A window that comes up (over other apps, or a dialog) prints once.
            List<View> overlays = overlays();
            // Dismissed dialogs and vanished overlays leave printed, so one that comes up again
            // later prints again.
            printed.removeIf(shown -> shown instanceof Dialog ? !((Dialog) shown).isShowing() : !overlays.contains(shown));
            for (View overlay : overlays) {
                if (printed.add(overlay)) {
                    System.out.println("window over other apps:");
                    printTexts(overlay, "  ");
                }
            }
            // Only dialogs owned by the top activity are checked.
            for (Dialog dialog : dialogs(stack.peek())) {
                if (printed.add(dialog)) {
                    System.out.println("dialog:");
                    printTexts(dialog.getWindow().getDecorView(), "  ");
                }
            }
            return stack.peek();
        }

        /**
         * Holds the Dialogs and overlay root Views already printed; the Object element type lets
         * both kinds share one set.
         */
        private static final Set<Object> printed = new HashSet<>();

        /**
         * Follows Android's ordering: the activity below pauses first, setup() creates, starts and
         * resumes the new one, and only then does the one below stop. stopped.add returns false
         * for an activity already stopped, such as after Home, so it is never paused or stopped
         * twice.
         */
        @SuppressWarnings("unchecked")
        private static void start(ShadowActivity.IntentForResult request) throws Exception {
            Activity below = stack.peek();
            boolean shown = below != null && stopped.add(below);
            if (shown) {
                controllers.get(below).pause();
            }
            // The class is loaded by the component's name, so only explicit intents naming a class
            // on this classpath can be started; anything else throws ClassNotFoundException.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(request.intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, request.intent).setup();
            if (shown) {
                controllers.get(below).stop();
            }
            Activity activity = controller.get();
            controllers.put(activity, controller);
            // The request is kept so that close() can tell whether a result goes back and with
            // which intent.
            requests.put(activity, request);
            stack.push(activity);
            // An activity started while the home screen is in front, for instance by a tap on a
            // widget, is remembered so that closing it brings the home screen back.
            if (home) {
                overHome.add(activity);
                home = false;
            }
        }

        /** The Home key: the front activity pauses and stops, the home screen is in front. */
        private static void pressHome() {
            // The message prints only for the first Home while the app is in front; further
            // presses just keep home set.
            if (!home) {
                System.out.println("home: " + stack.peek().getClass().getName() + " goes to the background");
            }
            if (stopped.add(stack.peek())) {
                // userLeaving() delivers the user-leave hint before pause and stop, as a Home
                // press does; an activity already stopped is left alone.
                controllers.get(stack.peek()).userLeaving().pause().stop();
            }
            home = true;
        }

        /** Closes a finished activity; the last one leaves the home screen in front. */
        private static void close(Activity done) {
            // The order follows Android: the finishing activity pauses, the one below gets its
            // result and is restarted and resumed, and only then does the finishing one stop and
            // get destroyed.
            boolean top = done == stack.peek();
            // shown is true when the activity was still visible; only then is it paused and
            // stopped, while a stopped one goes straight to destroy.
            boolean shown = !stopped.remove(done);
            ActivityController<?> controller = controllers.remove(done);
            if (shown) {
                controller.pause();
            }
            stack.remove(done);
            // The last activity leaving, or the top one started from the home screen, puts the
            // home screen in front instead of resuming anything below.
            if (stack.isEmpty() || top && overHome.contains(done)) {
                System.out.println("left: " + done.getClass().getName() + ", the home screen is in front");
                home = true;
            } else if (top) {
                Activity below = stack.peek();
                ShadowActivity.IntentForResult request = requests.get(done);
                // Only a start for a result hands back the finishing activity's result code and
                // data; RESULT_OK prints as OK and any other code as canceled.
                if (request.requestCode >= 0) {
                    System.out.println("result: " + (shadowOf(done).getResultCode() == Activity.RESULT_OK ? "OK" : "canceled")
                            + " to " + below.getClass().getName());
                    shadowOf(below).receiveResult(request.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                }
                // The one below restarts only if it was stopped; an activity finished while below
                // the top is destroyed without touching the others.
                if (stopped.remove(below)) {
                    controllers.get(below).restart().resume();
                }
                System.out.println("back to: " + below.getClass().getName());
            }
            if (shown) {
                controller.stop();
            }
            controller.destroy();
            // When the stack would be empty, the destroyed activity goes back on it marked
            // stopped, so stack.peek() stays non-null for follow(), pressHome() and later steps;
            // home stays set, so settle() never draws it.
            if (stack.isEmpty()) {
                stack.push(done);
                stopped.add(done);
            }
        }

        /** An intent that another app (share, mail, browser, store, system settings) takes. */
        private static void printLeaving(Intent intent) {
            // A chooser carries the real intent in EXTRA_INTENT, so that intent's action, data and
            // extras are what print.
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            Intent shown = Intent.ACTION_CHOOSER.equals(intent.getAction()) && inner != null ? inner : intent;
            System.out.println("leaves the app: " + shown.getAction() + (shown.getData() == null ? "" : " " + shown.getData()));
            String[] to = shown.getStringArrayExtra(Intent.EXTRA_EMAIL);
            if (to != null) {
                System.out.println("  to: " + String.join(", ", to));
            }
            for (String extra : new String[]{Intent.EXTRA_SUBJECT, Intent.EXTRA_TEXT}) {
                if (shown.getCharSequenceExtra(extra) != null) {
                    // The label is the constant's last segment in lower case:
                    // android.intent.extra.SUBJECT prints as subject.
                    System.out.println("  " + extra.substring(extra.lastIndexOf('.') + 1).toLowerCase() + ": "
                            + shown.getCharSequenceExtra(extra));
                }
            }
        }

        /** The dialogs showing over the activity, the newest first. */
        private static List<Dialog> dialogs(Activity activity) {
            List<Dialog> dialogs = new ArrayList<>();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                Context owner = dialog.getContext();
                // A dialog's context is unwrapped through ContextWrapper layers, such as a theme
                // wrapper, until an Activity or a non-wrapper is reached, so a dialog counts only
                // for the activity that owns it.
                while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                    owner = ((ContextWrapper) owner).getBaseContext();
                }
                if (dialog.isShowing() && owner == activity && !dialogs.contains(dialog)) {
                    // Adding each match at the front reverses the order of getShownDialogs; the
                    // contains check drops a dialog listed twice.
                    dialogs.add(0, dialog);
                }
            }
            return dialogs;
        }

        /**
         * What a tap can land on: windows over other apps, then the home screen's widgets, or the dialog over the
         * activity, or else its window.
         */
        private static List<View> roots(Activity activity) {
            // overlays() builds a fresh list, so adding the other roots to it changes nothing
            // shared.
            List<View> roots = overlays();
            if (home) {
                // Widgets come in id order, which the LinkedHashMap keeps as the order they were
                // added.
                for (int id : widgets.keySet()) {
                    roots.add(widgetView(id));
                }
                return roots;
            }
            // A dialog takes the taps until it is gone.
            List<Dialog> dialogs = dialogs(activity);
            // Only the newest dialog is searched, so views of the activity behind it cannot be
            // tapped.
            roots.add(dialogs.isEmpty() ? activity.getWindow().getDecorView() : dialogs.get(0).getWindow().getDecorView());
            return roots;
        }

        /** The grants and the fix: the person allows the location permission and the device knows where it is. */
        private static void giveFix(Context context, String[] at) {
            // Both location permissions are granted before the launcher starts. at must hold a
            // latitude then a longitude: "51.5,-0.12" gives 51.5 and -0.12, while fewer parts
            // throw ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException,
            // ending the run.
            shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(manager).setLocationEnabled(true);
            shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(at[0].trim()));
            location.setLongitude(Double.parseDouble(at[1].trim()));
            // The fix is stamped with the current time, so it reads as just taken.
            location.setTime(System.currentTimeMillis());
            shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
            System.out.println("location: allowed, GPS fix at " + location.getLatitude() + "," + location.getLongitude());
        }

        /** The widgets on the home screen: id and provider. */
        private static final Map<Integer, String> widgets = new LinkedHashMap<>();

        /** Adds a widget of the provider with that name as a launcher does: binds an id to it, then Android asks it to update. */
        private static void addWidget(Context context, String name) throws Exception {
            // The provider is sought among this package's receivers of APPWIDGET_UPDATE whose
            // class name ends with a dot plus name, so "Small" matches a class ending in .Small;
            // if several match the last one wins, and none throws.
            ComponentName provider = null;
            Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName());
            for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(update, 0)) {
                if (info.activityInfo.name.endsWith("." + name)) {
                    provider = new ComponentName(context, info.activityInfo.name);
                }
            }
            if (provider == null) {
                throw new IllegalStateException("no widget provider " + name);
            }
            // Android hands a broadcast for a named provider to that provider only, not to every one that takes its action.
            for (ShadowApplication.Wrapper receiver : shadowOf((Application) context).getRegisteredReceivers()) {
                if (receiver.broadcastReceiver instanceof AppWidgetProvider) {
                    receiver.intentFilter = new IntentFilter();
                }
            }
            // Adding a widget happens on the home screen, so the front activity goes to the
            // background first.
            pressHome();
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            shadowOf(manager).setAllowedToBindAppWidgets(true);
            // Ids count up from 1 in the order widgets are added, and the same id keys both the
            // widgets map and the binding.
            int id = widgets.size() + 1;
            manager.bindAppWidgetIdIfAllowed(id, provider);
            widgets.put(id, name);
            // ENABLED goes only when this is the provider's first bound id, as for the first
            // instance on a device; every add then gets an UPDATE naming just the new id.
            if (manager.getAppWidgetIds(provider).length == 1) {
                context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
            }
            context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
            settle(Integer.getInteger("host.settleSeconds", 8));
            System.out.println("widget added: " + name);
            printTexts(widgetView(id), "  ");
        }

        /**
         * Prints each widget's current views, freshly laid out by widgetView, under the provider
         * name it was added with.
         */
        private static void printWidgets() {
            for (Map.Entry<Integer, String> widget : widgets.entrySet()) {
                System.out.println("widget " + widget.getValue() + ":");
                printTexts(widgetView(widget.getKey()), "  ");
            }
        }

        /** The widget's views as the home screen lays them out, across its width. */
        private static View widgetView(int id) {
            Context context = RuntimeEnvironment.getApplication();
            // The view built for the bound id is measured at the display width, 720 pixels under
            // the configured qualifiers, with unlimited height so it takes its natural height,
            // then laid out at the origin so the location checks in find() work.
            View view = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id);
            int width = context.getResources().getDisplayMetrics().widthPixels;
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            return view;
        }

        /**
         * Running services by class name; an entry is removed when the app stops the service and
         * replaced when one that stopped itself is started again.
         */
        private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

        /**
         * Stops the services the app asked Android to stop and starts those it asked to start, as Android would: a
         * service is created once and then only hears each further start.
         */
        @SuppressWarnings("unchecked")
        private static void startServices(Context context) {
            // Stops are handled before starts, so a stop and a start queued in the same pass leave
            // a freshly created service.
            for (Intent next; (next = shadowOf((Application) context).getNextStoppedService()) != null; ) {
                ServiceController<? extends Service> running = services.remove(next.getComponent().getClassName());
                if (running != null) {
                    System.out.println("service stopped: " + next.getComponent().getClassName());
                    running.destroy();
                }
            }
            for (Intent next; (next = shadowOf((Application) context).getNextStartedService()) != null; ) {
                String name = next.getComponent().getClassName();
                System.out.println("service: " + name);
                try {
                    ServiceController<? extends Service> running = services.get(name);
                    // A service is built anew when it was never created or has called stopSelf;
                    // otherwise the existing instance only receives onStartCommand with the new
                    // intent.
                    if (running == null || shadowOf(running.get()).isStoppedBySelf()) {
                        running = Robolectric.buildService((Class<? extends Service>) Class.forName(name), next).create();
                        services.put(name, running);
                    }
                    // Every call passes flags 0 and start id 1.
                    running.withIntent(next).startCommand(0, 1);
                } catch (Throwable t) {
                    // A failing service prints its error and the loop goes on, so one service
                    // cannot abort settle().
                    System.out.println("  failed: " + t);
                }
            }
        }

        /** The windows shown over other apps (system window types, not empty). */
        private static List<View> overlays() {
            ShadowWindowManagerImpl windowManager = Shadow.extract(
                    RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
            List<View> overlays = new ArrayList<>();
            for (View view : windowManager.getViews()) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // A root counts when its params are WindowManager.LayoutParams, neither size is 0
                // (MATCH_PARENT is -1 and WRAP_CONTENT -2, so both pass) and its type is
                // FIRST_SYSTEM_WINDOW or above, which leaves out application windows such as
                // activities and dialogs.
                if (params instanceof WindowManager.LayoutParams && params.width != 0 && params.height != 0
                        && ((WindowManager.LayoutParams) params).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) {
                    overlays.add(view);
                }
            }
            return overlays;
        }

        /**
         * The alarms whose time has come go off as AlarmManager sends them, or, given a component's name, its next
         * alarm goes off now, as when its time comes; then the services they start run and the notifications print.
         */
        private static void fireAlarms(Context context, String name) throws Exception {
            ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
            ShadowAlarmManager.ScheduledAlarm next = null;
            // A copy of the scheduled list is walked because firing an alarm can change it.
            for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
                // Alarms without a PendingIntent are skipped, since they name no component to
                // match or print.
                if (alarm.operation == null) {
                    continue;
                }
                String component = shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
                // With no name, every alarm due by the wall clock fires in list order. With a
                // name, the matching alarm with the earliest trigger is kept: of two set for 9:00
                // and 7:00, the 7:00 one fires, even if its time is still ahead.
                if (name.isEmpty() && alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                    System.out.println("alarm: " + component);
                    alarms.fireAlarm(alarm);
                } else if (!name.isEmpty() && component.endsWith("." + name)
                        && (next == null || alarm.getTriggerAtMs() < next.getTriggerAtMs())) {
                    next = alarm;
                }
            }
            if (!name.isEmpty()) {
                if (next == null) {
                    throw new IllegalStateException("no alarm set for " + name);
                }
                // The trigger time prints in the default time zone, which main may have set from
                // the server.
                System.out.println("alarm: " + name + ", set for " + new java.util.Date(next.getTriggerAtMs()) + ", goes off now");
                alarms.fireAlarm(next);
            }
            // The six-second settle runs the services the alarms started before the notifications
            // are read.
            settle(6);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Every notification posted so far prints, not only those from these alarms; a custom
            // contentView is inflated into a new FrameLayout parent so its texts can be walked.
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
                System.out.println("notification:" + (title == null ? "" : " " + title + " / "
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
                if (notification.contentView != null) {
                    printTexts(notification.contentView.apply(context, new FrameLayout(context)), "  ");
                }
            }
        }

        /**
         * Unlike follow(), prints every current overlay whether or not it printed before.
         */
        private static void printOverlays() {
            for (View overlay : overlays()) {
                System.out.println("window over other apps:");
                printTexts(overlay, "  ");
            }
        }

        /** Slides the view with that id, in a window over other apps, from its left end to its right end, as a finger would. */
        private static void slide(String name) throws Exception {
            for (View overlay : overlays()) {
                // An unknown id name gives identifier 0; a view that is missing or not shown sends
                // the search on to the next overlay.
                View view = overlay.findViewById(overlay.getResources().getIdentifier(name, "id", overlay.getContext().getPackageName()));
                if (view == null || !view.isShown()) {
                    continue;
                }
                System.out.println("slide: " + name);
                long time = SystemClock.uptimeMillis();
                // The events use the view's own coordinates and go straight to it: down just
                // inside the left padding at half height, a move to the right edge 300 ms later,
                // and up 50 ms after that.
                float y = view.getHeight() / 2f;
                view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1 + view.getPaddingLeft(), y, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_MOVE, view.getWidth(), y, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(time, time + 350, MotionEvent.ACTION_UP, view.getWidth(), y, 0));
                settle(2);
                // Only the first overlay showing that id is slid.
                return;
            }
            throw new IllegalStateException("no window over other apps shows " + name);
        }

        /** The first view on screen that is wanted, in the windows in front first. */
        private static View find(List<View> roots, Predicate<View> wanted) {
            // Roots are tried in order, so overlays win over the dialog or window behind them.
            for (View root : roots) {
                View found = find(root, wanted);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }

        private static View find(View view, Predicate<View> wanted) {
            // Invisible and gone views hide their whole subtree.
            if (view.getVisibility() != View.VISIBLE) {
                return null;
            }
            // A view that matches but lies outside the window's width is passed over, yet its
            // children are still searched.
            if (wanted.test(view) && onScreenAcross(view)) {
                return view;
            }
            // An open drawer covers the rest of its layout.
            if (view instanceof DrawerLayout) {
                // Only an open drawer is searched and its result returned even when null, so
                // content under the drawer can never match; children with NO_GRAVITY are the
                // layout's content, not drawers.
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View drawer = ((ViewGroup) view).getChildAt(i);
                    if (((DrawerLayout.LayoutParams) drawer.getLayoutParams()).gravity != Gravity.NO_GRAVITY
                            && ((DrawerLayout) view).isDrawerOpen(drawer)) {
                        return find(drawer, wanted);
                    }
                }
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View found = find(((ViewGroup) view).getChildAt(i), wanted);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        /** The view's id name (e.g. "llMoreDay"), for views that show no text of their own. */
        private static String idName(View view) {
            try {
                // Views with no id (0 or below) and ids without a resource entry, for which
                // getResourceEntryName throws, give null and so never match a step.
                return view.getId() <= 0 ? null : view.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                return null;
            }
        }

        /** Within the window's width: a person scrolls up and down to it, but a pager's other pages are off. */
        private static boolean onScreenAcross(View view) {
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            // With a 720-pixel window, a pager page at x 720 fails because 720 is not below 720,
            // one at x -720 fails because -720 + 720 is not above 0, and a tall list item far
            // below the fold still passes.
            return at[0] + view.getWidth() > 0 && at[0] < view.getRootView().getWidth();
        }

        /**
         * Runs the main looper while network answers and posted work come in: the device's clock moves on with the
         * time here, the services the app asked for run, and the front window draws its frames (slides, scrolls).
         */
        private static void settle(int seconds) throws InterruptedException {
            // The end time is computed in long. Each pass moves the looper 100 ms and sleeps 100
            // ms of real time, so the app's clock and network replies advance together; the
            // do-while makes even settle(0) run one pass.
            long end = System.currentTimeMillis() + seconds * 1000L;
            do {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // A toast prints once, when it is shown.
                List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
                // getShownToasts keeps every toast shown so far, so toastsPrinted indexes the
                // first one not yet printed; the text comes from the shadow's text field by
                // reflection.
                for (; toastsPrinted < toasts.size(); toastsPrinted++) {
                    System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsPrinted)), "text"));
                }
                startServices(RuntimeEnvironment.getApplication());
                // Nothing is drawn while the home screen is in front or before any activity
                // exists, and a window without a size is skipped.
                View window = home || stack.isEmpty() ? null : stack.peek().getWindow().getDecorView();
                if (window != null && window.getWidth() > 0 && window.getHeight() > 0) {
                    // The bitmap is reused between passes and reallocated only when the window's
                    // size changes; its pixels are never read.
                    if (frame == null || frame.getWidth() != window.getWidth() || frame.getHeight() != window.getHeight()) {
                        frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                    }
                    window.draw(new Canvas(frame));
                }
                Thread.sleep(100);
            } while (System.currentTimeMillis() < end);
        }

        /**
         * The buffer settle() draws the front window into on each pass.
         */
        private static Bitmap frame;
        /**
         * How many entries of the shown-toast list have printed; it only grows.
         */
        private static int toastsPrinted;

        /**
         * Walks the tree depth-first and prints each visible, non-blank TextView text, Buttons and
         * EditTexts included, trimmed with newlines made spaces; every level shares one indent, so
         * nesting does not show.
         */
        private static void printTexts(View view, String indent) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof WebView) {
                // A WebView prints the last URL it was asked to load, and its children are still
                // walked.
                System.out.println(indent + "web page: " + shadowOf((WebView) view).getLastLoadedUrl());
            }
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text != null && text.toString().trim().length() > 0) {
                    System.out.println(indent + text.toString().trim().replace('\n', ' '));
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printTexts(group.getChildAt(i), indent);
                }
            }
        }
    }
}
