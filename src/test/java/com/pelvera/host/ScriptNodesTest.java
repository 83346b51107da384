/*
 * Runs script nodes of the Pedidos collection on the first loaded order, then checks its fields
 * and variables, files in the app_demo folder, the log and the dialogs shown. Setup resets the
 * script engine, starts and logs into the program, loads all orders and keeps the first. Tests
 * then call ExecuteNode or DoRunScriptFunction on it, drive screens through host taps, or use the
 * file system object and IniFileHandler directly. The message box test runs its node on a separate
 * thread, because the script waits for an answer while the test thread pumps the UI with
 * host.settle.
 */
package com.pelvera.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.dialogs.MessageBoxDialog;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.runtimeobjects.XoneFileSystemObject;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.exceptions.PluginNotInstalledException;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import xone.utils.IniFileHandler;

/**
 * Script nodes of the shipped app's Pedidos collection, run as the program runs them: the app is
 * started, installed, loaded and logged into, and the nodes run through XoneDataObject.ExecuteNode
 * on an order of the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowListingAssetManager.class)
public class ScriptNodesTest {

    private ProgramHost host;
    private IXoneApp appData;
    private IXoneObject pedido;

    @Before
    public void loggedInWithTheFirstOrder() throws Exception {
        // Every test is a new process: the engine's process-wide global scope (bound to the
        // Application of an earlier test run in this JVM) starts again.
        XOneJavascript.reset();
        host = new ProgramHost();
        host.start(null);
        host.logIn();
        appData = xoneApp.getAppData();
        IXoneCollection pedidos = appData.GetCollection("Pedidos");
        // LoadAll must succeed and index 0 must exist, so every test depends on the app shipping
        // at least one order.
        assertTrue(pedidos.LoadAll());
        pedido = pedidos.get(0);
    }

    private static File appDir() {
        // The folder sits beside the files directory, as app_demo, and is where the nodes' files
        // are checked.
        return new File(ProgramHost.app().getFilesDir().getParentFile(), "app_demo");
    }

    @Test
    public void scriptReadsAndWritesFieldsAndVariablesOfItsObject() throws Exception {
        String sCliente = (String) pedido.get("CLIENTE");
        int nCantidad = ((Number) pedido.get("CANTIDAD")).intValue();

        // For example, CANTIDAD 5 and CLIENTE "Ana" become 10 and "Ana x5", and the variable
        // ANTERIOR keeps 5.
        assertTrue(pedido.ExecuteNode("duplicar"));

        assertEquals(nCantidad * 2, ((Number) pedido.get("CANTIDAD")).intValue());
        assertEquals(nCantidad, ((Number) pedido.getVariables("ANTERIOR")).intValue());
        assertEquals(sCliente + " x" + nCantidad, pedido.get("CLIENTE"));
    }

    @Test
    public void numbersThatAScriptPutsKeepTheirDecimals() throws Exception {
        pedido.DoRunScriptFunction("javascript", "test", "self.put('PRECIO', 2.75); self.put('CANTIDAD', 3); self.Save();", null);

        // The collection is loaded again, so the values come from what Save stored, not from the
        // object the script changed. TOTAL is 2.75 × 3 = 8.25, which a double holds exactly, so
        // the tolerance can be 0.
        IXoneCollection pedidos = appData.GetCollection("Pedidos");
        assertTrue(pedidos.LoadAll());
        IXoneObject row = pedidos.get(0);
        assertEquals("2.75|3", row.get("PRECIO") + "|" + row.get("CANTIDAD"));
        assertEquals(8.25, ((Number) row.get("TOTAL")).doubleValue(), 0);
    }

    @Test
    public void messageBoxOfTheUiObjectShowsAndTheScriptGoesOnWithTheAnswer() throws Exception {
        // A throwable on the script thread would not fail the test by itself, so it is kept here
        // and rethrown after join.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread script = new Thread(() -> {
            try {
                pedido.ExecuteNode("preguntar");
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        script.start();
        long lEnd = System.currentTimeMillis() + 20000;
        // The wait stops when the message box appears, when the script thread ends early, or after
        // 20 s, whichever comes first.
        while (!(host.topDialog() instanceof MessageBoxDialog) && script.isAlive() && System.currentTimeMillis() < lEnd)
            host.settle();
        assertTrue(host.describe() + failure.get(), host.texts().contains("TextView #messagebox_message_text: Cerrar el pedido?"));

        // Answering "no" releases the waiting script, which then leaves ESTADO as ABIERTO.
        host.tap(ProgramHost.app().getString(R.string.no));
        script.join(20000);

        if (failure.get() != null)
            throw new AssertionError(failure.get());
        assertEquals("ABIERTO", pedido.get("ESTADO"));
    }

    @Test
    public void scriptCreatesAFileSystemObjectWritesAFileAndReadsItBack() throws Exception {
        String sCliente = (String) pedido.get("CLIENTE");

        assertTrue(pedido.ExecuteNode("fichero"));

        assertEquals(sCliente, pedido.get("ESTADO"));
        // The file holds the client name followed by CRLF, and ESTADO gets the same name back, so
        // both the write and the read of the node are checked.
        assertEquals(sCliente + "\r\n", new String(Files.readAllBytes(new File(appDir(), "pedido.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void fileSystemObjectOpensTextFilesOnlyInTheModesItHas() throws Exception {
        // The modes checked: 1 opens for reading, 8 appends, 3 is rejected, and opening with no
        // mode on a missing file throws FileNotFoundException.
        XoneFileSystemObject fso = (XoneFileSystemObject) xoneApp.get().CreateObject("Scripting.FileSystemObject");
        String sPath = new File(appDir(), "modos.txt").getAbsolutePath();
        try {
            fso.openTextFile(sPath);
            fail("A missing file opened for reading");
        } catch (FileNotFoundException expected) {
        }

        XoneFileSystemObject.TextStream stream = fso.createTextFile(sPath);
        stream.writeLine("uno");
        stream.close();
        try {
            fso.createTextFile(sPath, false);
            fail("An existing file was created again without overwrite");
        } catch (IOException expected) {
        }
        // Mode 8 appends after the CRLF that writeLine left, and write adds no line end, so the
        // full text reads "uno\r\ndos".
        stream = fso.openTextFile(sPath, 8);
        stream.write("dos");
        stream.close();

        stream = fso.openTextFile(sPath, 1);
        assertFalse(stream.atEndOfStream());
        assertEquals("uno\r\ndos", stream.readAll());
        assertTrue(stream.atEndOfStream());
        // Once readAll has reached the end, readLine returns null instead of throwing.
        assertNull(stream.readLine());
        try {
            stream.writeLine("tres");
            fail("A file open for reading was written");
        } catch (IOException expected) {
        }
        stream.close();
        try {
            fso.openTextFile(sPath, 3);
            fail("An unknown mode opened the file");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void scriptWritesAndReadsAnIniFileAndRunsAnSqlQuery() throws Exception {
        XoneConnectionData connection = (XoneConnectionData) appData.GetConnection();
        // The count is read before the node runs, giving the expected text, for example "REVISADO
        // 12" for 12 orders; the recordset is closed before the node uses the connection.
        ResultSet rs = connection.CreateRecordset("SELECT COUNT(*) AS N FROM gen_pedidos");
        assertTrue(rs.next());
        int nPedidos = rs.getInt("N");
        rs.close();

        assertTrue(pedido.ExecuteNode("ini_sql"));

        assertEquals("REVISADO " + nPedidos, pedido.get("ESTADO"));
        String sIni = new String(Files.readAllBytes(new File(appDir(), "pedido.ini").toPath()), StandardCharsets.UTF_8);
        assertTrue(sIni, sIni.contains("[pedido]") && sIni.contains("estado=REVISADO"));
        // a value that ends with one "=", as padded base64 does, keeps it
        Files.write(new File(appDir(), "pedido.ini").toPath(), "[pedido]\r\nclave=YWJjZGU=\r\n".getBytes(StandardCharsets.UTF_8));
        // The file is read straight from disk, so the check tests IniFileHandler's parsing of the
        // trailing "=" and not a cached value.
        assertEquals("YWJjZGU=", new IniFileHandler(new File(appDir(), "pedido.ini")).getValue("pedido", "clave"));
    }

    @Test
    public void scriptCatchesTheErrorOfAnObjectThatIsNotInstalled() throws Exception {
        ProgramHost.signApp();
        assertTrue(pedido.ExecuteNode("sin_modulos"));

        // The expected value is two exception descriptions, each in the form class name, ": ",
        // message, joined by " / ", in that order: the sum-up module, then the printer module.
        assertEquals(PluginNotInstalledException.class.getName() + ": " + ProgramHost.app().getString(R.string.sum_up_module_not_installed)
                + " / " + PluginNotInstalledException.class.getName() + ": " + ProgramHost.app().getString(R.string.printer_module_not_installed),
                pedido.get("ESTADO"));
    }

    @Test
    public void consoleLogReachesTheLog() throws Exception {
        assertTrue(pedido.ExecuteNode("registrar"));

        // Any entry under the XoneJavaScript tag may match; |= keeps a match once found, wherever
        // it comes in the log.
        boolean bLogged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("XoneJavaScript"))
            bLogged |= ("Pedido de " + pedido.get("CLIENTE")).equals(item.msg);
        assertTrue(bLogged);
    }

    @Test
    public void scriptErrorShowsTheAppsErrorWithTheScriptLineAndTheAppGoesOn() throws Exception {
        // A debuggable build: the app's error then shows the script error's text (a release build
        // shows its generic error, and the text goes in the bug report it offers).
        ProgramHost.app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Tapping "Nuevo pedido" must open the edit screen, where the "Probar error" and "Cerrar
        // pedido" buttons are tapped.
        host.tap("Nuevo pedido");
        assertTrue(host.describe(), host.top() instanceof EditViewHyper);

        host.tap("Probar error");

        String sScreen = host.describe();
        assertTrue(sScreen, host.topDialog() != null);
        // The dialog names the failing line, its number and its node, so a broken script can be
        // traced from what the app shows.
        assertTrue(sScreen, sScreen.contains("Line number: 2"));
        assertTrue(sScreen, sScreen.contains("Line: self.put(\"ESTADO\", noDefinido.estado);"));
        assertTrue(sScreen, sScreen.contains("In node: fallar"));

        // After the error dialog is dismissed, the same screen must still work: "Cerrar pedido"
        // sets ESTADO to CERRADO on the screen's object.
        host.tap(ProgramHost.app().getString(R.string.aceptar));
        host.tap("Cerrar pedido");
        assertTrue(host.describe(), host.top() instanceof EditViewHyper);
        assertEquals("CERRADO", ((EditViewHyper) host.top()).getDataObject().get("ESTADO"));
    }
}
