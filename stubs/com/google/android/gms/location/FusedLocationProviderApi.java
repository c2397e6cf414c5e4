// Stand-in for com.google.android.gms.location.FusedLocationProviderApi (Play services, a host app
// these machines lack): requestLocationUpdates hands the listener Android's LocationManager fix, the
// last known location of the GPS provider or else of the network provider, right away on the calling
// thread. Without a fix there is nothing to deliver.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    /**
     * The caller holds the location permission, as with the real API.
     */
    @SuppressWarnings("MissingPermission")
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        // Zero or fewer updates gets nothing here, whereas the real LocationRequest.setNumUpdates
        // throws IllegalArgumentException for such a value.
        if (request.getNumUpdates() <= 0) {
            return;
        }
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location != null) {
            listener.onLocationChanged(location);
        }
    }
}
