/*
 * Tests the logged-in program's location handling. A position simulated on Robolectric's location
 * manager, or NMEA sentences sent over a socket, must reach the GPS service the program started.
 * From there, tracking must store it in the app database and queue it for replication, the version
 * 2 service must run a node with it, and a form's script must read it back. Reflection sets
 * private fields, both to choose the GPS service version and to drop a tracking singleton left by
 * an earlier test. Waits that depend on other threads poll for up to ten seconds.
 */
package com.pelvera.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.cgsoft.db.impl.gps.CGSGPSDownloadThread;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.data.GpsServiceVersion;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.maps.services.XoneGPSService;
import com.pelvera.maps.services.XoneGPSServiceV2;
import com.pelvera.maps.tracking.XOneTracking;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Location: the host's GPS (Robolectric's location manager) reports a position; the program's GPS
 * service records it, tracking stores it, and a script of the shipped app reads it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowListingAssetManager.class, ShadowPlayServices.class, ShadowFusedLocation.class})
public class GpsTest {

    @Before
    public void setUp() {
        XOneJavascript.reset();
    }

    // Location permissions are granted after login and before any test starts the GPS.
    private static ProgramHost loggedIn() {
        ProgramHost host = new ProgramHost();
        host.start(null);
        host.logIn();
        shadowOf(ProgramHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return host;
    }

    /** The host's GPS reports a position, as the device's receiver would. */
    static void reportPosition(double dLatitude, double dLongitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(dLatitude);
        location.setLongitude(dLongitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) ProgramHost.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private static File appDir() {
        return new File(ProgramHost.app().getFilesDir().getParentFile(), "app_demo");
    }

    @Test
    public void gpsServiceRecordsThePositionTheHostReportsAndTrackingStoresIt() throws Exception {
        ProgramHost host = loggedIn();
        xoneApp app = xoneApp.get();
        // tracking settings of this device: enabled, kept in the app's database and queued for replication
        try (Writer ini = new FileWriter(new File(appDir(), "app.ini"))) {
            // FileWriter without append replaces app.ini with these three keys, one per line.
            ini.write("locationtrackingenabled=1\nLocationTrackingSaveOnLocalDatabase=1\nLocationTrackingReplicate=1\n");
        }
        // Opened in append mode, so the existing content stays and two keys are added, the second
        // naming the table positions go to.
        try (Writer ini = new FileWriter(new File(appDir(), "license.ini"), true)) {
            ini.write("\nlicense=000000000000000000123401\nLocationTrackingTableName=gen_posiciones\n");
        }
        // the tracking of this process, started as the program starts it (tests share one JVM:
        // the tracking an earlier test's program made is not this one's)
        Field instance = XOneTracking.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // A new tracking instance for this app, started before the GPS.
        XOneTracking.getInstance(app).start();

        // With version 1, startGps starts XoneGPSService, which must become the app's GPS
        // instance.
        assertEquals(GpsServiceVersion.VERSION_1, app.getGpsServiceVersion());
        app.startGps("", -1, -1);
        XoneGPSService service = host.startedService(XoneGPSService.class);
        assertNotNull(service);
        assertSame(service, app.getGpsInstance());
        // no position yet
        assertTrue(service.getGpsPosition().toString(), service.getGpsPosition().toString().contains("<F N='STATUS' V='0' />"));

        reportPosition(40.4168, -3.7038);
        host.settle();
        String sPosition = service.getGpsPosition().toString();
        // The position comes back as F elements; STATUS goes from 0 to 1 once a fix has arrived.
        assertTrue(sPosition, sPosition.contains("<F N='LATITUD' V='40.4168' />"));
        assertTrue(sPosition, sPosition.contains("<F N='LONGITUD' V='-3.7038' />"));
        assertTrue(sPosition, sPosition.contains("<F N='STATUS' V='1' />"));

        String sStored = null;
        // Tracking writes on its own thread, so the table is polled for up to ten seconds,
        // reopening the database read-only each time.
        long lEnd = System.currentTimeMillis() + 10_000;
        while (sStored == null && System.currentTimeMillis() < lEnd) {
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(appDir(), "bd/gestion.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor cursor = db.rawQuery("SELECT * FROM gen_posiciones", null)) {
                if (cursor.moveToFirst())
                    sStored = cursor.getString(cursor.getColumnIndexOrThrow("LATITUDE")) + "," + cursor.getString(cursor.getColumnIndexOrThrow("LONGITUDE"));
            }
            host.settle();
        }
        assertEquals("40.4168,-3.7038", sStored);
        // and queues it for replication
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(appDir(), "bd/gestion.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT SQL FROM master_replica_queue WHERE TBL = ?", new String[] { "gen_posiciones" })) {
            // The SQL queued for gen_posiciones must contain the stored coordinates.
            assertTrue(cursor.moveToFirst());
            assertTrue(cursor.getString(0), cursor.getString(0).contains("40.4168,-3.7038"));
        }
    }

    @Test
    public void aGpsSourcesSentenceWithoutCoordinatesIsSkippedAndItsNextFixReachesTheService() throws Exception {
        ProgramHost host = loggedIn();
        xoneApp.get().startGps("", -1, -1);
        XoneGPSService service = host.startedService(XoneGPSService.class);
        // A server socket on a free port acts as the NMEA source that the download thread connects
        // to.
        try (ServerSocket source = new ServerSocket(0)) {
            new CGSGPSDownloadThread(ProgramHost.app(), "localhost", source.getLocalPort()).start();
            try (Socket receiver = source.accept(); OutputStream out = receiver.getOutputStream()) {
                // The first RMC sentence has no latitude or longitude and must be skipped; the
                // second gives 4030.000 N and 00330.000 W, degrees then minutes, that is 40 +
                // 30/60 = 40.5 and -(3 + 30/60) = -3.5.
                out.write(("$GPRMC,120000,A,,N,,E,,,181226,,*00\r\n"
                        + "$GPRMC,120001,A,4030.000,N,00330.000,W,0.0,0.0,181226,,*00\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                // Waits with sleeps, without settling the host, until STATUS becomes 1 or ten
                // seconds pass.
                long lEnd = System.currentTimeMillis() + 10_000;
                while (!service.getGpsPosition().toString().contains("<F N='STATUS' V='1' />") && System.currentTimeMillis() < lEnd)
                    Thread.sleep(20);
            }
        }
        String sPosition = service.getGpsPosition().toString();
        assertTrue(sPosition, sPosition.contains("<F N='LATITUD' V='40.5' />") && sPosition.contains("<F N='LONGITUD' V='-3.5' />"));
    }

    @Test
    public void withGpsVersionTwoTheProgramStartsItsGpsServiceV2AsTheManifestRegistersIt() throws Exception {
        loggedIn();
        xoneApp app = xoneApp.get();
        // an app whose mappings give no gps-version runs the v2 service
        Field version = xoneApp.class.getDeclaredField("gpsServiceVersion");
        version.setAccessible(true);
        version.set(app, null);
        app.startGps("", -1, -1);
        Intent started;
        // Drains the started-service intents until one names XoneGPSServiceV2; started ends up
        // null if none does.
        while ((started = shadowOf(ProgramHost.app()).getNextStartedService()) != null
                && (started.getComponent() == null || !XoneGPSServiceV2.class.getName().equals(started.getComponent().getClassName()))) {
            // other services the program started
        }
        assertNotNull(started);
        // The intent must resolve through the package manager, so the service is declared in the
        // manifest.
        assertNotNull(ProgramHost.app().getPackageManager().resolveService(started, 0));
    }

    @Test
    public void withGpsVersionTwoAFixOfTheHostsLocationManagerReachesTheServiceV2ThroughTheFusedLocationAndItsNodeRuns() throws Exception {
        ProgramHost host = loggedIn();
        xoneApp app = xoneApp.get();
        Field version = xoneApp.class.getDeclaredField("gpsServiceVersion");
        version.setAccessible(true);
        // Forced to version 2; startGps is then given the node name posicion_gps and the numbers
        // 1500 and 0.
        version.set(app, GpsServiceVersion.VERSION_2);
        app.startGps("posicion_gps", 1500, 0);
        XoneGPSServiceV2 service = host.startedService(XoneGPSServiceV2.class);
        assertSame(service, app.getGpsInstance());

        reportPosition(39.4699, -0.3763);
        host.settle();
        // The node stores the fix as latitude,longitude in the current company's POSICION_GPS
        // variable.
        assertEquals("39.4699,-0.3763", xoneApp.getAppData().getCurrentCompany().getVariables("POSICION_GPS"));
        String sPosition = service.getGpsPosition().toString();
        assertTrue(sPosition, sPosition.contains("<F N='LATITUD' V='39.4699' />") && sPosition.contains("<F N='LONGITUD' V='-0.3763' />"));
    }

    @Test
    public void aScriptGetsTheLastLocationFromGpsToolsAndNothingWithoutOne() throws Exception {
        ProgramHost host = loggedIn();
        host.tap("Mapas");
        host.tap("Tiendas de Madrid");
        EditViewHyper screen = (EditViewHyper) host.top();
        host.tap("Mi posicion");
        // Before any fix, the script writes SIN POSICION into NAME.
        assertEquals("SIN POSICION", screen.getDataObject().get("NAME"));

        // After a fix, 40.4530 reads back as 40.453, both in the data object and in the field's
        // EditText.
        reportPosition(40.4530, -3.6883);
        host.tap("Mi posicion");
        assertEquals("40.453,-3.6883", screen.getDataObject().get("NAME"));
        EditText vName = screen.findViewById(R.id.tabcontent).findViewWithTag("NAME").findViewById(R.id.edittext);
        assertEquals("40.453,-3.6883", vName.getText().toString());
    }
}
