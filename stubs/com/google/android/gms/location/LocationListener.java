// Stand-in for com.google.android.gms.location.LocationListener (Play services, a host app these
// machines lack): receives the fixes of FusedLocationApi.requestLocationUpdates.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
