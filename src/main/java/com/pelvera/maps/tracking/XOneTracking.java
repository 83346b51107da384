/*
 * Drives location tracking for each app folder under the application's data directory whose
 * app.ini enables it. start() scans those folders into a list of UpdateTrackingHelper objects,
 * derives one shared update interval, and registers one listener each with the GPS and network
 * providers. dispose() removes the listeners, stops the background HandlerThread and drops the
 * list. Each listener callback is posted to that thread, which loops over the helpers to store
 * fixes or provider status. When an app.ini asks for the watchdog on a pre-Lollipop device, a
 * disabled provider starts a repeating check that prompts the user to turn location sources back
 * on.
 */
package com.pelvera.maps.tracking;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import com.pelvera.interfaces.IDisposable;
import com.pelvera.maps.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import xone.utils.IniFileHandler;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

//XOneTracking is just meant to be a driver for the individual XOneApp UpdateTrackingHelpers.
public class XOneTracking implements IDisposable {

  /**
   * Helpers built by findTrackingEnabledApps, one per enabled app folder whose database exists. It
   * is null after dispose(), and every posted callback checks for that before looping.
   */
  private ArrayList<UpdateTrackingHelper> lstTrackingEnabledApps;
  /**
   * Minimum update time passed to both providers, in milliseconds. During a scan, -1 means no
   * enabled app has been read yet.
   */
  private int nLocationTrackingInterval = -1;
  /**
   * Single shared instance created on the first getInstance call. Later calls return it and ignore
   * their context argument.
   */
  private static XOneTracking instance;
  /**
   * Token attached to every watchdog post, so pending checks can be removed as a group without
   * touching the listener runnables queued on the same handler.
   */
  private static final Object PROVIDERS_CHECK_TOKEN = new Object();

  /**
   * Always the application context, so the singleton holds no Activity. It is used for the Toasts
   * and for starting the settings screen.
   */
  private Context context;
  private ActivityManager activityManager;
  private LocationManager locationManager;
  /**
   * Set during the scan and holds the value from the last enabled app read. It is forced to false
   * on Lollipop and later.
   */
  private boolean bLocationTrackingEnabledWatchdog = false;
  /**
   * Background thread whose Handler runs all listener work and the watchdog checks. This keeps
   * helper work off the thread that receives the location callbacks.
   */
  private HandlerThread handlerThread;
  private Handler handler;
  private XOneLocationListener gpsLocationListener;
  private XOneLocationListener networkLocationListener;

  private XOneTracking(Context context) {

    this.context = context.getApplicationContext();

    locationManager = (LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);
    activityManager = (ActivityManager)this.context.getSystemService(Context.ACTIVITY_SERVICE);
  }




  public static XOneTracking getInstance(Context context) {
    if (instance != null) return instance;

    instance = new XOneTracking(context);
    return instance;
  }


  /**
   * Rebuilds tracking from scratch. dispose() runs first, so a repeated call never leaves old
   * listeners or a second thread running. The interval is then reset to -1 so the new scan is not
   * bounded by the previous minimum.
   */
  public void start() {
    dispose();

    nLocationTrackingInterval = -1;
    lstTrackingEnabledApps = findTrackingEnabledApps(context);
    // With no enabled app, no thread is started and no listener is registered. The list stays
    // empty rather than null.
    if (lstTrackingEnabledApps.size() == 0) {
      return;
    }

    handlerThread = new HandlerThread(XOneTracking.class.getSimpleName(), 1);
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());

    gpsLocationListener = new XOneLocationListener();
    networkLocationListener = new XOneLocationListener();

    // Both providers use the same minimum time and zero distance. Fixes from either provider
    // arrive independently, and each one goes to every helper.
    locationManager.requestLocationUpdates(
        LocationManager.GPS_PROVIDER,
        nLocationTrackingInterval,
        0, //minimum distance between GPS updates, 0 metres
        gpsLocationListener);


    locationManager.requestLocationUpdates(
        LocationManager.NETWORK_PROVIDER,
        nLocationTrackingInterval,
        0, //minimum distance between GPS updates, 0 metres
        networkLocationListener);
  }

  /**
   * Tears down in reverse order of start(): provider listeners first, then the thread and its
   * pending messages, then the helper list. Each field is nulled, so a second call does nothing.
   * Any exception is printed and reported as false, and the steps after it are skipped.
   */
  @Override
  public boolean dispose() {
    try {
      if (gpsLocationListener != null) {
        locationManager.removeUpdates(gpsLocationListener);
        gpsLocationListener = null;
      }
      if (networkLocationListener != null) {
        locationManager.removeUpdates(networkLocationListener);
        networkLocationListener = null;
      }
      if (handlerThread != null) {
        handlerThread.quit();
        handlerThread = null;
      }
      if (handler != null) {
        // Passing null drops every pending runnable, including the watchdog chain posted under
        // PROVIDERS_CHECK_TOKEN.
        handler.removeCallbacksAndMessages(null);
        handler = null;
      }
      if (lstTrackingEnabledApps != null) {
        lstTrackingEnabledApps = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }


  private ArrayList<UpdateTrackingHelper> findTrackingEnabledApps(Context context)
  {
    ArrayList<UpdateTrackingHelper> lstReturn = new ArrayList<UpdateTrackingHelper>();

    File fDataDir = new File(context.getApplicationInfo().dataDir);
    // listFiles returns null when the directory cannot be listed, and an empty list is returned
    // then.
    File fChildren[] = fDataDir.listFiles();
    if (fChildren == null)
      return lstReturn;

    for (File fChild : fChildren) {
      if (!isXOneApplicationFolder(fChild)) continue;

      File ffAppIni = new File(fChild, "app.ini");
      IniFileHandler ifhAppIni = new IniFileHandler();
      ifhAppIni.LoadFile(ffAppIni);

      // A folder whose app.ini lacks locationtrackingenabled or does not set it true is skipped.
      // It then affects neither the interval nor the watchdog flag.
      if (!NumberUtils.SafeToBool(ifhAppIni.getValue("locationtrackingenabled"), false))
        continue;


      // The shared interval is the smallest among enabled apps, and an app that gives none counts
      // as 10000. For example, apps with 30000 and 5000 leave 5000, so the most demanding app sets
      // the rate for all.
      if (nLocationTrackingInterval == -1)
        nLocationTrackingInterval = NumberUtils.SafeToInt(ifhAppIni.getValue("locationtrackinginterval"), 10000);
      else
      {
        int nCurrentlyExaminedAppTrackingInterval = NumberUtils.SafeToInt(ifhAppIni.getValue("locationtrackinginterval"), 10000);
        if (nCurrentlyExaminedAppTrackingInterval < nLocationTrackingInterval)
          nLocationTrackingInterval = nCurrentlyExaminedAppTrackingInterval;
      }


      // This is overwritten for each enabled app, so the last one read decides. On API 21 and
      // above it always ends as false.
      bLocationTrackingEnabledWatchdog = NumberUtils.SafeToBool(ifhAppIni.getValue("locationtrackingenabledwatchdog"), false);
      if (bLocationTrackingEnabledWatchdog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          TrackingUtils.DebugLog("TrackingUtils, running on Android Lollipop or higher. Cannot enable watchdog.");
          bLocationTrackingEnabledWatchdog = false;
        }
      }


      File ffLicenseIni = new File(fChild, "license.ini");
      IniFileHandler ifhLicenseIni = new IniFileHandler();
      ifhLicenseIni.LoadFile(ffLicenseIni);

      File ffGestionDb = new File(fChild, "bd/gestion.db");

      // An app whose bd/gestion.db is missing is logged and left out. It has already counted
      // toward the interval and the watchdog flag above.
      try {
        UpdateTrackingHelper uthCurrentApp = new UpdateTrackingHelper(context, ffGestionDb, ifhAppIni, ifhLicenseIni);
        lstReturn.add(uthCurrentApp);
      } catch (FileNotFoundException fNotFoundException)
      {
        TrackingUtils.DebugLog("findTrackingEnabledApps(): Error, " + ffGestionDb.getAbsolutePath() + " does not exist");
        continue;
      }

    }

    return lstReturn;
  }




  /**
   * Accepts a directory whose name starts with "app_", except names beginning "app_data" or
   * "app_webview", that also holds an app.ini. For example, "app_webview" is rejected even if it
   * contains an app.ini.
   */
  private static boolean isXOneApplicationFolder(File fFile) {
    return ((fFile.isDirectory()) &&
        (fFile.getName().startsWith("app_") &&
          (!fFile.getName().startsWith("app_data")) &&
          (!fFile.getName().startsWith("app_webview")) &&
          (new File(fFile, "app.ini").exists()))
    );
  }




  /**
   * Starts the watchdog loop when the flag is set and a handler exists. The runnable posted now
   * re-posts itself every 10000 ms until both providers are on.
   */
  private void postNextProvidersEnabledCheck() {

    if (bLocationTrackingEnabledWatchdog) {

      if (handler == null)
        return;
      // Captured in a local so the runnable keeps posting to the handler it started on, even after
      // the field changes.
      final Handler watchdogHandler = handler;

      Runnable run = new Runnable()
      {
        @Override
        public void run()
        {
          // Clears any other queued check first, so repeated provider-disabled events collapse
          // into one running loop instead of stacking.
          watchdogHandler.removeCallbacksAndMessages(PROVIDERS_CHECK_TOKEN);
          final int LOCATION_SERVICES_OFF = 0;
          final int GPS_LOCATION_SERVICES_OFF = R.string.please_enable_gps_location_services;
          final int NETWORK_LOCATION_SERVICES_OFF = R.string.please_enable_wifi_location_services;
          final int ALL_LOCATION_SERVICES_OFF = R.string.please_enable_all_location_services;

          boolean bNetworkIsProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
          boolean bGpsIsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

          // With both providers on, the loop ends here without re-posting. A later
          // onProviderDisabled starts it again.
          if ((bNetworkIsProviderEnabled) && (bGpsIsProviderEnabled))
          {
            return;
          }

          int nLocationServicesMessage = LOCATION_SERVICES_OFF;
          // When both are off, the combined message is chosen. Otherwise exactly one provider is
          // off, and its own message is chosen.
          if ((!bGpsIsProviderEnabled) && (!bNetworkIsProviderEnabled))
          {
            nLocationServicesMessage = ALL_LOCATION_SERVICES_OFF;
          }
          else
          {
            if (!bGpsIsProviderEnabled)
              nLocationServicesMessage = GPS_LOCATION_SERVICES_OFF;
            if (!bNetworkIsProviderEnabled)
              nLocationServicesMessage = NETWORK_LOCATION_SERVICES_OFF;
          }

          // The toast and the settings screen appear only when the location settings window is not
          // already visible, so the user is not pushed there again while changing them. The check
          // is re-posted either way.
          if (!TrackingUtils.isLocationSourcesWindowVisible(activityManager))
          {
            if (nLocationServicesMessage != LOCATION_SERVICES_OFF)
              Toast.makeText(context, nLocationServicesMessage, Toast.LENGTH_LONG).show();

            Intent iLocationOptions = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // NEW_TASK is required because the context is the application context, not an
            // Activity.
            iLocationOptions.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(iLocationOptions);
          }

          // Re-posts with the same token, so the next pass can still be removed as part of the
          // group.
          watchdogHandler.postAtTime(this, PROVIDERS_CHECK_TOKEN, SystemClock.uptimeMillis() + 10000);
        }
      };

      handler.postAtTime(run, PROVIDERS_CHECK_TOKEN, SystemClock.uptimeMillis());
    }
  }



  /**
   * Serves both providers. Each callback only wraps its work in a runnable for the tracking
   * thread, so the callbacks themselves return at once.
   */
  private class XOneLocationListener implements LocationListener
  {


    /**
     * Drops the work once the handler is gone, as after dispose().
     */
    private void postToHandlerThread(Runnable runnable) {
      if (runnable == null) return;
      if (XOneTracking.this.handler == null) return;
      XOneTracking.this.handler.post(runnable);
    }




    @Override
    public void onLocationChanged(final Location location)
    {
      postToHandlerThread(new Runnable() {
        @Override
        public void run() {
          if (lstTrackingEnabledApps == null) return;
          try {
            for (final UpdateTrackingHelper updateTrackingHelper : lstTrackingEnabledApps) {
              // Each helper applies its own accuracy threshold, so one fix may be stored for some
              // apps and not others. An exception from any helper ends the loop for that fix.
              if (!updateTrackingHelper.hasMinimumAccuracy(location)) continue;
              updateTrackingHelper.insertTrackingRow(location);

            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    }





    public void onStatusChanged(final String sProvider, final int nStatus, final Bundle extras)
    {
      postToHandlerThread(new Runnable() {
        @Override
        public void run() {
          if (lstTrackingEnabledApps == null) return;

          // Known codes become their constant names and other codes their number. For example,
          // AVAILABLE with extras holding 7 satellites is stored as "AVAILABLE Satellites: 7".
          String sStatus = "";
          switch (nStatus)
          {
            case LocationProvider.OUT_OF_SERVICE: sStatus = "OUT_OF_SERVICE"; break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE: sStatus = "TEMPORARILY_UNAVAILABLE"; break;
            case LocationProvider.AVAILABLE: sStatus = "AVAILABLE"; break;
            default: sStatus = String.valueOf(nStatus);
          }
          if (extras != null)
            //For status AVAILABLE, the number of satellites that are currently being used to compute the location fix.
            sStatus += " Satellites: " + StringUtils.SafeToString(extras.get("satellites"));

          try {
            for (UpdateTrackingHelper updateTrackingHelper : lstTrackingEnabledApps) {
              updateTrackingHelper.insertProviderStatusRow(sProvider, sStatus);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    }

    public void onProviderEnabled(final String sProvider)
    {
      postToHandlerThread(new Runnable()
      {
        public void run() {
          if (lstTrackingEnabledApps == null) return;
          try {
            for (UpdateTrackingHelper updateTrackingHelper : lstTrackingEnabledApps)
              updateTrackingHelper.insertProviderStatusRow(sProvider, "enabled");
          }catch(Exception e) {
            e.printStackTrace();
          }
        }
      });
    }

    public void onProviderDisabled(final String sProvider)
    {
      postToHandlerThread(new Runnable()
      {
        public void run() {
          if (lstTrackingEnabledApps == null) return;
          try {
            for (UpdateTrackingHelper updateTrackingHelper : lstTrackingEnabledApps)
              updateTrackingHelper.insertProviderStatusRow(sProvider, "disabled");
          }catch(Exception e) {
            e.printStackTrace();
          }
        }
      });


      // Only a disable event starts the watchdog, and the check does nothing unless the watchdog
      // flag is set.
      postNextProvidersEnabledCheck();
    }
  }
}
