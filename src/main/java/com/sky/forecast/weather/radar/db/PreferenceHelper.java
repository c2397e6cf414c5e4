package com.sky.forecast.weather.radar.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.sky.forecast.weather.radar.internet.BaseApplication;

import java.lang.reflect.Type;

/**
 * Typed access to the app's SharedPreferences file. Booleans are kept as the strings "true" and
 * "false", so a flag saved with saveBooleanSPR reads back through getStringKey and a "true" saved
 * with saveStringSPR reads back through getBooleanSPR. Objects are kept as Gson JSON text.
 */
public class PreferenceHelper {
    private static final String PREFS_NAME = "com.sky.forecast.weather.radar.PREFERENCES";
    private static final String KEY_API_KEY_FIND_LOCATION = "KEY_API_KEY_FIND_LOCATION";
    private static final String KEY_RADAR_TYPE = "KEY_RADAR_TYPE";
    private static final String KEY_WEATHER_DATA_CUR_ALL_CHANGE = "KEY_WEATHER_DATA_CUR_ALL_CHANGE";
    private static final String KEY_WIDGET_ID_UPDATE_DATE = "KEY_WIDGET_ID_UPDATE_DATE";

    private static SharedPreferences getPreferences(Context context) {
        if (context == null) {
            context = BaseApplication.getInstance();
        }
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void saveStringSPR(String key, String value, Context context) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public static String getStringKey(String key, Context context) {
        return getPreferences(context).getString(key, null);
    }

    public static void saveIntSPR(String key, int value, Context context) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static int getIntSPR(String key, Context context) {
        return getIntSPR(key, context, 0);
    }

    public static int getIntSPR(String key, Context context, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public void saveBooleanSPR(String key, boolean value, Context context) {
        saveStringSPR(key, String.valueOf(value), context);
    }

    public boolean getBooleanSPR(String key, Context context) {
        return getBooleanSPR(key, context, false);
    }

    public boolean getBooleanSPR(String key, Context context, boolean defaultValue) {
        String value = getStringKey(key, context);
        if (value == null) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value);
    }

    public static void saveObjectSPR(Object object, String key, Context context) {
        saveStringSPR(key, new Gson().toJson(object), context);
    }

    /**
     * Returns null when nothing is stored under the key or the stored text does not fit the type.
     */
    public static Object getObjectSPR(String key, Type type, Context context) {
        String json = getStringKey(key, context);
        if (json == null) {
            return null;
        }
        try {
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The key of the IP-location service; "" until one has been fetched.
     */
    public static String getApiKeyFindLocation(Context context) {
        return getPreferences(context).getString(KEY_API_KEY_FIND_LOCATION, "");
    }

    public static void saveApiKeyFindLocation(Context context, String apiKey) {
        getPreferences(context).edit().putString(KEY_API_KEY_FIND_LOCATION, apiKey).apply();
    }

    /**
     * The radar type chosen on the radar screen, also used by the home screen radar; "" until one
     * has been chosen.
     */
    public static String getRadarType(Context context) {
        return getPreferences(context).getString(KEY_RADAR_TYPE, "");
    }

    public static void setRadarType(Context context, String radarType) {
        getPreferences(context).edit().putString(KEY_RADAR_TYPE, radarType).apply();
    }

    /**
     * Records which weather needs an update after the locations changed, for example
     * ApplicationModules.IS_NEED_UPDATE_CURRENT after a new current location.
     */
    public static void saveKeyWeatherDataCurAllChange(Context context, int value) {
        getPreferences(context).edit().putInt(KEY_WEATHER_DATA_CUR_ALL_CHANGE, value).apply();
    }

    /**
     * The JSON text of the widget-to-address map kept by WidgetCache; "" when none is stored.
     */
    public static String getWidgetAddressJson(Context context) {
        return getPreferences(context).getString(KEY_WIDGET_ID_UPDATE_DATE, "");
    }

    public static void saveWidgetAddressJson(Context context, String json) {
        getPreferences(context).edit().putString(KEY_WIDGET_ID_UPDATE_DATE, json).apply();
    }
}
