/*
 * Serializable address with formatted text, a Geometry, country and city, plus an isAdView flag
 * and a public isCurrentAddress flag. The no-argument constructor leaves formatted_address and
 * geometry null, while country and city start as empty strings.
 */
package com.sky.forecast.weather.radar.datamodel.location;

import java.io.Serializable;

public class Address implements Serializable {
    private int id;
    private boolean isAdView = false;
    public boolean isCurrentAddress = false;

    private String formatted_address;
    private Geometry geometry;
    public String country = "";
    public String city = "";

    public Address() {
    }

    /**
     * Sets only the text and the ad flag; id stays 0 and geometry stays null until their setters
     * are called.
     */
    public Address(String formatted_address, boolean isAdView) {
        this.formatted_address = formatted_address;
        this.isAdView = isAdView;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isAdView() {
        return isAdView;
    }

    public void setAdView(boolean adView) {
        isAdView = adView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }
}
