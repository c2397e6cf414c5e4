package com.sky.forecast.weather.radar.datamodel.address;

import java.util.ArrayList;

/**
 * One result of a reverse geocode: the full address and its named parts.
 */
public class AddressLocation {
    public ArrayList<Components> address_components;
    private String formatted_address;

    public String getFormatted_address() {
        return formatted_address;
    }
}
