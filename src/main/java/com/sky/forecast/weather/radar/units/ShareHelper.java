/*
 * Builds ACTION_SEND and ACTION_VIEW intents around the store's app and web addresses. openStore
 * tries the market scheme first and falls back to the web address when no activity handles it.
 * Whenever the context is not an activity, FLAG_ACTIVITY_NEW_TASK is added, which the platform
 * requires when starting an activity from such a context.
 */
package com.sky.forecast.weather.radar.units;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.urapps.weather.forecast.apps.free.R;

/**
 * Sharing the app and opening store pages. A store page opens in the store app, or in the
 * browser where no store app is installed.
 */
public class ShareHelper {
    private static final String MARKET_URI = "market://";
    private static final String STORE_WEB_URI = "https://play.google.com/store/";

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        // The shared text is the web address, so people without the store app can still open it.
        intent.putExtra(Intent.EXTRA_TEXT, STORE_WEB_URI + "apps/details?id=" + context.getPackageName());
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.app_name));
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * This app's store page, where it can be rated.
     */
    public static void openAppPage(Context context) {
        openStore(context, "details?id=" + context.getPackageName());
    }

    /**
     * The paid edition's store page: this package with ".pro" in place of ".free".
     */
    public static void openOtherAppPage(Context context) {
        // For example, a package x.y.free becomes x.y.pro. replace changes every occurrence of
        // ".free", not only the last one.
        openStore(context, "details?id=" + context.getPackageName().replace(".free", ".pro"));
    }

    /**
     * Store search for the apps under this app's publisher namespace (the first two parts of the
     * package name).
     */
    public static void openMoreApps(Context context) {
        String[] parts = context.getPackageName().split("\\.");
        // For example, package a.b.c searches for "a.b"; a package name without a dot is used
        // whole.
        String namespace = parts.length > 1 ? parts[0] + "." + parts[1] : context.getPackageName();
        openStore(context, "search?q=" + namespace);
    }

    private static void openStore(Context context, String path) {
        try {
            startView(context, MARKET_URI + path);
        } catch (ActivityNotFoundException e) {
            try {
                // On the web, details paths need an "apps/" prefix and search paths do not, so
                // "details?id=x" becomes "apps/details?id=x" after the store prefix.
                startView(context, STORE_WEB_URI + (path.startsWith("details") ? "apps/" : "") + path);
            } catch (ActivityNotFoundException ex) {
                // When neither address has a handler, the call only logs the error and nothing
                // opens.
                ex.printStackTrace();
            }
        }
    }

    private static void startView(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
