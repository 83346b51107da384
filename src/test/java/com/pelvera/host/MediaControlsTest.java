/*
 * Robolectric tests that open a new media form through ProgramHost, with the camera permission
 * granted or refused, and drive one control per test. Native graphics mode makes bitmaps hold real
 * pixels, and the ShadowCameraFrames shadows supply camera frames. Work finishing on the program's
 * own threads is awaited with waitFor, which settles the host until a condition on the form's data
 * object holds. Most tests end with saveAndRead, which saves through the menu and reads the column
 * from the newest gen_medios row in the app's SQLite file. Static state is reset around each test:
 * Utils.appContext before and ShadowCameraFrames.scene after. The gesture helpers build
 * MotionEvents for taps, strokes and pinches.
 */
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import com.pelvera.android.framework.views.XOneImageViewZoom;
import com.pelvera.android.framework.views.XOnePhotoView;
import com.pelvera.android.framework.views.XOneWebView;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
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

    /** The program keeps the first application it meets; each test runs in a new one, with its own folders. */
    @Before
    public void forgetEarlierApplication() {
        // The field is set by name, so if it is renamed in Utils, ReflectionHelpers throws and
        // every test fails at setup.
        org.robolectric.util.ReflectionHelpers.setStaticField(com.pelvera.android.utils.Utils.class, "appContext", null);
    }

    @After
    public void clearScene() {
        // scene is static, so a frame set by the barcode test would otherwise reach the cameras of
        // later tests.
        ShadowCameraFrames.scene = null;
    }

    // All camera setup happens before host.start, so the form meets the permission state and the
    // back camera when it opens: first the permission is defined, then granted or denied, then the
    // camera is added.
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
        host.logIn();
        // Opens an empty media form; the assert fails with host.describe() if something else is on
        // top.
        host.tap("Nuevo medio");
        assertTrue(host.describe(), host.top() instanceof EditViewHyper);
        return host;
    }

    private static EditViewHyper screen(ProgramHost host) {
        return (EditViewHyper) host.top();
    }

    // Same tag lookup as in the map tests, bounded to View so callers can use view methods
    // directly.
    private static <T extends View> T control(ProgramHost host, String sProp) {
        return screen(host).findViewById(R.id.tabcontent).findViewWithTag(sProp);
    }

    /** Lets the program run until the condition holds (work on its own threads included). */
    private static void waitFor(ProgramHost host, BooleanSupplier condition) {
        // The limit is 10 s of wall-clock time. The do-while settles at least once even when the
        // condition already holds, and the final assert reports the screen if time ran out.
        long lEnd = System.currentTimeMillis() + 10_000;
        do {
            host.settle();
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < lEnd);
        assertTrue(host.describe(), condition.getAsBoolean());
    }

    /** Saves the form and reads the column back from its row. */
    private static String saveAndRead(ProgramHost host, String sColumn) {
        // Saving closes the form and goes back to the main entry screen, which is asserted before
        // the file is read.
        host.menu(ProgramHost.app().getString(R.string.edit_save));
        assertTrue(host.describe(), host.top() instanceof mainEntry);
        File database = new File(ProgramHost.app().getFilesDir().getParentFile(), "app_demo/bd/gestion.db");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT " + sColumn + " FROM gen_medios ORDER BY ID DESC LIMIT 1", null)) {
            // An empty table makes moveToNext false and fails with this message.
            assertTrue("no row saved", cursor.moveToNext());
            // A SQL NULL comes back as Java null; the clear-button test relies on that.
            return cursor.getString(0);
        }
    }

    // Wraps the checked exception from get so the value can be read inside BooleanSupplier
    // lambdas.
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
        // Resolves the name the same way the program does, from the app's name and execution path,
        // so files the test writes are where the controls look.
        return new File(com.pelvera.android.utils.Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), sName, false, 1));
    }

    /** A 40 x 30 picture of this format in the app's folder, put into the form's FOTO field by name. */
    private static void putPhoto(IXoneObject media, String sName, Bitmap.CompressFormat format) throws Exception {
        File file = appFile(sName);
        // The app folder may not exist yet in a fresh application.
        file.getParentFile().mkdirs();
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(format, 100, out);
        }
        // Only the file name goes into the field, not the path.
        media.put("FOTO", sName);
    }

    /**
     * Script parameters, as a node's script passes them to a control: made in the program's script
     * scope, which the form's button node sets up.
     */
    private static <T> T scriptObject(ProgramHost host, String sSource) {
        // The tap happens on every call, so each script object is made after the scope is set up.
        // The return is an unchecked cast to whatever type the caller assigns.
        host.tap("Titular");
        return ProgramHost.evaluate(sSource);
    }

    @Test
    public void theCameraControlTakesAPictureIntoItsField() throws Exception {
        ProgramHost host = newMedia(true);
        XOneCameraView vCamera = control(host, "CAMARA");
        // With the permission granted, the camera opens as the form appears.
        assertTrue(host.describe(), vCamera.getGoogleCamera().isCameraOpened());

        vCamera.takePicture((NativeObject) scriptObject(host, "{ filename: 'camara.jpg', onFinished: function (sFile) {} }"));
        IXoneObject media = screen(host).getDataObject();
        // The picture is saved off the main thread; the field gets the file name only once the
        // file is written.
        waitFor(host, () -> "camara.jpg".equals(value(media, "CAMARA")));

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the image size, without decoding pixels: 640 x 480 is the size of the shadow
        // camera's frames.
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
        // The denial is handed to the screen by hand, as the permission dialog's answer; -1 is
        // PackageManager.PERMISSION_DENIED.
        screen(host).onRequestPermissionsResult(8006, new String[] { Manifest.permission.CAMERA }, new int[] { -1 });
        host.settle();

        assertFalse(vCamera.getGoogleCamera().isCameraOpened());
        try {
            vCamera.takePicture((NativeObject) scriptObject(host, "{ filename: 'sin_permiso.jpg', onFinished: function (sFile) {} }"));
            fail("a picture without an open camera");
        } catch (IllegalStateException expected) {
            // the camera is not open
        }
        // Neither the field nor the file may exist after the refused attempt.
        assertNull(screen(host).getDataObject().get("CAMARA"));
        assertFalse(appFile("sin_permiso.jpg").exists());
    }

    @Test
    public void theSignatureScreenSavesTheDrawnStrokesAsTheFieldsImage() throws Exception {
        ProgramHost host = newMedia(true);
        control(host, "FIRMA").performClick();
        host.settle();
        assertTrue(host.describe(), host.top() instanceof XoneSignActivity);

        // The stroke goes to the gesture overlay, and OK saves it and returns to the edit screen.
        stroke(host.top().findViewById(R.id.sign_activity_gesture_overlay));
        host.top().findViewById(R.id.sign_activity_ok_button).performClick();
        host.settle();
        assertTrue(host.describe(), host.top() instanceof EditViewHyper);

        IXoneObject media = screen(host).getDataObject();
        // The image is written asynchronously under a name starting with sign_; the field is
        // checked before the save so the saved value can be compared with it.
        waitFor(host, () -> String.valueOf(value(media, "FIRMA")).startsWith("sign_"));
        String sFile = saveAndRead(host, "FIRMA");
        assertEquals(value(media, "FIRMA"), sFile);
        // A drawn signature gives an image wider than 100 px.
        assertTrue(BitmapFactory.decodeFile(appFile(sFile).getPath()).getWidth() > 100);
    }

    @Test
    public void theRowsBelowTheCameraHaveAHeightAndATapReachesThem() throws Exception {
        ProgramHost host = newMedia(true);
        for (String sProp : new String[] { "CAMARA", "CODIGO", "FIRMA", "DIBUJO", "IMAGEN", "ADJUNTO", "PAGINA", "VIDEO", "NIVEL", "BTTITULAR" })
            assertTrue(sProp, control(host, sProp).getHeight() > 0);
        View vSign = control(host, "FIRMA");
        // the user scrolls the form to the signature and taps it there
        vSign.requestRectangleOnScreen(new android.graphics.Rect(0, 0, vSign.getWidth(), vSign.getHeight()), true);
        host.settle();
        int[] location = new int[2];
        vSign.getLocationInWindow(location);
        // The centre of the signature in window coordinates. The events go to the activity, so the
        // tap passes through the whole view tree and reaches the signature only if nothing else
        // takes it.
        float x = location[0] + vSign.getWidth() / 2f, y = location[1] + vSign.getHeight() / 2f;
        long lTime = android.os.SystemClock.uptimeMillis();
        host.top().dispatchTouchEvent(MotionEvent.obtain(lTime, lTime, MotionEvent.ACTION_DOWN, x, y, 0));
        host.top().dispatchTouchEvent(MotionEvent.obtain(lTime, lTime + 60, MotionEvent.ACTION_UP, x, y, 0));
        host.settle();
        assertTrue(host.describe(), host.top() instanceof XoneSignActivity);
    }

    @Test
    public void thePhotosClearButtonEmptiesItsField() throws Exception {
        ProgramHost host = newMedia(true);
        IXoneObject media = screen(host).getDataObject();
        putPhoto(media, "foto.png", Bitmap.CompressFormat.PNG);
        // The photo control shows the new value only after the screen refreshes from the data
        // object.
        screen(host).Refresh(true, null);
        host.settle();

        control(host, "FOTO").findViewById(R.id.editphotoclear).performClick();
        waitFor(host, () -> value(media, "FOTO") == null);
        // After the clear, the saved column is SQL NULL.
        assertNull(saveAndRead(host, "FOTO"));
    }

    @Test
    public void theSliderSetsItsNumberField() throws Exception {
        ProgramHost host = newMedia(true);
        // The seek bar sits somewhere inside the NIVEL control, so findChild searches its view
        // tree.
        SeekBar vSeekBar = findChild(control(host, "NIVEL"), SeekBar.class);
        vSeekBar.setProgress(7);
        IXoneObject media = screen(host).getDataObject();
        // String.valueOf covers a field that holds a number as well as a string.
        waitFor(host, () -> "7".equals(String.valueOf(value(media, "NIVEL"))));
        // a refresh takes a raised maximum before it places a value above the old one
        media.getOwnerCollection().GetNode("prop", "name", "NIVEL").setAttrValue("max", "20");
        media.put("NIVEL", 15);
        screen(host).Refresh(true, null);
        waitFor(host, () -> vSeekBar.getProgress() == 15);
        assertEquals(20, vSeekBar.getMax());
        assertEquals("15", saveAndRead(host, "NIVEL"));
    }

    @Test
    public void aRotatedJpegPhotoIsWrittenAsAJpegThatItsFieldThenNames() throws Exception {
        ProgramHost host = newMedia(true);
        IXoneObject media = screen(host).getDataObject();
        putPhoto(media, "foto.jpeg", Bitmap.CompressFormat.JPEG);
        // Rotating a .jpeg photo by 90 degrees returns non-null and writes foto.jpg. The field
        // then holds that file's full path, not the bare name putPhoto stored.
        assertTrue(((XOnePhotoView) control(host, "FOTO")).rotatePhotoAndSave(90) != null);
        File rotated = appFile("foto.jpg");
        assertEquals(rotated.getPath(), value(media, "FOTO"));
        byte[] header = java.nio.file.Files.readAllBytes(rotated.toPath());
        // The first two bytes must be 0xFF 0xD8, the JPEG start-of-image marker.
        assertEquals(0xFFD8, ((header[0] & 0xFF) << 8) | (header[1] & 0xFF));
        // The 40 x 30 picture turned by 90 degrees is 30 wide.
        assertEquals(30, BitmapFactory.decodeFile(rotated.getPath()).getWidth());
    }

    @Test
    public void theAttachmentChoosesAFileInTheFileBrowserAndLeavingTheBrowserChangesNothing() throws Exception {
        ProgramHost host = newMedia(true);
        File folder = android.os.Environment.getExternalStorageDirectory();
        folder.mkdirs();
        // A file at the top of external storage, where the browser shows it by name.
        java.nio.file.Files.write(new File(folder, "informe.txt").toPath(), "informe".getBytes());
        IXoneObject media = screen(host).getDataObject();

        control(host, "ADJUNTO").findViewById(R.id.editattviewbutton).performClick();
        host.settle();
        assertTrue(host.describe(), host.top() instanceof XoneFileBrowser);
        // Going back from the browser leaves ADJUNTO null; only picking a file sets it.
        host.back();
        assertTrue(host.describe(), host.top() instanceof EditViewHyper);
        assertNull(value(media, "ADJUNTO"));

        control(host, "ADJUNTO").findViewById(R.id.editattviewbutton).performClick();
        host.settle();
        host.tap("informe.txt");
        assertTrue(host.describe(), host.top() instanceof EditViewHyper);
        waitFor(host, () -> value(media, "ADJUNTO") != null);
        String sFile = saveAndRead(host, "ADJUNTO");
        // The saved value ends with the picked file's name; the folder part is not checked.
        assertTrue(sFile, sFile.endsWith("informe.txt"));
    }

    @Test
    public void backInTheFileBrowserReturnsToTheFolderThatWasLeft() throws Exception {
        ProgramHost host = newMedia(true);
        File folder = new File(android.os.Environment.getExternalStorageDirectory(), "pedidos");
        new File(folder, "enero").mkdirs();
        new File(folder, "febrero").mkdirs();
        control(host, "ADJUNTO").findViewById(R.id.editattviewbutton).performClick();
        host.settle();
        // Taps pedidos, then enero, back to pedidos, then febrero, back to pedidos. Each null is a
        // back press, so the browser must end in pedidos, not leave.
        for (String sFolder : new String[] { "pedidos", "enero", null, "febrero", null }) {
            if (sFolder == null)
                host.back();
            else
                host.tap(sFolder);
            host.settle();
        }
        assertEquals(folder, ((XoneFileBrowser) host.top()).getCurrentPath());
    }

    @Test
    public void theDrawingControlSavesItsDrawingIntoItsField() throws Exception {
        ProgramHost host = newMedia(true);
        XOneDrawing vDrawing = control(host, "DIBUJO");
        // Saving with nothing drawn returns false; after a stroke the same call returns true and
        // sets the field.
        assertFalse("nothing drawn yet", vDrawing.saveDrawing("dibujo.png"));
        stroke(vDrawing);
        assertTrue(vDrawing.saveDrawing("dibujo.png"));

        assertEquals("dibujo.png", value(screen(host).getDataObject(), "DIBUJO"));
        assertEquals("dibujo.png", saveAndRead(host, "DIBUJO"));
        // The saved drawing is 640 px wide, which is not the size of the stroke.
        assertEquals(640, BitmapFactory.decodeFile(appFile("dibujo.png").getPath()).getWidth());
    }

    @Test
    public void aScannedBarcodePutsItsCodeIntoTheFieldThroughTheScanCallback() throws Exception {
        com.google.zxing.common.BitMatrix code = new com.google.zxing.qrcode.QRCodeWriter()
                .encode("XONE-12345", com.google.zxing.BarcodeFormat.QR_CODE, 360, 360);
        Bitmap scene = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.WHITE);
        for (int y = 0; y < 360; y++)
            for (int x = 0; x < 360; x++)
                if (code.get(x, y))
                    scene.setPixel(140 + x, 60 + y, Color.BLACK);
        // Set before newMedia, so the camera's frames carry the code from the start.
        ShadowCameraFrames.scene = scene;
        ProgramHost host = newMedia(true);
        XOneCameraView vCamera = control(host, "CAMARA");

        // The scan callback gets the code and the form's object in e and writes CODIGO itself; the
        // test waits for that write.
        vCamera.setOnCodeScanned((Object) scriptObject(host, "function (e) { e.objItem.put('CODIGO', e.code); }"));
        IXoneObject media = screen(host).getDataObject();
        waitFor(host, () -> "XONE-12345".equals(String.valueOf(value(media, "CODIGO"))));
        assertEquals("XONE-12345", saveAndRead(host, "CODIGO"));
    }

    @Test
    public void theImagePropShowsItsFileAndZoomsAndAMissingFileShowsNoPicture() throws Exception {
        ProgramHost host = newMedia(true);
        IXoneObject media = screen(host).getDataObject();
        XOneImageViewZoom vImage = control(host, "IMAGEN");
        Bitmap picture = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        File file = appFile("imagen.png");
        file.getParentFile().mkdirs();
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // A name with no file behind it must not show the blue picture.
        media.put("IMAGEN", "falta.png");
        screen(host).Refresh(true, null);
        host.settle();
        assertFalse(shows(vImage, Color.BLUE));

        media.put("IMAGEN", "imagen.png");
        screen(host).Refresh(true, null);
        host.settle();
        assertTrue(shows(vImage, Color.BLUE));

        pinch(vImage);
        float[] values = new float[9];
        vImage.getImageMatrix().getValues(values);
        // After the pinch, the image matrix's x scale must have grown past 1.2.
        assertTrue("scale " + values[android.graphics.Matrix.MSCALE_X], values[android.graphics.Matrix.MSCALE_X] > 1.2f);
        assertEquals("imagen.png", saveAndRead(host, "IMAGEN"));
    }

    /** A 160 x 120 blue PNG in the device's shared storage, as the user's picture to pick. */
    private static File bluePicture(String sName) throws Exception {
        // Written outside the app's folder, so the pick path must copy it in.
        Bitmap photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        File picked = new File(android.os.Environment.getExternalStorageDirectory(), sName);
        picked.getParentFile().mkdirs();
        try (java.io.OutputStream out = new java.io.FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picked;
    }

    @Test
    public void aPickedPhotoGoesIntoThePhotoFieldAndACancelledPickChangesNothing() throws Exception {
        ProgramHost host = newMedia(true);
        IXoneObject media = screen(host).getDataObject();
        File picked = bluePicture("foto.png");

        screen(host).pickFile((Object) scriptObject(host, "{ targetProperty: 'FOTO', mimeTypes: 'image/png' }"));
        host.settle();
        // The last intent the host saw leave the app is a chooser wrapping ACTION_GET_CONTENT.
        android.content.Intent chooser = host.outside.get(host.outside.size() - 1);
        assertEquals(android.content.Intent.ACTION_GET_CONTENT, ((android.content.Intent) chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT)).getAction());
        // A cancelled result for the pick's request code must leave FOTO null.
        shadowOf(host.top()).callOnActivityResult(517, android.app.Activity.RESULT_CANCELED, null);
        host.settle();
        assertNull(value(media, "FOTO"));

        screen(host).pickFile((Object) scriptObject(host, "{ targetProperty: 'FOTO', mimeTypes: 'image/png' }"));
        host.settle();
        // An OK result carrying the picture's file URI stands in for the user's choice.
        shadowOf(host.top()).callOnActivityResult(517, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(picked)));
        waitFor(host, () -> value(media, "FOTO") != null);
        XOnePhotoView vPhoto = control(host, "FOTO");
        // The photo control must also show the picture, so its centre pixel is blue.
        waitFor(host, () -> vPhoto.getImageView().getDrawable() != null && shows(vPhoto.getImageView(), Color.BLUE));
        String sFile = saveAndRead(host, "FOTO");
        assertTrue(sFile, sFile.endsWith("foto.png"));
    }

    @Test
    public void aPickedPictureIsNarrowedToTheFieldsMaxWidthInTheAppsCopyAndTheUsersFileStaysAsItWas() throws Exception {
        ProgramHost host = newMedia(true);
        IXoneObject media = screen(host).getDataObject();
        // The limit is set on the FOTO node of this form's collection before the pick, so the copy
        // is made 80 px wide.
        media.getOwnerCollection().GetNode("prop", "name", "FOTO").setAttrValue("file-maxwidth", "80");
        File picked = bluePicture("grande.png");

        screen(host).pickFile((Object) scriptObject(host, "{ targetProperty: 'FOTO', mimeTypes: 'image/png' }"));
        host.settle();
        shadowOf(host.top()).callOnActivityResult(517, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(picked)));
        waitFor(host, () -> value(media, "FOTO") != null);
        // The user's 160 px file is unchanged; only the app's copy named in the saved row is
        // narrowed.
        assertEquals(160, BitmapFactory.decodeFile(picked.getPath()).getWidth());
        assertEquals(80, BitmapFactory.decodeFile(appFile(saveAndRead(host, "FOTO")).getPath()).getWidth());
    }

    @Test
    public void thePhotosCameraButtonTakesANewPictureIntoItsFieldAndACancelledPictureChangesNothing() throws Exception {
        ProgramHost host = newMedia(true);
        IXoneObject media = screen(host).getDataObject();
        android.content.Intent capture = openCamera(host);
        // A cancelled capture must leave FOTO null.
        shadowOf(host.top()).receiveResult(capture, android.app.Activity.RESULT_CANCELED, null);
        host.settle();
        assertNull(value(media, "FOTO"));

        // the camera writes its picture into the file the app hands it
        capture = openCamera(host);
        Bitmap photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // Writes a PNG into the EXTRA_OUTPUT URI the app passed, as a camera app would before
        // returning OK.
        try (java.io.OutputStream out = ProgramHost.app().getContentResolver()
                .openOutputStream(capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(host.top()).receiveResult(capture, android.app.Activity.RESULT_OK, null);
        XOnePhotoView vPhoto = control(host, "FOTO");
        waitFor(host, () -> vPhoto.getImageView().getDrawable() != null && shows(vPhoto.getImageView(), Color.BLUE));
        // The app's copy keeps the full 160 px width, since no maximum is set in this test.
        assertEquals(160, BitmapFactory.decodeFile(appFile(saveAndRead(host, "FOTO")).getPath()).getWidth());
    }

    private static android.content.Intent openCamera(ProgramHost host) {
        // The photo control's shutter button sends out the capture intent; it is read back as the
        // last intent that left the app.
        control(host, "FOTO").findViewById(R.id.editphotoshut).performClick();
        host.settle();
        android.content.Intent capture = host.outside.get(host.outside.size() - 1);
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        return capture;
    }

    @Test
    public void theVideoControlPlaysItsLocalFileAndAMissingFileGoesToThePlayersErrorListener() throws Exception {
        ProgramHost host = newMedia(true);
        IXoneObject media = screen(host).getDataObject();
        // the edit screen refreshes its controls with the play action, so the control plays its field's file
        media.put("VIDEO", "falta.mp4");
        screen(host).Refresh(true, null);
        host.settle();
        android.widget.VideoView vPlayer = control(host, "VIDEO").findViewById(R.id.videoplayer);
        // The field's bare name is resolved into the app folder before it reaches the player.
        assertEquals(appFile("falta.mp4").getPath(), shadowOf(vPlayer).getVideoPath());
        // the player finds no file and reports it; the control's listener takes the error
        assertTrue(shadowOf(vPlayer).getOnErrorListener().onError(null, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, android.media.MediaPlayer.MEDIA_ERROR_IO));

        File clip = appFile("clip.mp4");
        // Four bytes that only make the file exist; the test checks the path and playing state,
        // not decoding.
        java.nio.file.Files.write(clip.toPath(), new byte[] { 0, 0, 0, 24 });
        media.put("VIDEO", "clip.mp4");
        screen(host).Refresh(true, null);
        host.settle();
        assertEquals(clip.getPath(), shadowOf(vPlayer).getVideoPath());
        assertTrue(vPlayer.isPlaying());
        assertEquals("clip.mp4", saveAndRead(host, "VIDEO"));
    }

    @Test
    public void theWebControlLoadsALocalPage() throws Exception {
        ProgramHost host = newMedia(true);
        File page = appFile("pagina.html");
        page.getParentFile().mkdirs();
        java.nio.file.Files.write(page.toPath(), "<html><body>Hola</body></html>".getBytes());
        String sUrl = android.net.Uri.fromFile(page).toString();

        screen(host).getDataObject().put("PAGINA", sUrl);
        screen(host).Refresh(true, null);
        host.settle();
        XOneWebView vWeb = control(host, "PAGINA");
        // The inner WebView's last loaded URL is the file URI put in the field.
        assertEquals(sUrl, shadowOf(vWeb.getInnerWebView()).getLastLoadedUrl());
        assertEquals(sUrl, saveAndRead(host, "PAGINA"));
    }

    // Draws the drawable at its intrinsic size and checks only the centre pixel; for a 160 x 120
    // picture that is (80, 60). The max(1, …) keeps the bitmap valid for drawables with no
    // intrinsic size, which report -1.
    private static boolean shows(android.widget.ImageView view, int nColor) {
        android.graphics.drawable.Drawable drawable = view.getDrawable();
        Bitmap shown = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, shown.getWidth(), shown.getHeight());
        drawable.draw(new android.graphics.Canvas(shown));
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == nColor;
    }

    /** Two fingers moving apart over the view. */
    private static void pinch(View view) {
        long lTime = android.os.SystemClock.uptimeMillis();
        // Finger 0 goes down at (100, 100) and finger 1 at (120, 120); the pointer-down action
        // carries index 1 in its shifted bits.
        view.dispatchTouchEvent(touch(lTime, 0, MotionEvent.ACTION_DOWN, 100, 100));
        view.dispatchTouchEvent(touch(lTime, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 120, 120));
        // Each of the 10 moves spreads both fingers by 8 px on each axis, ending at (20, 20) and
        // (200, 200). The gap grows from about 28 px to about 255 px, nine times wider.
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(touch(lTime, 10 + i * 20, MotionEvent.ACTION_MOVE, 100 - i * 8, 100 - i * 8, 120 + i * 8, 120 + i * 8));
        view.dispatchTouchEvent(touch(lTime, 240, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 20, 200, 200));
        view.dispatchTouchEvent(touch(lTime, 250, MotionEvent.ACTION_UP, 20, 20));
    }

    // xy holds x, y pairs, one per pointer. Pointer ids run from 0, and nAfter is the event time
    // in ms after the down time.
    private static MotionEvent touch(long lDown, int nAfter, int nAction, float... xy) {
        int nPointers = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[nPointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[nPointers];
        for (int i = 0; i < nPointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The touchscreen source marks these as finger touches, as multi-touch gesture detectors
        // expect.
        return MotionEvent.obtain(lDown, lDown + nAfter, nAction, nPointers, properties, coords, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** A finger's stroke across the view. */
    private static void stroke(View view) {
        long lTime = android.os.SystemClock.uptimeMillis();
        // A diagonal from (20, 20) to (170, 100) in 10 moves of 15 px by 8 px, 20 ms apart, so
        // drawing controls get a real path.
        view.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime + i * 20, MotionEvent.ACTION_MOVE, 20 + i * 15, 20 + i * 8, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime + 240, MotionEvent.ACTION_UP, 170, 100, 0));
    }

    // Depth-first search that returns the view itself when it matches and null when nothing in the
    // tree does.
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
