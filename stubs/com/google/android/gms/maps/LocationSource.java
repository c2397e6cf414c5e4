// Stand-in for com.google.android.gms.maps.LocationSource (Play services maps, not taken here): only
// its listener interface, which LocateSer implements.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
