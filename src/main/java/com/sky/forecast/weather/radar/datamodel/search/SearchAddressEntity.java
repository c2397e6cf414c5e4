/*
 * Serializable search hit with address and country names and numeric latitude and longitude,
 * defaulting to empty strings and zero.
 */
package com.sky.forecast.weather.radar.datamodel.search;

import java.io.Serializable;

public class SearchAddressEntity implements Serializable {
    public String address_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;
}
