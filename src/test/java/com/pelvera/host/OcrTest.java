/*
 * Drives the OCR buttons of the Objetos form in a Robolectric-hosted app and checks what reaches
 * the form's RESULTADO field or the error dialog. objectsScreen resets the script engine,
 * registers a back camera turned 90 degrees and opens the form. Each test then sets URL, taps a
 * button and polls RESULTADO, the top screen or the top dialog, calling host.settle until a
 * 30-second deadline. picture() draws the text, which is either saved as a PNG file or turned by
 * cameraFrame into a grey NV21 preview frame for the scan screen's camera.
 */
package com.pelvera.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Environment;
import android.widget.EditText;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.views.XOneEditText;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.ocr.OcrRegexActivity;
import com.pelvera.android.ocr.OcrV3Activity;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * XOneOCR, from the buttons of the shipped app's Objetos form: Tesseract reads the text of the
 * app's pictures and of the camera's preview frames, drawn here with a big plain font.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowListingAssetManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrTest {

    private ProgramHost host;
    private IXoneObject objeto;

    @Before
    public void objectsScreen() {
        // Done before the host starts, so the form's scripts run in a fresh global scope.
        XOneJavascript.reset();
        ProgramHost.signApp();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The orientation of 90 is why cameraFrame rotates its upright picture by -90 degrees: the
        // scan screen gets the frame as this sensor would give it.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        host = new ProgramHost();
        host.start(null);
        host.logIn();
        host.tap("Objetos");
        assertTrue(host.describe(), host.top() instanceof EditViewHyper);
        objeto = ((EditViewHyper) host.top()).getDataObject();
    }

    /** A white upright picture of this size with each line of text in black, from the middle down. */
    private static Bitmap picture(int nWidth, int nHeight, String... lines) {
        // ARGB_8888 keeps the drawn black and white exact for getPixel when cameraFrame builds the
        // luminance plane.
        Bitmap picture = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(60);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        // The baseline of line i sits at nHeight / 2 + i * 90. In a 480-high picture the baselines
        // are 240 and 330, and text drawn below nHeight is cut off.
        for (int i = 0; i < lines.length; i++)
            new Canvas(picture).drawText(lines[i], 40, nHeight / 2 + i * 90, paint);
        return picture;
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        // A timeout returns quietly, so callers assert their own condition afterwards. The 20 ms
        // sleep gives work off the main looper time to finish between settles.
        long lEnd = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < lEnd) {
            host.settle();
            Thread.sleep(20);
        }
    }

    /** Taps the button with URL set to this value and waits for the scan screen. */
    private Activity openScan(String sButton, String sUrl, Class<? extends Activity> screen) throws Exception {
        // RESULTADO is cleared so that result() waits for the value of this scan and not an old
        // one.
        objeto.put("URL", sUrl);
        objeto.put("RESULTADO", "");
        host.tap(sButton);
        waitFor(() -> screen.isInstance(host.top()));
        assertTrue(host.describe(), screen.isInstance(host.top()));
        return host.top();
    }

    /**
     * The back camera, turned 90 degrees, sees these lines upright: its preview frame (NV21, grey)
     * goes to the scan screen, which waits until the frame is read.
     */
    private void cameraFrame(Activity scan, String... lines) throws Exception {
        // The camera and its preview size come from the scan screen itself, so the frame matches
        // whatever size that screen chose.
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        Matrix matrix = new Matrix();
        // The preview is width by height (landscape), so the text is drawn upright as height by
        // width and turned by -90 degrees. A 640x480 preview gets a 480x640 picture rotated to
        // 640x480.
        matrix.postRotate(-90);
        Bitmap upright = picture(size.height, size.width, lines);
        Bitmap frame = Bitmap.createBitmap(upright, 0, 0, size.height, size.width, matrix, true);
        // NV21 holds a full luminance plane plus interleaved chroma at a quarter size each, so 640
        // * 480 * 3 / 2 = 460800 bytes. Chroma 128 is neutral, which makes the frame grey.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        // The picture is only black and white, so the red channel equals its grey level.
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                nv21[y * size.width + x] = (byte) Color.red(frame.getPixel(x, y));
        // The processor is fetched before the callback fires, and its processing flag then shows
        // when this frame's recognition has ended.
        Object processor = ReflectionHelpers.getField(scan, "processor");
        shadowOf(camera).invokePreviewCallback(nv21);
        waitFor(() -> !(Boolean) ReflectionHelpers.getField(processor, "processing"));
    }

    private String result() throws Exception {
        long lEnd = System.currentTimeMillis() + 30_000;
        while (String.valueOf(objeto.get("RESULTADO")).isEmpty() && System.currentTimeMillis() < lEnd) {
            host.settle();
            Thread.sleep(20);
        }
        return String.valueOf(objeto.get("RESULTADO"));
    }

    @Test
    public void theTextOfAPictureGoesToTheScriptAndABlankOneGivesNone() throws Exception {
        // The script reaches this file as ##APP##/texto.png, the app folder's name for it.
        File image = new File(xoneApp.getAppData().getAppPath(), "texto.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            picture(640, 480, "PEDIDO 1234").compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        objeto.put("URL", "##APP##/texto.png");
        objeto.put("RESULTADO", "");
        host.tap("Leer texto");
        // The trim removes whitespace that recognition may leave after the text. The script writes
        // TEXTO followed by what was read.
        assertEquals("TEXTO PEDIDO 1234", result().trim());

        try (FileOutputStream out = new FileOutputStream(image)) {
            picture(640, 480).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        objeto.put("RESULTADO", "");
        host.tap("Leer texto");
        // Without trim, the trailing space alone shows that the blank picture gave empty text.
        assertEquals("TEXTO ", result());
    }

    @Test
    public void textTypedAfterAButtonTapReachesTheButtonsNextNode() throws Exception {
        ProgramHost.app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // as on a device, where the user taps the field and the button
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // The value is typed into the field's edit view, not put on the object, so it reaches the
        // node only through the view.
        EditText vServer = (EditText) ((XOneEditText) host.top().findViewById(R.id.tabcontent).findViewWithTag("URL")).getEditableFieldView();
        // Two rounds: the second dialog must name dos.png, so the newly typed value, not the first
        // one, reached the button's node.
        for (String sFile : new String[] { "uno.png", "dos.png" }) {
            vServer.requestFocus();
            vServer.setText("##APP##/" + sFile);
            host.tap("Leer texto");
            waitFor(() -> host.topDialog() != null);
            assertTrue(host.describe(), host.describe().contains(sFile + " does not exist"));
            // The dialog is closed with the app's own accept label so the next tap reaches the
            // form.
            host.tap(ProgramHost.app().getString(R.string.aceptar));
        }
    }

    @Test
    public void aPlateReadInTheCameraIsListedAndTheTappedOneGoesToTheScript() throws Exception {
        Activity scan = openScan("Leer matricula", "", OcrV3Activity.class);
        // A frame with no text must list nothing, so the later entry comes from the drawn plate.
        cameraFrame(scan);
        assertTrue(host.describe(), host.find("1234ABC") == null);

        // The plate is drawn with a space but listed as 1234ABC, without it.
        cameraFrame(scan, "1234 ABC");
        assertTrue(host.describe(), host.find("1234ABC") != null);

        host.tap("1234ABC");
        assertEquals("MATRICULA 1234ABC", result());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void theTextMatchingEachPatternAndItsImageGoToTheScript() throws Exception {
        Activity scan = openScan("Leer patrones", "[0-9]{4}[A-Z]{3}", OcrRegexActivity.class);
        // Leaving the scan with back makes the script receive CANCELADO.
        host.back();
        assertEquals("CANCELADO", result());

        // the scan saves the image into the files folder of the app's external storage
        new File(Environment.getExternalStorageDirectory(), "xone/app_demo/files").mkdirs();
        scan = openScan("Leer patrones", "[0-9]{4}[A-Z]{3}", OcrRegexActivity.class);
        cameraFrame(scan, "MATRICULA");
        // A frame with no text matching the pattern keeps the scan open.
        assertFalse(scan.isFinishing());
        cameraFrame(scan, "MATRICULA", "1234ABC");

        String sResult = result();
        // The result is CODIGO, the match, " | ", the full read text with its line break, then a
        // space and the saved image's path.
        assertTrue(sResult, sResult.startsWith("CODIGO 1234ABC | MATRICULA\n1234ABC "));
        // The path is taken after the last space, so it only works while the path holds no space.
        File image = new File(sResult.substring(sResult.lastIndexOf(' ') + 1));
        assertTrue(sResult, image.isFile());
        assertTrue(BitmapFactory.decodeFile(image.getPath()).getWidth() < 480);
    }

    @Test
    public void aMissingPictureAndAPlateScanWhoseEngineIsNotInstalledEndInTheAppsErrorDialog() throws Exception {
        ProgramHost.app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertErrorShown("Leer texto", "##APP##/no_existe.png", "does not exist");
        host.tap(ProgramHost.app().getString(R.string.aceptar));
        // With no engine package installed, the plate button fails with NameNotFoundException.
        assertErrorShown("Leer matricula", "1", "NameNotFoundException");
        host.tap(ProgramHost.app().getString(R.string.aceptar));
        // a package of the engine's name signed by another key: none of its libraries is copied
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "com.pelvera.android.ocr";
        plugin.applicationInfo = new ApplicationInfo();
        plugin.applicationInfo.packageName = plugin.packageName;
        // The certificate is decoded from Base64 into the bytes that Signature takes.
        plugin.signatures = new Signature[] { new Signature(Base64.getDecoder().decode(OTHER_CERTIFICATE)) };
        shadowOf(ProgramHost.app().getPackageManager()).installPackage(plugin);
        assertErrorShown("Leer matricula", "1", "SignatureException");
    }

    /** A certificate of another signer than the app's. */
    private static final String OTHER_CERTIFICATE = "MIIBdTCCARugAwIBAgIUF5YVdqRnFq9C96Yv/Pp7PyRDirAwCgYIKoZIzj0EAwIwEDEOMAwGA1UEAwwFb3RoZXIwHhcNMjYxMjE4MDYxMDQyWhcNMzYxMjE1MDYxMDQyWjAQMQ4wDAYDVQQDDAVvdGhlcjBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABIPydjhDAvGHoHktPppS+tQwMEc1RppZ6aneFNmJ7QprVUBMuoMif0n9B8y8/MAQwUE7elNyo581dBIeNbzROfSjUzBRMB0GA1UdDgQWBBSsVWnOU5V3t/Cp6Luo6rMOXIivUDAfBgNVHSMEGDAWgBSsVWnOU5V3t/Cp6Luo6rMOXIivUDAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIGQ/FBoYmcLYbR+dxh12urcgU9vDi7Z5aMFA+UOxKmIdAiEA5I5c1NXkp6vDjhElbyZKVOcG9ixf0T0JWkldSfXB22Y=";

    /**
     * Only URL is set; RESULTADO is left as it is. The check waits for any dialog, then looks for
     * the text in the screen description.
     */
    private void assertErrorShown(String sButton, String sUrl, String sText) throws Exception {
        objeto.put("URL", sUrl);
        host.tap(sButton);
        waitFor(() -> host.topDialog() != null);
        assertTrue(host.describe(), host.topDialog() != null && host.describe().contains(sText));
    }
}
