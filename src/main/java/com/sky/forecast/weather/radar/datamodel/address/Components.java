/*
 * Address part with long and short names and a list of type strings, all starting empty rather
 * than null.
 */
package com.sky.forecast.weather.radar.datamodel.address;

import java.util.ArrayList;

public class Components {
    public String long_name = "";
    public String short_name = "";
    public ArrayList<String> types = new ArrayList<>();

    public Components() {
    }
}
