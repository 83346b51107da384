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
import android.view.View;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.views.XOneCameraView;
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

    /** The file of this name that the program wrote among its data, or null. */
    private static File appFile(String sName) throws Exception {
        try (java.util.stream.Stream<java.nio.file.Path> paths = java.nio.file.Files.walk(ProgramHost.app().getFilesDir().getParentFile().toPath())) {
            return paths.filter(path -> path.getFileName().toString().equals(sName)).map(java.nio.file.Path::toFile).findFirst().orElse(null);
        }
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
            vCamera.takePicture(scriptObject(host, "{ filename: 'camara.jpg', onFinished: function (sFile) {} }"));
            fail("a picture without an open camera");
        } catch (IllegalStateException expected) {
            // the camera is not open
        }
        assertNull(screen(host).getDataObject().get("CAMARA"));
        assertNull(appFile("camara.jpg"));
    }
}
