/*
 * Static helpers with no shared state, except the single loading dialog kept in a static field
 * between showLoading and hideLoading. Server traffic goes through encodeParams for requests, then
 * decodeResponse and parseWeatherEntity for answers. buildLocationKey makes the lat,lng text used
 * as the id of stored weather, widgets and addresses. Unit conversions start from the server's
 * values, and the formatters apply the stored unit settings. The remaining methods wrap platform
 * services: alarms, widgets, overlay permission, connectivity and the forecast event bus.
 */
package com.sky.forecast.weather.radar.units;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.sky.forecast.weather.radar.dailynoti.ScreenStatusReceiver;
import com.sky.forecast.weather.radar.dailynoti.WeatherNewsHelper;
import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.sky.forecast.weather.radar.datamodel.weather.WeatherEntity;
import com.sky.forecast.weather.radar.db.ApplicationModules;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.forecast.tracking.ForecastEventBus;
import com.sky.forecast.weather.radar.services.LockAct;
import com.sky.forecast.weather.radar.widget.KWidgetProvider;
import com.sky.forecast.weather.radar.widget.NewWidgetProviderTrans;
import com.sky.forecast.weather.radar.widget.WidgetProvider;
import com.sky.forecast.weather.radar.widget.WidgetProviderTrans;
import com.urapps.weather.forecast.apps.free.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens, services and widgets: the server protocol, unit
 * conversions, formatting, weather icons and backgrounds, stored settings and a few system checks.
 * Values from the server are in Fahrenheit, mph, inches and hPa.
 */
public class WeatherUtils {

    private static final int REQUEST_CODE_LOCK_SCREEN_PERMISSION = 1102;
    /**
     * PendingIntents match on request code and the intent's component, not on extras, so this code
     * must stay equal to the one used when cancelling, or the alarm cannot be found.
     */
    private static final int REQUEST_CODE_WEATHER_NEWS_ALARM = 1;
    private static final int WEATHER_NEWS_HOUR = 7;

    /**
     * Being static, the field keeps the dialog and the context it was built with until hideLoading
     * sets it to null.
     */
    private static MaterialDialog loadingDialog;

    // ------------------------------------------------------------------ server protocol

    /**
     * URL-safe Base64 (with padding) of the UTF-8 bytes, sent as the "param" value.
     */
    public static String encodeParams(String params) {
        // The URL-safe alphabet uses - and _ in place of + and /, and padding is kept; for example
        // "a" encodes to "YQ==".
        return Base64.getUrlEncoder().encodeToString(params.getBytes(StandardCharsets.UTF_8));
    }

    public static String encodeQuery(String query) {
        try {
            // UTF-8 is a charset every Java runtime must support, so the checked exception cannot
            // occur and is rethrown unchecked. Spaces become +, so "new york" gives "new+york".
            return URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Answers come URL-safe Base64 encoded. Text that is not Base64 is returned unchanged.
     */
    public static String decodeResponse(String response) {
        if (response == null) {
            return null;
        }
        try {
            // trim removes surrounding whitespace or a trailing newline, which the decoder would
            // otherwise reject as characters outside the alphabet.
            return new String(Base64.getUrlDecoder().decode(response.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // The decoder throws IllegalArgumentException on characters outside the alphabet or on
            // bad padding, so plain JSON starting with { passes through. Text made only of
            // alphabet characters with a valid length is still decoded.
            return response;
        }
    }

    /**
     * Null when the text is not a weather answer.
     */
    public static WeatherEntity parseWeatherEntity(String json) {
        try {
            // Catching every exception turns malformed JSON into null; Gson also returns null for
            // null or empty text, so callers only need a null check.
            return new Gson().fromJson(json, WeatherEntity.class);
        } catch (Exception e) {
            return null;
        }
    }

    public static String readAsset(Context context, String name) {
        try {
            InputStream in = context.getAssets().open(name);
            try {
                // The whole asset is gathered as bytes and decoded as UTF-8 once at the end, so
                // multi-byte characters split across 8 KB reads are not broken.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A missing or unreadable asset is logged and gives empty text instead of an
            // exception.
            return "";
        }
    }

    // ------------------------------------------------------------------ keys

    /**
     * The key weather and widgets are stored under: "lat,lng" as plain double text, e.g.
     * "10.5,106.0", the same text built by hand elsewhere.
     */
    public static String buildLocationKey(double latitude, double longitude) {
        // Double concatenation uses Double.toString, so 10 prints as "10.0" and very small values
        // switch to exponent form, such as 1.0E-4. Keys built elsewhere must use the same
        // conversion to match.
        return latitude + "," + longitude;
    }

    /**
     * Searches are saved and looked up under the trimmed, lower-cased query.
     */
    public static String toSearchKey(String query) {
        // Locale.US keeps lower-casing independent of the device language; under a Turkish locale,
        // "I" would become a dotless i and lookups would miss.
        return query.trim().toLowerCase(Locale.US);
    }

    /**
     * The shown address whose location key is the given id, or null.
     */
    public static Address getAddressById(Context context, String addressId) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        // A linear search that rebuilds each address's key. Addresses without geometry or location
        // are skipped, and the first match wins when two share a key.
        for (Address address : addresses) {
            if (address.getGeometry() != null && address.getGeometry().getLocation() != null
                    && buildLocationKey(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng()).equals(addressId)) {
                return address;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ units

    public static double convertFahrenheitToCelsius(double fahrenheit) {
        // For example, 50 °F gives (50 - 32) * 5 / 9 = 10 °C; the subtraction yields a double, so
        // the integer literals cause no truncation.
        return (fahrenheit - 32) * 5 / 9;
    }

    public static double convertMphToKmh(double mph) {
        // 1.609344 km per mile, so 10 mph is about 16.09 km/h.
        return mph * 1.609344;
    }

    public static double convertMphToMs(double mph) {
        // 0.44704 m/s per mph, so 10 mph is about 4.47 m/s.
        return mph * 0.44704;
    }

    public static double convertInchToMm(double inch) {
        // 25.4 mm per inch, so 0.5 in is 12.7 mm.
        return inch * 25.4;
    }

    /**
     * hPa to mmHg, rounded to whole millimetres for display.
     */
    public static long convertToMmHg(double hPa) {
        // For example, 1013.25 hPa times 0.750062 is about 760.0003, shown as 760.
        return Math.round(hPa * 0.750062);
    }

    /**
     * hPa to atmospheres, rounded to two decimals for display.
     */
    public static double convertToAtm(double hPa) {
        // Scaling by 100 before rounding and dividing after keeps two decimals. For example, 1000
        // hPa gives 0.98692, which becomes 98.69, rounds to 99, and ends as 0.99.
        return Math.round(hPa / 1013.25 * 100) / 100.0;
    }

    /**
     * One mbar is one hPa; rounded to whole mbar for display.
     */
    public static long convertToMbar(double hPa) {
        return Math.round(hPa);
    }

    /**
     * Values from 1 to 9 get a leading zero, e.g. 7 shows "07".
     */
    public static String formatTemperature(long temperature) {
        // Only 1 to 9 are padded: 0 stays "0" and negatives such as -5 stay "-5".
        if (temperature > 0 && temperature < 10) {
            return "0" + temperature;
        }
        return String.valueOf(temperature);
    }

    /**
     * Speed given in mph, shown in the unit of key_wind_speed_unit: 0 km/h, 1 mph, any other m/s.
     */
    public static String formatWindSpeed(Context context, double mph) {
        // The setting defaults to 0, so speeds show in km/h until a choice is saved. For example,
        // 10 mph shows as 16 km/h, 10 mph or 4 m/s.
        int unit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
        if (unit == 0) {
            return Math.round(convertMphToKmh(mph)) + " " + context.getString(R.string.distance_km);
        } else if (unit == 1) {
            return Math.round(mph) + " " + context.getString(R.string.MPH);
        }
        return Math.round(convertMphToMs(mph)) + " " + context.getString(R.string.distance_mpers);
    }

    /**
     * Compass point the wind comes from, in eight sectors: 0 degrees is "N", 90 is "E".
     */
    public static String formatWindDirection(double bearing, Context context) {
        String[] points = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // The double modulo first maps negative bearings into 0..360 (-90 becomes 270). Dividing
        // by 45 and rounding picks the nearest point, so 100 gives 2, which is "E". The final % 8
        // folds 337.5 and above back to "N". The context is not used.
        int sector = (int) Math.round(((bearing % 360) + 360) % 360 / 45.0) % 8;
        return points[sector];
    }

    /**
     * Rotation in degrees for a wind arrow: the bearing is where the wind comes from, the arrow
     * points where it blows to.
     */
    public static float getWindDirectionIcon(double bearing, Context context) {
        // Adding 180 turns the from-bearing into the to-direction, and the double modulo keeps the
        // result in 0..360. For example, wind from 270 gives 90, and -30 gives 150.
        return (float) ((((bearing + 180) % 360) + 360) % 360);
    }

    /**
     * Label of a unit of the Precipitation, WindSpeed or Pressure settings.
     */
    public static String getUnitName(Context context, Enum<?> unit) {
        // This matches on the enum constant's name rather than its type, so any enum using these
        // names works, and an unknown name is shown as the name itself. Knot, Fts and inHg use
        // fixed texts rather than string resources.
        switch (unit.name()) {
            case "mm":
                return context.getString(R.string.mm_str);
            case "in":
                return context.getString(R.string.inch_str);
            case "Mph":
                return context.getString(R.string.MPH);
            case "Kmh":
                return context.getString(R.string.distance_km);
            case "Ms":
                return context.getString(R.string.distance_mpers);
            case "Knot":
                return "kn";
            case "Fts":
                return "ft/s";
            case "mmHg":
                return context.getString(R.string.mmhg_str);
            case "inHg":
                return "inHg";
            case "hPa":
                return context.getString(R.string.hpa_str);
            case "mbar":
                return context.getString(R.string.mbar_str);
            default:
                return unit.name();
        }
    }

    public static boolean isPrecipTypeEmpty(Context context, String precipType) {
        // Whitespace-only text counts as empty, which is what getPrecipTypeName relies on before
        // its substring.
        return precipType == null || precipType.trim().isEmpty();
    }

    /**
     * The forecast's precipitation type ("rain", "snow", "sleet") with a capital first letter.
     */
    public static String getPrecipTypeName(Context context, String precipType) {
        // Precondition: the text must contain a non-space character, because substring(0, 1)
        // throws on empty text; for example, "rain" becomes "Rain".
        String type = precipType.trim();
        return type.substring(0, 1).toUpperCase(Locale.getDefault()) + type.substring(1);
    }

    /**
     * The forecast texts come in the language the app shows, so they are used as given; a missing
     * summary shows as empty text.
     */
    public static String getLocalizedSummary(String summary, Context context) {
        return summary == null ? "" : summary;
    }

    // ------------------------------------------------------------------ time

    /**
     * Time in the device's time zone.
     */
    public static String formatTime(long timeMillis, String pattern) {
        // Uses the device's zone and default locale; the place's own time goes through formatDate
        // or DateFormatter instead.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMillis));
    }

    /**
     * Time in the named time zone of the place, e.g. "Europe/Paris".
     */
    public static String formatDate(long timeMillis, String timeZone, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // TimeZone.getTimeZone falls back to GMT for an unknown id instead of failing, so a bad
        // zone name shows UTC times.
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        return format.format(new Date(timeMillis));
    }

    /**
     * Week day and date of a time in seconds in the place's named time zone, e.g. "Mon, May 12".
     */
    public static String formatDayDate(long timeSeconds, String timeZone, Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String pattern = android.text.format.DateFormat.getBestDateTimePattern(locale, "EEEdMMM");
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        // The forecast gives seconds. Multiplying by 1000L does the arithmetic in long, which
        // gives the milliseconds Date expects without int overflow.
        return format.format(new Date(timeSeconds * 1000L));
    }

    // ------------------------------------------------------------------ icons and backgrounds

    /**
     * Icon for a forecast icon name; an unknown or empty name gets the partly cloudy day icon.
     */
    public static int getWeatherIconRes(String icon) {
        // A switch on a null String throws NullPointerException, so null is mapped to an empty
        // string first and falls to the default.
        switch (icon == null ? "" : icon) {
            case "clear-day":
                return R.drawable.ic_w_clear_day;
            case "clear-night":
                return R.drawable.ic_w_clear_night;
            case "rain":
                return R.drawable.ic_w_rain;
            case "snow":
                return R.drawable.ic_w_snow;
            case "sleet":
                return R.drawable.ic_w_sleet;
            case "wind":
                return R.drawable.ic_w_wind;
            case "fog":
                return R.drawable.ic_w_fog;
            case "cloudy":
                return R.drawable.ic_w_cloudy;
            case "partly-cloudy-night":
                return R.drawable.ic_w_partly_cloudy_night;
            default:
                return R.drawable.ic_w_partly_cloudy_day;
        }
    }

    /**
     * Background for a forecast icon name; an unknown or empty name gets the partly cloudy day
     * background, the one the widgets show before any weather is loaded.
     */
    public static int getBackgroundResource(String icon) {
        // Same null handling and names as getWeatherIconRes; "partly-cloudy-day" falls to the
        // default, just as unknown names do.
        switch (icon == null ? "" : icon) {
            case "clear-day":
                return R.drawable.bg_w_clear_day;
            case "clear-night":
                return R.drawable.bg_w_clear_night;
            case "rain":
                return R.drawable.bg_w_rain;
            case "snow":
                return R.drawable.bg_w_snow;
            case "sleet":
                return R.drawable.bg_w_sleet;
            case "wind":
                return R.drawable.bg_w_wind;
            case "fog":
                return R.drawable.bg_w_fog;
            case "cloudy":
                return R.drawable.bg_w_cloudy;
            case "partly-cloudy-night":
                return R.drawable.bg_w_partly_cloudy_night;
            default:
                return R.drawable.partly_cloudy_day_widget_bg;
        }
    }

    // ------------------------------------------------------------------ settings

    public static boolean isFahrenheit(Context context) {
        // The flag is stored as text. parseBoolean ignores case and treats anything except "true",
        // including null, as false, so Celsius is the default.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    public static boolean is12HourFormat(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }

    /**
     * Right-to-left layouts put the degree sign before the number.
     */
    public static boolean isDegreeSignFirst(Context context) {
        // The layout direction follows the context's configuration locale, so Arabic or Hebrew
        // give right-to-left.
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Day summaries on the home page; on unless switched off.
     */
    public static boolean isSummaryEnabled(Context context) {
        // The default applies only while no value has been saved under the key.
        return new PreferenceHelper().getBooleanSPR("KEY_SHOW_SUMMARY", context, true);
    }

    /**
     * Full address texts for detected places; off unless switched on, so the short form is used.
     */
    public static boolean isFullAddressEnabled(Context context) {
        return new PreferenceHelper().getBooleanSPR("KEY_FULL_ADDRESS", context, false);
    }

    // ------------------------------------------------------------------ system

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // No active network, or one that is still connecting, counts as offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when GPS or network location is switched on.
     */
    public static boolean isLocationOn(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough, matching the fine-or-coarse rule in
        // PermissionHelper.hasLocationPermission.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares fully qualified class names against every running service the system reports;
        // Integer.MAX_VALUE puts no limit on the list length.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a process of the package runs in the foreground.
     */
    public static boolean isAppRunning(Context context, String packageName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // getRunningAppProcesses returns null when nothing qualifies, and that is treated as not
        // running.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // The process name equals the package name only for the app's default process, and
            // only foreground importance counts, so a background process returns false.
            if (packageName.equals(process.processName)
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * The lock screen and the weather news draw over other apps. Before Android M that needs no
     * runtime grant.
     */
    public static boolean hasLockScreenPermission(Context context) {
        // Settings.canDrawOverlays exists only from API 23, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /**
     * Opens the system screen for drawing over other apps; the activity hears the result under
     * request code 1102.
     */
    public static void requestLockScreenPermission(Activity activity) {
        // Below M nothing is started, so no result comes back to onActivityResult there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, REQUEST_CODE_LOCK_SCREEN_PERMISSION);
        }
    }

    public static void hideLockScreen(Context context) {
        // stopService returns false without error when LockAct is not running, so this can be
        // called at any time.
        context.stopService(new Intent(context, LockAct.class));
    }

    /**
     * Daily alarm at 7:00 that shows the weather news. Request code 1 and the receiver are the
     * ones WeatherNewsHelper cancels.
     */
    public static void scheduleWeatherNewsAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intentAlarm = new Intent(context, ScreenStatusReceiver.class);
        intentAlarm.putExtra("seAlarmClock", "weather_news");
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and refreshes its extras, and
        // setRepeating with the same PendingIntent replaces the earlier alarm. Calling this again
        // therefore never adds a second alarm.
        PendingIntent broadcastAlarm = PendingIntent.getBroadcast(context, REQUEST_CODE_WEATHER_NEWS_ALARM, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, WEATHER_NEWS_HOUR);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // If 7:00 today has already passed, or is this exact moment, the first run moves to
        // tomorrow so the alarm does not fire at once; at 9:30, for example, the first run is 7:00
        // tomorrow.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // RTC_WAKEUP wakes the device at wall-clock time; from API 19, repeating alarms are
        // inexact and the system may shift delivery.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, broadcastAlarm);
    }

    /**
     * The weather news is on by default, so its alarm is set up on the first launch.
     */
    public static void onFirstLaunch(Context context) {
        // With the news setting off, no alarm is created.
        if (WeatherNewsHelper.isNewsEnabled(context)) {
            scheduleWeatherNewsAlarm(context);
        }
    }

    /**
     * Drops the cached weather, so the refresh that follows asks the server, and redraws the
     * widgets.
     */
    public static void clearWeatherCache(Context context) {
        // The cache is cleared before the widgets are told to redraw, so they redraw without the
        // old weather.
        ApplicationModules.getInstants().clearWeatherData(context);
        updateWidgets(context);
    }

    /**
     * Asks every widget of the app to redraw.
     */
    public static void updateWidgets(Context context) {
        // Each widget kind is a separate provider with its own ids, and a provider class missing
        // from this list never gets these updates.
        Class<?>[] providers = {WidgetProvider.class, WidgetProviderTrans.class, NewWidgetProviderTrans.class, KWidgetProvider.class};
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (Class<?> provider : providers) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
            // Providers with no placed widget are skipped, so no broadcast goes out with an empty
            // id list.
            if (ids != null && ids.length > 0) {
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                // setClass makes the broadcast explicit, so only that provider receives it.
                intent.setClass(context, provider);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Tells the open forecast screens that new weather was stored. Safe from any thread: they
     * are called back on the main thread.
     */
    public static void notifyWeatherUpdated(Context context) {
        ForecastEventBus.postForecastUpdated();
    }

    /**
     * Tells the open forecast screens that the location or the address list changed.
     */
    public static void notifyLocationUpdated(Context context) {
        ForecastEventBus.postLocationChanged();
    }

    /**
     * An active screen is kept on; an inactive one lets the display sleep again.
     */
    public static void setScreenActive(Activity activity, boolean active) {
        if (active) {
            // FLAG_KEEP_SCREEN_ON works only while this window is visible; clearing it hands
            // control back to the normal display timeout.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * The radar page keeps its state in cookies.
     */
    public static void prepareRadar(Context context) {
        // CookieManager is process-wide, so this applies to every WebView in the app, not only the
        // radar one.
        CookieManager.getInstance().setAcceptCookie(true);
    }

    // ------------------------------------------------------------------ views

    public static MaterialDialog buildLoadingDialog(Context context) {
        // Unlike showLoading, this dialog is neither shown nor stored in loadingDialog, so the
        // caller shows and dismisses it. It shows an indeterminate spinner, and back or outside
        // taps do not close it.
        return new MaterialDialog.Builder(context)
                .content(R.string.alert_loading_data)
                .progress(true, 0)
                .cancelable(false)
                .build();
    }

    /**
     * One loading dialog at a time; a new one replaces the one showing.
     */
    public static void showLoading(Context context, String message) {
        // Dismissing the previous dialog first means the static field always points to the only
        // loading dialog on screen.
        hideLoading();
        loadingDialog = new MaterialDialog.Builder(context)
                .content(message)
                .progress(true, 0)
                .cancelable(false)
                .build();
        loadingDialog.show();
    }

    public static void hideLoading() {
        if (loadingDialog != null) {
            // dismiss can throw once the dialog's window is gone, for example after its activity
            // finished; the error is logged and the field is cleared anyway.
            try {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            loadingDialog = null;
        }
    }

    /**
     * Sizes a dialog's content in percent of the screen; a negative percent leaves that side as it
     * is.
     */
    public static void setDialogSize(Context context, View view, int widthPercent, int heightPercent) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // These set minimum sizes, so content larger than the percentage still grows. For example,
        // 80 on a screen 1080 pixels wide gives 864 px. A percent of zero is skipped just like a
        // negative one.
        if (widthPercent > 0) {
            view.setMinimumWidth(metrics.widthPixels * widthPercent / 100);
        }
        if (heightPercent > 0) {
            view.setMinimumHeight(metrics.heightPixels * heightPercent / 100);
        }
    }

    /**
     * Shows a plain colour in place of the image.
     */
    public static void applyTint(Context context, int colorRes, ImageView view) {
        // The colour drawable replaces the current image, so the earlier picture is no longer
        // shown.
        view.setImageDrawable(new ColorDrawable(ContextCompat.getColor(context, colorRes)));
    }
}
