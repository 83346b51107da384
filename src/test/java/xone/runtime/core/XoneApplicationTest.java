/*
 * Loads the shipped demo app from a temporary copy of its assets and checks what the loaded
 * XoneApplication offers. The checks cover the definition's values, collections read from the
 * database, and an object's save, update, read and delete with the sentences they queue in
 * master_replica_queue. They also cover a formula field, user logon and the choice of entry point
 * and login collections by visual conditions. Each test gets its own copy and its own
 * XoneApplication from loadShippedApp, so writes made in one test do not reach another.
 */
package xone.runtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The shipped app (src/main/assets/demo) loaded the way FrameworkSmsDecoder.loadApp loads an
 * app: master data, definition, connection; then its collections, objects, formulas and login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XoneApplicationTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private XoneApplication app;

    @Before
    public void loadShippedApp() throws Exception {
        // The assets are copied so the tests write to a database in the temporary folder, never to
        // the files under src/main/assets.
        File dir = tmp.newFolder("app_demo");
        copy(new File("src/main/assets/demo"), dir);
        String sPath = dir.getAbsolutePath() + "/";

        app = new XoneApplication(null, RuntimeEnvironment.getApplication(), null);
        app.setAppPath(sPath);
        app.setApplicationName("demo");
        app.setDatemask("ymd");
        try (InputStream lic = new FileInputStream(new File(dir, "license.ini"))) {
            // 0 means the licence was accepted.
            assertEquals(0, app.InitMasterData(lic));
        }
        try (InputStream mappings = new FileInputStream(new File(dir, "mappings.xml"))) {
            app.LoadConfigFile(sPath, null, mappings, false, 1);
        }
        // The object prefix is set after the definition is loaded and before Initialize; with it
        // in place, Pedidos updates gen_pedidos, as shippedAppLoads checks.
        app.setObjectPrefix("gen");
        // getDataBasePath is relative to the app folder, so it is resolved against the copy and
        // passed with the sqlite: scheme.
        assertTrue(app.Initialize("sqlite:" + new File(dir, app.getDataBasePath()).getAbsolutePath()));
    }

    /**
     * Copies the tree recursively; src must exist, and Files.copy throws if a target already
     * exists, which cannot happen in a fresh temporary folder.
     */
    private static void copy(File src, File dst) throws Exception {
        for (File f : src.listFiles()) {
            File target = new File(dst, f.getName());
            if (f.isDirectory()) {
                target.mkdirs();
                copy(f, target);
            } else {
                Files.copy(f.toPath(), target.toPath());
            }
        }
    }

    @Test
    public void shippedAppLoads() throws Exception {
        assertEquals("bd/gestion.db", app.getDataBasePath());
        assertEquals(-1, app.getScriptOptimizationLevel());
        // With no visual conditions set, the definition names no entry point.
        assertNull(app.getEntryPointCollection(app.GetCurrentVisualConditions()));
        IXoneCollection coll = app.GetCollection("Pedidos");
        assertEquals("gen_pedidos", coll.getFixedUpdateObjectName());
        assertTrue(coll.getViewLayout().getRootLayout().get("1").containsKey("TOTAL"));
        assertNull(app.GetCollection("NoSuchCollection"));
        // A null stream is refused with -1 rather than an exception.
        assertEquals(-1, app.InitMasterData((InputStream) null));
    }

    @Test
    public void collectionListsTheRowsOfItsTable() throws Exception {
        XoneConnectionData conn = (XoneConnectionData) app.GetConnection();
        // The table is read directly first, so the collection's count and first row can be
        // compared with it.
        ResultSet rs = conn.CreateRecordset("SELECT CLIENTE FROM gen_pedidos ORDER BY ID");
        int nTableRows = 0;
        String sFirst = null;
        while (rs.next()) {
            if (nTableRows++ == 0)
                sFirst = rs.getString("CLIENTE");
        }
        rs.close();

        IXoneCollection coll = app.GetCollection("Pedidos");
        assertTrue(coll.LoadAll());
        assertTrue(nTableRows > 0);
        assertEquals(nTableRows, coll.getCount());
        // The collection's first item is the row with the lowest ID, as in the ORDER BY ID query.
        assertEquals(sFirst, coll.get(0).get("CLIENTE"));

        // The filter holds a macro that setMacro fills with the first client's name, so browsing
        // yields only that client's rows.
        coll.setFilter("CLIENTE = '##CLIENTE##'");
        coll.setMacro("##CLIENTE##", sFirst);
        coll.StartBrowse();
        int nRows = 0;
        // getCurrentItem is null once MoveNext has passed the last row, which ends the browse.
        while (coll.getCurrentItem() != null) {
            assertEquals(sFirst, coll.getCurrentItem().get("CLIENTE"));
            nRows++;
            coll.MoveNext();
        }
        coll.EndBrowse();
        assertTrue(nRows > 0);
    }

    @Test
    public void objectIsCreatedEditedSavedReadBackAndDeletedAndItsSentencesQueued() throws Exception {
        XoneConnectionData conn = (XoneConnectionData) app.GetConnection();
        // The highest queue ID before the test marks where this test's own entries start; COALESCE
        // gives 0 on an empty queue.
        ResultSet rs = conn.CreateRecordset("SELECT COALESCE(MAX(ID), 0) AS N FROM master_replica_queue");
        assertTrue(rs.next());
        int nLastQueued = rs.getInt("N");
        rs.close();

        IXoneCollection coll = app.GetCollection("Pedidos");
        IXoneObject obj = coll.CreateObject();
        // The apostrophe checks that the value is quoted in the generated SQL and read back
        // intact.
        obj.put("CLIENTE", "Cliente O'Neil");
        obj.put("PRECIO", 2.5);
        obj.put("CANTIDAD", 4);
        assertTrue(obj.Save());
        long lId = obj.getId();
        assertTrue(lId > 0);

        obj.put("ESTADO", "CERRADO");
        // The second Save of the same object is an update, not a second insert.
        assertTrue(obj.Save());

        // The row is read back through a clone of the collection, looked up by its ID as a string.
        IXoneCollection other = coll.CreateClone();
        IXoneObject read = other.get(String.valueOf(lId));
        assertEquals("Cliente O'Neil", read.get("CLIENTE"));
        assertEquals(2.5, read.GetDblVal("PRECIO"), 0);
        assertEquals("CERRADO", read.get("ESTADO"));
        assertTrue(other.DeleteItem(other.ObjectIndex(read)));
        assertNull(coll.CreateClone().get(String.valueOf(lId)));

        // Exactly three entries follow: the insert as OPER 1, the update carrying ESTADO='CERRADO'
        // as OPER 3 and the delete as OPER 2.
        rs = conn.CreateRecordset("SELECT OPER, SQL FROM master_replica_queue WHERE ID > " + nLastQueued + " ORDER BY ID");
        assertTrue(rs.next());
        assertEquals("1", rs.getString("OPER"));
        assertTrue(rs.getString("SQL").startsWith("INSERT INTO gen_pedidos"));
        assertTrue(rs.next());
        assertEquals("3", rs.getString("OPER"));
        assertTrue(rs.getString("SQL").contains("ESTADO='CERRADO'"));
        assertTrue(rs.next());
        assertEquals("2", rs.getString("OPER"));
        assertFalse(rs.next());
        rs.close();
    }

    @Test
    public void formulaFieldEvaluatesWithTheObjectsValues() throws Exception {
        IXoneCollection coll = app.GetCollection("Pedidos");
        IXoneObject obj = coll.CreateObject();
        obj.put("PRECIO", 10.5);
        obj.put("CANTIDAD", 2L);
        // TOTAL is PRECIO times CANTIDAD: 10.5 * 2 = 21.0.
        assertEquals(21.0, ((Number) obj.get("TOTAL")).doubleValue(), 1e-9);
        obj.put("CANTIDAD", "3");
        // The string "3" is taken as a number, giving 10.5 * 3 = 31.5, and the new value is seen
        // at the next read.
        assertEquals(31.5, ((Number) obj.get("TOTAL")).doubleValue(), 1e-9);
    }

    @Test
    public void logonUserWithRightAndWrongPassword() throws Exception {
        // A wrong password gives null, stores the given message as the error description and
        // leaves no logged-in user.
        assertNull(app.LogonUser("admin", "wrong", "Usuario no valido"));
        assertEquals("Usuario no valido", app.getError().getDescription());
        assertNull(app.getUser());

        IXoneObject company = app.LogonUser("admin", "admin", "Usuario no valido");
        assertNotNull(company);
        assertEquals("Demo S.L.", company.get("NAME"));
        assertEquals("admin", app.getUser().get("NAME"));
        // An unknown user also gives null, here with no message passed.
        assertNull(app.LogonUser("nobody", "admin", null));
    }

    @Test
    public void entryPointAndLoginCollectionFollowTheVisualConditions() throws Exception {
        String sMappings = "<xml><app><entry-point><coll name=\"Tablero\" conditions=\"android:tablet\"/></entry-point></app>"
                + "<collprops><coll name=\"Inicio\" entry-point=\"true\"/><coll name=\"Acceso\" login-coll=\"true\"/></collprops></xml>";
        // A second definition is loaded on top of the shipped one. It holds an entry point tied to
        // android:tablet, a plain entry-point collection and a login collection.
        app.LoadConfigFile(app.getAppPath(), null, new ByteArrayInputStream(sMappings.getBytes("UTF-8")), false, 1);

        app.SetVisualConditions("android:phone", true);
        app.SetVisualConditions("vertical", false);
        assertEquals("Inicio", app.getEntryPointCollection(app.GetCurrentVisualConditions()));
        app.SetVisualConditions("android:tablet", true);
        // Once android:tablet is among the conditions, the conditioned entry point is chosen over
        // the plain one, and the login collection is still Acceso.
        assertEquals("Tablero", app.getEntryPointCollection(app.GetCurrentVisualConditions()));
        assertEquals("Acceso", app.getLoginCollectionName(app.GetCurrentVisualConditions()));
    }
}
