/*
 * Drives replication cycles between two folders of the same installed app through a local replica
 * server, then checks each device's database, replica queue, retry counter and the server's
 * records. Setup clears per-process replicator state, starts the server, starts and logs into the
 * program, and points app "demo" at the server. secondDevice copies that folder to "demob" under
 * another licence. Tests write rows through the program's objects or raw SQL, run cycles with
 * runCycle or runService, and read results back with query, queued and errorRepeat. A's cycle runs
 * before B's, so B can receive what A sent, and file contents move only when runFilesWork follows
 * a cycle.
 */
package com.pelvera.host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.replicator.AppDescriptor;
import com.pelvera.replicator.ReplicatorIntentFiles;
import com.pelvera.replicator.ReplicatorIntentService;
import com.pelvera.replicator.ReplicatorWidgetProvider;
import com.pelvera.replicator.helpers.DatabaseIQUEUEHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import xone.interfaces.IRuntimeObject;

import replicaserver.ReplicaServer;

/**
 * Replication of the shipped app with the local replica server (stubs/replicaserver): the app
 * installed by the program is device A; device B is a second app folder beside it with a licence
 * of its own machine, as a second device holding the same app. Each cycle runs the replicator
 * service as Android runs an IntentService for the intent the program sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowListingAssetManager.class)
public class ReplicationTest {
    /**
     * Licences written into each device's license.ini by pointAtServer; the server's inventory is
     * also looked up by LICENSE_A, so A's cycle is what the inventory check reads.
     */
    private static final String LICENSE_A = "100000000000000000000101";
    private static final String LICENSE_B = "100000000000000000000201";

    /**
     * A new server is created for each test and closed in stopServer; two console tests close it
     * earlier to watch the console's checks turn false.
     */
    private ReplicaServer server;
    /**
     * The logged-in program's app data: objects saved and SQL run through its connection land in
     * device A's database and queue operations for replication.
     */
    private IXoneApp appData;

    /**
     * The descriptors and the helper map are cleared before the program starts, so nothing cached
     * by an earlier test in this JVM points at a deleted folder or a closed server.
     */
    @Before
    public void programLoggedInAndServerRunning() throws Exception {
        // Every test is a new process: the replicator's per-process descriptors and helpers too.
        XOneJavascript.reset();
        AppDescriptor.deleteAll(ProgramHost.app());
        // mapInstances is a static field, so getDeclaredField plus setAccessible and get(null)
        // reach the one process-wide map.
        Field helpers = DatabaseIQUEUEHelper.class.getDeclaredField("mapInstances");
        helpers.setAccessible(true);
        ((Map<?, ?>) helpers.get(null)).clear();
        // the shipped app's ports: outside the ephemeral range, where a connection to a closed
        // port on this machine can meet its own source port and succeed
        server = new ReplicaServer(8990, 8991, Files.createTempDirectory("replica").toFile());
        // pointAtServer runs only after logIn, once the program has the demo folder and its
        // license.ini in place.
        ProgramHost host = new ProgramHost();
        host.start(null);
        host.logIn();
        appData = xoneApp.getAppData();
        pointAtServer(appDir("demo"), LICENSE_A, server.getPort());
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /**
     * For example, "demo" gives <dataDir>/app_demo, the same folder the program installed the app
     * into.
     */
    static File appDir(String sName) {
        return new File(ProgramHost.app().getApplicationInfo().dataDir, "app_" + sName);
    }

    /** Sets the licence number and the replica server's ports in an app's license.ini. */
    void pointAtServer(File app, String sLicense, int nPort) throws Exception {
        // Only lines that start with one of three keys are rewritten; all other lines are copied
        // unchanged, and a key missing from the file is not added.
        File ini = new File(app, "license.ini");
        StringBuilder sb = new StringBuilder();
        for (String sLine : Files.readAllLines(ini.toPath(), StandardCharsets.UTF_8)) {
            if (sLine.startsWith("License="))
                sLine = "License=" + sLicense;
            else if (sLine.startsWith("ReplicaPort="))
                sLine = "ReplicaPort=" + nPort;
            else if (sLine.startsWith("filedownloadurl="))
                sLine = "filedownloadurl=http://127.0.0.1:" + server.getHttpPort() + "/files";
            sb.append(sLine).append('\n');
        }
        // The original time is read before the write, because Files.write changes it.
        long lastModified = ini.lastModified();
        Files.write(ini.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        // The new time is the old one plus 2000 ms, so it is later than before even if the rewrite
        // falls within the same second as the old time.
        ini.setLastModified(lastModified + 2000);
    }

    /** Device B: the app folder as installed, under another name and licence. */
    File secondDevice() throws Exception {
        // The copy includes bd/gestion.db and any rows already in A's queue, so B starts as an
        // exact clone of A before its licence changes.
        File b = appDir("demob");
        copy(appDir("demo"), b);
        pointAtServer(b, LICENSE_B, server.getPort());
        return b;
    }

    /**
     * Files.copy without REPLACE_EXISTING throws if a target file already exists, so secondDevice
     * can run only once per test.
     */
    private static void copy(File from, File to) throws Exception {
        to.mkdirs();
        for (File f : from.listFiles()) {
            if (f.isDirectory())
                copy(f, new File(to, f.getName()));
            else
                Files.copy(f.toPath(), new File(to, f.getName()).toPath());
        }
    }

    /**
     * The app name extra limits the cycle to one app; an intent without it, as in
     * aCycleOfEveryAppSchedulesTheNextCycleOfEachApp, runs every app.
     */
    static void runCycle(String sApp) {
        Intent intent = new Intent(ProgramHost.app(), ReplicatorIntentService.class);
        intent.putExtra("com.pelvera.android.framework.appname", sApp);
        runService(intent);
    }

    static void runService(Intent intent) {
        // handleIntent runs onHandleIntent on the test thread, so the cycle is over when this
        // returns. Idling the main looper then runs whatever the cycle posted there, such as
        // widget updates.
        Robolectric.buildIntentService(ReplicatorIntentService.class, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The replicator service that the program asked Android to start, from whom. */
    static Intent startedReplicator(String sSource) {
        // getNextStartedService removes the intent it returns, so each call checks the next start
        // request the program made.
        Intent intent = shadowOf(ProgramHost.app()).getNextStartedService();
        assertEquals(ReplicatorIntentService.class.getName(), intent.getComponent().getClassName());
        assertEquals(sSource, intent.getStringExtra("com.pelvera.android.replicator.source"));
        return intent;
    }

    /** Runs the file replication work that a cycle enqueues for an app, as JobScheduler would. */
    static void runFilesWork(String sApp) throws Exception {
        // Only the app name extra is set, which is all this work is given here.
        Intent intent = new Intent().putExtra("com.pelvera.android.framework.appname", sApp);
        ReplicatorIntentFiles service = Robolectric.buildService(ReplicatorIntentFiles.class).create().get();
        // onHandleWork is reached through reflection and runs on the test thread; any exception it
        // throws comes back wrapped in an InvocationTargetException.
        Method onHandleWork = ReplicatorIntentFiles.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(service, intent);
    }

    /**
     * Opens the device's database file directly, apart from the program's connection, and returns
     * the first column of each row as a string. It returns an empty array when no row matches.
     */
    static String[] query(File app, String sSql) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(app, "bd/gestion.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
             Cursor c = db.rawQuery(sSql, null)) {
            String[] values = new String[c.getCount()];
            for (int i = 0; c.moveToNext(); i++)
                values[i] = c.getString(0);
            return values;
        }
    }

    static void execute(File app, String sSql) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(app, "bd/gestion.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL(sSql);
        }
    }

    static int queued(File app) {
        // COUNT(*) always returns exactly one row, so index 0 is always present.
        return Integer.parseInt(query(app, "SELECT COUNT(*) FROM master_replica_queue")[0]);
    }

    static int errorRepeat(String sApp) {
        // The counter is read from per-app preferences and defaults to 0 when the key is missing,
        // which is the value a successful cycle leaves.
        return ProgramHost.app().getSharedPreferences("com.pelvera.replicator.common." + sApp, 0).getInt("error_repeat", 0);
    }

    @Test
    public void rowsSavedOnOneDeviceReachAnotherInTheNextCycles() throws Exception {
        File a = appDir("demo"), b = secondDevice();
        // a client of B's own, so that local ids differ between the devices
        execute(b, "INSERT INTO gen_clientes (ROWID, NAME, CITY) VALUES ('B-1', 'Solo B', 'Lugo')");

        // Four changes on A: a new client, a contact pointing at its ID, an update and a delete.
        // That makes the 4 queued operations checked below.
        IXoneObject cliente = appData.GetCollection("Clientes").CreateObject();
        cliente.put("NAME", "Eco Verde");
        cliente.put("CITY", "Cadiz");
        assertTrue(cliente.Save());
        IXoneObject contacto = appData.GetCollection("Contactos").CreateObject();
        contacto.put("IDCLIENTE", ((Number) cliente.get("ID")).longValue());
        contacto.put("NAME", "Rosa Vidal");
        assertTrue(contacto.Save());
        XoneConnectionData connection = (XoneConnectionData) appData.GetConnection();
        connection.ExecuteSqlString("UPDATE gen_clientes SET CITY='Getxo' WHERE NAME='Alfa Motor'");
        connection.ExecuteSqlString("DELETE FROM gen_contactos WHERE NAME='Marta Sanz'");
        assertEquals(4, queued(a));

        // After A's cycle its queue is empty, and the server has recorded A's inventory, with
        // quotes stripped from the OS value.
        runCycle("demo");
        assertEquals(0, queued(a));
        assertEquals("Android", server.getInventory(LICENSE_A).get("OS").replace("\"", ""));

        runCycle("demob");
        // The join only finds a row if B's contact points at B's own ID for "Eco Verde"; the next
        // assertion proves that ID differs from A's, so the reference was mapped to a local ID.
        assertArrayEquals(new String[] {"Eco Verde"}, query(b,
                "SELECT c.NAME FROM gen_contactos k JOIN gen_clientes c ON c.ID = k.IDCLIENTE WHERE k.NAME = 'Rosa Vidal'"));
        assertNotEquals(query(a, "SELECT ID FROM gen_clientes WHERE NAME = 'Eco Verde'")[0],
                query(b, "SELECT ID FROM gen_clientes WHERE NAME = 'Eco Verde'")[0]);
        assertArrayEquals(new String[] {"Getxo"}, query(b, "SELECT CITY FROM gen_clientes WHERE NAME = 'Alfa Motor'"));
        assertEquals(0, query(b, "SELECT ID FROM gen_contactos WHERE NAME = 'Marta Sanz'").length);
        assertEquals(0, queued(b));
        assertEquals(0, errorRepeat("demob"));
        assertEquals(Arrays.asList(), server.getErrors());
    }

    @Test
    public void anUpdateOfARowTheDeviceLacksBringsTheRowsHistory() throws Exception {
        // The row reaches B in the first pair of cycles and is then deleted on B directly, so A's
        // later update names a row that B no longer has.
        File b = secondDevice();
        XoneConnectionData connection = (XoneConnectionData) appData.GetConnection();
        connection.ExecuteSqlString("INSERT INTO gen_clientes (NAME, CITY) VALUES ('Nube', 'Teruel')");
        runCycle("demo");
        runCycle("demob");
        execute(b, "DELETE FROM gen_clientes WHERE NAME = 'Nube'");

        connection.ExecuteSqlString("UPDATE gen_clientes SET CITY = 'Soria' WHERE NAME = 'Nube'");
        runCycle("demo");
        runCycle("demob");

        // B ends up with the row and the updated city, and no failed cycle is counted.
        assertArrayEquals(new String[] {"Soria"}, query(b, "SELECT CITY FROM gen_clientes WHERE NAME = 'Nube'"));
        assertEquals(0, errorRepeat("demob"));
    }

    @Test
    public void aConditionalMappingGivesTheLocalIdOfTheRowItNames() throws Exception {
        File b = secondDevice();
        // The doubled quotes in the SQL literal store 'Rosa Vidal' with its quotes, so the mapping
        // for gen_contactos applies only to the contact with that name.
        execute(b, "INSERT INTO gen_clientes (ROWID, NAME, CITY) VALUES ('B-1', 'Solo B', 'Lugo')");
        execute(b, "UPDATE master_replica_maps SET CNDFLD = 'NAME', CNDVAL = '''Rosa Vidal''' WHERE TBL = 'gen_contactos'");
        IXoneObject cliente = appData.GetCollection("Clientes").CreateObject();
        cliente.put("NAME", "Eco Verde");
        assertTrue(cliente.Save());
        IXoneObject contacto = appData.GetCollection("Contactos").CreateObject();
        contacto.put("IDCLIENTE", ((Number) cliente.get("ID")).longValue());
        contacto.put("NAME", "Rosa Vidal");
        assertTrue(contacto.Save());

        runCycle("demo");
        runCycle("demob");

        assertArrayEquals(new String[] {"Eco Verde"}, query(b,
                "SELECT c.NAME FROM gen_contactos k JOIN gen_clientes c ON c.ID = k.IDCLIENTE WHERE k.NAME = 'Rosa Vidal'"));
    }

    @Test
    public void aCycleOfEveryAppSchedulesTheNextCycleOfEachApp() throws Exception {
        secondDevice();
        // No app name extra, so the cycle covers every app, including the copied "demob".
        runService(new Intent(ProgramHost.app(), ReplicatorIntentService.class));

        Set<String> apps = new HashSet<>();
        // Each scheduled alarm's saved intent carries one app name; collecting them into a set
        // ignores order and repeats.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(ProgramHost.app().getSystemService(AlarmManager.class)).getScheduledAlarms())
            apps.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("com.pelvera.android.framework.appname"));
        assertEquals(new HashSet<>(Arrays.asList("demo", "demob")), apps);
    }

    @Test
    public void failedCyclesKeepTheQueueUntilOneSucceeds() throws Exception {
        // Each failure phase adds 1 to errorRepeat (1, 2, 3) while A's one update stays queued;
        // the successful cycle at the end sets it back to 0.
        File a = appDir("demo"), b = secondDevice();
        ((XoneConnectionData) appData.GetConnection()).ExecuteSqlString("UPDATE gen_clientes SET CITY='Getxo' WHERE NAME='Alfa Motor'");

        // server down
        pointAtServer(a, LICENSE_A, server.getPort() - 1);
        runCycle("demo");
        assertEquals(1, errorRepeat("demo"));
        assertEquals(1, queued(a));

        // no session: the server opens none for a licence number without machine and database
        pointAtServer(a, "1000", server.getPort());
        runCycle("demo");
        assertEquals(2, errorRepeat("demo"));
        assertEquals(1, queued(a));

        // an operation that the server rejects keeps its whole block in the queue
        pointAtServer(a, LICENSE_A, server.getPort());
        // The added row is a second queued operation, so the count is 2 after the rejected cycle.
        // Deleting it afterwards lets the next cycle send only the real update.
        execute(a, "INSERT INTO master_replica_queue (ROWID, OPERID, OPER, MID, SQL) VALUES ('X', 'X-1', 99999, 1, 'MERGE gen_clientes')");
        runCycle("demo");
        assertEquals(3, errorRepeat("demo"));
        assertEquals(2, queued(a));
        execute(a, "DELETE FROM master_replica_queue WHERE OPERID = 'X-1'");

        // a session the server no longer knows (233): the cycle logs on again and goes on
        Arrays.fill(AppDescriptor.get(ProgramHost.app(), "demo").getSessionId(), (byte) 7);
        // Even with the altered session the cycle succeeds: the counter returns to 0, the queue
        // empties, and B then receives the update.
        runCycle("demo");
        assertEquals(0, errorRepeat("demo"));
        assertEquals(0, queued(a));
        runCycle("demob");
        assertArrayEquals(new String[] {"Getxo"}, query(b, "SELECT CITY FROM gen_clientes WHERE NAME = 'Alfa Motor'"));
    }

    @Test
    public void aFileNamedInAReplicatedFieldTravelsToTheOtherDevice() throws Exception {
        File a = appDir("demo"), b = secondDevice();
        // Each byte is i * 31 truncated to 8 bits (for example, i = 9 gives 279, stored as 23), so
        // a shifted, shortened or zeroed copy fails the byte comparison.
        byte[] content = new byte[100_000];
        for (int i = 0; i < content.length; i++)
            content[i] = (byte) (i * 31);
        new File(a, "files").mkdirs();
        Files.write(new File(a, "files/informe.bin").toPath(), content);
        ((XoneConnectionData) appData.GetConnection()).ExecuteSqlString(
                "INSERT INTO gen_documentos (NAME, FICHERO) VALUES ('Informe', 'informe.bin')");

        // Each device's cycle is followed by its files work: A's moves the file to the server, B's
        // fetches it into B's files folder.
        runCycle("demo");
        runFilesWork("demo");
        runCycle("demob");
        runFilesWork("demob");

        assertArrayEquals(new String[] {"informe.bin"}, query(b, "SELECT FICHERO FROM gen_documentos WHERE NAME = 'Informe'"));
        assertArrayEquals(content, Files.readAllBytes(new File(b, "files/informe.bin").toPath()));
    }

    @Test
    public void theWidgetShowsTheReplicatorsStateAndItsButtonStartsACycle() throws Exception {
        ((XoneConnectionData) appData.GetConnection()).ExecuteSqlString("UPDATE gen_clientes SET CITY='Getxo' WHERE NAME='Alfa Motor'");
        // A widget is created before any cycle, so it shows the waiting text and the play icon.
        int nWidget = shadowOf(AppWidgetManager.getInstance(ProgramHost.app()))
                .createWidget(ReplicatorWidgetProvider.class, com.pelvera.replicator.R.layout.widgetlayout);
        View widget = shadowOf(AppWidgetManager.getInstance(ProgramHost.app())).getViewFor(nWidget);
        TextView text = widget.findViewById(com.pelvera.replicator.R.id.replicatorwidgettext);
        ImageView button = widget.findViewById(com.pelvera.replicator.R.id.replicatorwidgetbutton);
        assertEquals(ProgramHost.app().getString(com.pelvera.replicator.R.string.waiting), text.getText().toString());
        assertEquals(com.pelvera.replicator.R.drawable.play, shadowOf(button.getDrawable()).getCreatedFromResId());

        // The click only asks Android to start the replicator with source "Widget"; runService
        // then runs that cycle here.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runService(startedReplicator("Widget"));

        assertEquals(0, queued(appDir("demo")));
        // The views are fetched again instead of reusing the earlier ones, so the checks read the
        // widget after the cycle's update: finished text and stop icon.
        widget = shadowOf(AppWidgetManager.getInstance(ProgramHost.app())).getViewFor(nWidget);
        text = widget.findViewById(com.pelvera.replicator.R.id.replicatorwidgettext);
        button = widget.findViewById(com.pelvera.replicator.R.id.replicatorwidgetbutton);
        assertEquals(ProgramHost.app().getString(com.pelvera.replicator.R.string.replica_cycle_finished), text.getText().toString());
        assertEquals(com.pelvera.replicator.R.drawable.stop, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theReplicaConsoleAnswersFromTheRunningReplicator() throws Exception {
        // The "replica" reserved object is the script console; with one queued update it reports 1
        // pending record.
        IRuntimeObject console = xoneApp.get().GetReservedObject("replica");
        ((XoneConnectionData) appData.GetConnection()).ExecuteSqlString("UPDATE gen_clientes SET CITY='Getxo' WHERE NAME='Alfa Motor'");
        assertEquals(1, console.Invoke("RecordsPend", 0, null));

        // Start returns true and only asks Android to start the replicator with source "Script";
        // the counts change only after runService runs that cycle.
        assertEquals(true, console.Invoke("Start", 0, null));
        runService(startedReplicator("Script"));

        assertEquals(0, console.Invoke("RecordsPend", 0, null));
        assertEquals(1, console.Invoke("RecordsTX", 0, null));
        assertEquals(true, ScriptableObject.getProperty((Scriptable) console.Invoke("TestConnection", 0, null), "result"));
        server.close();
        // the server's listening socket may take a moment to go once its acceptor thread is woken
        Object bConnected = true;
        // The check is repeated every 100 ms for up to 10 s, and the loop ends as soon as the
        // result is no longer true.
        for (long lEnd = System.currentTimeMillis() + 10_000; Boolean.TRUE.equals(bConnected) && System.currentTimeMillis() < lEnd; Thread.sleep(100))
            bConnected = ScriptableObject.getProperty((Scriptable) console.Invoke("TestConnection", 0, null), "result");
        assertEquals(false, bConnected);
    }

    /** Before any replicator cycle, the console finds the app's descriptor from its license.ini. */
    @Test
    public void theReplicaConsoleTestsTheServerBeforeTheFirstCycle() throws Exception {
        // No cycle has run yet in this test, yet both checks pass against the running server.
        IRuntimeObject console = xoneApp.get().GetReservedObject("replica");
        assertEquals(true, ScriptableObject.getProperty((Scriptable) console.Invoke("TestConnection", 0, null), "result"));
        assertEquals(true, ScriptableObject.getProperty((Scriptable) console.Invoke("TestAuthentication", 0, null), "result"));
        server.close();
        Object bLogon = true;
        // The logon check is polled like the connection check above, for up to 10 s, until it
        // turns false once the server is closed.
        for (long lEnd = System.currentTimeMillis() + 10_000; Boolean.TRUE.equals(bLogon) && System.currentTimeMillis() < lEnd; Thread.sleep(100))
            bLogon = ScriptableObject.getProperty((Scriptable) console.Invoke("TestAuthentication", 0, null), "result");
        assertEquals(false, bLogon);
    }
}
