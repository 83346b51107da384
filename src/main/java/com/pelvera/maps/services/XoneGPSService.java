/*
 * Keeps the newest location it receives and serves it on request as an XML row. onCreate registers
 * the service both as the app's GPS instance and in the static runningInstance, and onDestroy
 * undoes both. onStartCommand subscribes this listener to the GPS and network providers, with
 * callbacks on the main looper. onLocationDownloaded sends outside fixes down the same
 * onLocationChanged path. Those callbacks write lastLocation, which getGpsPosition reads.
 */
package com.pelvera.maps.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.format.DateFormat;

import com.pelvera.interfaces.IGpsService;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * GPS service version 1: positions from the platform LocationManager (GPS and network
 * providers), every "time_between_updates" ms and "meters_distance_range" metres. While it runs
 * it is the app's GPS instance; getGpsPosition gives the last fix in the same XML rows as
 * XoneGPSServiceV2 (STATUS 1), or a row of zeros with STATUS 0 when there is none.
 * CGSGPSDownloadThread feeds it fixes read from a GPS source on a local port.
 */
public class XoneGPSService extends Service implements IGpsService, LocationListener {

    /**
     * Used by onLocationDownloaded; cleared in onDestroy only while it still points at this
     * instance, so an older instance's teardown cannot clear a newer one.
     */
    private static XoneGPSService runningInstance;

    /**
     * Volatile because onLocationDownloaded may run on its caller's thread while getGpsPosition
     * reads on another.
     */
    private volatile Location lastLocation;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningInstance = this;
        ((IXoneAndroidApp) getApplicationContext()).setGpsInstance(this);
    }

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent (sticky restart) gives 0 ms between updates and a 3 m range; an extra of
        // 5000 gives 5000 ms.
        long lTime = intent == null ? 0 : intent.getIntExtra("time_between_updates", 0);
        float fDistance = intent == null ? 3 : intent.getIntExtra("meters_distance_range", 3);
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            // Removing first makes a repeated start command replace the earlier subscription
            // instead of adding a second one.
            lm.removeUpdates(this);
            for (String sProvider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
                try {
                    // Only providers the device lists are requested; a SecurityException for one
                    // is printed and the next is still tried.
                    if (lm.getAllProviders().contains(sProvider))
                        lm.requestLocationUpdates(sProvider, lTime, fDistance, this, Looper.getMainLooper());
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
        // The system may restart the service with a null intent, which is why the defaults above
        // exist.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm != null)
            lm.removeUpdates(this);
        ((IXoneAndroidApp) getApplicationContext()).setGpsInstance(null);
        if (runningInstance == this)
            runningInstance = null;
        super.onDestroy();
    }

    /**
     * A fix from outside the platform providers (CGSGPSDownloadThread); ignored when the service
     * does not run.
     */
    public static void onLocationDownloaded(Location location) {
        // Copied once so the null check and the call use the same instance.
        XoneGPSService service = runningInstance;
        if (service != null)
            service.onLocationChanged(location);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are dropped so the last good one stays.
        if (location != null)
            lastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public StringBuilder getGpsPosition() {
        // One read, so every field comes from the same fix.
        Location location = lastLocation;
        // Without a fix the date fields carry the current time, alongside zeros and STATUS 0.
        Date date = location == null ? new Date() : new Date(location.getTime());
        StringBuilder sb = new StringBuilder("<xml><R>");
        addField(sb, "LATITUD", location == null ? "0" : String.valueOf(location.getLatitude()));
        addField(sb, "LONGITUD", location == null ? "0" : String.valueOf(location.getLongitude()));
        addField(sb, "ALTITUD", location == null ? "0" : String.valueOf(location.getAltitude()));
        addField(sb, "RUMBO", location == null ? "0" : String.valueOf(location.getBearing()));
        addField(sb, "VELOCIDAD", location == null ? "0" : String.valueOf(location.getSpeed()));
        addField(sb, "PRECISION", location == null ? "0" : String.valueOf(location.getAccuracy()));
        // FGPS uses a fixed pattern in the US locale; HGPS follows the device's 12 or 24-hour
        // setting.
        addField(sb, "FGPS", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date));
        addField(sb, "HGPS", DateFormat.getTimeFormat(getApplicationContext()).format(date));
        addField(sb, "STATUS", location == null ? "0" : "1");
        sb.append("</R></xml>");
        return sb;
    }

    private static void addField(StringBuilder sb, String sField, String sValue) {
        sb.append("<F N='").append(sField).append("' V='").append(sValue).append("' />");
    }
}
