// Stand-in for com.google.android.gms.common.ConnectionResult (Play services, a host app these
// machines lack): the status SUCCESS that GoogleApiAvailability reports.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
