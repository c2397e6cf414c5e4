/*
 * A lazily created singleton whose methods each take the context they work on, so the instance
 * itself holds no state. The checks ask ContextCompat for a grant. The only request goes through
 * ActivityCompat, and its answer arrives in the activity's onRequestPermissionsResult under code
 * 1010.
 */
package com.sky.forecast.weather.radar.units;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks and requests.
 */
public class PermissionHelper {
    /**
     * MainScreen hears the phone state answer under this code.
     */
    private static final int REQUEST_CODE_READ_PHONE_STATE = 1010;
    private static PermissionHelper instance;

    /**
     * synchronized, so two threads calling at the same moment still get the same instance.
     */
    public static synchronized PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    public boolean hasPhoneStatePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Fine or coarse location is enough.
     */
    public boolean hasLocationPermission(Context context) {
        // A coarse-only grant counts as having location, because either check alone returns true.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only an activity can ask; from any other context nothing happens.
     */
    public void requestPhoneStatePermission(Context context) {
        // requestPermissions needs an Activity to show the system dialog and to receive the
        // result.
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE_READ_PHONE_STATE);
        }
    }
}
