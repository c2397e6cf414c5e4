/*
 * Keeps per-widget state in two places. A JSON object in preferences maps each widget id to the
 * address key and list position it shows. Static in-process collections mark which widgets and
 * address keys are being refreshed. The JSON is rewritten whole on each save and read back with
 * fallbacks, "" for the key and -1 for the position, when an entry is missing or the stored text
 * cannot be parsed. The class also holds the single receiver for minute ticks and locale changes.
 */
package com.sky.forecast.weather.radar.widget;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.receivers.WatchReceiver;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetCache {

    private static Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
    /**
     * An empty value means the widget is not refreshing; any other value is the address key whose
     * refresh it waits on.
     */
    private static Map<Integer, String> addressIdByWidget = new HashMap<Integer, String>(); // <AppWidgetID, addressId>
    /**
     * Shared with the widget provider, which skips starting a refresh for a key listed here and
     * removes the key when the user asks for a manual refresh.
     */
    public static List<String> refreshingAddressIds = new ArrayList<>();
    private static WatchReceiver watchReceiver;

    /**
     * False both for widgets never marked and for widgets reset to "" by clearWidgetByAddress.
     */
    public static boolean isRefreshing(int widgetId) {
        if (addressIdByWidget.containsKey(widgetId)) {
            String addressId = addressIdByWidget.get(widgetId);
            if (!addressId.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every widget refreshing this id is reset. Replacing the value of an existing key does not
     * break the iteration.
     */
    public static void clearWidgetByAddress(String addressId) {
        Iterator<Map.Entry<Integer, String>> it = addressIdByWidget.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, String> entry = it.next();
            int appWidgetId = entry.getKey();
            String entryAddressId = entry.getValue();
            if (entryAddressId.equals(addressId)) {
                addressIdByWidget.put(appWidgetId, "");
            }
        }
    }

    public static void setWidgetAddress(int widgetId, String addressId) {
        addressIdByWidget.put(widgetId, addressId);
    }

    /**
     * The getters read empty preference text as "{}", so afterwards every widget reads "" and -1.
     * If the save throws, both maps keep their contents.
     */
    public static void clearAll(Context context) {
        try {
            PreferenceHelper.saveWidgetAddressJson(context, "");
            bitmapCache.clear();
            addressIdByWidget.clear();
        } catch (Exception e) {
        }
    }

    /**
     * Read-modify-write of the whole object: entries of other widgets are kept and only this
     * widget's entry is replaced. Saving key k at position 1 for widget 9 into {"7":{...}} gives
     * {"7":{...},"9":{"address_id":"k","address_position":1}}. Any failure drops the save
     * silently.
     */
    public static void saveWidgetAddress(Context context, int widgetId, String addressId, int position) {
        try {
            String jsonDataString = PreferenceHelper.getWidgetAddressJson(context);
            if (jsonDataString.isEmpty()) {
                jsonDataString = "{}";
            }
            JSONObject jsonObject = new JSONObject(jsonDataString);

            JSONObject jsonSubObject = new JSONObject();
            jsonSubObject.put("address_id", addressId);
            jsonSubObject.put("address_position", position);
            jsonObject.put(String.valueOf(widgetId), jsonSubObject);

            PreferenceHelper.saveWidgetAddressJson(context, jsonObject.toString());
        } catch (Exception e) {
        }
    }

    public static String getWidgetAddress(Context context, int widgetId) {
        String result = "";
        try {

            String jsonDataString = PreferenceHelper.getWidgetAddressJson(context);
            if (jsonDataString.isEmpty()) {
                jsonDataString = "{}";
            }
            JSONObject jsonObject = new JSONObject(jsonDataString);
            result = jsonObject.getJSONObject(String.valueOf(widgetId)).getString("address_id");

        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return result;
    }

    /**
     * Returns -1 for a missing entry, a missing field or unreadable JSON, and callers cannot tell
     * these cases apart.
     */
    public static int getWidgetPosition(Context context, int widgetId) {
        int result = -1;
        try {

            String jsonDataString = PreferenceHelper.getWidgetAddressJson(context);
            if (jsonDataString.isEmpty()) {
                jsonDataString = "{}";
            }
            JSONObject jsonObject = new JSONObject(jsonDataString);
            result = jsonObject.getJSONObject(String.valueOf(widgetId)).getInt("address_position");

        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Listens for the once-a-minute time tick and for locale changes. The instance is kept so
     * unregisterWatchReceiver can pass the same object.
     */
    public static void registerWatchReceiver(Context context) {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
            intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
            watchReceiver = new WatchReceiver();
            context.registerReceiver(watchReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void unregisterWatchReceiver(Context context) {
        try {
            // Unregister the instance that was registered, not a new one
            if (watchReceiver != null) {
                context.unregisterReceiver(watchReceiver);
                // Clearing the field makes a second unregister call do nothing instead of reaching
                // the platform again.
                watchReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
