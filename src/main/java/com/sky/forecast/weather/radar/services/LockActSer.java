/*
 * A service whose only job is to own a screen on/off receiver. onCreate registers the receiver,
 * onDestroy unregisters it, and onStartCommand only asks to be restarted.
 */
package com.sky.forecast.weather.radar.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Keeps the lock screen armed while the lock-screen setting is on. Screen-on and screen-off
 * broadcasts reach only receivers registered in code, so this service holds a LockScreenReceiver
 * registered for them from its creation until it is stopped.
 */
public class LockActSer extends Service {
    private LockScreenReceiver screenReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        screenReceiver = new LockScreenReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // The receiver is registered on the service's own context, so the registration lasts
        // exactly as long as this service instance.
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Restarted by the system after being killed, so the receiver comes back.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }

    @Override
    public void onDestroy() {
        // This must pair with the registration in onCreate; a receiver left registered when the
        // service dies is reported by the platform as leaked.
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }
}
