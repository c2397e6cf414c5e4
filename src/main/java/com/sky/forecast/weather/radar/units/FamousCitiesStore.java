/*
 * The database is fetched from ApplicationModules' singleton on every call, and nothing here keeps
 * a handle to it. save rebuilds the famous-city table inside one transaction. savePlace and
 * findPlace form a cache of places keyed by the exact latitude and longitude texts. saveCountry
 * writes a preference, not the database.
 */
package com.sky.forecast.weather.radar.units;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sky.forecast.weather.radar.datamodel.FamousCity;
import com.sky.forecast.weather.radar.datamodel.GeoPlace;
import com.sky.forecast.weather.radar.db.ApplicationModules;
import com.sky.forecast.weather.radar.db.PreferenceHelper;

import java.util.List;

/**
 * Writes the local place data of ApplicationModules' database: the famous cities the local search
 * runs over, the places found for rounded coordinates, and the country of the detected location.
 */
public class FamousCitiesStore {
    public static final String KEY_COUNTRY = "KEY_COUNTRY_CURRENT_LOCATION";

    /**
     * Replaces the stored famous cities with those of the JSON array (the "Famous_Cities" asset).
     */
    public static void save(Context context, String json) {
        // The anonymous TypeToken subclass keeps the List<FamousCity> element type that erasure
        // would drop, so Gson builds FamousCity objects rather than maps. Malformed JSON throws
        // here, before the table is touched.
        List<FamousCity> cities = new Gson().fromJson(json, new TypeToken<List<FamousCity>>() {
        }.getType());
        // Gson returns null for empty text or a JSON null; in that case the table keeps its old
        // rows.
        if (cities == null) {
            return;
        }
        SQLiteDatabase db = ApplicationModules.getInstants().getDatabase(context);
        // The delete and the inserts commit together. If anything inside throws, endTransaction
        // runs without setTransactionSuccessful and rolls back, so the old rows stay.
        db.beginTransaction();
        try {
            db.delete(ApplicationModules.TABLE_FAMOUS_CITY, null, null);
            for (FamousCity city : cities) {
                ContentValues values = new ContentValues();
                values.put("address_name", city.address_name);
                values.put("search_name", city.search_name);
                values.put("city_name", city.city_name);
                values.put("country_name", city.country_name);
                values.put("latitude", city.latitude);
                values.put("longitude", city.longitude);
                db.insert(ApplicationModules.TABLE_FAMOUS_CITY, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Saves the place under its coordinate texts, replacing an older place there.
     */
    public static void savePlace(Context context, GeoPlace place) {
        ContentValues values = new ContentValues();
        values.put("latitude", place.latitude);
        values.put("longitude", place.longitude);
        values.put("full_address_name", place.full_address_name);
        values.put("short_address_name", place.short_address_name);
        // Replacement only happens for a row that clashes with this one on a unique or primary key
        // of the table; otherwise a new row is added.
        ApplicationModules.getInstants().getDatabase(context)
                .insertWithOnConflict(ApplicationModules.TABLE_GEO_PLACE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns null when no place is saved under exactly these coordinate texts.
     */
    public static GeoPlace findPlace(Context context, String latitude, String longitude) {
        // Matching is by exact text, so "10.5" and "10.50" are different keys; saving and lookup
        // must format rounded coordinates the same way.
        Cursor cursor = ApplicationModules.getInstants().getDatabase(context).query(ApplicationModules.TABLE_GEO_PLACE,
                new String[]{"full_address_name", "short_address_name"}, "latitude = ? AND longitude = ?",
                new String[]{latitude, longitude}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            GeoPlace place = new GeoPlace();
            // Only the two names are queried, so the coordinates are copied from the arguments,
            // which matched the row exactly.
            place.latitude = latitude;
            place.longitude = longitude;
            place.full_address_name = cursor.getString(0);
            place.short_address_name = cursor.getString(1);
            return place;
        } finally {
            // Closing in finally releases the cursor on every path, including the early null
            // return.
            cursor.close();
        }
    }

    /**
     * Remembers the country of the detected location; the local search lists its cities first.
     */
    public static void saveCountry(Context context, String country) {
        PreferenceHelper.saveStringSPR(KEY_COUNTRY, country, context);
    }
}
