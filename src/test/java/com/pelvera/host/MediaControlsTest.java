package com.pelvera.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.pelvera.android.browser.activities.XoneFileBrowser;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneSignActivity;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.views.XOneCameraView;
import com.pelvera.android.framework.views.XOneDrawing;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.NativeObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The media and file controls of the shipped app's "Medios" form, opened from the main menu: each
 * control does its job on the form's object, and the value is read back from the saved row.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { ShadowListingAssetManager.class, ShadowCameraFrames.class, ShadowCameraFrames.DeviceImageReader.class })
public class MediaControlsTest {

    @After
    public void clearScene() {
        ShadowCameraFrames.scene = null;
    }

    private static ProgramHost newMedia(boolean bCameraAllowed) {
        // the device defines the camera permission, which the user grants or refuses
        android.content.pm.PermissionInfo camera = new android.content.pm.PermissionInfo();
        camera.name = Manifest.permission.CAMERA;
        shadowOf(ProgramHost.app().getPackageManager()).addPermissionInfo(camera);
        if (bCameraAllowed)
            shadowOf(ProgramHost.app()).grantPermissions(Manifest.permission.CAMERA);
        else
            shadowOf(ProgramHost.app()).denyPermissions(Manifest.permission.CAMERA);
        ShadowCameraFrames.addBackCamera();
        ProgramHost host = new ProgramHost();
        host.start(null);
        host.type("username_edit", "admin");
        host.type("password_edit", "admin");
        host.tap(ProgramHost.app().getString(R.string.aceptar));
        host.tap("Nuevo medio");
        assertTrue(host.describe(), host.top() instanceof EditViewHyper);
        return host;
    }

    private static EditViewHyper screen(ProgramHost host) {
        return (EditViewHyper) host.top();
    }

    private static <T extends View> T control(ProgramHost host, String sProp) {
        return screen(host).findViewById(R.id.tabcontent).findViewWithTag(sProp);
    }

    /** Lets the program run until the condition holds (work on its own threads included). */
    private static void waitFor(ProgramHost host, BooleanSupplier condition) {
        long lEnd = System.currentTimeMillis() + 10_000;
        do {
            host.settle();
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < lEnd);
        assertTrue(host.describe(), condition.getAsBoolean());
    }

    /** Saves the form and reads the column back from its row. */
    private static String saveAndRead(ProgramHost host, String sColumn) {
        host.menu(ProgramHost.app().getString(R.string.edit_save));
        assertTrue(host.describe(), host.top() instanceof mainEntry);
        File database = new File(ProgramHost.app().getFilesDir().getParentFile(), "app_demo/bd/gestion.db");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT " + sColumn + " FROM gen_medios ORDER BY ID DESC LIMIT 1", null)) {
            assertTrue("no row saved", cursor.moveToNext());
            return cursor.getString(0);
        }
    }

    private static Object value(IXoneObject dataObject, String sProp) {
        try {
            return dataObject.get(sProp);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file of this name in the app's folder, where the program keeps its files. */
    private static File appFile(String sName) throws Exception {
        com.pelvera.android.framework.xoneApp app = com.pelvera.android.framework.xoneApp.get();
        return new File(com.pelvera.android.utils.Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), sName, false, 1));
    }

    /**
     * Script parameters, as a node's script passes them to a control: made in the program's script
     * scope, which the form's button node sets up.
     */
    private static NativeObject scriptObject(ProgramHost host, String sSource) {
        host.tap("Titular");
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        try {
            return (NativeObject) cx.evaluateString(XOneJavascript.getGlobalScope(), "(" + sSource + ")", "test", 1, null);
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    @Test
    public void theCameraControlTakesAPictureIntoItsField() throws Exception {
        ProgramHost host = newMedia(true);
        XOneCameraView vCamera = control(host, "CAMARA");
        assertTrue(host.describe(), vCamera.getGoogleCamera().isCameraOpened());

        vCamera.takePicture(scriptObject(host, "{ filename: 'camara.jpg', onFinished: function (sFile) {} }"));
        IXoneObject media = screen(host).getDataObject();
        waitFor(host, () -> "camara.jpg".equals(value(media, "CAMARA")));

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(appFile("camara.jpg").getPath(), bounds);
        assertEquals(640, bounds.outWidth);
        assertEquals(480, bounds.outHeight);
        assertEquals("camara.jpg", saveAndRead(host, "CAMARA"));
    }

    @Test
    public void aRefusedCameraPermissionLeavesTheCameraClosedAndTakesNoPicture() throws Exception {
        ProgramHost host = newMedia(false);
        XOneCameraView vCamera = control(host, "CAMARA");
        screen(host).onRequestPermissionsResult(8006, new String[] { Manifest.permission.CAMERA }, new int[] { -1 });
        host.settle();

        assertFalse(vCamera.getGoogleCamera().isCameraOpened());
        try {
            vCamera.takePicture(scriptObject(host, "{ filename: 'sin_permiso.jpg', onFinished: function (sFile) {} }"));
            fail("a picture without an open camera");
        } catch (IllegalStateException expected) {
            // the camera is not open
        }
        assertNull(screen(host).getDataObject().get("CAMARA"));
        assertFalse(appFile("sin_permiso.jpg").exists());
    }

    @Test
    public void theSignatureScreenSavesTheDrawnStrokesAsTheFieldsImage() throws Exception {
        ProgramHost host = newMedia(true);
        control(host, "FIRMA").performClick();
        host.settle();
        assertTrue(host.describe(), host.top() instanceof XoneSignActivity);

        stroke(host.top().findViewById(R.id.sign_activity_gesture_overlay));
        host.top().findViewById(R.id.sign_activity_ok_button).performClick();
        host.settle();
        assertTrue(host.describe(), host.top() instanceof EditViewHyper);

        IXoneObject media = screen(host).getDataObject();
        waitFor(host, () -> String.valueOf(value(media, "FIRMA")).startsWith("sign_"));
        String sFile = saveAndRead(host, "FIRMA");
        assertEquals(value(media, "FIRMA"), sFile);
        assertTrue(BitmapFactory.decodeFile(appFile(sFile).getPath()).getWidth() > 100);
    }

    @Test
    public void theSliderSetsItsNumberField() throws Exception {
        ProgramHost host = newMedia(true);
        SeekBar vSeekBar = findChild(control(host, "NIVEL"), SeekBar.class);
        vSeekBar.setProgress(7);
        IXoneObject media = screen(host).getDataObject();
        waitFor(host, () -> "7".equals(String.valueOf(value(media, "NIVEL"))));
        assertEquals("7", saveAndRead(host, "NIVEL"));
    }

    @Test
    public void theAttachmentChoosesAFileInTheFileBrowserAndLeavingTheBrowserChangesNothing() throws Exception {
        ProgramHost host = newMedia(true);
        File folder = android.os.Environment.getExternalStorageDirectory();
        folder.mkdirs();
        java.nio.file.Files.write(new File(folder, "informe.txt").toPath(), "informe".getBytes());
        IXoneObject media = screen(host).getDataObject();

        control(host, "ADJUNTO").findViewById(R.id.editattviewbutton).performClick();
        host.settle();
        assertTrue(host.describe(), host.top() instanceof XoneFileBrowser);
        host.back();
        assertTrue(host.describe(), host.top() instanceof EditViewHyper);
        assertNull(value(media, "ADJUNTO"));

        control(host, "ADJUNTO").findViewById(R.id.editattviewbutton).performClick();
        host.settle();
        host.tap("informe.txt");
        assertTrue(host.describe(), host.top() instanceof EditViewHyper);
        waitFor(host, () -> value(media, "ADJUNTO") != null);
        String sFile = saveAndRead(host, "ADJUNTO");
        assertTrue(sFile, sFile.endsWith("informe.txt"));
    }

    @Test
    public void theDrawingControlSavesItsDrawingIntoItsField() throws Exception {
        ProgramHost host = newMedia(true);
        XOneDrawing vDrawing = control(host, "DIBUJO");
        assertFalse("nothing drawn yet", vDrawing.saveDrawing("dibujo.png"));
        stroke(vDrawing);
        assertTrue(vDrawing.saveDrawing("dibujo.png"));

        assertEquals("dibujo.png", value(screen(host).getDataObject(), "DIBUJO"));
        assertEquals("dibujo.png", saveAndRead(host, "DIBUJO"));
        assertEquals(640, BitmapFactory.decodeFile(appFile("dibujo.png").getPath()).getWidth());
    }

    /** A finger's stroke across the view. */
    private static void stroke(View view) {
        long lTime = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime + i * 20, MotionEvent.ACTION_MOVE, 20 + i * 15, 20 + i * 8, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime + 240, MotionEvent.ACTION_UP, 170, 100, 0));
    }

    private static <T extends View> T findChild(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = findChild(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
