package com.pelvera.android.framework.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.pelvera.android.framework.xoneApp;

/**
 * Service that keeps the app's process in the foreground while it runs. mainEntry stops it when
 * the app is closed; nothing in this build starts it.
 */
public class AppForegroundService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    public static void stopAppForegroundService() {
        Context context = xoneApp.getContext();
        context.stopService(new Intent(context, AppForegroundService.class));
    }
}
