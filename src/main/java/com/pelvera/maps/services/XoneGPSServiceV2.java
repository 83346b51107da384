/*
 * Runs as an unbound Android service that receives fused location fixes from Google Play Services,
 * keeps a short rolling history of them, and reports that history as an XML string through
 * getGpsPosition. Each fix goes from the wrapped callback into onLocationResult and then
 * addLocationToList, which collapses near-identical fixes per provider, trims the history and may
 * launch an async task that executes a named node on the app's current company. onStartCommand
 * supplies the node name, the update interval and a flag that picks request priority. onCreate
 * starts updates and registers the instance with the application, and onDestroy undoes both.
 * Foreground mode and notification texts are static settings read when the service is created.
 */
package com.pelvera.maps.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IGpsService;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.maps.R;
import com.pelvera.maps.async.CheckGpsStatusThread;
import com.pelvera.maps.async.GpsServiceExecuteNodeAsyncTask;
import com.pelvera.maps.callbacks.LocationCallbackWrapper;
import com.pelvera.maps.interfaces.LocationCallbackInterface;
import com.pelvera.maps.tracking.TrackingUtils;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import xone.utils.BundleUtils;
import xone.utils.IntentUtils;

public class XoneGPSServiceV2 extends Service implements LocationCallbackInterface, IGpsService
{
    /**
     * Size at which the history is trimmed: adding the fifth fix drops the oldest, so at most four
     * fixes remain after each add.
     */
    private static final int LOCATIONS_DEEP = 5;
    /**
     * Distance in meters a new fix must exceed from the newest stored fix of the same provider to
     * be stored as received; closer fixes reuse the older coordinates.
     */
    private static final float METERS_VALID = 3.0f;

    /**
     * Static so callers can set foreground mode before the service starts; onCreate and onDestroy
     * both read it, so it should keep one value for the service's lifetime.
     */
    private static boolean bIsForegroundService = false;
    private static String sForegroundServiceNotificationTitle;
    private static String sForegroundServiceNotificationText;

    /**
     * Extra keys read by onStartCommand; a missing interval or flag reads as zero, which gives a
     * zero interval and high accuracy priority.
     */
    public static final String INTENT_EXTRA_CALLBACK_NODENAME = "callback_nodename";
    public static final String INTENT_EXTRA_INTERVAL = "gps_interval";
    public static final String INTENT_EXTRA_FLAG = "gps_flag";

    private static final String NOTIFICATION_CHANNEL_LOCATION_SERVICE = "LocationServiceNotificationChannel";
    public final int FOREGROUND_NOTIFICATION_ID = 555;


    private FusedLocationProviderClient fusedLocationProviderClient;
    private CheckGpsStatusThread checkGpsStatusThread;
    /**
     * Fix history, oldest first, kept index-aligned with lstProviders; copy-on-write lists let
     * getGpsPosition read and remove entries while callbacks add them.
     */
    private final CopyOnWriteArrayList<Location> lstPositions = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<String> lstProviders = new CopyOnWriteArrayList<>();
    /**
     * Count of node tasks in flight; it is passed to each task, and any value above zero blocks
     * new ones.
     */
    private final AtomicInteger nCounter = new AtomicInteger();
    /**
     * Set when Play Services is missing, on destroy, or after a flag 2 node run; it blocks node
     * execution and starting the status check thread.
     */
    private boolean bStopLocationUpdates;

    private String sNodeName;
    private long nInterval;
    private int nFlag;

    /**
     * Built with this service as its LocationCallbackInterface; the same instance is used both to
     * request and to remove updates.
     */
    private LocationCallbackWrapper locationCallback = new LocationCallbackWrapper(this);

    @Override
    public IBinder onBind( Intent intent ) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Goes foreground before the Play Services check, so the notification is shown even when
        // the service then gives up.
        if ( isForegroundService() )
            startForeground( FOREGROUND_NOTIFICATION_ID, getForegroundNotification() );


        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int nStatus = googleApiAvailability.isGooglePlayServicesAvailable( getApplicationContext() );

        // Without Play Services the fused client stays null, so updates are never requested and
        // later stop calls skip it.
        if ( nStatus != ConnectionResult.SUCCESS )
        {
            googleApiAvailability.showErrorNotification( getApplicationContext(), nStatus );
            bStopLocationUpdates = true;
            return;
        }

        bStopLocationUpdates = false;
        // The thread can start here only because bStopLocationUpdates was just cleared.
        startGpsStatusCheckThread();

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient( getApplicationContext() );

        // Uses the current nInterval and nFlag, which are zero on a new instance, so the first
        // request has a zero interval at high accuracy until onStartCommand re-requests with
        // extras.
        startLocationUpdates();

        // The cached last fix seeds the history so getGpsPosition can answer before the first
        // update; a null result is dropped by addLocationToList.
        fusedLocationProviderClient.getLastLocation()
                .addOnCompleteListener(new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete ( Task<Location> task ) {
                        if ( task.isSuccessful() )
                            addLocationToList( task.getResult() );
                    }
                });

        ((IXoneAndroidApp)getApplicationContext()).setGpsInstance( this );
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {


        // If Play Services is unavailable, the extras are ignored and nothing is restarted.
        if ( !TrackingUtils.isGooglePlayServicesOK( getApplicationContext() ) )
            return super.onStartCommand( intent, flags, startId );

        // When this yields null, the previous node name, interval and flag are kept.
        Bundle bundle = IntentUtils.SafeGetExtras( intent );

        if ( bundle != null )
        {
            sNodeName = bundle.getString( INTENT_EXTRA_CALLBACK_NODENAME );
            nInterval = bundle.getLong( INTENT_EXTRA_INTERVAL );
            nFlag = bundle.getInt( INTENT_EXTRA_FLAG );

            // Re-requests updates so the new interval and priority take effect; the client is null
            // when onCreate found no Play Services.
            if ( fusedLocationProviderClient != null )
                startLocationUpdates();
        }

        // Clears a stop left by an earlier flag 2 run, so each start command re-enables node
        // execution.
        bStopLocationUpdates = false;
        startGpsStatusCheckThread();

        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        ((IXoneAndroidApp)getApplicationContext()).setGpsInstance( null );

        interruptThreadSafely( checkGpsStatusThread );

        // Setting the stop flag keeps any fix still delivered from launching another node task.
        bStopLocationUpdates = true;
        stopLocationUpdates();

        // Passing true also removes the notification.
        if ( isForegroundService() )
            stopForeground( true );
    }

    @Override
    public void onLocationResult( @NonNull LocationResult locationResult ) {
        // Only the newest fix of a batch is kept.
        addLocationToList( locationResult.getLastLocation() );
    }

    @Override
    public void onLocationAvailability(@NonNull LocationAvailability locationAvailability) {}


    @Override
    public StringBuilder getGpsPosition() {
        // Returns the stored fixes and consumes them, or a placeholder record with zero
        // coordinates when none are stored.
        return (lstPositions.size() > 0)
                ? getFoundGpsPosition()
                : getFailedGpsPosition();
    }

    /**
     * Scans from newest to oldest for the most recent stored fix whose provider matches; null
     * entries or providers are skipped, and any exception yields null.
     */
    private Location getLastLocationFromProvider( Location location )
    {
        try
        {
            if ( lstPositions.size() == 0 )
                return null;

            for ( int i= lstPositions.size() - 1; i >= 0; i-- )
            {
                Location item = lstPositions.get(i);
                if ( item == null )
                    continue;

                String sProvider = item.getProvider();

                if ( sProvider == null )
                    continue;

                if ( sProvider.equals( location.getProvider() ) )
                    return lstPositions.get( i );
            }
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Synchronized so concurrent adds keep the two lists aligned and the trim consistent.
     */
    private synchronized void addLocationToList( Location location )
    {
        try
        {
            // Fixes without a provider are dropped, since the per-provider comparison and the
            // FUENTE field depend on it.
            if (  location == null || TextUtils.isEmpty(location.getProvider()) )
                return;

            Location locationFromProvider = getLastLocationFromProvider( location );

            if ( locationFromProvider != null  )
            {
                // Example: a gps fix 2 m from the last gps fix is stored as a copy of that older
                // fix carrying the new timestamp, while one 5 m away is stored as received.
                if ( locationFromProvider.distanceTo( location ) > METERS_VALID )
                {
                    lstPositions.add( location );
                    lstProviders.add( location.getProvider() );
                }
                else
                {
                    // Too close to the previous fix of the same provider: reuse it with the new time
                    Location loc = new Location(locationFromProvider);
                    loc.setTime( location.getTime() );


                    lstPositions.add( loc );
                    lstProviders.add( loc.getProvider() );
                }
            }
            else
            {
                lstPositions.add( location );
                lstProviders.add( location.getProvider() );
            }


            // Checked after each single add, so the size reaches five only briefly: four stored
            // plus one new gives five, and removing index 0 leaves four.
            if ( lstPositions.size() == LOCATIONS_DEEP )
            {
                lstPositions.remove( 0 );
                lstProviders.remove( 0 );
            }

            // Runs for every stored fix, including reused copies.
            doExecuteNodeAction();

        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    private void doExecuteNodeAction()
    {
        // Gates: a node name must be set, execution must not be stopped, and no earlier task may
        // still be counted.
        if ( TextUtils.isEmpty( sNodeName ) )
            return;

        if ( bStopLocationUpdates )
            return;

        if ( nCounter.get() > 0 )
            return;

        // Flag 2 is one-shot: this run sets the stop flag, so later fixes start no further task
        // until the next start command.
        if ( nFlag == 2 )
            bStopLocationUpdates = true;

        IXoneAndroidApp app = (IXoneAndroidApp)getApplication();
        IXoneApp xoneApp = app.appData();

        if ( xoneApp == null )
            return;

        try
        {
            IXoneObject nodeObject = xoneApp.getCurrentCompany();

            if ( nodeObject == null )
                return;

            // Incremented before the task is built, so a fix arriving meanwhile sees a task in
            // flight; the task receives the same counter.
            nCounter.incrementAndGet();

            GpsServiceExecuteNodeAsyncTask task = new GpsServiceExecuteNodeAsyncTask( app, nodeObject, sNodeName, nCounter );

            // The serial executor runs queued node tasks one at a time.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
                task.executeOnExecutor( AsyncTask.SERIAL_EXECUTOR );
            else
                task.execute();
        }
        catch (Exception e)
        {
            // Failures are shown to the user as a toast with the throwable's message.
            e.printStackTrace();
            String sMessage = Utils.getThrowableMessage( e );
            Utils.showToast( getApplicationContext(), sMessage );
        }
    }

    private LocationRequest getNewLocationRequest()
    {
        LocationRequest request = LocationRequest.create();

        // The same value is used as the normal and the fastest interval, so updates are not
        // delivered faster than nInterval milliseconds.
        request.setInterval( nInterval );
        request.setFastestInterval( nInterval );

        // Flag 2 selects low power, flag 1 balanced, and any other value high accuracy.
        if ( nFlag == 2 )
            request.setPriority( LocationRequest.PRIORITY_LOW_POWER );
        else if ( nFlag == 1 )
            request.setPriority( LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY );
        else
            request.setPriority( LocationRequest.PRIORITY_HIGH_ACCURACY );

        return request;
    }

    private void startLocationUpdates()
    {
        // Callbacks run on the main looper. The client must be non-null; onStartCommand checks
        // this, and onCreate creates it first.
        fusedLocationProviderClient.requestLocationUpdates(getNewLocationRequest(), locationCallback, Looper.getMainLooper());
    }

    private void stopLocationUpdates()
    {
        // The client is never created when Google Play Services are unavailable
        if ( fusedLocationProviderClient == null )
            return;

        fusedLocationProviderClient.removeLocationUpdates( locationCallback );
    }

    private void startGpsStatusCheckThread()
    {
        // Not started while stopped, and not duplicated while a previous thread is alive; a
        // finished thread is replaced.
        if ( bStopLocationUpdates )
            return;

        if ( checkGpsStatusThread != null && checkGpsStatusThread.isAlive() )
            return;

        checkGpsStatusThread = new CheckGpsStatusThread( getApplicationContext() );
        checkGpsStatusThread.start();
    }

    private static boolean isForegroundService()
    {
        return bIsForegroundService;
    }

    public static void setForegroundService( boolean bForegroundEnabled )
    {
        bIsForegroundService = bForegroundEnabled;
    }

    /**
     * Stored statically and read by getForegroundNotification, so it applies from the next service
     * creation.
     */
    public static void setForegroundServiceNotificationTitle(String sForegroundServiceNotificationTitle) {
        XoneGPSServiceV2.sForegroundServiceNotificationTitle = sForegroundServiceNotificationTitle;
    }

    /**
     * Stored statically and read by getForegroundNotification, so it applies from the next service
     * creation.
     */
    public static void setForegroundServiceNotificationText(String sForegroundServiceNotificationText) {
        XoneGPSServiceV2.sForegroundServiceNotificationText = sForegroundServiceNotificationText;
    }

    /**
     * Unchecked cast to whatever type the caller assigns; a mismatched type fails with
     * ClassCastException at the call site.
     */
    public <T> T getService( String serviceName )
    {
        //noinspection unchecked
        return (T) getApplicationContext().getSystemService( serviceName );
    }

    private NotificationManager getNotificationManager()
    {
        Object object = getService( Service.NOTIFICATION_SERVICE );

        // Fails here with a message rather than at a later null dereference.
        if ( object == null )
            throw new NullPointerException("Cannot get notification manager service");

        return ((NotificationManager)object);
    }

    private void addNotificationChannels()
    {
        // Channels exist only from Android O; the channel is created once and reused on later
        // starts.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O )
            return;

        NotificationManager nm = getNotificationManager();

        if ( nm.getNotificationChannel( NOTIFICATION_CHANNEL_LOCATION_SERVICE ) != null )
            return;

        NotificationChannel nc = new NotificationChannel(
                NOTIFICATION_CHANNEL_LOCATION_SERVICE,
                getApplicationContext().getString(R.string.location_service_notification_channel),
                NotificationManager.IMPORTANCE_LOW
        );

        nm.createNotificationChannel(nc);
    }

    private Notification getForegroundNotification()
    {
        // Empty texts become a single space, and the static fields themselves keep that
        // replacement.
        if ( TextUtils.isEmpty( sForegroundServiceNotificationText ) )
            sForegroundServiceNotificationText = " ";

        if ( TextUtils.isEmpty( sForegroundServiceNotificationTitle ) )
            sForegroundServiceNotificationTitle = " ";

        addNotificationChannels();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                getApplicationContext(),
                NOTIFICATION_CHANNEL_LOCATION_SERVICE
        );

        int nIconId = R.drawable.iconfornotifications;

        builder.setSmallIcon( nIconId );
        builder.setContentTitle( sForegroundServiceNotificationTitle );
        builder.setContentText( sForegroundServiceNotificationText );

        // The content intent wraps an empty Intent with request code 0 and no flags.
        Intent fullTrackingIntent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity( getApplicationContext(),0,fullTrackingIntent,0);
        builder.setContentIntent( pendingIntent );

        // Minimum priority applies before Android O; from O on, the channel's low importance
        // governs.
        builder.setPriority( Notification.PRIORITY_MIN );

        return builder.build();
    }

    /**
     * Interrupts only live threads and prints, rather than rethrows, any exception.
     */
    private static void interruptThreadSafely( Thread thread )
    {
        if ( thread == null )
            return;

        if ( !thread.isAlive() )
            return;

        try
        {
            thread.interrupt();
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    private StringBuilder getFoundGpsPosition()
    {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append( "<xml>" );

        // Walks newest to oldest and removes each emitted entry, so each fix is reported once;
        // with three fixes the IDs come out as 2, 1, 0.
        for ( int i= lstPositions.size() - 1; i >= 0; i-- )
        {
            try
            {
                Location location = lstPositions.get( i );

                stringBuilder.append( "<R>" );
                addField(stringBuilder, "ID", String.valueOf(i));
                addField(stringBuilder, "LATITUD", String.valueOf(location.getLatitude()));
                addField(stringBuilder, "LONGITUD", String.valueOf(location.getLongitude()));
                addField(stringBuilder, "ALTITUD", String.valueOf(location.getAltitude()));

                float accuracy = location.getAccuracy();
                addField(stringBuilder, "PRECISION", String.valueOf(accuracy));
                addField(stringBuilder, "RUMBO", String.valueOf(location.getBearing()));
                addField(stringBuilder, "VELOCIDAD", String.valueOf(location.getSpeed()));

                // FGPS is the fix time in a fixed pattern in the default time zone; HGPS is the
                // time alone in the device's 12 or 24 hour setting.
                GregorianCalendar gc = new GregorianCalendar();
                gc.setTimeInMillis(location.getTime());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String dateStr = sdf.format( gc.getTime() );
                addField(stringBuilder, "FGPS", dateStr);

                java.text.DateFormat df = DateFormat.getTimeFormat( getApplicationContext() );
                String timeStr = df.format( gc.getTime() );
                addField(stringBuilder, "HGPS", timeStr);

                int nStatus = 1;
                addField(stringBuilder, "STATUS", String.valueOf(nStatus));

                Bundle gpsStatus = location.getExtras();

                // SATELITES appears only when the fix carries a satellites extra.
                if ( gpsStatus != null && gpsStatus.containsKey("satellites") )
                    addField(stringBuilder, "SATELITES", BundleUtils.SafeGetString( gpsStatus, "satellites", ""));

                // Takes the provider at the same index as the fix and removes it alongside,
                // keeping the lists aligned; when no provider is at that index, FUENTE is empty.
                if ( lstProviders.size() > i )
                {
                    addField( stringBuilder, "FUENTE", lstProviders.get(i) );
                    lstProviders.remove( i );
                }
                else
                    addField( stringBuilder, "FUENTE", "" );


                stringBuilder.append("</R>");

                // Removing from the end keeps lower indices valid for the remaining loop steps.
                lstPositions.remove( i );
            }
            catch ( Exception ex )
            {
                ex.printStackTrace();
            }
        }


        stringBuilder.append( "</xml>" );
        return stringBuilder;
    }

    private StringBuilder getFailedGpsPosition()
    {
        // Uses the current time since no fix exists; STATUS 0 marks the failure against 1 in found
        // records, and no ID or FUENTE field is written.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append( "<xml>" );

        stringBuilder.append( "<R>" );

        addField(stringBuilder, "LATITUD", "0");
        addField(stringBuilder, "LONGITUD", "0");
        addField(stringBuilder, "ALTITUD", "0");
        addField(stringBuilder, "RUMBO", "0");
        addField(stringBuilder, "VELOCIDAD", "0");
        addField(stringBuilder, "PRECISION", "0");
        GregorianCalendar gc = new GregorianCalendar();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr = sdf.format( gc.getTime() );
        addField(stringBuilder, "FGPS", dateStr);

        java.text.DateFormat df = DateFormat.getTimeFormat( getApplicationContext() );
        String timeStr = df.format( gc.getTime() );
        addField(stringBuilder, "HGPS", timeStr);
        addField(stringBuilder, "STATUS", "0");
        addField(stringBuilder, "SATELITES", "0");

        stringBuilder.append("</R>");

        stringBuilder.append( "</xml>" );
        return stringBuilder;
    }

    private void addField(  StringBuilder stringBuilder, String sField, String sValue )
    {
        // Writes one field as <F N='name' V='value' />, appending the value as given.
        stringBuilder.append( "<F ");
        stringBuilder.append( "N='" );
        stringBuilder.append( sField );
        stringBuilder.append( "' ");
        stringBuilder.append( "V='" );
        stringBuilder.append( sValue );
        stringBuilder.append( "' " );
        stringBuilder.append( "/>" );
    }
}
