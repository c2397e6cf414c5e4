/*
 * Serializable search response: a key string plus a list of matching entries, null until assigned.
 */
package com.sky.forecast.weather.radar.datamodel.search;

import java.io.Serializable;
import java.util.List;

public class SearchAddress implements Serializable {
    public String key = "";
    public List<SearchAddressEntity> results;
}
