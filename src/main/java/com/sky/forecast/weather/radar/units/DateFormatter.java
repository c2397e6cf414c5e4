/*
 * Every public method comes down to the private format, which builds a new SimpleDateFormat on
 * each call, so no formatter instance is shared between calls. The methods differ only in the time
 * source (a given time or now), the zone (a fixed offset or the device zone) and the pattern
 * (given, or the best pattern for a skeleton in the context's locale).
 */
package com.sky.forecast.weather.radar.units;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Date and time texts. Offsets are milliseconds east of UTC, the place's offset taken from the
 * forecast, so times read as local time at the place.
 */
public class DateFormatter {

    /**
     * Formats a time in milliseconds at the given offset, e.g. "HH:mm" or "hh:mm a".
     */
    public static String formatWithOffset(long timeMillis, int offsetMillis, String pattern) {
        // A SimpleTimeZone with a fixed raw offset has no daylight saving. For example, offset
        // 3600000 formats time 0 as 01:00 all year round.
        return format(timeMillis, new SimpleTimeZone(offsetMillis, "GMT"), pattern, Locale.getDefault());
    }

    /**
     * As formatWithOffset, in the language of the context.
     */
    public static String formatWithLocale(long timeMillis, int offsetMillis, String pattern, Context context) {
        // This differs from formatWithOffset only in the locale: the context's configuration
        // locale instead of Locale.getDefault, which changes month and day names and AM/PM
        // markers.
        return format(timeMillis, new SimpleTimeZone(offsetMillis, "GMT"), pattern, getLocale(context));
    }

    /**
     * The current time at the given offset.
     */
    public static String formatNow(int offsetMillis, String pattern) {
        return formatWithOffset(System.currentTimeMillis(), offsetMillis, pattern);
    }

    /**
     * Day and month, in the order of the context's language, e.g. "May 12" or "12 May".
     */
    public static String formatDate(long timeMillis, int offsetMillis, Context context) {
        // getBestDateTimePattern turns the skeleton into the locale's own order and punctuation,
        // so callers pass the same skeleton letters for every language.
        return format(timeMillis, new SimpleTimeZone(offsetMillis, "GMT"), bestPattern(context, "dMMM"), getLocale(context));
    }

    /**
     * Full date, e.g. "May 12, 2024".
     */
    public static String formatLongDate(long timeMillis, int offsetMillis, Context context) {
        return format(timeMillis, new SimpleTimeZone(offsetMillis, "GMT"), bestPattern(context, "dMMMMyyyy"), getLocale(context));
    }

    /**
     * Week day and date now at the given offset, e.g. "Mon, May 12".
     */
    public static String formatDayAndDate(Context context, int offsetMillis) {
        return format(System.currentTimeMillis(), new SimpleTimeZone(offsetMillis, "GMT"), bestPattern(context, "EEEdMMM"), getLocale(context));
    }

    /**
     * The current time on the device's clock, e.g. "EEE" gives the week day.
     */
    public static String formatCurrentWithPattern(Context context, String pattern) {
        // Unlike the offset methods, these use the device's current zone, so they show the
        // device's date, which can differ from the place's date.
        return format(System.currentTimeMillis(), TimeZone.getDefault(), pattern, getLocale(context));
    }

    /**
     * Today's day and month on the device's clock.
     */
    public static String formatCurrentDate(Context context) {
        return format(System.currentTimeMillis(), TimeZone.getDefault(), bestPattern(context, "dMMM"), getLocale(context));
    }

    private static String format(long timeMillis, TimeZone timeZone, String pattern, Locale locale) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(timeZone);
        return format.format(new Date(timeMillis));
    }

    private static String bestPattern(Context context, String skeleton) {
        return android.text.format.DateFormat.getBestDateTimePattern(getLocale(context), skeleton);
    }

    private static Locale getLocale(Context context) {
        // Reading the locale from the context's resources instead of Locale.getDefault makes the
        // texts follow that context's configuration.
        return context.getResources().getConfiguration().locale;
    }
}
