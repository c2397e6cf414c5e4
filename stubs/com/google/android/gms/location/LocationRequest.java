// Stand-in for com.google.android.gms.location.LocationRequest (Play services, a host app these
// machines lack): the settings of a location request. The stand-in fused provider hands on the
// LocationManager's last known fix, so only numUpdates bounds what it delivers; the other
// settings are taken, not kept.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int numUpdates = Integer.MAX_VALUE;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    /**
     * The real setNumUpdates throws IllegalArgumentException for zero or less; this one stores any
     * value.
     */
    public LocationRequest setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }

    public int getNumUpdates() {
        return numUpdates;
    }
}
