// Stand-in for com.google.android.gms.location.LocationServices (Play services, a host app these
// machines lack): the location API to add to a GoogleApiClient and its fused provider.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
