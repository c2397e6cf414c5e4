package com.sky.forecast.weather.radar.datamodel.location;

import java.io.Serializable;

/**
 * The geocoder's geometry.location: latitude and longitude in degrees.
 */
public class Location implements Serializable {
    private double lat;
    private double lng;

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
