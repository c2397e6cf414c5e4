/*
 * A thin generic wrapper that parses JSON into the given class, using a new Gson instance on each
 * call.
 */
package com.sky.forecast.weather.radar.units;

import com.google.gson.Gson;

public class JsonHelper {

    /**
     * Gson parse of the text; malformed JSON throws JsonSyntaxException.
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        return new Gson().fromJson(json, classOfT);
    }
}
