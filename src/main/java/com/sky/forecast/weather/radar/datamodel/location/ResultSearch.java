package com.sky.forecast.weather.radar.datamodel.location;

import java.util.ArrayList;

/**
 * The geocoder's answer to an address search: each result has formatted_address and geometry.
 */
public class ResultSearch {
    private ArrayList<Address> results;

    public ArrayList<Address> getResults() {
        return results;
    }
}
