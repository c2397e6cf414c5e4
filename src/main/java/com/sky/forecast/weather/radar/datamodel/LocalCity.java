/*
 * Serializable city record with names, coordinates and a selected flag; its fields match
 * FamousCity field for field, with the same defaults.
 */
package com.sky.forecast.weather.radar.datamodel;

import java.io.Serializable;

public class LocalCity implements Serializable {
    public String address_name = "";
    public String search_name = "";
    public String city_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;
    public boolean selected = false;
}
