/*
 * Tracks the phone's call state on each broadcast, then either starts the lock screen component or
 * hides the lock screen. The call-state flags are updated before the check, so the check sees the
 * call state read by this same broadcast.
 */
package com.sky.forecast.weather.radar.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.units.PermissionHelper;
import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.utility.DebugLog;

public class LockScreenReceiver extends BroadcastReceiver {
    public volatile boolean isRinging = false;
    public volatile boolean isOffHook = false;
    private PreferenceHelper preferences = new PreferenceHelper();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Call state is read only with phone-state permission. Without it, both flags keep
        // whatever values they already had.
        if (PermissionHelper.getInstance().hasPhoneStatePermission(context)) {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (telephony.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    DebugLog.loge("CALL_STATE_RINGING");
                    isRinging = true;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    DebugLog.loge("CALL_STATE_OFFHOOK");
                    // Answering a call ends ringing, so both flags change together.
                    isOffHook = true;
                    isRinging = false;
                    break;
                // Idle clears both flags, which allows the lock screen again on the next
                // qualifying broadcast.
                case TelephonyManager.CALL_STATE_IDLE:
                    DebugLog.loge("CALL_STATE_IDLE");
                    isRinging = false;
                    isOffHook = false;
                    break;
            }

        }

        // Check if it is correct state
        if (WeatherUtils.hasLockScreenPermission(context) &&
                (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_BOOT_COMPLETED))
                && !isOffHook && !isRinging && preferences.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
            // Reached only when all of these hold: lock screen permission is granted, the action
            // is screen-on or boot completed, no call is ringing or active, and the
            // KEY_LOCK_SCREEN preference is set.
            try {
                Intent lockIntent = new Intent(context, LockAct.class);
                // Stopping before starting makes an already running instance start again.
                context.stopService(lockIntent);
                lockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startService(lockIntent);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        } else {
            // Any other broadcast, an ongoing call or a disabled setting hides the lock screen.
            WeatherUtils.hideLockScreen(context);
        }

    }
}
