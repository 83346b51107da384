/*
 * Decodes one camera preview frame for a barcode and reports its text and a lowercase format name
 * to a script function. call() first takes an already decoded code from lstScannedCodes if there
 * is one; otherwise it decodes the frame with the Firebase detector, or with a ZXing reader that
 * is retried on rotated copies of the frame. invokeCallback runs the script and, depending on its
 * return value, adds the code to a shared list that suppresses later reports of the same code. The
 * camera view is held weakly and checked again after decoding, so a closed screen stops the work
 * silently.
 */
package com.pelvera.android.framework.callables;

import android.content.Context;
import android.graphics.ImageFormat;
import android.text.TextUtils;

import com.google.android.cameraview.other.CameraTools;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.pelvera.android.framework.views.XOneCameraView;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.events.EventOnCodeScanned;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.BarcodeData;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;

public class ScanCallable implements Callable<Void> {

    /**
     * Held weakly so a queued or running scan does not keep the view alive; getCameraView turns a
     * cleared reference or a destroyed activity into null.
     */
    private final WeakReference<XOneCameraView> weakReferenceCameraView;
    private final IXoneObject dataObject;
    private final String sPropName;
    private final Function jsOnCodeScanned;
    /**
     * Codes already accepted by the script, shared with the caller across frames; invokeCallback
     * reads it and appends to it.
     */
    private final CopyOnWriteArrayList<String> lstCodes;
    private final String sCameraApi;
    /**
     * Chooses the decoder in call(): true uses Firebase and ignores reader, false uses reader and
     * returns without work if it is null.
     */
    private final boolean bUseFirebase;
    private final String sCodeType;
    private final Reader reader;
    /**
     * Raw preview bytes, nWidth pixels wide and nHeight tall; on the Firebase path they are tagged
     * NV21 when sCameraApi is "v1" and YV12 otherwise.
     */
    private final byte[] data;
    private final int nWidth;
    private final int nHeight;
    /**
     * Codes decoded elsewhere; when this list is non-empty only its first entry is reported and
     * the frame is not decoded at all.
     */
    private final ArrayList<BarcodeData> lstScannedCodes;

    public ScanCallable(  XOneCameraView cameraView,
                          IXoneObject dataObject,
                          String sPropName,
                          Function jsOnCodeScanned,
                          CopyOnWriteArrayList<String> lstCodes,
                          final String sCameraApi,
                          final boolean bUseFirebase,
                          final String sCodeType,
                          Reader reader,
                          byte[] data,
                          int nWidth,
                          int nHeight,
                          ArrayList<BarcodeData> lstScannedCodes) {

        this.weakReferenceCameraView = new WeakReference<>( cameraView );
        this.dataObject = dataObject;
        this.sPropName = sPropName;
        this.jsOnCodeScanned = jsOnCodeScanned;
        this.lstCodes = lstCodes;
        this.sCameraApi = sCameraApi;
        this.bUseFirebase = bUseFirebase;
        this.sCodeType = sCodeType;
        this.reader = reader;
        this.data = data;
        this.nWidth = nWidth;
        this.nHeight = nHeight;
        this.lstScannedCodes = lstScannedCodes;
    }

    @Override
    public Void call() {

        final XOneCameraView cameraView = getCameraView();

        // Both checks return before any decoding, so a gone screen or a missing script costs
        // nothing.
        if ( cameraView == null ) return null;
        if ( jsOnCodeScanned == null ) return null;

        try
        {

            if ( lstScannedCodes != null && lstScannedCodes.size() > 0 ) {

                BarcodeData value = lstScannedCodes.get(0);

                invokeCallback( value.getData(), value.getFormat() );

                return null;
            }

            ScanResult scanResult;

            if ( bUseFirebase ) {

                scanResult = getResultWithFirebase( data, nWidth, nHeight );
            }
            else
            {
                if ( reader == null ) return null;

                scanResult = getResultWithZxing( data, nWidth, nHeight );
            }

            if ( scanResult == null ) return null;

            // Decoding can take long (up to four ZXing passes, or a blocking Firebase wait), so
            // the view is checked again before the script runs.
            if ( getCameraView() == null ) return null;

            invokeCallback( scanResult.getCode(), scanResult.sFormat );

            return null;

        } catch ( ArrayIndexOutOfBoundsException e) {

            // Only logged; the frame is dropped and handleError is not called for this case.
            Utils.DebugLog(
                "XoneAndroidFramework",
                "Error while scanning camera preview frame for barcodes. Device probably has a faulty camera driver");

        } catch (Exception e) {

            // Any other failure, such as a runtime exception from the reader or a null sCameraApi
            // on the Firebase path, goes to the view's error handler, or to the stack trace if the
            // view is gone.
            XOneCameraView _cameraView = getCameraView();

            if (_cameraView != null)
                _cameraView.handleError(e);
            else
                e.printStackTrace();
        }
        return null;
    }

    // Zxing implementation
    private ScanResult getResultWithZxing( byte [] data, int width, int height ) {

        // Tries up to four orientations in turn and returns the first hit, so a code found upright
        // costs one decode while a miss costs four decodes plus three rotated copies.
        Result result;

        // try to decode on the original image

        result = tryDecodeWithZxing(data, nWidth, nHeight);

        if ( result != null ) {
            return new ScanResult(result);
        }

        // The result was not found, try to decode rotating the original image.

        byte [] imageData90 = CameraTools.rotateCW(data, width, height);

        // try to decode on the image rotated 90 degrees

        result = tryDecodeWithZxing(imageData90, height, width);

        if ( result != null ) {
            return new ScanResult(result);
        }

        // try to decode on the previous image rotated another 180 degrees

        byte [] imageData180 = CameraTools.rotate180(imageData90, height, width);

        // The quarter-turned copy above and this half-turned copy of it are both read as height
        // wide and width tall, since a quarter turn swaps the sides and a half turn keeps them.
        result = tryDecodeWithZxing(imageData180, height, width);

        if ( result != null ) {
            return new ScanResult(result);
        }

        // try to decode on the previous image rotated counter-clockwise

        byte [] imageData270 = CameraTools.rotateCCW(imageData180, height, width);

        // After the counter-clockwise turn the buffer is read with the original width and height
        // again.
        result = tryDecodeWithZxing(imageData270, width, height);

        if ( result != null ) {
            return new ScanResult(result);
        }

        // No orientation decoded; call() then returns without running the script.
        return null;
    }

    /**
     * Pairs the decoded text with a format name that both engines share, so the script sees, for
     * example, "ean13" whichever decoder found the code.
     */
    private static class ScanResult {

        private final String sCode;
        private final String sFormat;

        public ScanResult( Result code ) {

            // ZXing's Result.toString() returns the decoded text.
            this.sCode = code.toString();
            this.sFormat = getFormatFromZxing(code);
         }

        public ScanResult( FirebaseVisionBarcode code ) {

            this.sCode = code.getRawValue();
            this.sFormat = getFormatFromFirebase(code);
        }

        private String getFormatFromZxing( Result result ) {

            // Any format without a case below stays "unknown".
            String sFormat = "unknown";

            BarcodeFormat f = result.getBarcodeFormat();

            switch (f) {
                case AZTEC:

                    sFormat = "aztec";
                    break;
                case CODABAR:

                    sFormat = "codabar";
                    break;
                case CODE_39:

                    sFormat = "code39";
                    break;
                case CODE_93:

                    sFormat = "code93";
                    break;
                case CODE_128:

                    sFormat = "code128";
                    break;
                case DATA_MATRIX:

                    sFormat = "datamatrix";
                    break;
                case EAN_8:

                    sFormat = "ean8";
                    break;
                case EAN_13:

                    sFormat = "ean13";
                    break;
                case ITF:

                    sFormat = "itf";
                    break;
                case MAXICODE:

                    sFormat = "maxicode";
                    break;
                case PDF_417:

                    sFormat = "pdf417";
                    break;
                case QR_CODE:

                    sFormat = "qrcode";
                    break;
                case RSS_14:

                    sFormat = "rss14";
                    break;
                case RSS_EXPANDED:

                    sFormat = "rss_expanded";
                    break;
                case UPC_A:

                    sFormat = "upca";
                    break;
                case UPC_E:

                    sFormat = "upce";
                    break;
                case UPC_EAN_EXTENSION:

                    sFormat = "upc_ean_extension";
            }

            return sFormat;
        }

        private String getFormatFromFirebase( FirebaseVisionBarcode result ) {

            // There are no cases for MaxiCode, RSS or UPC/EAN extensions, so only the thirteen
            // names below can come from Firebase; any other format constant gives "unknown".
            String sFormat = "unknown";

            switch (result.getFormat()) {
                case FirebaseVisionBarcode.FORMAT_AZTEC:

                    sFormat = "aztec";
                    break;
                case FirebaseVisionBarcode.FORMAT_CODABAR:

                    sFormat = "codabar";
                    break;
                case FirebaseVisionBarcode.FORMAT_CODE_39:

                    sFormat = "code39";
                    break;
                case FirebaseVisionBarcode.FORMAT_CODE_93:

                    sFormat = "code93";
                    break;
                case FirebaseVisionBarcode.FORMAT_CODE_128:

                    sFormat = "code128";
                    break;
                case FirebaseVisionBarcode.FORMAT_DATA_MATRIX:

                    sFormat = "datamatrix";
                    break;
                case FirebaseVisionBarcode.FORMAT_EAN_8:

                    sFormat = "ean8";
                    break;
                case FirebaseVisionBarcode.FORMAT_EAN_13:

                    sFormat = "ean13";
                    break;
                case FirebaseVisionBarcode.FORMAT_ITF:

                    sFormat = "itf";
                    break;
                case FirebaseVisionBarcode.FORMAT_PDF417:

                    sFormat = "pdf417";
                    break;
                case FirebaseVisionBarcode.FORMAT_QR_CODE:

                    sFormat = "qrcode";
                    break;
                case FirebaseVisionBarcode.FORMAT_UPC_A:

                    sFormat = "upca";
                    break;
                case FirebaseVisionBarcode.FORMAT_UPC_E:

                    sFormat = "upce";
            }

            return sFormat;
        }

        public String getCode() {
            return sCode;
        }

        public String getFormat() {
            return sFormat;
        }
    }

    // Firebase implementation
    private ScanResult getResultWithFirebase( byte [] data, int width, int height ) {

        // Width, height and pixel layout tell the detector how to read the byte array, so they
        // must describe the frame exactly.
        FirebaseVisionImageMetadata.Builder builder = new FirebaseVisionImageMetadata.Builder();

        FirebaseVisionBarcodeDetectorOptions.Builder builderOptions = new FirebaseVisionBarcodeDetectorOptions.Builder();

        builder.setWidth(width);
        builder.setHeight(height);

        // equals on a null sCameraApi throws here, outside the try below, so the exception reaches
        // call()'s general handler.
        if ( sCameraApi.equals("v1") )
            builder.setFormat(ImageFormat.NV21);
        else
            builder.setFormat(ImageFormat.YV12);

        FirebaseVisionImage image = FirebaseVisionImage.fromByteArray(data, builder.build());

        // Restricts detection to the one format named by sCodeType, or to all formats; see
        // toFirebaseBarcodeFormat.
        builderOptions.setBarcodeFormats(toFirebaseBarcodeFormat(sCodeType));

        Task<List<FirebaseVisionBarcode>> result =
            FirebaseVision.getInstance().getVisionBarcodeDetector( builderOptions.build() ).detectInImage(image);

        try {

            // Tasks.await blocks this thread until detection finishes; it throws when called on
            // the main thread, and like any other failure here that is swallowed and becomes no
            // result.
            List<FirebaseVisionBarcode> scans = Tasks.await(result);

            if ( scans == null ) return null;

            if ( scans.size() > 0 ) {

                // Only the first detected barcode is reported; any others in the same frame are
                // dropped.
                FirebaseVisionBarcode f = scans.get(0);

                return new ScanResult(f);
            }

        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Matching is exact and case-sensitive: "QRCODE" or any unknown name falls through to all
     * formats, as do null and empty. ITF is requested as "interleaved2of5" although it is reported
     * back as "itf".
     */
    private static int toFirebaseBarcodeFormat( final String sCodeType ) {

        if ( TextUtils.isEmpty(sCodeType) )
            return FirebaseVisionBarcode.FORMAT_ALL_FORMATS;

        if ( sCodeType.compareTo("aztec") == 0 )
            return FirebaseVisionBarcode.FORMAT_AZTEC;

        if ( sCodeType.compareTo("codabar") == 0 )
            return FirebaseVisionBarcode.FORMAT_CODABAR;

        if ( sCodeType.compareTo("code128") == 0 )
            return FirebaseVisionBarcode.FORMAT_CODE_128;

        if ( sCodeType.compareTo("code39") == 0 )
            return FirebaseVisionBarcode.FORMAT_CODE_39;

        if ( sCodeType.compareTo("code93") == 0 )
            return FirebaseVisionBarcode.FORMAT_CODE_93;

        if ( sCodeType.compareTo("datamatrix") == 0 )
            return FirebaseVisionBarcode.FORMAT_DATA_MATRIX;

        if ( sCodeType.compareTo("qrcode") == 0 )
            return FirebaseVisionBarcode.FORMAT_QR_CODE;

        if ( sCodeType.compareTo("upca") == 0 )
            return FirebaseVisionBarcode.FORMAT_UPC_A;

        if ( sCodeType.compareTo("upce") == 0 )
            return FirebaseVisionBarcode.FORMAT_UPC_E;

        if ( sCodeType.compareTo("ean13") == 0 )
            return FirebaseVisionBarcode.FORMAT_EAN_13;

        if ( sCodeType.compareTo("ean8") == 0 )
            return FirebaseVisionBarcode.FORMAT_EAN_8;

        if ( sCodeType.compareTo("pdf417") == 0 )
            return FirebaseVisionBarcode.FORMAT_PDF417;

        if ( sCodeType.compareTo("interleaved2of5") == 0 )
            return FirebaseVisionBarcode.FORMAT_ITF;

        return FirebaseVisionBarcode.FORMAT_ALL_FORMATS;
    }

    private Result tryDecodeWithZxing( byte [] data, int width, int height ) {

        if ( reader == null ) return null;

        try {

            // Only the luminance plane is read, which is the first width * height bytes in both
            // NV21 and YV12. For 640x480 that is 307200 bytes. The whole frame is used,
            // unmirrored.
            PlanarYUVLuminanceSource s =
                new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);

            // HybridBinarizer thresholds the luminance into black and white block by block before
            // the reader searches for a code.
            HybridBinarizer b = new HybridBinarizer(s);
            BinaryBitmap bb = new BinaryBitmap(b);

            return reader.decode(bb);

        } catch (NotFoundException | ChecksumException | FormatException e) {
            // These are ZXing's normal no-readable-code outcomes; other exceptions propagate to
            // call().
            return null;
        }
    }

    private XOneCameraView getCameraView() {

        // Null when the view was collected; also null below if its context is an IXoneActivity
        // that is destroyed. Other context types are not checked.
        XOneCameraView cameraView = weakReferenceCameraView.get();

        if (cameraView == null) return null;

        final Context context = cameraView.getContext();

        if (context instanceof IXoneActivity) {

            IXoneActivity activity = (IXoneActivity) context;

            if (activity.isDestroyedCompat()) return null;
        }

        return cameraView;
    }

    private void invokeCallback(String sCode, String sFormat) {

        // Empty or null text is never reported.
        if (TextUtils.isEmpty(sCode)) return;

        if (lstCodes.contains(sCode)) return; // do not scan same code several times

        final String finalCode = sCode;
        final String finalFormat = sFormat;

        EventOnCodeScanned event = new EventOnCodeScanned(dataObject.getOwnerApp(), dataObject, sPropName, finalCode, finalFormat);

        Object result = XOneJavascript.run(jsOnCodeScanned, event);

        // The script's return decides whether the code is remembered: true, an object whose
        // "result" reads true (true is the fallback argument), or any other value such as
        // undefined adds it; false, or an object whose result is false, leaves it out, so the same
        // code fires again on the next frame that decodes it.
        if (result instanceof Boolean) {

            if (((Boolean) result))
                lstCodes.add(finalCode);

        } else if (result instanceof NativeObject) {

            boolean bResult = RhinoUtils.SafeGetBoolean((NativeObject) result, "result", true);

            if (bResult)
                lstCodes.add(finalCode);

        } else {

            lstCodes.add(finalCode);
        }
    }
}
