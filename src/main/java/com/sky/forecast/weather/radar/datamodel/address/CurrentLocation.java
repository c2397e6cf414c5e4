/*
 * Serializable wrapper around a list of AddressLocation results, read and replaced through its
 * getter and setter.
 */
package com.sky.forecast.weather.radar.datamodel.address;

import java.io.Serializable;
import java.util.ArrayList;

public class CurrentLocation implements Serializable {
    /**
     * Stays null until setResults runs, so getResults can return null on a fresh object.
     */
    ArrayList<AddressLocation> results;

    public ArrayList<AddressLocation> getResults() {
        return results;
    }

    public void setResults(ArrayList<AddressLocation> results) {
        this.results = results;
    }
}
