package com.sky.forecast.weather.radar.datamodel.location;

import java.io.Serializable;

/**
 * Part of a Serializable Address, so it is Serializable too.
 */
public class Geometry implements Serializable {
    private Location location;

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
