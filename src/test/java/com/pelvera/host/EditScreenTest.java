/*
 * Drives the orders edit screen of the app through ProgramHost as a user would: log in, tap "Nuevo
 * pedido", then find each field's view by its property name, used as a tag inside the tab content.
 * Helpers type, tick and pick dates and times. Because writes into the data object may finish
 * later, the helpers loop on host.settle until the object shows the value or ten seconds pass.
 * Results are checked on the data object, on the views and on the rows of the app's SQLite file,
 * read directly. The login test installs a second copy of the app with an added login collection.
 */
package com.pelvera.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.views.EditTabHeaderItem;
import com.pelvera.android.framework.views.XOneEditText;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The edit screen of the shipped app's orders, opened from the main menu as a user opens it:
 * fields in their groups, typing and picking values, saving, a button's node, a validation, and
 * a login collection that logs in through this screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowListingAssetManager.class)
public class EditScreenTest {

    /**
     * Resolves a framework string resource, so menu and button labels match the app's own text.
     */
    private static String text(int nResId) {
        return ProgramHost.app().getString(nResId);
    }

    private static ProgramHost loggedIn() {
        ProgramHost host = new ProgramHost();
        host.start(null);
        host.logIn();
        return host;
    }

    /**
     * Every order test starts here; it fails at once if the menu item did not open an edit screen.
     */
    private static ProgramHost newOrder() {
        ProgramHost host = loggedIn();
        host.tap("Nuevo pedido");
        assertTrue(host.describe(), host.top() instanceof EditViewHyper);
        return host;
    }

    /**
     * Casts host.top(), so it throws ClassCastException if another activity is on top.
     */
    private static EditViewHyper screen(ProgramHost host) {
        return (EditViewHyper) host.top();
    }

    /** The view of a group of the edit screen (its pager page). */
    private static View group(ProgramHost host, String sGroupId) {
        return screen(host).findViewById(R.id.tabcontent).findViewWithTag("##GROUP##" + sGroupId);
    }

    /**
     * Fields carry their property name as view tag; the result is cast unchecked to what the
     * caller expects and is null when no view in the tab content has that tag.
     */
    private static <T extends View> T control(ProgramHost host, String sProp) {
        return screen(host).findViewById(R.id.tabcontent).findViewWithTag(sProp);
    }

    /**
     * Types into a text field and leaves it, as a user moving on to the next field does. The
     * screen writes the text into the object on a thread of its own, which the host does not
     * follow, so this waits until the object holds it.
     */
    private static void typeInto(ProgramHost host, String sProp, String sText) throws Exception {
        EditText vEdit = (EditText) ((XOneEditText) control(host, sProp)).getEditableFieldView();
        vEdit.requestFocus();
        vEdit.setText(sText);
        vEdit.clearFocus();
        IXoneObject dataObject = screen(host).getDataObject();
        // The loop stops when the raw field matches or after ten seconds, without failing itself;
        // String.valueOf turns a null field into "null" so the comparison never throws, and the
        // test's own assertions catch a value that never arrived.
        long lEnd = System.currentTimeMillis() + 10_000;
        do {
            host.settle();
        } while (!sText.equals(String.valueOf(dataObject.GetRawStringField(sProp))) && System.currentTimeMillis() < lEnd);
    }

    /**
     * Months are zero-based as in Calendar, so the tests pass Calendar.DECEMBER; the positive
     * button sets the date and settle lets the field update.
     */
    private static void chooseDate(ProgramHost host, String sProp, int nYear, int nMonth, int nDay) {
        ViewGroup vField = control(host, sProp);
        vField.findViewById(R.id.editdatetext).performClick();
        host.settle();
        Dialog dialog = host.topDialog();
        assertTrue(host.describe(), dialog instanceof DatePickerDialog);
        ((DatePickerDialog) dialog).updateDate(nYear, nMonth, nDay);
        ((DatePickerDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    /**
     * Fills every field the save tests check: price is always 2.5, one click on the URGENTE
     * checkbox ticks it on a new order, and the date is 24 December 2026, which the saved row
     * shows as 2026-12-24.
     */
    private static void fillOrder(ProgramHost host, String sCliente, String sCantidad) throws Exception {
        typeInto(host, "CLIENTE", sCliente);
        typeInto(host, "PRECIO", "2.5");
        typeInto(host, "CANTIDAD", sCantidad);
        ((ViewGroup) control(host, "URGENTE")).findViewById(R.id.editcheckbox).performClick();
        host.settle();
        chooseDate(host, "FECHA", 2026, Calendar.DECEMBER, 24);
    }

    /**
     * The app's database sits in app_demo/bd/gestion.db under the parent of the files directory.
     */
    private static File database() {
        return new File(ProgramHost.app().getFilesDir().getParentFile(), "app_demo/bd/gestion.db");
    }

    /**
     * Opens the file read-only on each call and returns one string per matching row, formatted
     * CANTIDAD|PRECIO|URGENTE|FECHA; an urgent order of 3 at 2.5 gives a string beginning
     * 3|2.5|1|2026-12-24. An empty list means no row was saved.
     */
    private static List<String> ordersOf(String sCliente) {
        List<String> rows = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database().getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT CANTIDAD, PRECIO, URGENTE, FECHA FROM gen_pedidos WHERE CLIENTE = ?",
                     new String[] { sCliente })) {
            while (cursor.moveToNext())
                rows.add(cursor.getInt(0) + "|" + cursor.getDouble(1) + "|" + cursor.getInt(2) + "|" + cursor.getString(3));
        }
        return rows;
    }

    @Test
    public void theTimePickerOfATimeFieldStepsItsMinutesByTheFieldsIntervalAndSetsTheTime() throws Exception {
        // time-interval 15: the minute spinner holds the step's index, 2 is half past
        assertEquals("10:30", pickTime(newOrder(), "HORA", 10, 2));
    }

    /** Opens the time picker of a time field, sets the time on it and waits for the field to change. */
    private static String pickTime(ProgramHost host, String sProp, int nHour, int nMinute) {
        // The old value is kept so the loop waits for a change; picking a time the field already
        // holds makes the loop run its full ten seconds, and the unchanged value is returned.
        String sBefore = screen(host).getDataObject().GetRawStringField(sProp);
        TimePickerDialog dialog = openTimePicker(host, sProp);
        dialog.updateTime(nHour, nMinute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        IXoneObject order = screen(host).getDataObject();
        long lEnd = System.currentTimeMillis() + 10_000;
        do {
            host.settle();
        } while (TextUtils.equals(sBefore, order.GetRawStringField(sProp)) && System.currentTimeMillis() < lEnd);
        return order.GetRawStringField(sProp);
    }

    private static TimePickerDialog openTimePicker(ProgramHost host, String sProp) {
        // as on a device: no view of the picker keeps focus (a clock face's focused hour puts
        // back the hour it had when it loses focus)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ((ViewGroup) control(host, sProp)).findViewById(R.id.edittimetext).performClick();
        host.settle();
        // A dialog of another kind on top makes this cast throw.
        return (TimePickerDialog) host.topDialog();
    }

    @Test
    public void aSteppedTimeFieldKeepsItsTimeWhenReopenedForOkAndWhenCancelled() throws Exception {
        ProgramHost host = newOrder();
        assertEquals("10:30", pickTime(host, "HORA", 10, 2));
        // OK on the reopened picker without changing it must not move the time off 10:30.
        openTimePicker(host, "HORA").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        TimePickerDialog dialog = openTimePicker(host, "HORA");
        // 23:00 is set and then cancelled, so it must never reach the field.
        dialog.updateTime(23, 0);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        // a time set runs its write on a thread of its own
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof com.pelvera.android.framework.threads.UpdateDataObjectValueThread)
                thread.join(10_000);
        assertEquals("10:30", screen(host).getDataObject().GetRawStringField("HORA"));
    }

    @Test
    public void theClockFaceOfASteppedTimeFieldKeepsThePickedMinuteOfItsStepAndRoundsOthersUp() throws Exception {
        // RECOGIDA: time-interval 20 on the clock face (time-mode 0)
        ProgramHost host = newOrder();
        // 40 lies on a 20-minute step, so it is kept as picked.
        assertEquals("09:40", pickTime(host, "RECOGIDA", 9, 40));
        // 47 rounds up to 60: :00 of the next hour
        assertEquals("10:00", pickTime(host, "RECOGIDA", 9, 47));
    }

    @Test
    public void textTypedJustBeforePickingATimeIsSaved() throws Exception {
        ProgramHost host = newOrder();
        typeInto(host, "CLIENTE", "Cliente G");
        typeInto(host, "PRECIO", "2.5");
        EditText vCantidad = (EditText) ((XOneEditText) control(host, "CANTIDAD")).getEditableFieldView();
        vCantidad.requestFocus();
        vCantidad.setText("7"); // the box keeps the focus
        // Picking a time while CANTIDAD still has focus must not lose its 7: the saved row has to
        // start with 7|2.5|.
        pickTime(host, "RECOGIDA", 10, 20);
        host.menu(text(R.string.edit_save));

        assertTrue(host.describe(), host.top() instanceof mainEntry);
        List<String> rows = ordersOf("Cliente G");
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("7|2.5|"));
    }

    @Test
    public void eachTimeFieldOpensAPickerOfItsOwnInterval() throws Exception {
        ProgramHost host = newOrder();
        // the empty field shows a box where to tap; a tap on its label, as the start command's, opens its picker
        assertNotNull(((ViewGroup) control(host, "RECOGIDA")).findViewById(R.id.edittimetext).getBackground());
        // Switching to the Entrega tab shows the Recogida label, whose tap opens the picker
        // cancelled next.
        host.tap("Entrega");
        host.tap("Recogida");
        host.topDialog().cancel();
        host.settle();
        // HORA's picker steps by 15, not by RECOGIDA's 20
        assertEquals("10:30", pickTime(host, "HORA", 10, 2));
    }

    @Test
    public void aMenuItemOpensTheEditScreenOfANewObjectWithTheFieldsInTheirGroups() throws Exception {
        ProgramHost host = newOrder();
        IXoneObject order = screen(host).getDataObject();
        // A new object belongs to the Pedidos collection and has no ID yet.
        assertEquals("Pedidos", order.getOwnerCollection().getName());
        assertNull(order.get("ID"));

        // Tab headers are the container's children in order, so the list also checks the order of
        // the groups.
        ViewGroup vTabs = screen(host).findViewById(R.id.tabs_container);
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < vTabs.getChildCount(); i++)
            tabs.add(String.valueOf(((EditTabHeaderItem) vTabs.getChildAt(i)).getText()));
        assertEquals(Arrays.asList("Pedido", "Entrega"), tabs);

        // The first five properties must be in group 1, and the next three in group 2 and not in
        // group 1.
        for (String sProp : new String[] { "CLIENTE", "PRECIO", "CANTIDAD", "TOTAL", "ESTADO" })
            assertNotNull(sProp, group(host, "1").findViewWithTag(sProp));
        for (String sProp : new String[] { "FECHA", "URGENTE", "BTCERRAR" }) {
            assertNotNull(sProp, group(host, "2").findViewWithTag(sProp));
            assertNull(sProp, group(host, "1").findViewWithTag(sProp));
        }
        // host.texts() lists each shown text as class, #id and text.
        assertTrue(host.texts().contains("XOneButton #editviewbutton: Cerrar pedido"));
    }

    @Test
    public void typingTickingAndChoosingADateChangeTheObject() throws Exception {
        ProgramHost host = newOrder();
        fillOrder(host, "Cliente C", "4");

        IXoneObject order = screen(host).getDataObject();
        assertEquals("Cliente C", order.get("CLIENTE"));
        assertEquals(4, ((Number) order.get("CANTIDAD")).intValue());
        assertEquals(2.5, ((Number) order.get("PRECIO")).doubleValue(), 0.001);
        assertEquals(1, ((Number) order.get("URGENTE")).intValue());
        // the formula field shows the new total
        TextView vTotal = ((XOneEditText) control(host, "TOTAL")).getEditableFieldView();
        // TOTAL is computed, not typed: price 2.5 times quantity 4 gives 10.0.
        assertEquals(10.0, Double.parseDouble(vTotal.getText().toString()), 0.001);
        Calendar fecha = (Calendar) order.get("FECHA");
        assertEquals(2026, fecha.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, fecha.get(Calendar.MONTH));
        assertEquals(24, fecha.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void savingWritesTheRowAndClosesTheScreen() throws Exception {
        ProgramHost host = newOrder();
        fillOrder(host, "Cliente D", "3");
        host.menu(text(R.string.edit_save));

        assertTrue(host.describe(), host.top() instanceof mainEntry);
        List<String> rows = ordersOf("Cliente D");
        assertEquals(1, rows.size());
        // Quantity 3, price 2.5, URGENTE 1 and the date prove every filled field reached the row.
        assertTrue(rows.get(0), rows.get(0).startsWith("3|2.5|1|2026-12-24"));
    }

    @Test
    public void leavingWithBackClosesTheScreenWithoutSaving() throws Exception {
        ProgramHost host = newOrder();
        fillOrder(host, "Cliente F", "5");
        // Back must leave without writing, so no row exists for this client.
        host.back();

        assertTrue(host.describe(), host.top() instanceof mainEntry);
        assertEquals(0, ordersOf("Cliente F").size());
    }

    @Test
    public void anEditScreenOfAMissingCollectionShowsTheLayoutError() {
        // The debuggable flag is set before the screen starts; the loop then waits up to ten
        // seconds for a dialog, whose text describe() must show.
        ProgramHost.app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ProgramHost host = loggedIn();
        host.top().startActivity(new Intent(host.top(), EditViewHyper.class).putExtra("collname", "NoExiste"));
        long lEnd = System.currentTimeMillis() + 10_000;
        do {
            host.settle();
        } while (host.topDialog() == null && System.currentTimeMillis() < lEnd);
        assertTrue(host.describe(), host.describe().contains("Collection NoExiste doesn't exist"));
    }

    @Test
    public void aMessageBoxShownOverTheScreenClosesWhenTheScreenIsRecreated() throws Exception {
        ProgramHost host = newOrder();
        // The box lives as a fragment tagged fragment_custom_dialog, which is how the test finds
        // it.
        screen(host).showCustomMessageBox(screen(host).getDataObject(), null, "Aviso", "Texto");
        host.settle();
        assertNotNull(screen(host).getSupportFragmentManager().findFragmentByTag("fragment_custom_dialog"));

        // After recreation the screen must come back as an edit screen without the box.
        host.recreate();
        assertTrue(host.describe(), host.top() instanceof EditViewHyper);
        assertNull(screen(host).getSupportFragmentManager().findFragmentByTag("fragment_custom_dialog"));
    }

    @Test
    public void aButtonRunsItsScriptNodeAndTheChangedFieldShows() throws Exception {
        ProgramHost host = newOrder();
        // ESTADO starts as ABIERTO; the button's node changes it, and both the object and the view
        // must show CERRADO.
        typeInto(host, "ESTADO", "ABIERTO");
        host.tap("Cerrar pedido");

        assertEquals("CERRADO", screen(host).getDataObject().get("ESTADO"));
        TextView vEstado = ((XOneEditText) control(host, "ESTADO")).getEditableFieldView();
        assertEquals("CERRADO", vEstado.getText().toString());
    }

    @Test
    public void aFieldThatFailsItsValidationShowsTheAppsMessageAndDoesNotSave() throws Exception {
        ProgramHost host = newOrder();
        // A quantity of 0 fails the app's validation, so saving stays on the screen with its
        // message and writes no row.
        fillOrder(host, "Cliente E", "0");
        host.menu(text(R.string.edit_save));

        assertTrue(host.describe(), host.top() instanceof EditViewHyper);
        assertTrue(host.describe(), host.texts().contains("TextView #message: La cantidad tiene que ser mayor que cero"));
        assertEquals(0, ordersOf("Cliente E").size());

        // once the quantity is right, the same screen saves
        host.tap(text(R.string.aceptar));
        typeInto(host, "CANTIDAD", "2");
        host.menu(text(R.string.edit_save));
        assertTrue(host.describe(), host.top() instanceof mainEntry);
        assertEquals(1, ordersOf("Cliente E").size());
    }

    /** A copy of the shipped app whose "Acceso" collection is its login collection. */
    private static void installAppWithLoginCollection() throws Exception {
        File app = new File(ProgramHost.app().getFilesDir().getParentFile(), "app_demologin");
        for (String sFile : new String[] { "license.ini", "appwizard.xml", "bd/gestion.db" })
            copyAsset("demo/" + sFile, new File(app, sFile));
        String sMappings;
        try (InputStream in = ProgramHost.app().getAssets().open("demo/mappings.xml")) {
            sMappings = new String(readAll(in), StandardCharsets.UTF_8);
        }
        // The Acceso collection is inserted after the <collprops> tag (String.replace inserts it
        // after every occurrence). Its entrar node sets the app error's description to a marker
        // naming USUARIO and CLAVE, and login-ok only logs.
        sMappings = sMappings.replace("<collprops>", "<collprops>\n"
                + "<coll name=\"Acceso\" login-coll=\"true\">\n"
                + "  <prop name=\"USUARIO\" type=\"T\" title=\"Usuario\" visible=\"1\"/>\n"
                + "  <prop name=\"CLAVE\" type=\"T\" title=\"Clave\" password=\"true\" visible=\"1\"/>\n"
                + "  <prop name=\"ENTRAR\" type=\"B\" title=\"Entrar\" labelwidth=\"8\" method=\"executenode(entrar)\" visible=\"1\"/>\n"
                + "  <entrar><script language=\"javascript\">self.getOwnerApp().getError().setDescription(\"##LOGIN_START##USUARIO,CLAVE\");</script></entrar>\n"
                + "  <login-ok><script language=\"javascript\">console.log(\"login ok\");</script></login-ok>\n"
                + "</coll>");
        try (OutputStream out = new FileOutputStream(new File(app, "mappings.xml"))) {
            out.write(sMappings.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void copyAsset(String sAsset, File target) throws Exception {
        // Creates missing parent directories, such as bd for the database.
        target.getParentFile().mkdirs();
        try (InputStream in = ProgramHost.app().getAssets().open(sAsset); OutputStream out = new FileOutputStream(target)) {
            out.write(readAll(in));
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int nRead;
        // read returns -1 at the end of the stream, which ends the loop; the whole asset is held
        // in memory.
        while ((nRead = in.read(buffer)) > 0)
            bytes.write(buffer, 0, nRead);
        return bytes.toByteArray();
    }

    @Test
    public void theLoginCollectionLogsInThroughThisScreen() throws Exception {
        ProgramHost host = new ProgramHost();
        // The copy must exist before start, which is given appname demologin and must open the
        // Acceso login screen instead of the menu.
        installAppWithLoginCollection();
        Intent extras = new Intent();
        extras.putExtra("appname", "demologin");
        host.start(extras);
        assertTrue(host.describe(), host.top() instanceof EditViewHyper);
        assertEquals("Acceso", screen(host).getDataCollection().getName());

        typeInto(host, "USUARIO", "admin");
        typeInto(host, "CLAVE", "wrong");
        // Wrong credentials land on the main entry with the user error message.
        host.tap("Entrar");
        assertTrue(host.describe(), host.top() instanceof mainEntry);
        assertTrue(host.describe(), host.texts().contains("TextView #message: " + text(R.string.usererror)));

        // the error's OK opens the login screen again
        host.tap(text(R.string.aceptar));
        assertTrue(host.describe(), host.top() instanceof EditViewHyper);
        typeInto(host, "USUARIO", "admin");
        // admin/admin logs in, and the main menu then shows Nuevo pedido.
        typeInto(host, "CLAVE", "admin");
        host.tap("Entrar");
        assertTrue(host.describe(), host.top() instanceof mainEntry);
        assertTrue(host.describe(), host.texts().contains("TextView #menusitemtext: Nuevo pedido"));
    }
}
