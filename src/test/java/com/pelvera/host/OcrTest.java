package com.pelvera.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Environment;

import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.google.firebase.ml.vision.text.FirebaseVisionText.Element;
import com.google.firebase.ml.vision.text.FirebaseVisionText.Line;
import com.google.firebase.ml.vision.text.FirebaseVisionText.TextBlock;
import com.pelvera.android.firebase.FrameMetadata;
import com.pelvera.android.firebase.GraphicOverlay;
import com.pelvera.android.firebase.VisionProcessorBase;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.ocr.OcrRegexActivity;
import com.pelvera.android.ocr.OcrV3Activity;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * XOneOCR, from the buttons of the shipped app's Objetos form. The recognition engines (tess-two,
 * OpenALPR, OpenCV) are native libraries built for Android devices that do not load on this host: a
 * camera frame reaches the text recognizer and ends in its failure, and the test then hands the
 * scan screen's processor the text as the recognizer would give it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowListingAssetManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrTest {

    private ProgramHost host;
    private IXoneObject objeto;

    @Before
    public void objectsScreen() {
        XOneJavascript.reset();
        ProgramHost.signApp();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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

    /** Taps the button with URL set to this value and waits for the scan screen. */
    private Activity openScan(String sButton, String sUrl, Class<? extends Activity> screen) throws Exception {
        objeto.put("URL", sUrl);
        objeto.put("RESULTADO", "");
        host.tap(sButton);
        long lEnd = System.currentTimeMillis() + 20_000;
        while (!screen.isInstance(host.top()) && System.currentTimeMillis() < lEnd)
            host.settle();
        assertTrue(host.describe(), screen.isInstance(host.top()));
        return host.top();
    }

    /** Hands a camera frame to the scan screen and waits for the recognizer to fail on it. */
    private void cameraFrame(Activity scan) throws Exception {
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        ShadowLog.clear();
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        long lEnd = System.currentTimeMillis() + 20_000;
        while (ShadowLog.getLogsForTag("TextRecProc").isEmpty() && System.currentTimeMillis() < lEnd) {
            host.settle();
            Thread.sleep(20);
        }
        assertTrue(ShadowLog.getLogsForTag("TextRecProc").get(0).msg.contains("Text recognition engine not available"));
    }

    /** The scan screen's processor gets this text as recognised in a frame of 480x640. */
    private void recognised(Activity scan, TextBlock... blocks) throws Exception {
        Object processor = ReflectionHelpers.getField(scan, "processor");
        GraphicOverlay overlay = ReflectionHelpers.getField(scan, "overlay");
        Method onSuccess = VisionProcessorBase.class.getDeclaredMethod("onSuccess", Bitmap.class, Object.class,
                FrameMetadata.class, GraphicOverlay.class);
        onSuccess.setAccessible(true);
        onSuccess.invoke(processor, Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888),
                new FirebaseVisionText(Arrays.asList(blocks)), new FrameMetadata(480, 640, 0), overlay);
        host.settle();
    }

    private static TextBlock block(Line... lines) {
        return new TextBlock(Arrays.asList(lines));
    }

    /** A line of words, each given as its text and box (left, top, right, bottom). */
    private static Line line(Object... words) {
        Element[] elements = new Element[words.length / 5];
        for (int i = 0; i < elements.length; i++)
            elements[i] = new Element((String) words[i * 5], new Rect((int) words[i * 5 + 1], (int) words[i * 5 + 2],
                    (int) words[i * 5 + 3], (int) words[i * 5 + 4]));
        return new Line(Arrays.asList(elements));
    }

    private String result() throws Exception {
        long lEnd = System.currentTimeMillis() + 20_000;
        while (String.valueOf(objeto.get("RESULTADO")).isEmpty() && System.currentTimeMillis() < lEnd) {
            host.settle();
            Thread.sleep(20);
        }
        return String.valueOf(objeto.get("RESULTADO"));
    }

    @Test
    public void aPlateReadInTheCameraIsListedAndTheTappedOneGoesToTheScript() throws Exception {
        Activity scan = openScan("Leer matricula", "", OcrV3Activity.class);
        cameraFrame(scan);

        // each block gives its largest line, joined with a large line just below it
        recognised(scan,
                block(line("1234", 0, 0, 120, 40, "ABC", 130, 0, 220, 40), line("E", 0, 200, 20, 220)),
                block(line("12", 0, 300, 200, 360), line("AB", 0, 365, 200, 420), line("x", 0, 500, 10, 510)));
        assertTrue(host.describe(), host.find("12AB") != null);

        host.tap("1234ABC");
        assertEquals("MATRICULA 1234ABC", result());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void theTextMatchingEachPatternAndItsImageGoToTheScript() throws Exception {
        Activity scan = openScan("Leer patrones", "[0-9]{4}[A-Z]{3}", OcrRegexActivity.class);
        host.back();
        assertEquals("CANCELADO", result());

        // the scan saves the image into the files folder of the app's external storage
        new File(Environment.getExternalStorageDirectory(), "xone/app_demo/files").mkdirs();
        scan = openScan("Leer patrones", "[0-9]{4}[A-Z]{3}", OcrRegexActivity.class);
        cameraFrame(scan);
        recognised(scan, block(line("MATRICULA", 0, 0, 200, 40)));
        assertFalse(scan.isFinishing());
        recognised(scan, block(line("MATRICULA", 0, 0, 200, 40), line("1234ABC", 0, 50, 200, 90)));

        String sResult = result();
        assertTrue(sResult, sResult.startsWith("CODIGO 1234ABC | MATRICULA\n1234ABC "));
        File image = new File(sResult.substring(sResult.lastIndexOf(' ') + 1));
        assertTrue(sResult, image.isFile());
        assertTrue(BitmapFactory.decodeFile(image.getPath()).getWidth() < 480);
    }

    @Test
    public void scansWhoseEngineCannotRunEndInTheAppsErrorDialog() throws Exception {
        ProgramHost.app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertErrorShown("Leer texto", "##APP##/no_existe.png", "does not exist");
        host.tap(ProgramHost.app().getString(R.string.aceptar));
        assertErrorShown("Leer matricula", "1", "NameNotFoundException");
    }

    private void assertErrorShown(String sButton, String sUrl, String sText) throws Exception {
        objeto.put("URL", sUrl);
        host.tap(sButton);
        long lEnd = System.currentTimeMillis() + 20_000;
        while (host.topDialog() == null && System.currentTimeMillis() < lEnd) {
            host.settle();
            Thread.sleep(20);
        }
        assertTrue(host.describe(), host.topDialog() != null && host.describe().contains(sText));
    }
}
