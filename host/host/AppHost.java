package host;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import standin.StandinServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the Android host for the app on the JVM. It starts the stand-in server, points the app at it,
 * starts the manifest's launcher activity under Robolectric the way Android does, follows the activities it
 * starts, lets the main looper and the network settle, then prints the texts on the screen and writes a PNG of
 * the window to target/start.png. -Dhost.taps="Done,..." taps, in order, the visible views that show those texts (or
 * have those id names, e.g. llMoreDay), the way a person would, letting the app settle after each; a step "!ACTION"
 * has the system send that broadcast (e.g. "!android.intent.action.SCREEN_ON"), first starting the services the app
 * asked for, a step "~name" slides the view with that id in a window drawn over other apps from its left end to
 * its right end, and a step "@" has the alarms whose time has come go off, runs the services they start and prints
 * the posted notifications. When the app opens the screen for drawing over other apps, the person allows it. A
 * WebView prints the last URL it was asked to load. Not a test and no app logic.
 */
public class AppHost {

    public static void main(String[] args) throws Exception {
        StandinServer server = new StandinServer(0);
        server.start();
        // The device is where its network puts it, so its clock keeps that place's time zone.
        if (server.getIpTimeZone() != null) {
            TimeZone.setDefault(TimeZone.getTimeZone(server.getIpTimeZone()));
        }
        System.setProperty("weather.server", server.getBaseUrl());
        System.out.println("stand-in server: " + server.getBaseUrl());
        Result result = new JUnitCore().run(Request.method(Screen.class, "start"));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {

        @Test
        public void start() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
            List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(main, 0);
            if (launchers.isEmpty()) {
                throw new IllegalStateException("no launcher activity in the manifest");
            }
            String name = launchers.get(0).activityInfo.name;
            System.out.println("launcher: " + name);
            Activity activity = follow(start(new Intent(main).setClassName(context, name)));
            for (String text : System.getProperty("host.taps", "").split(",")) {
                if (text.trim().isEmpty()) {
                    continue;
                }
                if (text.trim().startsWith("!")) {
                    startServices(context);
                    System.out.println("broadcast: " + text.trim().substring(1));
                    context.sendBroadcast(new Intent(text.trim().substring(1)));
                    settle(2);
                    startServices(context);
                    printOverlays();
                    continue;
                }
                if (text.trim().equals("@")) {
                    fireDueAlarms(context);
                    continue;
                }
                if (text.trim().startsWith("~")) {
                    slide(text.trim().substring(1));
                    continue;
                }
                View view = find(activity.getWindow().getDecorView(), text.trim());
                if (view == null) {
                    throw new IllegalStateException("nothing on the screen shows " + text);
                }
                System.out.println("tap: " + text.trim());
                // The touch lands on the innermost clickable view under the finger.
                while (!view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                view.performClick();
                activity = follow(activity);
            }
            View window = activity.getWindow().getDecorView();
            System.out.println("screen: " + activity.getClass().getName());
            printTexts(window, "  ");
            printOverlays();
            window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                    Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("window: " + png.getAbsolutePath());
        }

        /** The activities started, the one on top last. */
        private static final Deque<Activity> stack = new ArrayDeque<>();

        /**
         * Settles, then starts each activity the current one starts, as Android would; an activity that finished
         * leaves the one below it on top. Returns the top one.
         */
        private static Activity follow(Activity activity) throws Exception {
            if (stack.isEmpty()) {
                stack.push(activity);
            }
            for (int i = 0; i < 10; i++) {
                settle(Integer.getInteger("host.settleSeconds", 8));
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null && Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(next.getAction())) {
                    System.out.println("allowed: drawing over other apps");
                    ShadowSettings.setCanDrawOverlays(true);
                    shadowOf(activity).receiveResult(next, Activity.RESULT_CANCELED, null);
                    continue;
                }
                if (next == null || next.getComponent() == null) {
                    break;
                }
                System.out.println("started: " + next.getComponent().getClassName());
                activity = start(next);
                stack.push(activity);
            }
            for (Iterator<Activity> it = stack.iterator(); it.hasNext(); ) {
                if (it.next().isFinishing() && stack.size() > 1) {
                    it.remove();
                }
            }
            if (stack.peek() != activity) {
                System.out.println("back to: " + stack.peek().getClass().getName());
            }
            return stack.peek();
        }

        private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

        /**
         * Stops the services the app asked Android to stop and starts those it asked to start, as Android would: a
         * service is created once and then only hears each further start.
         */
        @SuppressWarnings("unchecked")
        private static void startServices(Context context) throws Exception {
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
                    if (running == null || shadowOf(running.get()).isStoppedBySelf()) {
                        running = Robolectric.buildService((Class<? extends Service>) Class.forName(name), next).create();
                        services.put(name, running);
                    }
                    running.withIntent(next).startCommand(0, 1);
                } catch (Throwable t) {
                    System.out.println("  failed: " + t);
                }
                settle(2);
            }
        }

        /** The windows shown over other apps (system window types, not empty). */
        private static List<View> overlays() {
            ShadowWindowManagerImpl windowManager = Shadow.extract(
                    RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
            List<View> overlays = new ArrayList<>();
            for (View view : windowManager.getViews()) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if (params instanceof WindowManager.LayoutParams && params.width != 0 && params.height != 0
                        && ((WindowManager.LayoutParams) params).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) {
                    overlays.add(view);
                }
            }
            return overlays;
        }

        /** The alarms whose time has come go off as AlarmManager sends them; then the services they start run. */
        private static void fireDueAlarms(Context context) throws Exception {
            ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
            for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
                if (alarm.getTriggerAtMs() <= System.currentTimeMillis() && alarm.operation != null) {
                    System.out.println("alarm: " + shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
                    alarms.fireAlarm(alarm);
                }
            }
            settle(2);
            startServices(context);
            settle(4);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
                System.out.println("notification:" + (title == null ? "" : " " + title + " / "
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
                if (notification.contentView != null) {
                    printTexts(notification.contentView.apply(context, new FrameLayout(context)), "  ");
                }
            }
        }

        private static void printOverlays() {
            for (View overlay : overlays()) {
                System.out.println("window over other apps:");
                printTexts(overlay, "  ");
            }
        }

        /** Slides the view with that id, in a window over other apps, from its left end to its right end, as a finger would. */
        private static void slide(String name) throws Exception {
            for (View overlay : overlays()) {
                View view = overlay.findViewById(overlay.getResources().getIdentifier(name, "id", overlay.getContext().getPackageName()));
                if (view == null || !view.isShown()) {
                    continue;
                }
                System.out.println("slide: " + name);
                long time = SystemClock.uptimeMillis();
                float y = view.getHeight() / 2f;
                view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1 + view.getPaddingLeft(), y, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_MOVE, view.getWidth(), y, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(time, time + 350, MotionEvent.ACTION_UP, view.getWidth(), y, 0));
                settle(2);
                return;
            }
            throw new IllegalStateException("no window over other apps shows " + name);
        }

        private static View find(View view, String text) {
            if (view.getVisibility() != View.VISIBLE) {
                return null;
            }
            if ((view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())
                    || text.equals(idName(view))) && onScreenAcross(view)) {
                return view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View found = find(((ViewGroup) view).getChildAt(i), text);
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
                return view.getId() <= 0 ? null : view.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                return null;
            }
        }

        /** Within the window's width: a person scrolls up and down to it, but a pager's other pages are off. */
        private static boolean onScreenAcross(View view) {
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            return at[0] + view.getWidth() > 0 && at[0] < view.getRootView().getWidth();
        }

        @SuppressWarnings("unchecked")
        private static Activity start(Intent intent) throws Exception {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        }

        /** Runs the main looper while network answers and posted work come in. */
        private static void settle(int seconds) throws InterruptedException {
            long end = System.currentTimeMillis() + seconds * 1000L;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }

        private static void printTexts(View view, String indent) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof WebView) {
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
