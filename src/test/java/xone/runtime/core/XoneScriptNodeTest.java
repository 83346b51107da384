/*
 * Copies the demo app from src/main/assets/demo into an app_demo folder in the app's data
 * directory, then starts its app data from license.ini and mappings.xml and opens its SQLite
 * database. It then runs the script node "cerrar" on the first Pedidos object and checks that
 * ESTADO goes from ABIERTO to CERRADO and that the object is marked dirty.
 */
package xone.runtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A script node of the shipped app run by a data object through the JavaScript engine.
 */
@RunWith(RobolectricTestRunner.class)
public class XoneScriptNodeTest {
    @Test
    public void scriptNodeChangesAField() throws Exception {
        xoneApp app = (xoneApp) RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir().getParent(), "app_demo");
        dir.mkdirs();
        copy(new File("src/main/assets/demo"), dir);

        app.initAllApp();
        app.setAppName("demo");
        IXoneApp appData = app.appData();
        appData.setDatemask("ymd");
        try (InputStream lic = new FileInputStream(new File(dir, "license.ini"))) {
            // The test reads a result of 0 as a license that was accepted.
            assertEquals(0, appData.InitMasterData(lic));
        }
        try (InputStream mappings = new FileInputStream(new File(dir, "mappings.xml"))) {
            appData.LoadConfigFile(app.getExecutionPath(), null, mappings, false, 1);
        }
        // The database path that appData reports is resolved inside the copied folder, so the test
        // opens the copy, not the asset.
        assertTrue(appData.Initialize("sqlite:" + new File(dir, appData.getDataBasePath()).getAbsolutePath()));

        IXoneCollection coll = appData.GetCollection("Pedidos");
        // LoadAll fills the collection, so get(0) has a row to return.
        coll.LoadAll();
        IXoneObject obj = coll.get(0);
        assertEquals("ABIERTO", obj.get("ESTADO"));
        assertTrue(obj.ExecuteNode("cerrar"));
        assertEquals("CERRADO", obj.get("ESTADO"));
        assertTrue(obj.getDirty());
    }

    /**
     * listFiles gives null when src is missing or not a folder, so a wrong source path fails here
     * with a NullPointerException.
     */
    private static void copy(File src, File dst) throws Exception {
        for (File f : src.listFiles()) {
            File target = new File(dst, f.getName());
            if (f.isDirectory()) {
                target.mkdirs();
                copy(f, target);
            } else {
                // With no copy options, Files.copy throws FileAlreadyExistsException if the target
                // already exists.
                Files.copy(f.toPath(), target.toPath());
            }
        }
    }
}
