/*
 * Exercises the live update service against a LocalLiveServer that each test starts and stops, and
 * checks afterwards which operations the server recorded and which files were uploaded to it.
 * configure stands in for a device manager by setting the application restrictions that choose the
 * endpoint and transport. runCycleFromSetupScreen starts a full cycle the way the setup screen
 * does and polls until the cycle writes its finished line. Other tests skip the licence check:
 * startChecking and set write the fields a granted check would leave, and call invokes the
 * service's private steps in the order the cycle runs them. The widget, upload, lock and
 * package-install tests go through the settings screen, broadcasts and the installer intent the
 * service starts.
 */
package com.pelvera.host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobManager;
import com.sun.net.httpserver.HttpServer;
import com.pelvera.android.framework.jobs.CloseFrameworkJob;
import com.pelvera.live.activities.ExitFrameworkActivity;
import com.pelvera.live.activities.LiveSetupActivity;
import com.pelvera.live.activities.WidgetUpdateActivity;
import com.pelvera.live.data.LiveVersionData;
import com.pelvera.live.data.MultipleCheckLicInfo;
import com.pelvera.live.data.PackageData;
import com.pelvera.live.interfaces.LiveTransport;
import com.pelvera.live.receivers.SilentAppInstallerReceiver;
import com.pelvera.live.services.LiveUpdateService;
import com.pelvera.live.services.R;
import com.pelvera.live.tools.LiveUtils;
import com.pelvera.live.widgets.LiveWidgetProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import androidx.core.content.FileProvider;

import liveserver.LocalLiveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import xone.utils.IniFileHandler;

/**
 * The live service against the local live server (stubs/liveserver): a live cycle started from the
 * setup screen over each transport asks for the licence, is refused and the screen's log says so;
 * the error paths of the cycle; and the jobs that follow a granted check, driven from just behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveServiceTest {

    /**
     * A fresh server per test; its operations list and uploads map are what the assertions read.
     */
    private LocalLiveServer server;

    @Before
    public void startServer() throws Exception {
        // start() returns the server itself, so its port can be read with getPort once the call
        // returns.
        server = new LocalLiveServer().start();
        // These permissions are granted before any screen or service is created, since they are
        // needed for the device id and for the files that live reads and writes.
        shadowOf(ProgramHost.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the device's id, by which the server knows it
        Settings.Secure.putString(ProgramHost.app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @After
    public void stopServer() throws Exception {
        // The server is stopped first, so no request from the test still in flight reaches a later
        // test's server.
        server.stop();
        // every test is a new process: the file provider's roots, which it keeps once a process, too
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is static, so it is read with a null target; clearing it forces the provider to
        // rebuild its roots for the next test's files.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Formats the resource with args, so texts that carry placeholders can be compared too.
     */
    private static String text(int nResId, Object... args) {
        return ProgramHost.app().getString(nResId, args);
    }

    /** The managed configuration (as a device manager sets it) points the live service at sEndpoint. */
    private static void configure(String sEndpoint, boolean bUseRest) {
        Bundle restrictions = new Bundle();
        restrictions.putString("remoteendpoint", sEndpoint);
        restrictions.putBoolean("userest", bUseRest);
        RestrictionsManager manager = (RestrictionsManager) ProgramHost.app().getSystemService(Context.RESTRICTIONS_SERVICE);
        shadowOf(manager).setApplicationRestrictions(restrictions);
    }

    /**
     * Opens the setup screen, which starts the live service; runs the cycle the screen started as
     * Android would (IntentService worker) and returns the screen's status log once the cycle ends.
     */
    private String runCycleFromSetupScreen() throws Exception {
        // setup() takes the screen through create, start and resume; the screen must have asked
        // for LiveUpdateService, which the assertion checks by class name.
        ActivityController<LiveSetupActivity> setup = Robolectric.buildActivity(LiveSetupActivity.class).setup();
        Intent started = shadowOf(ProgramHost.app()).getNextStartedService();
        assertEquals(LiveUpdateService.class.getName(), started.getComponent().getClassName());
        // Builds the service from the very intent the screen sent and delivers one start command
        // with flags 0 and start id 1.
        Robolectric.buildService(LiveUpdateService.class, started).create().startCommand(0, 1);
        EditText log = setup.get().findViewById(R.id.live_setup_status_text);
        // Each pass advances the main looper by 50 ms of simulated time and sleeps 50 ms of real
        // time, so the worker thread's posts to the screen are run; after 120 seconds the log is
        // returned as it stands and the assertions report it.
        long lEnd = System.currentTimeMillis() + 120_000;
        while (!log.getText().toString().contains(text(R.string.cycle_finished)) && System.currentTimeMillis() < lEnd) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return log.getText().toString();
    }

    /**
     * A refusal means the licence was asked for, the screen logged its waiting message and the
     * cycle ended without asking whether an update is ready.
     */
    private void assertRefused(String sLog) {
        assertTrue(sLog, sLog.contains(text(R.string.checking_license_on_remote_server)));
        assertTrue(sLog, sLog.contains(text(R.string.live_setup_application_or_database_is_being_generated)));
        assertTrue(sLog, sLog.contains(text(R.string.cycle_finished)));
        assertTrue(server.operations.toString(), server.operations.contains("MultipleCheckLic"));
        assertFalse(server.operations.toString(), server.operations.contains("IsUpdateReady"));
    }

    @Test
    public void restJsonCycleIsRefusedTheLicence() throws Exception {
        configure("http://127.0.0.1:" + server.getPort() + "/live", true);
        String sLog = runCycleFromSetupScreen();
        assertTrue(sLog, sLog.contains(text(R.string.initiating_rest_json_transport)));
        assertRefused(sLog);
    }

    @Test
    public void soapCycleIsRefusedTheLicence() throws Exception {
        configure("http://127.0.0.1:" + server.getPort() + "/live.asmx", false);
        String sLog = runCycleFromSetupScreen();
        assertTrue(sLog, sLog.contains(text(R.string.initiating_soap_transport)));
        assertRefused(sLog);
    }

    @Test
    public void webSocketCycleIsRefusedTheLicence() throws Exception {
        configure("ws://127.0.0.1:" + server.getPort() + "/live", false);
        String sLog = runCycleFromSetupScreen();
        assertTrue(sLog, sLog.contains(text(R.string.initiating_websocket_transport)));
        assertRefused(sLog);
    }

    @Test
    public void cycleWithoutNetworkAsksNothing() throws Exception {
        configure("http://127.0.0.1:" + server.getPort() + "/live", true);
        ConnectivityManager connectivity = (ConnectivityManager) ProgramHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports no connectivity; the empty operations
        // list shows no request reached the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String sLog = runCycleFromSetupScreen();
        assertTrue(sLog, sLog.contains(text(R.string.error_network_is_not_available)));
        assertTrue(server.operations.toString(), server.operations.isEmpty());
    }

    @Test
    public void unreachableServerIsReported() throws Exception {
        // a port where nothing listens, outside the ephemeral range (a connection to a closed
        // ephemeral port here can meet its own source port)
        configure("http://127.0.0.1:9/live.asmx", false);
        // The cycle still finishes; the failure is reported as a notification whose title and text
        // are collected as "title: text" lines.
        String sLog = runCycleFromSetupScreen();
        assertTrue(sLog, sLog.contains(text(R.string.cycle_finished)));
        NotificationManager notifications = (NotificationManager) ProgramHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        StringBuilder sbShown = new StringBuilder();
        for (Notification notification : shadowOf(notifications).getAllNotifications())
            sbShown.append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
                    .append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        // The expected text joins the error_installing_update title with the connection's error
        // message.
        assertTrue(sbShown.toString(), sbShown.toString().contains(text(R.string.error_installing_update) + ": Connection refused"));
    }

    /**
     * Only methods declared by the object's own class are searched, and the first one with a
     * matching name and argument count is invoked, so argument types are not compared with the
     * parameters; an unknown name throws NoSuchMethodException.
     */
    private static Object call(Object target, String sMethod, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(sMethod) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(sMethod);
    }

    /** Starts the service's transport and gives it the licence and the app's database, as its check behind the licence has them. */
    private static LiveTransport startChecking(LiveUpdateService service, File database) throws Exception {
        // start() returns the transport, so it can be stored in the service and stopped by the
        // caller.
        LiveTransport transport = LiveUtils.getLiveTransport(service).start();
        // The GUI and MID are cut from fixed positions: characters 0 to 7 give "GUI00001" and 18
        // to 21 give "MID1", the same values the tests pass to doIsUpdateReady.
        String sLicense = "GUI00001xxxxxxxxxxMID1xx";
        set(service, "liveTransport", transport);
        set(service, "multipleCheckLicInfo", MultipleCheckLicInfo.get("a1b2c3d4e5f60718", "1234=demo"));
        set(service, "sLicense", sLicense);
        set(service, "sGui", sLicense.substring(0, 8));
        set(service, "sMid", sLicense.substring(18, 22));
        set(service, "fDatabaseInternal", database);
        return transport;
    }

    /**
     * Only fields declared by the object's own class are found; a name that is not there throws
     * NoSuchFieldException.
     */
    private static void set(Object target, String sField, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(sField);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Behind the check: with the fields a granted licence check sets (licence, its GUI and MID, the
     * app's database and update folder), the update the server offers is downloaded in chunks,
     * unzipped and applied as the cycle's update loop does: updates.xml copies a file into the app's
     * folder and runs its SQL on the app's database; the update is confirmed and no longer offered.
     */
    @Test
    public void updateIsDownloadedInChunksAndApplied() throws Exception {
        // Lays out the app's folder with bd/gestion.db and an empty notes table, the table the
        // update's SQL inserts into.
        File appDir = new File(ProgramHost.app().getFilesDir().getParentFile(), "app_demo");
        assertTrue(new File(appDir, "bd").mkdirs());
        File database = new File(appDir, "bd/gestion.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(database, null);
        db.execSQL("CREATE TABLE notes (text TEXT)");
        db.close();

        // 300 KiB of seeded random bytes hardly compress, so the zip stays large enough to take
        // several chunk requests; the fixed seed makes the archive the same on every run.
        byte[] filler = new byte[300 * 1024];
        new Random(15).nextBytes(filler);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("updates.xml"));
            out.write(("<update><copy name=\"news.txt\" to=\"{apppath}\" />"
                    + "<oper type=\"direct execute\">INSERT INTO notes (text) VALUES ('from the update')</oper></update>")
                    .getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("news.txt"));
            out.write("news".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("filler.bin"));
            out.write(filler);
        }
        // The server offers this archive under the version string given; the same string comes
        // back below through getUpdateVersion.
        server.setUpdate("$General$$2.1", zip.toByteArray());
        configure("http://127.0.0.1:" + server.getPort() + "/live", true);

        // Created but never started, so no cycle runs; the steps below are driven one by one.
        LiveUpdateService service = Robolectric.buildService(LiveUpdateService.class).create().get();
        LiveTransport transport = startChecking(service, database);
        set(service, "fLiveUpdateDirectory", new File(appDir, "liveUpdate"));
        try {
            // The server must offer an update to this device id, GUI and MID before any step runs.
            assertTrue(transport.doIsUpdateReady("a1b2c3d4e5f60718", "GUI00001", "MID1"));
            String sVersion = (String) call(service, "getUpdateVersion");
            LiveVersionData data = new LiveVersionData(sVersion);
            File updateDir = new File(appDir, "liveUpdate/" + sVersion);
            // The version's folder is created here and set as current, as the service's download
            // step expects a place to write.
            assertTrue(updateDir.mkdirs());
            set(service, "sCurrentUpdateVersion", sVersion);
            set(service, "fCurrentUpdateDirectory", updateDir);
            File bin = (File) call(service, "downloadUpdate", data);
            // The downloaded file must be byte-for-byte the archive the server offered.
            assertArrayEquals(zip.toByteArray(), Files.readAllBytes(bin.toPath()));
            int nChunks = Collections.frequency(server.operations, "GetChunkUpdateFile");
            // Only a lower bound is checked, because the chunk size is not set by this test.
            assertTrue("chunks: " + nChunks, nChunks >= 3);
            call(service, "unzipUpdate", bin, data);
            // Applying updates.xml copies news.txt into the folder {apppath} names, here appDir,
            // and runs the INSERT on the app's database.
            call(service, "applyUpdateXml", "demo", appDir);
            call(service, "confirmUpdate");
            // After confirmUpdate the server no longer offers the update to this device.
            assertFalse(transport.doIsUpdateReady("a1b2c3d4e5f60718", "GUI00001", "MID1"));
        } finally {
            // Stopped in finally, so a failed step does not leave the transport running.
            transport.stop();
        }
        assertEquals("news", new String(Files.readAllBytes(new File(appDir, "news.txt").toPath()), StandardCharsets.UTF_8));
        // Opened read-only after the service is done with it, to check the row the update's SQL
        // inserted.
        db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT text FROM notes", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("from the update", cursor.getString(0));
        } finally {
            db.close();
        }
    }

    @Test
    public void setupScreenShowsTheDeviceSettings() throws Exception {
        String sEndpoint = "http://127.0.0.1:" + server.getPort() + "/live";
        Bundle restrictions = new Bundle();
        restrictions.putString("remoteendpoint", sEndpoint);
        restrictions.putString("remotepackagerep", sEndpoint + "/packages/");
        restrictions.putString("logserver", sEndpoint + "/logs");
        RestrictionsManager manager = (RestrictionsManager) ProgramHost.app().getSystemService(Context.RESTRICTIONS_SERVICE);
        shadowOf(manager).setApplicationRestrictions(restrictions);
        // The screen shows the device id set in startServer and the three endpoints exactly as the
        // restrictions give them.
        LiveSetupActivity setup = Robolectric.buildActivity(LiveSetupActivity.class).setup().get();
        assertEquals("a1b2c3d4e5f60718", ((TextView) setup.findViewById(R.id.live_setup_android_id_text)).getText().toString());
        assertEquals(sEndpoint, ((TextView) setup.findViewById(R.id.live_setup_host_text)).getText().toString());
        assertEquals(sEndpoint + "/packages/", ((TextView) setup.findViewById(R.id.live_setup_package_repository_text)).getText().toString());
        assertEquals(sEndpoint + "/logs", ((TextView) setup.findViewById(R.id.live_setup_log_server_text)).getText().toString());
        // No interval was configured, so the screen shows one hour.
        assertEquals("1 " + text(R.string.hour), ((TextView) setup.findViewById(R.id.live_setup_interval_text)).getText().toString());
    }

    /** The settings screen as the widget's button opens it. */
    private static WidgetUpdateActivity openSettingsFromWidget() {
        // Creates a widget, clicks its button and requires the next started activity to be the
        // settings screen, which is then built from that very intent.
        AppWidgetManager widgets = AppWidgetManager.getInstance(ProgramHost.app());
        int nWidgetId = shadowOf(widgets).createWidget(LiveWidgetProvider.class, R.layout.live_widget_layout);
        shadowOf(widgets).getViewFor(nWidgetId).findViewById(R.id.livewidgetbutton).performClick();
        Intent started = shadowOf(ProgramHost.app()).getNextStartedActivity();
        assertEquals(WidgetUpdateActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(WidgetUpdateActivity.class, started).setup().get();
    }

    @Test
    public void widgetOpensTheSettingsAndOkWritesDataIni() throws Exception {
        configure("http://127.0.0.1:" + server.getPort() + "/live", true);
        WidgetUpdateActivity settings = openSettingsFromWidget();
        // The host field starts with the endpoint from the restrictions.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/live", ((EditText) settings.findViewById(R.id.host_text)).getText().toString());
        ((EditText) settings.findViewById(R.id.host_text)).setText("http://127.0.0.1:1/other");
        ((EditText) settings.findViewById(R.id.update_interval_text)).setText("5");
        ((Spinner) settings.findViewById(R.id.update_interval_type_spinner)).setSelection(2);
        settings.findViewById(R.id.live_settings_ok_button).performClick();
        assertTrue(settings.isFinishing());
        IniFileHandler dataIni = new IniFileHandler(new File(ProgramHost.app().getFilesDir(), "data.ini"));
        assertEquals("http://127.0.0.1:1/other", dataIni.getValue("RemoteURL"));
        // 5 in the field with spinner index 2 is saved as 300000 ms, which is 5 × 60 × 1000, so
        // index 2 counts minutes; getUpdateInterval reads the same value back.
        assertEquals("300000", dataIni.getValue("UpdateFrequency"));
        assertEquals("1", dataIni.getValue("UpdateFrequencyIntervalType"));
        assertEquals(300000, LiveUtils.getUpdateInterval(ProgramHost.app()));
    }

    @Test
    public void okWithTheDefaultMillisecondsUnitSavesTheInterval() throws Exception {
        configure("http://127.0.0.1:" + server.getPort() + "/live", true);
        WidgetUpdateActivity settings = openSettingsFromWidget();
        ((EditText) settings.findViewById(R.id.update_interval_text)).setText("90000");
        ((Spinner) settings.findViewById(R.id.update_interval_type_spinner)).setSelection(0);
        settings.findViewById(R.id.live_settings_ok_button).performClick();
        IniFileHandler dataIni = new IniFileHandler(new File(ProgramHost.app().getFilesDir(), "data.ini"));
        // With spinner index 0 the number typed is saved unchanged, 90000 stays 90000.
        assertEquals("90000", dataIni.getValue("UpdateFrequency"));
        assertEquals(90000, LiveUtils.getUpdateInterval(ProgramHost.app()));
    }

    /**
     * Returns silently after 60 seconds even if the condition never held; the caller's next step
     * then fails, for example iterator().next() throwing on an empty uploads map.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long lEnd = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < lEnd) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    @Test
    public void databaseUploadReachesTheLogServer() throws Exception {
        // Only an empty gestion.db is made, and only the log server is configured, since the
        // upload needs nothing more.
        File bd = new File(ProgramHost.app().getFilesDir().getParentFile(), "app_demo/bd");
        assertTrue(bd.mkdirs());
        SQLiteDatabase.openOrCreateDatabase(new File(bd, "gestion.db"), null).close();
        Bundle restrictions = new Bundle();
        restrictions.putString("logserver", "http://127.0.0.1:" + server.getPort() + "/logs");
        RestrictionsManager manager = (RestrictionsManager) ProgramHost.app().getSystemService(Context.RESTRICTIONS_SERVICE);
        shadowOf(manager).setApplicationRestrictions(restrictions);
        openSettingsFromWidget().findViewById(R.id.send_database).performClick();
        waitFor(() -> !server.uploads.isEmpty());
        String sName = server.uploads.keySet().iterator().next();
        // The uploaded name starts with "/bd_demo_" and ends with ".db.zip", and the archive's
        // first entry is the database file.
        assertTrue(sName, sName.startsWith("/bd_demo_") && sName.endsWith(".db.zip"));
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(server.uploads.get(sName)))) {
            assertEquals("gestion.db", zip.getNextEntry().getName());
        }
    }

    /** The bug report goes to the log server the program names (default_log_server_url): this machine. */
    @Test
    public void bugReportReachesTheLogServer() throws Exception {
        URI logServer = URI.create(ProgramHost.app().getString(com.pelvera.android.bugreporter.R.string.default_log_server_url));
        assertEquals("127.0.0.1", logServer.getHost());
        // A second LocalLiveServer is started on the port of the default log server the resource
        // names, and stopped in finally.
        LocalLiveServer logHost = new LocalLiveServer().start(logServer.getPort());
        try {
            openSettingsFromWidget().findViewById(R.id.send_log).performClick();
            waitFor(() -> !logHost.uploads.isEmpty());
            String sName = logHost.uploads.keySet().iterator().next();
            // The report arrives as a zip named "/framework_…" whose first entry is log.txt.
            assertTrue(sName, sName.startsWith("/framework_") && sName.endsWith(".zip"));
            try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(logHost.uploads.get(sName)))) {
                assertEquals("log.txt", zip.getNextEntry().getName());
            }
        } finally {
            logHost.stop();
        }
    }

    @Test
    @Config(shadows = ShadowListingAssetManager.class)
    public void exitFrameworkClosesTheProgram() throws Exception {
        ProgramHost host = new ProgramHost();
        host.start(null);
        assertTrue(host.launched.toString(), host.top() != null);
        Robolectric.buildActivity(ExitFrameworkActivity.class).create();
        // After the exit screen is created and the host settles, no screen of the program is left
        // on top.
        host.settle();
        assertEquals(null, host.top());
    }

    /** Live's lock of a secure provisioning: the framework's start shows only its waiting dialog; unlock clears it. */
    @Test
    @Config(shadows = ShadowListingAssetManager.class)
    public void lockBroadcastLocksTheFrameworkAndUnlockClearsIt() throws Exception {
        // The lock is sent and the main looper idled before the host starts, so the framework sees
        // the lock when it starts.
        LiveUtils.lockFramework(ProgramHost.app());
        shadowOf(Looper.getMainLooper()).idle();
        ProgramHost host = new ProgramHost();
        host.start(null);
        String sScreen = host.describe();
        assertTrue(sScreen, sScreen.contains(text(com.pelvera.android.framework.R.string.secure_provisioning_in_progress_please_wait)));

        LiveUtils.unlockFramework(ProgramHost.app());
        shadowOf(Looper.getMainLooper()).idle();
        // The default of true means this passes only if "locked" was stored as false.
        assertFalse(ProgramHost.app().getSharedPreferences(LiveUtils.ACTION_SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING, 0)
                .getBoolean("locked", true));
    }

    /**
     * Without device owner rights, a package reaches the installer as a content URI of the app's file provider:
     * one that live downloads, one in an app's folder and one in external storage.
     */
    @Test
    public void packageInstallWithoutDeviceOwnerGivesTheInstallerAContentUri() throws Exception {
        File appFolder = new File(ProgramHost.app().getFilesDir().getParentFile(), "app_demo");
        LiveUpdateService service = Robolectric.buildService(LiveUpdateService.class).create().get();
        // The three source files and the content URI path each one must get, in the same order.
        String[] uris = {"data/cache/bodega.apk", "data/app_demo/bodega.apk", "external/bodega.apk"};
        File[] apks = {LiveUtils.getUpdatePackagePath(ProgramHost.app(), "bodega.apk"), new File(appFolder, "bodega.apk"),
                new File(android.os.Environment.getExternalStorageDirectory(), "bodega.apk")};
        for (int i = 0; i < apks.length; i++) {
            apks[i].getParentFile().mkdirs();
            // A four-byte file is enough; the test checks only the URI the installer receives.
            Files.write(apks[i].toPath(), new byte[]{'P', 'K', 3, 4});
            service.doPackageInstallStart("bodega", apks[i]);
            Intent install = shadowOf(ProgramHost.app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
            assertEquals("content://com.pelvera.android.framework.provider/" + uris[i], install.getData().toString());
        }
    }

    /**
     * An installed package's broadcast: the next pending package is downloaded off the main thread,
     * which goes on at once, and then goes to the installer.
     */
    @Test
    public void theNextPendingPackageDownloadsWhileTheMainThreadGoesOn() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer repository = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler holds its answer until the latch is released or 10 seconds pass, so the
        // download cannot finish while the main thread is being timed.
        repository.createContext("/repo/", exchange -> {
            try {
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[]{'P', 'K', 3, 4});
            exchange.close();
        });
        repository.start();
        try {
            LiveUpdateService service = Robolectric.buildService(LiveUpdateService.class).create().get();
            set(service, "lstPendingInstallationPackages", new ArrayList<>(Arrays.asList(
                    new PackageData("framework", ProgramHost.app().getPackageName(), "framework"),
                    new PackageData("bodega", "com.pelvera.bodega", "bodega"))));
            set(service, "sRepositoryPath", "http://127.0.0.1:" + repository.getAddress().getPort() + "/repo/");
            long lStart = System.currentTimeMillis();
            new SilentAppInstallerReceiver().onReceive(ProgramHost.app(), new Intent(Intent.ACTION_PACKAGE_ADDED));
            shadowOf(Looper.getMainLooper()).idle();
            // onReceive and the main looper's idle must return in under 5 seconds although the
            // repository is still holding its answer, so the download is not done on the main
            // thread.
            assertTrue(System.currentTimeMillis() - lStart < 5_000);
            answer.countDown();
            Intent install = null;
            // Polls up to 30 seconds from the start for the installer intent; if none arrives,
            // install stays null and the assertion throws.
            while (install == null && System.currentTimeMillis() - lStart < 30_000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
                install = shadowOf(ProgramHost.app()).getNextStartedActivity();
            }
            assertEquals("content://com.pelvera.android.framework.provider/data/cache/bodega.apk", install.getData().toString());
        } finally {
            // stop(0) closes the repository at once, without waiting for exchanges.
            repository.stop(0);
        }
    }

    /**
     * Secure provisioning, behind the check: the server's pending task locks the framework and
     * live's system message 1003 schedules the framework's close job; the job, the replica queue
     * being empty, tells live, and live's next check tells the server the device is ready.
     */
    @Test
    public void pendingProvisioningRoundEndsWithTheDeviceReady() throws Exception {
        // every test is a new process: android-job's manager too, which xoneApp makes once a process
        Field manager = JobManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        // The application itself is registered as the job creator, the cast requiring that it
        // implement JobCreator, so the close job can be created by tag.
        JobManager.create(ProgramHost.app()).addJobCreator((JobCreator) ProgramHost.app());
        // The server holds a pending provisioning task with id 42.
        server.setPendingProvisioning(42);
        configure("http://127.0.0.1:" + server.getPort() + "/live", true);
        File database = new File(ProgramHost.app().getFilesDir().getParentFile(), "app_demo/bd/gestion.db");
        assertTrue(database.getParentFile().mkdirs());
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(database, null);
        // An empty replica queue table, the state in which the close job goes on to tell live.
        db.execSQL("CREATE TABLE master_replica_queue (ID INTEGER PRIMARY KEY, SQL TEXT)");
        db.close();

        LiveUpdateService service = Robolectric.buildService(LiveUpdateService.class).create().get();
        LiveTransport transport = startChecking(service, database);
        try {
            call(service, "doPendingProvisioning", "demo");
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ProgramHost.app().getSharedPreferences(LiveUtils.ACTION_SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING, 0)
                    .getBoolean("locked", false));
            // The first round locks the framework but must not yet tell the server the device is
            // ready.
            assertFalse(server.operations.contains("DeviceIsReadyForProvisioningTask"));

            // Runs the close job scheduled under its tag and requires SUCCESS; the idle that
            // follows delivers what the job sent to live.
            assertEquals(Job.Result.SUCCESS, new ProgramHost().runScheduled(CloseFrameworkJob.CLOSE_FRAMEWORK_JOB_TAG));
            shadowOf(Looper.getMainLooper()).idle();
            // Live has kept task 42 as ready for the app, which the second round below reports to
            // the server.
            assertEquals("42", LiveUtils.getAppValueFromPreference(ProgramHost.app(), "demo", "provisioning", "readyTaskId"));
            call(service, "doPendingProvisioning", "demo");
        } finally {
            transport.stop();
        }
        // Checked after the transport is stopped; the server recorded the operation during the
        // second round.
        assertTrue(server.operations.toString(), server.operations.contains("DeviceIsReadyForProvisioningTask"));
    }
}
