package com.pelvera.android.framework.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.pelvera.android.framework.xoneApp;

/**
 * Watchdog service that restarts the app when its process dies. mainEntry stops it when the app
 * is closed on purpose; nothing in this build starts it.
 */
public class WatchDogService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    public static void stopWatchdog() {
        Context context = xoneApp.getContext();
        context.stopService(new Intent(context, WatchDogService.class));
    }
}
