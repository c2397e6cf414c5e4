/*
 * Holds app-wide boolean switches parsed from string literals; parseBoolean yields true only for
 * "true", ignoring case, and the method call keeps these fields from being compile-time constants.
 */
package com.sky.forecast.weather.radar;

public final class RadarFeatureFlags {
    public static final boolean DEBUG_MODE = Boolean.parseBoolean("false");
    public static final boolean SHOW_ADS = Boolean.parseBoolean("false");

    public static final boolean LOAD_ADS = Boolean.parseBoolean("true");
    public static final boolean USE_TEST_SERVER = Boolean.parseBoolean("false");
}
