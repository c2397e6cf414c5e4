/*
 * Serializable city record with address, search, city and country names, numeric coordinates
 * starting at 0,0, and a selected flag.
 */
package com.sky.forecast.weather.radar.datamodel;

import java.io.Serializable;

public class FamousCity implements Serializable {
    public String address_name = "";
    public String search_name = "";
    public String city_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;
    public boolean selected = false;
}
