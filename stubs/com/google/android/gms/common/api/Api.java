// Stand-in for com.google.android.gms.common.api.Api (Play services, a host app these machines lack):
// the type of an API added to a GoogleApiClient (LocationServices.API).
package com.google.android.gms.common.api;

public final class Api {
}
