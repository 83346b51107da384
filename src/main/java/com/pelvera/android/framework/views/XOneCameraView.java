/*
 * Hosts a scriptable camera widget inside a vertical LinearLayout. createView and Refresh read
 * layout properties from the data object, size the view, and add either a CameraView (camera-api
 * "v1" or "v2") or a Scandit view loaded through reflection, next to hidden image and video views
 * that preview an existing file named by the field value. Script methods marked @ScriptAllowed
 * drive capture, recording, flash, zoom, focus and exposure, and move camera calls onto the UI
 * thread when needed. Camera events go to one lazily created single-thread executor with at most
 * one task of each kind in flight, and those tasks call back into JavaScript through
 * invokeCallback. Zoom, exposure and flash are saved as data-object variables so
 * restoreModifiedValues can reapply them, and most script methods return early while the activity
 * is paused.
 */
package com.pelvera.android.framework.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.cameraview.data.AspectRatio;
import com.google.android.cameraview.data.ReadableHashMap;
import com.google.android.cameraview.other.CameraTools;
import com.google.android.cameraview.other.SensorRotationValues;
import com.google.android.cameraview.views.CameraView;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Reader;
import com.google.zxing.aztec.AztecReader;
import com.google.zxing.datamatrix.DataMatrixReader;
import com.google.zxing.oned.CodaBarReader;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.oned.Code39Reader;
import com.google.zxing.oned.Code93Reader;
import com.google.zxing.oned.EAN13Reader;
import com.google.zxing.oned.EAN8Reader;
import com.google.zxing.oned.ITFReader;
import com.google.zxing.oned.UPCAReader;
import com.google.zxing.oned.UPCEReader;
import com.google.zxing.pdf417.PDF417Reader;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.callables.OnPictureTakenCallable;
import com.pelvera.android.framework.callables.OnVideoRecordedCallable;
import com.pelvera.android.framework.callables.ScanCallable;
import com.pelvera.android.framework.listeners.VideoPlayerOnErrorLogger;
import com.pelvera.android.framework.runnables.SetAutoFocusAreaRunnable;
import com.pelvera.android.framework.runnables.SetAutoFocusRunnable;
import com.pelvera.android.framework.runnables.SetExposureCompensationRunnable;
import com.pelvera.android.framework.runnables.SetFlashRunnable;
import com.pelvera.android.framework.runnables.SetZoomRunnable;
import com.pelvera.android.framework.runnables.StartCameraRunnable;
import com.pelvera.android.framework.runnables.StopCameraRunnable;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.threading.RunnableWithException;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.BarcodeData;
import com.pelvera.interfaces.IActivityLifecycleListener;
import com.pelvera.interfaces.IBarcodeScanned;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IScanditManager;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Implements CameraView.Callback for capture, video and frame events, and IBarcodeScanned for
 * Scandit results. It also implements both gesture listener interfaces for pinch-zoom and
 * tap-to-focus, and IActivityLifecycleListener so activity pause and resume can gate script calls
 * and the orientation sensor.
 */
@ScriptAllowed
public class XOneCameraView extends LinearLayout implements IXoneView, CameraView.Callback, IBarcodeScanned, ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnGestureListener, IActivityLifecycleListener {

    /**
     * Prefix joined to the three names below to form the data-object variable keys, e.g.
     * "INTERNAL_VARIABLE_ZOOM", under which setInternalStateValue saves the last applied value for
     * restoreModifiedValues.
     */
    private static final String INTERNAL_VARIABLE_PREFIX = "INTERNAL_VARIABLE_";
    private static final String INTERNAL_VARIABLE_EXPOSURE_COMPENSATION = "EXPOSURE_COMPENSATION";
    private static final String INTERNAL_VARIABLE_ZOOM = "ZOOM";
    private static final String INTERNAL_VARIABLE_FLASH_MODE = "FLASH_MODE";

    private IXoneObject           dataObject;
    /**
     * Script "self" captured in takePicture and record, then swapped into the callback's scope by
     * invokeCallback; null until one of those runs, or when the global "self" is not an
     * IXoneObject.
     */
    private IXoneObject           selfObject;
    private String                sPropName;
    /**
     * Cleared at the start of createView and set only at the end of doCreate; a hidden layout
     * returns early and leaves it false, so the next Refresh goes through createView again.
     */
    private boolean               bIsCreated;
    private XoneDataLayout        dataLayout;
    private int                   nParentWidth;
    private int                   nParentHeight;
    private int                   nScreenWidth;
    private int                   nScreenHeight;
    /**
     * Zoom factors passed to Utils.getZoom when turning nWidth and nHeight into this view's layout
     * size.
     */
    private int                   nZoomX;
    private int                   nZoomY;
    /**
     * One of "v1", "v2" or "scandit" once addCameraView has accepted it; doRefresh compares it
     * with the current property to decide whether to rebuild the camera child.
     */
    private String                sCameraApi;
    /**
     * Resolved dimensions: a negative value becomes WRAP_CONTENT for this layout, and the same
     * unzoomed values size the file preview children.
     */
    private int                   nWidth;
    private int                   nHeight;

    private AppCompatImageView    vImageFilePreviewView;
    private VideoView             vVideoFilePreviewView;
    private MediaController       vVideoMediaController;
    private CameraView            vGoogleCamera;
    private View                  vScanditCameraView;
    /**
     * Script callbacks; while one is null, the matching camera event is ignored rather than
     * queued.
     */
    private Function              jsOnCodeScanned;
    private Function              jsOnTakePictureFinished;
    private Function              jsOnRecordFinished;
    private ExecutorService       executorInstance;
    /**
     * Futures of the latest submitted task of each kind; while one is not done, new events of that
     * kind are dropped rather than queued behind it.
     */
    private Future<Void>          lastScanTask;
    private Future<Void>          lastTakePictureTask;
    private Future<Void>          lastRecordTask;
    /**
     * ZXing reader picked from code-type in initGoogleCameraCommon and handed to every frame scan
     * task.
     */
    private Reader                reader;

    /**
     * Length limits from min-barcode-length and max-barcode-length, -1 when absent; only forwarded
     * to the Scandit manager.
     */
    private int                   nMinBarcodeLength;
    private int                   nMaxBarcodeLength;
    /**
     * Flags from use-firebase, touch-to-focus and pinch-to-zoom, each defaulting to true;
     * touch-to-focus gates onSingleTapUp and pinch-to-zoom gates onScaleBegin.
     */
    private boolean               bUseFirebase;
    private boolean               bTouchToFocus;
    private boolean               bPinchToZoom;

    private IScanditManager       scanditManager;
    /**
     * Output files resolved in takePicture and record; fTargetVideo must be set before
     * doStartRecording runs, because that method reads its parent folder and path.
     */
    private File                  fTargetPhoto;
    private File                  fTargetVideo;
    /**
     * UI handler taken from the parent in createView and exposed through getUiHandler.
     */
    private Handler               handler;
    private String                sCodeType;
    private String                sScanditLicense;
    /**
     * Requested picture size from the takePicture params, -1 when not given; handed to
     * OnPictureTakenCallable.
     */
    private int                   nTakePictureWidth;
    private int                   nTakePictureHeight;

    /**
     * Thread-safe list shared with every ScanCallable, which runs on the executor thread while
     * this view lives on the UI thread.
     */
    private final CopyOnWriteArrayList<String> lstCodes = new CopyOnWriteArrayList<>();
    /**
     * Set by onPause and onResume; both start false, so before the first lifecycle event the view
     * counts as not paused.
     */
    private boolean bActivityPaused;
    private boolean bActivityResumed;
    /**
     * Running pinch product, multiplied by each onScale step and clamped to the range 0 to
     * nMaxCameraZoom.
     */
    private float nScaleFactor = 1.0f;

    /**
     * Upper clamp for pinch zoom, filled by refreshMaxCameraZoomValue; it stays 0 until that runs,
     * so any pinch before then clamps to 0.
     */
    private float nMaxCameraZoom;

    /**
     * Field initializers run after the LinearLayout super constructor, so getContext() already
     * returns the constructor's context when these detectors are built.
     */
    private final GestureDetector gestureDetector      = getNewGestureDetector();
    private final ScaleGestureDetector scaleGestureDetector = getNewScaleGestureDetector();
    /**
     * Last value sent to CameraView.setZoom, on the divided scale; a repeated equal value skips
     * the camera call.
     */
    private float nLastZoom;

    /**
     * Latest raw angle from the orientation sensor; it changes only after setOnCodeScanned has
     * created the sensor.
     */
    private int nCurrentDeviceOrientation;
    private DeviceOrientationSensor deviceOrientationSensor;

    /**
     * Feeds device orientation angles into the outer view while the activity is not paused. It is
     * created lazily by setOnCodeScanned, then enabled and disabled along with attach/detach and
     * resume/pause.
     */
    private class DeviceOrientationSensor extends OrientationEventListener {
        public DeviceOrientationSensor(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {

            // Events that arrive after onPause but before disable takes effect are ignored, so the
            // last angle seen while active is kept.
            if (isActivityPaused()) {
                return;
            }

            XOneCameraView.this.setCurrentDeviceOrientation(orientation);
        }
    }

    /**
     * All four constructors end with init(), so gravity, orientation and background are the same
     * whichever inflation path builds the view.
     */
    public XOneCameraView(Context context) {
        super(context);

        init();
    }

    public XOneCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public XOneCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public XOneCameraView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    @Override
    protected void onAttachedToWindow() {
        // Lifecycle registration needs an IXoneActivity context. The orientation sensor is
        // re-enabled only if setOnCodeScanned already created it.
        super.onAttachedToWindow();

        Context context = getContext();
        if (context instanceof IXoneActivity) {
            ((IXoneActivity) context).addLifecycleListener(this);
        }

        //<editor-fold desc="Device Orientation Sensor">
        if (deviceOrientationSensor != null) {
            deviceOrientationSensor.enable();
        }
        //</editor-fold>
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Context context = getContext();
        if (context instanceof IXoneActivity) {
            ((IXoneActivity) context).removeLifecycleListener(this);
        }

        // shutdown lets queued tasks finish but accepts no new ones; nulling the field makes
        // getExecutor build a fresh executor if the view is attached and used again.
        if (executorInstance != null) {
            executorInstance.shutdown();
            executorInstance = null;
        }

        //<editor-fold desc="Device Orientation Sensor">
        if (deviceOrientationSensor != null) {
            deviceOrientationSensor.disable();
        }
        //</editor-fold>
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, so pinch state is tracked before the plain
        // detector looks for taps; returning true keeps the whole touch stream coming to this
        // view.
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @SuppressWarnings("RedundantThrows")
    @Override
    public void createView(Context context, IXoneAndroidApp app, IEditBaseContent parent, IXoneObject dataObject, XoneDataLayout dataLayout, Boolean bFloating, Boolean bIsSeparator, Boolean bIsHidden, Boolean bIsDisabled, IXoneCSSBaseObject cssItem, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int nCellIndex, List<FrameBitmapData> lstFrameBitmaps, int nZoomX, int nZoomY) throws Exception {
        // Reset first so that an exception in doCreate leaves the view marked as not created.
        bIsCreated = false;

        this.dataObject = dataObject;
        this.dataLayout = dataLayout;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;
        // The property name keys every FieldPropertyValue lookup in doCreate and doRefresh, and is
        // passed to every JS callback task.
        sPropName = dataLayout.getPropData().getPropName();

        // The parent must be non-null here, since its UI handler is read directly.
        handler = parent.getUiHandler();

        doCreate();
    }

    @Override
    public void Refresh(Context context, IXoneAndroidApp app, IEditBaseContent parent, IXoneObject dataObject, XoneDataLayout dataLayout, Boolean bIsDisabled, IXoneCSSBaseObject cssItem, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int nCellIndex, List<FrameBitmapData> lstFrameBitmaps, int nZoomX, int nZoomY) throws Exception {
        // A view that never finished creating (hidden or failed) is built from scratch instead,
        // with the floating, separator and hidden flags forced to false.
        if (!isCreated()) {
            createView(context, app, parent, dataObject, dataLayout, false, false, false, bIsDisabled, cssItem, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nCellIndex, lstFrameBitmaps, nZoomX, nZoomY);

            return;
        }

        this.dataObject = dataObject;
        this.dataLayout = dataLayout;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;
        doRefresh();
    }

    @Override
    public void onPictureTaken(CameraView cameraView, byte[] data, int orientation) {
        try {
            // Asks for the preview to run again, through the camera permission check, before the
            // captured bytes are handed off.
            doCameraPermissionCheckAndStartPreview();

            ExecutorService ex = getExecutor();

            // If the previous picture task is still running, this capture's bytes are dropped, not
            // queued.
            if (lastTakePictureTask != null) {
                if (!lastTakePictureTask.isDone()) {
                    return;
                }
            }

            // Without an onFinished callback from takePicture there is no task to run, so the data
            // is discarded.
            if (jsOnTakePictureFinished == null) {
                return;
            }

            // The callable gets the captured bytes and the width and height requested in
            // takePicture, and runs on the single executor thread after any earlier task.
            lastTakePictureTask = ex.submit(new OnPictureTakenCallable(this, dataObject, sPropName, jsOnTakePictureFinished, data, nTakePictureWidth, nTakePictureHeight));
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onVideoRecorded(CameraView cameraView, String path, int videoOrientation, int facing) {
        try {
            doCameraPermissionCheckAndStartPreview();

            ExecutorService ex = getExecutor();

            if (lastRecordTask != null) {
                if (!lastRecordTask.isDone()) {
                    return;
                }
            }

            if (jsOnRecordFinished == null) {
                return;
            }

            // Only the recorded file path is passed on; videoOrientation and facing are not used
            // here.
            lastRecordTask = ex.submit(new OnVideoRecordedCallable(this, dataObject, sPropName, jsOnRecordFinished, path));
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onFramePreview(CameraView cameraView, byte[] data, int width, int height, int rotation) {

        // Called for each preview frame. Frames are scanned only once a code-scanned callback
        // exists, and a frame that arrives while the previous scan still runs is skipped, so the
        // scan rate follows scan time.
        if (jsOnCodeScanned == null) {
            return;
        }

        if (lastScanTask != null) {
            if (!lastScanTask.isDone()) {
                return;
            }
        }

        ExecutorService ex = getExecutor();
        // The trailing null is the barcode list, which only the Scandit path fills; here the raw
        // frame, its size, the Firebase flag and the ZXing reader are supplied instead.
        lastScanTask = ex.submit(new ScanCallable(this, dataObject, sPropName, jsOnCodeScanned, lstCodes, sCameraApi, bUseFirebase, sCodeType, reader, data, width, height, null));
    }

    @Override
    public boolean onScale(ScaleGestureDetector sgd) {
        if (vGoogleCamera != null) {
            // Example: with nScaleFactor 1.0 and a detector factor of 1.5 the product is 1.5, then
            // capped by nMaxCameraZoom; setZoomInternal saves that number and sends it divided by
            // 100 to the camera.
            nScaleFactor *= sgd.getScaleFactor();

            // Don't let the object get too small or too large.
            nScaleFactor = Math.max(0.0f, Math.min(nScaleFactor, nMaxCameraZoom));
            setZoomInternal(nScaleFactor);

            // Returning true tells the detector the step was consumed, so the next factor is
            // measured from this event.
            return true;
        }

        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector sgd) {
        // Returning false makes the detector ignore the rest of the gesture, which is how
        // pinch-to-zoom is turned off.
        return bPinchToZoom;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        // Taps focus only when touch-to-focus is on, a CameraView exists and is open, and it has a
        // non-zero laid-out size; the raw touch x and y go to setAutoFocusPointOfInterest.
        if (!bTouchToFocus) {
            return false;
        }

        if (vGoogleCamera == null) {
            return false;
        }

        if (!vGoogleCamera.isCameraOpened()) {
            return false;
        }

        int width = vGoogleCamera.getWidth();
        int height = vGoogleCamera.getHeight();

        if ((width > 0) && (height > 0)) {
            try {
                vGoogleCamera.setAutoFocusPointOfInterest(event.getX(), event.getY());
                return true;
            } catch (Exception ex) {
                // A focus failure is reported through handleError, and the tap is then reported as
                // not handled.
                handleError(ex);
            }
        }

        return false;
    }

    @Override
    public IXoneCSSBaseObject getCSSItem() {
        // No CSS item is kept for this control.
        return null;
    }

    @Override
    public boolean isCreated() {
        return bIsCreated;
    }

    @Override
    public void setExternalEnabled(boolean active) {
    }

    @Override
    public void onBarcodeScanned(ArrayList<BarcodeData> arrData) {

        // Scandit path: results arrive already decoded, so the task gets no frame and no reader,
        // has Firebase forced off, and receives the view's configured size in place of a frame
        // size. It shares lastScanTask and so the one-in-flight rule with onFramePreview.
        if (jsOnCodeScanned == null) {
            return;
        }

        if (lastScanTask != null) {
            if (!lastScanTask.isDone()) {
                return;
            }
        }

        ExecutorService ex = getExecutor();
        lastScanTask = ex.submit(new ScanCallable(this, dataObject, sPropName, jsOnCodeScanned, lstCodes, sCameraApi, false, sCodeType, null, null, nWidth, nHeight, arrData));
    }

    @Override
    public void onPause() {
        // Marks the activity paused, which makes most script methods return early, and stops
        // orientation updates.
        bActivityPaused = true;
        bActivityResumed = false;

        //<editor-fold desc="Device Orientation Sensor">
        if (deviceOrientationSensor != null) {
            deviceOrientationSensor.disable();
        }
        //</editor-fold>
    }

    @Override
    public void onResume() {
        // Clears the paused state and resumes orientation updates if the sensor exists.
        bActivityPaused = false;
        bActivityResumed = true;

        //<editor-fold desc="Device Orientation Sensor">
        if (deviceOrientationSensor != null) {
            deviceOrientationSensor.enable();
        }
        //</editor-fold>
    }

    private boolean isActivityPaused() {
        return bActivityPaused;
    }

    private boolean isActivityResumed() {
        return bActivityResumed;
    }

    private void init() {
        // Centers children vertically stacked over a transparent background, so whichever preview
        // or camera child is visible sits in the middle.
        setGravity(Gravity.CENTER);
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.TRANSPARENT);
    }

    private ExecutorService getExecutor() {
        // Lazily creates one single-thread executor, so picture, video and scan tasks run one
        // after another in submission order; onDetachedFromWindow shuts it down and discards it.
        if (executorInstance != null) {
            return executorInstance;
        }

        executorInstance = Executors.newSingleThreadExecutor();
        return executorInstance;
    }

    public int getCurrentCameraDeviceOrientation(){
        // Throws rather than returning a default when no CameraView exists, e.g. when the Scandit
        // API is in use.
        if (vGoogleCamera == null) {
            throw new NullPointerException("Camera not initialized yet");
        }

        return vGoogleCamera.getCurrentCameraDeviceOrientation();
    }

    public int getCurrentDeviceOrientation(){
        return nCurrentDeviceOrientation;
    }

    private void setCurrentDeviceOrientation(int nCurrentDeviceOrientation){
        this.nCurrentDeviceOrientation = nCurrentDeviceOrientation;
    }

    public void handleError(Throwable ex) {
        // Errors go to the hosting IXoneActivity when there is one, otherwise only to the stack
        // trace; null is ignored, so callers can pass caught values straight through.
        if (ex == null) {
            return;
        }

        Context context = getContext();
        if (context instanceof IXoneActivity) {
            ((IXoneActivity)context).handleError(ex);
        } else {
            ex.printStackTrace();
        }
    }

    private void doCreate() throws Exception {
        // A hidden field gets no children at all, and bIsCreated stays false.
        if (dataLayout.isHidden()) {
            this.setVisibility(View.GONE);
            return;
        }

        ControlsUtils.applyMarginsToView(this, dataObject, sPropName, this.nParentWidth, this.nParentHeight, this.nScreenWidth, this.nScreenHeight, nZoomX, nZoomY);

        // Width and height come from the width and height properties, resolved against the app's
        // base size, the parent and the screen; a negative result is treated below as
        // WRAP_CONTENT.
        nWidth = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sPropName, "width"), getApp().getBaseWidth(), nParentWidth, nScreenWidth);
        nHeight = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sPropName, "height"), getApp().getBaseHeight(), nParentHeight, nScreenHeight);
        // The camera API falls back to "v2" through SafeToString; code type, length limits and the
        // Scandit license are read here for addCameraView.
        sCameraApi = StringUtils.SafeToString(dataObject.FieldPropertyValue(sPropName, "camera-api"), "v2");
        sCodeType = dataObject.FieldPropertyValue(sPropName, "code-type");
        nMinBarcodeLength = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sPropName, "min-barcode-length"), -1);
        nMaxBarcodeLength = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sPropName, "max-barcode-length"), -1);
        sScanditLicense = dataObject.FieldPropertyValue(sPropName, "scandit-license");

        bTouchToFocus = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "touch-to-focus"), true);
        bPinchToZoom = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "pinch-to-zoom"), true);
        bUseFirebase = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "use-firebase"), true);

        // getLayoutParams() must already be non-null here, so the view has to be added to a parent
        // with layout params before createView runs.
        ViewGroup.LayoutParams linearLayoutParams = getLayoutParams();

        // Example: a non-negative nWidth goes through Utils.getZoom with nZoomX to give the final
        // width, while nWidth -1 gives WRAP_CONTENT; the height follows the same rule with nZoomY.
        if (nWidth >= 0) {
            linearLayoutParams.width = Utils.getZoom(nWidth, nZoomX);
        } else {
            linearLayoutParams.width = LayoutParams.WRAP_CONTENT;
        }

        if (nHeight >= 0) {
            linearLayoutParams.height = Utils.getZoom(nHeight, nZoomY);
        } else {
            linearLayoutParams.height = LayoutParams.WRAP_CONTENT;
        }

        this.setLayoutParams(linearLayoutParams);
        setTag(sPropName);

        // This check runs after sizing, so an empty camera-api fails only once the layout size has
        // already been applied.
        if (TextUtils.isEmpty(sCameraApi)) {
            throw new IllegalArgumentException("Please specify a camera API");
        }

        // -1 appends the preview and camera children at the end of this layout.
        addNeededViews(sCameraApi, -1);

        // When the field already names an existing file, that file is shown instead of starting
        // the camera; otherwise the preview starts once camera permission is confirmed.
        File fInstanceValue = getValueAsFile();
        if (fInstanceValue != null) {
            showFilePreviewView(fInstanceValue);
        } else {
            doCameraPermissionCheckAndStartPreview();
        }

        bIsCreated = true;
    }

    @Nullable
    private File getValueAsFile() throws Exception {
        //Check for a file reference in the field value
        if (dataObject != null && !TextUtils.isEmpty(sPropName)) {
            IXoneAndroidApp xoneAndroidApp = getApp();
            // Resolves the raw field string against the app's directories; null is returned for an
            // empty value, an unresolvable path, or a path that is missing or is not a regular
            // file.
            String sValue = dataObject.GetRawStringField(sPropName);
            if (TextUtils.isEmpty(sValue)) {
                return null;
            }

            String fullPath = Utils.getPathFromAllDirectoriesSafe(xoneAndroidApp.getAppName(), xoneAndroidApp.getExecutionPath(), sValue);
            if (TextUtils.isEmpty(fullPath)) {
                return null;
            }

            File file = new File(fullPath);
            if (file.exists() && file.isFile()) {
                return file;
            }
        }

        return null;
    }

    private int removeCustomViews() {

        // Stops and removes the current camera child, Scandit manager and Scandit view, and
        // returns the freed child index so the replacements go in the same slot; -1 means nothing
        // was removed and the caller appends.
        int nIndex = -1;

        if (vGoogleCamera != null) {
            vGoogleCamera.stop();

            nIndex = indexOfChild(vGoogleCamera);
            removeViewAt(nIndex);
            vGoogleCamera = null;
        }

        if (scanditManager != null) {
            scanditManager.stop();
            scanditManager = null;
        }

        // If both a CameraView and a Scandit view existed, the Scandit view's index is the one
        // returned.
        if (vScanditCameraView != null) {
            nIndex = indexOfChild(vScanditCameraView);
            removeViewAt(nIndex);
            vScanditCameraView = null;
        }

        return nIndex;
    }

    private void addNeededViews(String sCameraApi, int nStartIndex) {
        // At a non-negative index each add pushes the earlier ones down, so the order becomes
        // camera, video, image; with -1 they are appended as image, video, camera.
        addFilePreviewViews(nStartIndex);
        addCameraView(sCameraApi, nStartIndex);
    }

    private void addFilePreviewViews(int nStartIndex) {
        vImageFilePreviewView = new AppCompatImageView(getContext());
        vImageFilePreviewView.setVisibility(View.GONE);
        // The preview views use the unzoomed nWidth and nHeight as their layout size, unlike the
        // outer size, which is zoomed.
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(nWidth, nHeight);
        addView(vImageFilePreviewView, nStartIndex, imageLayoutParams);

        vVideoFilePreviewView = new VideoView(getContext());
        vVideoFilePreviewView.setOnErrorListener(new VideoPlayerOnErrorLogger());
        vVideoFilePreviewView.setVisibility(View.GONE);
        vVideoMediaController = new MediaController(getContext());
        // Anchoring to the video view makes the playback controls appear over it.
        vVideoMediaController.setAnchorView(vVideoFilePreviewView);
        vVideoFilePreviewView.setMediaController(vVideoMediaController);

        LinearLayout.LayoutParams videoLayoutParams = new LinearLayout.LayoutParams(nWidth, nHeight);
        addView(vVideoFilePreviewView, nStartIndex, videoLayoutParams);
    }

    private void addCameraView(String sCameraApi, int nStartIndex) {
        int nApi;
        // Maps the API string to a case: "v1" calls CameraView.init(true), "v2" calls init(false),
        // "scandit" builds a manager by reflection, and any other string throws
        // UnsupportedOperationException.
        switch (sCameraApi) {
            case "v1": {
                nApi = 0;
            } break;

            case "v2": {
                nApi = 1;
            } break;

            case "scandit": {
                nApi = 2;
            } break;

            default: {
                nApi = -1;
            }
        }

        switch (nApi) {
            case 0: {
                vGoogleCamera = new CameraView(getContext());
                vGoogleCamera.init(true);
                initGoogleCameraCommon(nStartIndex);
            } break;

            case 1: {
                vGoogleCamera = new CameraView(getContext());
                vGoogleCamera.init(false);
                initGoogleCameraCommon(nStartIndex);
            } break;

            case 2: {

                // Scandit needs a license from scandit-license; an empty one is rejected before
                // any reflection is attempted.
                if (TextUtils.isEmpty(sScanditLicense)) {
                    throw new IllegalArgumentException("Scandit license key cannot be empty");
                }

                // The manager class is looked up by name through reflection; a null result from
                // the lookup or the instantiation is reported as the manager not being embedded.
                Constructor<?> c = WrapReflection.SafeGetConstructor("com.pelvera.android.scandit.ScanditManager", Context.class, String.class, IBarcodeScanned.class);
                scanditManager = (IScanditManager) WrapReflection.SafeNewInstance(c, getContext(), sScanditLicense, this);

                if (scanditManager == null) {
                    throw new IllegalStateException("ScanditManager is not embedded on this compilation");
                }

                // The code type and length filters are set first, then prepare() supplies the view
                // that fills this layout.
                scanditManager.setCodeTypes(sCodeType, nMinBarcodeLength, nMaxBarcodeLength);
                vScanditCameraView = scanditManager.prepare();
                LinearLayout.LayoutParams scanditLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                addView(vScanditCameraView, nStartIndex, scanditLayoutParams);
            } break;

            default: {
                throw new UnsupportedOperationException("Invalid camera API " + sCameraApi);
            }
        }

        // When a scan callback was registered before the camera child was built or rebuilt,
        // scanning is switched on for the new CameraView; off the UI thread the call is posted to
        // the camera view.
        if ((vGoogleCamera != null) && (jsOnCodeScanned != null)) {

            final boolean bIsUiThread = Utils.isUiThread();
            if (bIsUiThread) {
                vGoogleCamera.setScanning(true);
            } else {
                vGoogleCamera.post(new Runnable() {
                    @Override
                    public void run() {
                        vGoogleCamera.setScanning(true);
                    }
                });
            }
        }
    }

    private void initGoogleCameraCommon(int nStartIndex) {
        // Picks the ZXing reader for code-type, adds the camera to fill the layout, turns on
        // autofocus and registers this view for capture, video and frame callbacks.
        reader = getReaderByCodeType(sCodeType);

        if (vGoogleCamera == null) {
            return;
        }

        LinearLayout.LayoutParams cameraViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        addView(vGoogleCamera, nStartIndex, cameraViewLayoutParams);
        vGoogleCamera.setAutoFocus(true);
        vGoogleCamera.addCallback(this);
    }

    private void doRefresh() throws Exception {
        // Hiding on refresh also stops the preview, but keeps the children for when the field is
        // shown again.
        if (dataLayout.isHidden()) {
            this.setVisibility(View.GONE);
            doStopCameraPreview();
            return;
        }

        // Code type and license are re-read on every refresh, but a new reader or Scandit filter
        // set is built only inside the rebuild below, which happens only when the API string
        // changes.
        String sNewCameraApi = StringUtils.SafeToString(dataObject.FieldPropertyValue(sPropName, "camera-api"), "v2");
        sCodeType = dataObject.FieldPropertyValue(sPropName, "code-type");
        sScanditLicense = dataObject.FieldPropertyValue(sPropName, "scandit-license");

        if (!TextUtils.equals(sCameraApi, sNewCameraApi)) {
            // Old camera children are removed first and their slot index is reused for the new
            // ones.
            int nStartIndex = removeCustomViews();
            addNeededViews(sNewCameraApi, nStartIndex);
            sCameraApi = sNewCameraApi;
        }

        // Visibility is restored here because an earlier hidden refresh may have set GONE.
        this.setVisibility(View.VISIBLE);
        ControlsUtils.applyMarginsToView(this, dataObject, sPropName, this.nParentWidth, this.nParentHeight, this.nScreenWidth, this.nScreenHeight, nZoomX, nZoomY);

        nWidth = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sPropName, "width"), getApp().getBaseWidth(), nParentWidth, nScreenWidth);
        nHeight = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sPropName, "height"), getApp().getBaseHeight(), nParentHeight, nScreenHeight);

        ViewGroup.LayoutParams linearLayoutParams = getLayoutParams();

        if (nWidth >= 0) {
            linearLayoutParams.width = Utils.getZoom(nWidth, nZoomX);
        } else {
            linearLayoutParams.width = LayoutParams.WRAP_CONTENT;
        }

        if (nHeight >= 0) {
            linearLayoutParams.height = Utils.getZoom(nHeight, nZoomY);
        } else {
            linearLayoutParams.height = LayoutParams.WRAP_CONTENT;
        }

        this.setLayoutParams(linearLayoutParams);

        // Same choice as in doCreate: a stored file is previewed, otherwise the camera preview is
        // started again.
        File fInstanceValue = getValueAsFile();
        if (fInstanceValue != null) {
            showFilePreviewView(fInstanceValue);
        } else {
            doCameraPermissionCheckAndStartPreview();
        }
    }

    private IXoneObject getSelfObject() {
        // Reads the global JS "self" at call time; anything that is not an IXoneObject yields
        // null.
        Object selfObject = XOneJavascript.getGlobalScope().get("self");

        if (selfObject instanceof IXoneObject) {
            return (IXoneObject)selfObject;
        }

        return null;
    }

    private static Reader getReaderByCodeType(String sCodeType) {
        Reader reader;

        // Empty or unknown code types fall back to MultiFormatReader; matching is exact and
        // case-sensitive, so "QRCode" also falls back to the multi-format reader.
        if (TextUtils.isEmpty(sCodeType)) {
            reader = new MultiFormatReader();
        } else if (sCodeType.compareTo("aztec") == 0) {
            reader = new AztecReader();
        } else if (sCodeType.compareTo("codabar") == 0) {
            reader = new CodaBarReader();
        } else if (sCodeType.compareTo("code128") == 0) {
            reader = new Code128Reader();
        } else if (sCodeType.compareTo("code39") == 0) {
            reader = new Code39Reader();
        } else if (sCodeType.compareTo("code93") == 0) {
            reader = new Code93Reader();
        } else if (sCodeType.compareTo("datamatrix") == 0) {
            reader = new DataMatrixReader();
        } else if (sCodeType.compareTo("qrcode") == 0) {
            reader = new QRCodeReader();
        } else if (sCodeType.compareTo("upca") == 0) {
            reader = new UPCAReader();
        } else if (sCodeType.compareTo("upce") == 0) {
            reader = new UPCEReader();
        } else if (sCodeType.compareTo("ean13") == 0) {
            reader = new EAN13Reader();
        } else if (sCodeType.compareTo("ean8") == 0) {
            reader = new EAN8Reader();
        } else if (sCodeType.compareTo("pdf417") == 0) {
            reader = new PDF417Reader();
        } else if (sCodeType.compareTo("interleaved2of5") == 0) {
            reader = new ITFReader();
        } else {
            reader = new MultiFormatReader();
        }

        return reader;
    }

    private void doCameraPermissionCheckAndStartPreview() {
        // With CAMERA granted, the preview start is posted at once; otherwise a request task is
        // registered on the activity and the preview starts only from its granted callback, while
        // a denial leaves the camera stopped.
        if (PermissionManager.isPermissionGrantedFullCheck(getApplicationContext(), Manifest.permission.CAMERA)) {
            doStartCameraPreview();
        } else {
            PermissionsRequestTask task = new PermissionsRequestTask(false,
                    8006,
                    getContext().getString(R.string.you_must_enable_permissions_to_use_this_app),
                    Manifest.permission.CAMERA) {
                @Override
                public void onPermissionsGranted(List<String> arrPermissions) {
                    if (arrPermissions.contains(Manifest.permission.CAMERA)) {
                        doStartCameraPreview();
                    }
                }

                @Override
                public void onPermissionsDenied(List<String> arrPermissions) {
                    // Empty
                }
            };

            // getActivity() casts the context, so this path needs the view's context to be a
            // XoneBaseActivity or the assignment throws ClassCastException.
            XoneBaseActivity activity = getActivity();
            activity.addOnPermissionsGrantedListener(task);
            PermissionManager.askPermissions(activity, task);
        }
    }

    private void doMicrophonePermissionCheckAndStartRecording(final int nMaxDuration, final int nMaxFileSize, final CamcorderProfile profile) throws IOException {
        // Same pattern as the camera check but for RECORD_AUDIO; recording always starts with mic
        // audio on, and only after permission is granted.
        if (PermissionManager.isPermissionGrantedFullCheck(getApplicationContext(), Manifest.permission.RECORD_AUDIO)) {
            doStartRecording(nMaxDuration, nMaxFileSize, true, profile);
        } else {
            PermissionsRequestTask task = new PermissionsRequestTask(false,
                    8006,
                    getContext().getString(R.string.you_must_enable_permissions_to_use_this_app),
                    Manifest.permission.RECORD_AUDIO) {
                @Override
                public void onPermissionsGranted(List<String> arrPermissions) throws IOException {
                    if (arrPermissions.contains(Manifest.permission.RECORD_AUDIO)) {
                        doStartRecording(nMaxDuration, nMaxFileSize, true, profile);
                    }
                }

                @Override
                public void onPermissionsDenied(List<String> arrPermissions) {
                    // Empty
                }
            };

            XoneBaseActivity activity = getActivity();
            activity.addOnPermissionsGrantedListener(task);
            PermissionManager.askPermissions(activity, task);
        }
    }

    private void doStartCameraPreview() {
        // Nothing happens without a camera child; the start is posted to this view's queue so it
        // runs on the UI thread after current work, whichever thread called.
        if ((vGoogleCamera == null) && (vScanditCameraView == null)){
            return;
        }

        post(new StartCameraRunnable(this));
    }

    private void doStopCameraPreview() {
        if ((vGoogleCamera == null) && (vScanditCameraView == null)) {
            return;
        }

        post(new StopCameraRunnable(this));
    }

    private void doInternalSetCamera(final int nMode) {
        if (vGoogleCamera == null) {
            return;
        }

        // The facing change runs directly on the UI thread, or is posted to the camera view from
        // any other thread.
        final boolean bIsUiThread = Utils.isUiThread();
        if (bIsUiThread) {
            vGoogleCamera.setFacing(nMode);
        } else {
            vGoogleCamera.post(new Runnable() {
                @Override
                public void run() {
                    vGoogleCamera.setFacing(nMode);
                }
            });
        }
    }

    public <T extends Activity> T getActivity() {
        // Unchecked cast of the context to whatever Activity type the caller expects; a wrong type
        // fails at the caller's assignment.
        return (T)getContext();
    }

    private Context getApplicationContext() {
        return getContext().getApplicationContext();
    }

    private IXoneAndroidApp getApp() {
        return xoneApp.get();
    }

    public IXoneObject getDataObject() {
        return dataObject;
    }

    public String getPropName() {
        return sPropName;
    }

    public Handler getUiHandler() {
        return handler;
    }

    public CameraView getGoogleCamera() {
        return vGoogleCamera;
    }

    public IScanditManager getScanditManager() {
        return scanditManager;
    }

    public File getTargetPhoto() {
        return fTargetPhoto;
    }

    public void setTargetPhoto(File fPhoto) {
        fTargetPhoto = fPhoto;
    }

    private void doStartRecording(final int nMaxDuration, final int nMaxFileSize, final boolean bWithMicAudio, final CamcorderProfile profile) throws IOException {
        // Does nothing without a CameraView, so with the Scandit API recording silently does not
        // start.
        if (vGoogleCamera == null) {
            return;
        }

        // The output folder is created when missing, and IOException is thrown if mkdirs fails.
        File parentFile = fTargetVideo.getParentFile();
        if (parentFile != null) {
            if (!parentFile.exists()) {
                if (!parentFile.mkdirs()) {
                    throw new IOException("Cannot create parent folder " + parentFile.getAbsolutePath());
                }
            }
        }

        final boolean bIsUiThread = Utils.isUiThread();
        if (bIsUiThread) {
            // On the UI thread, record errors reach the caller; when the call is posted, they are
            // routed to handleError because no caller is waiting.
            vGoogleCamera.record(
                    fTargetVideo.getAbsolutePath(),
                    nMaxDuration, nMaxFileSize, bWithMicAudio,
                    profile, 0);
        } else {
            vGoogleCamera.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        vGoogleCamera.record(
                                fTargetVideo.getAbsolutePath(),
                                nMaxDuration, nMaxFileSize, bWithMicAudio,
                                profile, 0);
                    } catch (Exception e) {
                        handleError(e);
                    }
                }
            });
        }
    }

    public void invokeCallback(Function js, Object... parameters) {
        // Temporarily sets "self" in the function's parent scope to the object captured when
        // capture started, runs the function, and restores the previous "self" in finally so an
        // exception cannot leave the scope changed.
        Scriptable scope = js.getParentScope();
        if (scope == null) {
            //No parent scope, run without swapping "self"
            XOneJavascript.run(js, parameters);
            return;
        }

        Object oPrevSelf = ScriptableObject.getProperty(scope, "self");
        ScriptableObject.putProperty(scope, "self", selfObject);

        try {
            XOneJavascript.run(js, parameters);
        } finally {
            ScriptableObject.putProperty(scope, "self", oPrevSelf);
        }
    }

    public void refreshMaxCameraZoomValue() {
        // Caches the camera's max zoom for the pinch clamp in onScale; 0 without a CameraView.
        if (vGoogleCamera == null) {
            nMaxCameraZoom = 0;
        } else {
            nMaxCameraZoom = vGoogleCamera.getMaxZoom();
        }
    }

    public void restoreModifiedValues() {

        // Reapplies the last exposure, zoom and flash saved in the data object's variables, in
        // that order; values never set, or saved with another type, are skipped.
        if (vGoogleCamera == null) {
            return;
        }

        Integer modifiedExposureCompensation = getInternalStateValue(INTERNAL_VARIABLE_EXPOSURE_COMPENSATION, Integer.class);
        Float modifiedZoom = getInternalStateValue(INTERNAL_VARIABLE_ZOOM, Float.class);
        Integer modifiedFlashMode = getInternalStateValue(INTERNAL_VARIABLE_FLASH_MODE, Integer.class);

        if (modifiedExposureCompensation != null) {
            setExposureCompensationInternal(modifiedExposureCompensation);
        }

        if (modifiedZoom != null) {
            // The saved zoom is the undivided value, so setZoomInternal divides it by 100 again
            // exactly as the first time, and skips the camera call if the result equals nLastZoom.
            setZoomInternal(modifiedZoom);
        }

        if (modifiedFlashMode != null) {
            setFlashModeInternal(modifiedFlashMode);
        }
    }

    private GestureDetector getNewGestureDetector() {
        return new GestureDetector(getContext(), this);
    }

    private ScaleGestureDetector getNewScaleGestureDetector() {
        ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(getContext(), this);

        // Quick scale and stylus scale are switched off on API levels that have them, so only
        // two-finger pinches reach onScale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //<editor-fold desc="Quick Scale">
            //Disable quick scale (single finger vertical drag to zoom)
            scaleGestureDetector.setQuickScaleEnabled(false);
            //</editor-fold>
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //<editor-fold desc="Stylus Scale">
            //Disable stylus scale
            scaleGestureDetector.setStylusScaleEnabled(false);
            //</editor-fold>
        }

        return scaleGestureDetector;
    }

    /**
     * Opening, closing and mount errors need no action here.
     */
    @Override
    public void onCameraOpened(CameraView cameraView) {
        //Empty
    }

    @Override
    public void onCameraClosed(CameraView cameraView) {
        //Empty
    }

    @Override
    public void onMountError(CameraView cameraView) {
        //Empty
    }

    /**
     * The remaining gesture callbacks are unused; those that return a value return false, leaving
     * the event unconsumed.
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        //Empty
    }

    @Override
    public boolean onDown(MotionEvent event) {
        //Empty
        return false;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        //Empty
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        //Empty
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        //Empty
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
        //Empty
    }

    private void setZoomInternal(float value) {

        if (vGoogleCamera == null) {
            return;
        }

        // The value is saved before the duplicate check, so a restore always gets the latest
        // requested zoom even when the camera call is skipped.
        setInternalStateValue(INTERNAL_VARIABLE_ZOOM, value);

        // Example: a script value of 50 is saved as 50.0 and sent as 0.5; calling again with 50
        // saves it again but skips the camera because 0.5 equals nLastZoom.
        final float newValue = value / 100f;
        if (newValue == nLastZoom) {
            //Prevent change value if new value is same than last value
            return;
        }

        nLastZoom = newValue;

        final boolean bIsUiThread = Utils.isUiThread();
        if (bIsUiThread) {
            vGoogleCamera.setZoom(newValue);
        } else {
            vGoogleCamera.post(new SetZoomRunnable(this, newValue));
        }
    }

    private void setExposureCompensationInternal(int value) {
        // Receives the camera value already converted by setExposureCompensation, saves it, and
        // applies it on the UI thread directly or through a posted runnable.
        if (vGoogleCamera == null) {
            return;
        }

        setInternalStateValue(INTERNAL_VARIABLE_EXPOSURE_COMPENSATION, value);

        final boolean bIsUiThread = Utils.isUiThread();
        if (bIsUiThread) {
            vGoogleCamera.setExposureCompensation(value);
        } else {
            vGoogleCamera.post(new SetExposureCompensationRunnable(this, value));
        }
    }

    private void setFlashModeInternal(int value) {
        // Receives a flash code from 0 to 4, saves it, and applies it on the UI thread directly or
        // through a posted runnable.
        if (vGoogleCamera == null) {
            return;
        }

        setInternalStateValue(INTERNAL_VARIABLE_FLASH_MODE, value);

        final boolean bIsUiThread = Utils.isUiThread();
        if (bIsUiThread) {
            vGoogleCamera.setFlash(value);
        } else {
            vGoogleCamera.post(new SetFlashRunnable(this, value));
        }
    }

    /**
     * SetOnCodeScanned method. Sets code scanned javascript event
     *
     * Arguments:
     *
     *  * EventHandler
     */
    @ScriptAllowed
    public void setOnCodeScanned(Object... arrArgs) {
        // Null and count checks run before the pause check, so a bad call throws even while
        // paused; while paused, a valid handler is not stored at all.
        String sCaller = "SetOnCodeScanned";

        Utils.CheckNullParameters(sCaller, arrArgs);
        Utils.CheckIncorrectParamCount(sCaller, arrArgs, 1);

        if (isActivityPaused()) {
            return;
        }

        if (!(arrArgs[0] instanceof Function)) {
            throw new IllegalArgumentException(sCaller + "(): Invalid argument of type " + arrArgs[0].getClass().getSimpleName());
        }

        // The saved handler is used by onFramePreview and onBarcodeScanned, and by addCameraView
        // when the camera child is rebuilt.
        jsOnCodeScanned = (Function)arrArgs[0];

        //<editor-fold desc="Device Orientation Sensor">
        if (deviceOrientationSensor == null) {
            // The orientation sensor is created once, on the first registration, and from then on
            // follows attach/detach and pause/resume.
            deviceOrientationSensor = new DeviceOrientationSensor(getContext());
            deviceOrientationSensor.enable();
        }
        //</editor-fold>

        if (vGoogleCamera != null) {
            // Scanning is switched on right away when a CameraView already exists; otherwise
            // addCameraView does it when the camera is built.
            final boolean bIsUiThread = Utils.isUiThread();
            if (bIsUiThread) {
                vGoogleCamera.setScanning(true);
            } else {
                vGoogleCamera.post(new Runnable() {
                    @Override
                    public void run() {
                        vGoogleCamera.setScanning(true);
                    }
                });
            }
        }
    }

    @ScriptAllowed
    public void takePicture(Object... arrArgs) throws InterruptedException {
        String sCaller = "TakePicture";

        // Optional params are filename, onFinished, width and height; without them a random
        // "ph_<uuid>.jpg" name is used and there is no callback, so the picture is not passed to
        // any script.
        Utils.CheckIncorrectParamRange(sCaller, arrArgs, 0, 1);

        final NativeObject params = Utils.SafeGetParameter(arrArgs, 0, null);

        if (isActivityPaused()) {
            return;
        }

        String sFilePathFromParam;
        if (params != null) {
            sFilePathFromParam = RhinoUtils.SafeGetString(params, "filename", "ph_" + UUID.randomUUID().toString() + ".jpg");
            jsOnTakePictureFinished = RhinoUtils.SafeGetFunction(params, "onFinished", null);
            nTakePictureWidth = RhinoUtils.SafeGetInt(params, "width", -1);
            nTakePictureHeight = RhinoUtils.SafeGetInt(params, "height", -1);
        } else {
            sFilePathFromParam = "ph_" + UUID.randomUUID().toString() + ".jpg";
            jsOnTakePictureFinished = null;
            nTakePictureWidth = -1;
            nTakePictureHeight = -1;
        }

        // An explicit empty filename is rejected; an absent one gets the random default.
        if (TextUtils.isEmpty(sFilePathFromParam)) {
            throw new IllegalArgumentException(sCaller + "(): Empty photo file name");
        }

        xoneApp app = xoneApp.get();
        // The target file is resolved and stored before the camera checks, so it is replaced even
        // when the call then throws.
        setTargetPhoto(Utils.getFile(app.getAppName(), app.getExecutionPath(), sFilePathFromParam, false, 1));

        if (vGoogleCamera == null) {
            throw new NullPointerException(sCaller + "(): Camera view not found");
        }

        if (!vGoogleCamera.isCameraOpened()) {
            throw new IllegalStateException(sCaller + "(): Camera is not open yet");
        }

        // "self" is captured now so the later callback runs with the script object that asked for
        // the picture.
        selfObject = getSelfObject();

        final ReadableHashMap mapOptions = new ReadableHashMap();
        // Off the UI thread the request goes through Utils.runOnUiThreadAndWait rather than a
        // plain post, unlike the setters below.
        if (Utils.isUiThread()) {
            vGoogleCamera.takePicture(mapOptions);
        } else {
            Utils.runOnUiThreadAndWait(new RunnableWithException<Void>() {
                @Override
                public void run() {
                    vGoogleCamera.takePicture(mapOptions);
                }
            });
        }
    }

    @ScriptAllowed
    public void record(Object... arrArgs) throws IOException {
        String sCaller = "Record";

        // Optional params are file, quality, maxDuration, maxFileSize, withMicAudio and
        // onFinished; defaults are a random "vd_<uuid>" base name, "720p", no limits (-1), mic
        // audio on and no callback.
        Utils.CheckIncorrectParamRange(sCaller, arrArgs, 0, 1);

        final NativeObject params = Utils.SafeGetParameter(arrArgs, 0, null);

        if (isActivityPaused()) {
            return;
        }

        int nMaxDuration, nMaxFileSize;
        String sFileFromParam;
        String sVideoQuality;
        boolean bWithMicAudio;

        if (params != null) {
            sFileFromParam = RhinoUtils.SafeGetString(params, "file", "vd_" + UUID.randomUUID().toString());
            sVideoQuality = RhinoUtils.SafeGetString(params, "quality", "720p");

            nMaxDuration = RhinoUtils.SafeGetInt(params, "maxDuration", -1);
            nMaxFileSize = RhinoUtils.SafeGetInt(params, "maxFileSize", -1);
            bWithMicAudio = RhinoUtils.SafeGetBoolean(params, "withMicAudio", true);
            jsOnRecordFinished = RhinoUtils.SafeGetFunction(params, "onFinished", null);

        } else {
            nMaxDuration = nMaxFileSize = -1;
            sFileFromParam = "vd_" + UUID.randomUUID().toString();
            sVideoQuality = "720p";
            bWithMicAudio = true;
            jsOnRecordFinished = null;
        }

        if (TextUtils.isEmpty(sFileFromParam)) {
            throw new IllegalArgumentException(sCaller + "(): Empty video file name");
        }

        // Quality is a profile name, such as the default "720p", resolved by
        // CameraTools.getCamcorderProfile; an explicit empty string is rejected.
        if (TextUtils.isEmpty(sVideoQuality)) {
            throw new IllegalArgumentException(sCaller + "(): Empty video quality");
        }

        // The CameraView is needed before the profile lookup because that lookup uses its camera
        // id.
        if (vGoogleCamera == null) {
            throw new NullPointerException(sCaller + "(): Camera view not found");
        }

        // The profile for the current camera and quality decides the extension appended below.
        CamcorderProfile profile = CameraTools.getCamcorderProfile(vGoogleCamera.getCameraId(), sVideoQuality);
        String sExtension;

        // Example: "vd_<uuid>" with an MPEG_4 profile becomes "vd_<uuid>.mp4"; a format not listed
        // here appends nothing.
        switch (profile.fileFormat) {
            case MediaRecorder.OutputFormat.MPEG_4:
                sExtension = ".mp4";
                break;

            case  MediaRecorder.OutputFormat.THREE_GPP:
                sExtension = ".3gp";
                break;

            case MediaRecorder.OutputFormat.WEBM:
                sExtension = ".webm";
                break;

            case MediaRecorder.OutputFormat.MPEG_2_TS:
                sExtension = ".ts";
                break;

            default:
                sExtension = "";
                break;
        }

        sFileFromParam += sExtension;

        // The video target is set before the open-camera check, so a failed call still replaces
        // fTargetVideo.
        xoneApp app = xoneApp.get();
        fTargetVideo = Utils.getFile(app.getAppName(), app.getExecutionPath(), sFileFromParam, false, 1);

        if (!vGoogleCamera.isCameraOpened()) {
            throw new IllegalStateException(sCaller + "(): Camera is not open yet");
        }

        selfObject = getSelfObject();

        // With mic audio, the start may wait for the RECORD_AUDIO grant; without it, recording
        // starts at once with no audio.
        if (bWithMicAudio) {
            doMicrophonePermissionCheckAndStartRecording(nMaxDuration, nMaxFileSize, profile);
        } else {
            doStartRecording(nMaxDuration, nMaxFileSize, false, profile);
        }
    }

    @ScriptAllowed
    public void stopRecording(){
        // Stopping is ignored while paused or without a CameraView; off the UI thread, errors from
        // the posted stop go to handleError.
        if (isActivityPaused()) {
            return;
        }

        if (vGoogleCamera == null) {
            return;
        }

        final boolean bIsUiThread = Utils.isUiThread();
        if (bIsUiThread) {
            vGoogleCamera.stopRecording();
        } else {
            vGoogleCamera.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        vGoogleCamera.stopRecording();
                    } catch (Exception e) {
                        handleError(e);
                    }
                }
            });
        }
    }

    /**
     * Deprecated alias that forwards to startPreview after the same pause check.
     */
    @ScriptAllowed
    @Deprecated
    @SuppressWarnings("unused")
    public boolean start() {
        if (isActivityPaused()) {
            return false;
        }

        return startPreview();
    }

    @ScriptAllowed
    @Deprecated
    @SuppressWarnings("unused")
    public boolean stop() {
        if (isActivityPaused()) {
            return false;
        }

        return stopPreview();
    }

    /**
     * StartPreview method. Shows the camera preview.
     */
    @ScriptAllowed
    public boolean startPreview() {
        // Returns false when paused or when there is no camera child; true only means the start
        // was requested, since the permission check and the posted runnable act later.
        if (isActivityPaused()) {
            return false;
        }

        if ((vGoogleCamera == null) && (vScanditCameraView == null)) {
            return false;
        }

        doCameraPermissionCheckAndStartPreview();
        return true;
    }

    /**
     * StopPreview method. Stops the camera preview.
     */
    @ScriptAllowed
    public boolean stopPreview() {
        // Returns false when paused or without a camera child; otherwise posts the stop and
        // returns true.
        if (isActivityPaused()) {
            return false;
        }

        if ((vGoogleCamera == null) && (vScanditCameraView == null)) {
            return false;
        }

        doStopCameraPreview();
        return true;
    }

    @ScriptAllowed
    public void setCamera(Object... arrArgs) {
        // Unlike most methods, the pause check comes before argument validation, so bad arguments
        // are silently ignored while paused; only "front" and "back" are accepted.
        if (isActivityPaused()) {
            return;
        }

        String sCaller = "SetCamera";
        Utils.CheckNullParameters(sCaller, arrArgs);
        Utils.CheckIncorrectParamCount(sCaller, arrArgs, 1);

        String sCamera = StringUtils.SafeToString(arrArgs[0], "");
        if (TextUtils.isEmpty(sCamera)) {
            throw new IllegalArgumentException(sCaller + "(): Empty camera mode");
        }

        //Facing values: 0 = back, 1 = front
        switch (sCamera) {

            case "front": {
                doInternalSetCamera(1);
            } break;

            case "back": {
                doInternalSetCamera(0);
            } break;

            default: {
                throw new IllegalArgumentException(sCaller + "(): Invalid camera " + sCamera);
            }
        }
    }

    @ScriptAllowed
    public String getCamera(Object... arrArgs) {
        // While paused this reports "back" without asking the camera; otherwise facing 0 or 1 maps
        // to "back" or "front", and any other value throws.
        if (isActivityPaused()) {
            return "back";
        }

        String sCaller = "GetCamera";
        if (vGoogleCamera == null) {
            throw new IllegalArgumentException(sCaller + "(): Camera not started yet");
        }

        int nCameraFacing = vGoogleCamera.getFacing();

        switch (nCameraFacing) {
            case 0:
                return "back";

            case 1:
                return "front";
        }

        throw new IllegalArgumentException(sCaller + "(): Invalid camera " + nCameraFacing);
    }

    @ScriptAllowed
    public boolean isAutoFocus() {
        // Returns false while paused; otherwise the CameraView must exist and be open, or an
        // exception names the failing check.
        if (isActivityPaused()) {
            return false;
        }

        String sCaller = "IsAutoFocus";
        if (vGoogleCamera == null) {
            throw new NullPointerException(sCaller + "(): Camera view not found");
        }

        if (!vGoogleCamera.isCameraOpened()) {
            throw new IllegalStateException(sCaller + "(): Camera is not open yet");
        }

        return vGoogleCamera.getAutoFocus();
    }

    @ScriptAllowed
    public void setAutoFocus(Object... arrArgs) {
        // Argument checks run before the pause check; the camera must exist and be open, and the
        // setting is then applied directly or through a posted runnable.
        String sCaller = "SetAutoFocus";

        Utils.CheckNullParameters(sCaller, arrArgs);
        Utils.CheckIncorrectParamCount(sCaller, arrArgs, 1);

        boolean bAutoFocus = StringUtils.UnsafeParseBoolValue(arrArgs[0]);

        if (isActivityPaused()) {
            return;
        }

        if (vGoogleCamera == null) {
            throw new NullPointerException(sCaller + "(): Camera view not found");
        }

        if (!vGoogleCamera.isCameraOpened()) {
            throw new IllegalStateException(sCaller + "(): Camera is not open yet");
        }

        final boolean bIsUiThread = Utils.isUiThread();
        if (bIsUiThread) {
            vGoogleCamera.setAutoFocus(bAutoFocus);
        } else {
            vGoogleCamera.post(new SetAutoFocusRunnable(this, bAutoFocus));
        }
    }

    @ScriptAllowed
    public void setAutoFocusArea(Object... arrArgs) {
        String sCaller = "SetAutoFocusArea";

        Utils.CheckNullParameters(sCaller, arrArgs);
        Utils.CheckIncorrectParamCount(sCaller, arrArgs, 2);

        // -1 is the parse fallback and doubles as "not set", so an argument that does not parse,
        // or a literal -1, is rejected.
        float xPosition = NumberUtils.SafeToFloat(arrArgs[0], -1.0f);
        float yPosition = NumberUtils.SafeToFloat(arrArgs[1], -1.0f);

        if (isActivityPaused()) {
            return;
        }

        if (xPosition == -1.0f) {
            throw new IllegalArgumentException(sCaller + "(): X position not set");
        }

        if (yPosition == -1.0f) {
            throw new IllegalArgumentException(sCaller + "(): Y position not set");
        }

        if (vGoogleCamera == null) {
            throw new NullPointerException(sCaller + "(): Camera view not found");
        }

        if (!vGoogleCamera.isCameraOpened()) {
            throw new IllegalStateException(sCaller + "(): Camera is not open yet");
        }

        final boolean bIsUiThread = Utils.isUiThread();
        if (bIsUiThread) {
            vGoogleCamera.setAutoFocusPointOfInterest(xPosition, yPosition);
        } else {
            vGoogleCamera.post(new SetAutoFocusAreaRunnable(this, xPosition, yPosition));
        }
    }

    @ScriptAllowed
    public void setExposureCompensation(Object... arrArgs) {
        String sCaller = "SetExposureCompensation";

        Utils.CheckNullParameters(sCaller, arrArgs);
        Utils.CheckIncorrectParamCount(sCaller, arrArgs, 1);

        // Scales a 0 to 100 script value onto the camera's exposure range; a non-numeric argument
        // becomes -1 and, after the pause check, fails the range test.
        double newValue = NumberUtils.SafeToDouble(arrArgs[0], -1.0);

        if (isActivityPaused()) {
            return;
        }

        if ((newValue < 0) || (newValue > 100)) {
            throw new IllegalArgumentException(sCaller + "(): Exposure compensation value must be between 0 and 100");
        }

        if (vGoogleCamera == null) {
            throw new NullPointerException(sCaller + "(): Camera view not found");
        }

        if (!vGoogleCamera.isCameraOpened()) {
            throw new IllegalStateException(sCaller + "(): Camera is not open yet");
        }

        double minValue = vGoogleCamera.getMinExposureCompensation();
        double maxValue = vGoogleCamera.getMaxExposureCompensation();

        // Example with min -12 and max 12: the span becomes 24, so 50 maps to 12 and shifts to 0,
        // 0 maps to -12, 100 maps to 12, and 40 maps to 9.6 and shifts to -2.4.
        if (minValue < 0.0) {
            maxValue += Math.abs(minValue);
        }

        double exposureCompensation = maxValue * (newValue / 100.0);

        if (minValue < 0.0) {
            exposureCompensation -= Math.abs(minValue);
        }

        // The cast truncates toward zero, so -2.4 becomes -2 and, with min 0 and max 10, an input
        // of 75 gives 7.5 and then 7.
        setExposureCompensationInternal((int) exposureCompensation);
    }

    @ScriptAllowed
    public void setFlashMode(Object... arrArgs) {
        String sCaller = "SetFlashMode";

        Utils.CheckNullParameters(sCaller, arrArgs);
        Utils.CheckIncorrectParamCount(sCaller, arrArgs, 1);

        // Only the exact lower-case names below are accepted; the chosen code is saved and applied
        // through setFlashModeInternal.
        String sFlashMode = StringUtils.SafeToString(arrArgs[0], "");

        if (isActivityPaused()) {
            return;
        }

        if (TextUtils.isEmpty(sFlashMode)) {
            throw new IllegalArgumentException(sCaller + "(): Empty flash mode argument");
        }

        //Flash values: 0 = off, 1 = on, 2 = torch, 3 = auto, 4 = red eye
        int value;
        switch (sFlashMode) {
            case "on": {
                value = 1;
            } break;

            case "off": {
                value = 0;
            } break;

            case "torch": {
                value = 2;
            } break;

            case "auto": {
                value = 3;
            } break;

            case "red_eye": {
                value = 4;
            } break;

            default: {
                throw new IllegalArgumentException("SetFlashMode(): Unknown flash mode " + sFlashMode);
            }
        }

        setFlashModeInternal(value);
    }

    @ScriptAllowed
    public String getFlashMode() {
        // Reverse of setFlashMode's mapping; while paused, without a CameraView, or for an
        // unlisted code, the result is an empty string.
        if (isActivityPaused()) {
            return "";
        }

        if (vGoogleCamera != null) {
            switch (vGoogleCamera.getFlash()) {

                case 1 : {
                    return "on";
                }

                case 0 : {
                    return "off";
                }

                case 2 : {
                    return "torch";
                }

                case 3 : {
                    return "auto";
                }

                case 4 : {
                    return "red_eye";
                }
            }
        }

        return "";
    }

    @ScriptAllowed
    public boolean isCameraOpened() {
        // False while paused, without a CameraView, or while the camera is not open; this check
        // never throws.
        if (isActivityPaused()) {
            return false;
        }

        return (vGoogleCamera != null) && vGoogleCamera.isCameraOpened();
    }

    @ScriptAllowed
    public boolean isAdjustingToViewBounds() {
        // Paused returns false; otherwise the CameraView must exist and be open before its
        // adjust-view-bounds flag is read.
        if (isActivityPaused()) {
            return false;
        }

        String sCaller = "IsAdjustingToViewBounds";

        if (vGoogleCamera == null) {
            throw new NullPointerException(sCaller + "(): Camera view not found");
        }

        if (!vGoogleCamera.isCameraOpened()) {
            throw new IllegalStateException(sCaller + "(): Camera is not open yet");
        }

        return vGoogleCamera.getAdjustViewBounds();
    }

    @ScriptAllowed
    public NativeArray getSupportedAspectRatios() {
        // Returns a JS array of AspectRatio.toString() values, empty when paused or when the
        // camera returns null; element order follows the set's iteration order.
        if (isActivityPaused()) {
            return new NativeArray(0);
        }

        String sCaller = "GetSupportedAspectRatios";

        if (vGoogleCamera == null) {
            throw new NullPointerException(sCaller + "(): Camera view not found");
        }

        if (!vGoogleCamera.isCameraOpened()) {
            throw new IllegalStateException(sCaller + "(): Camera is not open yet");
        }

        Set<AspectRatio> arrSupportedAspectRatios = vGoogleCamera.getSupportedAspectRatios();
        if (arrSupportedAspectRatios == null) {
            return new NativeArray(0);
        }

        AspectRatio[] arrAspectRatios = arrSupportedAspectRatios.toArray(new AspectRatio[0]);
        NativeArray arrRet = new NativeArray(arrAspectRatios.length);

        for (int nIndex = 0; nIndex < arrAspectRatios.length; nIndex++) {
            ScriptableObject.putProperty(arrRet, nIndex, arrAspectRatios[nIndex].toString());
        }

        return arrRet;
    }

    @ScriptAllowed
    public NativeArray getSupportedVideoProfiles() {
        if (isActivityPaused()) {
            return new NativeArray(0);
        }

        String sCaller = "GetSupportedVideoProfiles";

        if (vGoogleCamera == null) {
            throw new NullPointerException(sCaller + "(): Camera view not found");
        }

        if (!vGoogleCamera.isCameraOpened()) {
            throw new IllegalStateException(sCaller + "(): Camera is not open yet");
        }

        // Profile names come from CameraTools for the current camera id and are copied into a JS
        // array, which is empty when none are found.
        ArrayList<String> arrProfiles = CameraTools.getAvailableCamcorderProfiles(vGoogleCamera.getCameraId());
        if (arrProfiles.size() <= 0) {
            return new NativeArray(0);
        }

        String[] arrSupportedProfiles = arrProfiles.toArray(new String[0]);
        NativeArray arrRet = new NativeArray(arrSupportedProfiles.length);

        for (int nIndex = 0; nIndex < arrSupportedProfiles.length; nIndex++) {
            ScriptableObject.putProperty(arrRet, nIndex, arrSupportedProfiles[nIndex]);
        }

        return arrRet;
    }

    @ScriptAllowed
    public boolean isVideoProfileSupported(Object... arrArgs) {
        // The argument count is checked before the pause check; the profile name is converted with
        // SafeToString and tested against the current camera id.
        Utils.CheckIncorrectParamCount("IsVideoProfileSupported", arrArgs, 1);

        String sProfile = StringUtils.SafeToString(arrArgs[0]);

        if (isActivityPaused()) {
            return false;
        }

        String sCaller = "IsVideoProfileSupported";

        if (vGoogleCamera == null) {
            throw new NullPointerException(sCaller + "(): Camera view not found");
        }

        if (!vGoogleCamera.isCameraOpened()) {
            throw new IllegalStateException(sCaller + "(): Camera is not open yet");
        }

        return CameraTools.hasCamcorderProfile(vGoogleCamera.getCameraId(), sProfile);
    }

    @ScriptAllowed
    public void setZoom(Object... arrArgs) {
        String sCaller = "SetZoom";

        Utils.CheckNullParameters(sCaller, arrArgs);
        Utils.CheckIncorrectParamCount(sCaller, arrArgs, 1);

        // A non-numeric argument becomes -1 and fails the 0 to 100 range check, which runs before
        // the pause check, so out-of-range values throw even while paused.
        float value = NumberUtils.SafeToFloat(arrArgs[0], -1.0f);

        if ((value < 0) || (value > 100)) {
            throw new IllegalArgumentException(sCaller + "(): Zoom value must be between 0 and 100");
        }

        if (isActivityPaused()) {
            return;
        }

        setZoomInternal(value);
    }

    @ScriptAllowed
    public float getMaxZoom() {
        // 0 while paused or without a CameraView; otherwise the camera's own maximum.
        if (isActivityPaused()) {
            return 0;
        }

        return (vGoogleCamera == null) ? 0 : vGoogleCamera.getMaxZoom();
    }

    /**
     * 0 without a CameraView; unlike getSensorRotation, this does not throw.
     */
    public int getOutputRotation() {
        return (vGoogleCamera == null) ? 0 : vGoogleCamera.getOutputRotation();
    }

    public SensorRotationValues getSensorRotation() {
        if (vGoogleCamera == null) {
            throw new IllegalStateException("Camera is not open yet");
        }

        return vGoogleCamera.getSensorRotation();
    }

    /**
     * Errors while writing are printed and swallowed, so a failed save never stops the camera call
     * that follows it.
     */
    private void setInternalStateValue(String sVariableName, Object value) {
        if (dataObject == null) {
            return;
        }

        String sInternalVariableName = INTERNAL_VARIABLE_PREFIX + sVariableName;

        try {
            dataObject.setVariables(sInternalVariableName, value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Nullable
    private <T> T getInternalStateValue(String sVariableName, Class<T> cls) {
        if (dataObject == null) {
            return null;
        }

        String sInternalVariableName = INTERNAL_VARIABLE_PREFIX + sVariableName;
        Object ret;

        try {
            ret = dataObject.getVariables(sInternalVariableName);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        if (ret == null) {
            return null;
        }

        if (!cls.isInstance(ret)) {
            return null;
        }

        return (T)ret;
    }

    public void showFilePreviewView(final File file) {

        // Needs both preview views and an existing file; the switch happens directly on the UI
        // thread or through a post from other threads.
        if (vImageFilePreviewView == null) {
            return;
        }

        if (vVideoFilePreviewView == null) {
            return;
        }

        if (file == null) {
            return;
        }

        if (!file.exists()) {
            return;
        }

        final boolean bIsUiThread = Utils.isUiThread();
        if (bIsUiThread) {
            showFilePreviewViewInternal(file);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    showFilePreviewViewInternal(file);
                }
            });
        }
    }

    public void hideFilePreviewView() {

        // Needs both preview views; restores the camera child on the UI thread directly or through
        // a post.
        if (vImageFilePreviewView == null) {
            return;
        }

        if (vVideoFilePreviewView == null) {
            return;
        }

        final boolean bIsUiThread = Utils.isUiThread();
        if (bIsUiThread) {
            hideFilePreviewViewInternal();
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    hideFilePreviewViewInternal();
                }
            });
        }
    }

    private void showFilePreviewViewInternal(final File file) {

        // Whichever camera child exists is hidden first; the file is then shown as an image when
        // PicturesUtils recognises it as one, otherwise as a video.
        if (vGoogleCamera != null) {
            vGoogleCamera.setVisibility(View.GONE);
        }

        if (vScanditCameraView != null) {
            vScanditCameraView.setVisibility(View.GONE);
        }

        Uri uri = Uri.fromFile(file);

        if (PicturesUtils.isImageFile(file)) {
            if (vImageFilePreviewView == null) {
                return;
            }

            if (vVideoFilePreviewView != null) {
                // Playback is stopped so a previously shown video does not keep playing beneath
                // the image.
                vVideoFilePreviewView.stopPlayback();
                vVideoFilePreviewView.setVisibility(View.GONE);
            }

            if (vVideoMediaController != null) {
                vVideoMediaController.hide();
            }

            vImageFilePreviewView.setVisibility(View.VISIBLE);
            vImageFilePreviewView.setImageURI(uri);
        } else {
            if (vVideoFilePreviewView == null) {
                return;
            }

            if (vImageFilePreviewView != null) {
                // Clearing the image URI drops the previous picture from the image view before the
                // video takes its place.
                vImageFilePreviewView.setImageURI(null);
                vImageFilePreviewView.setVisibility(View.GONE);
            }

            vVideoFilePreviewView.setVisibility(View.VISIBLE);
            vVideoFilePreviewView.setVideoURI(uri);
            vVideoFilePreviewView.seekTo(1); //Show thumbnail
            // The controller is shown in a later message, after the video view has become visible;
            // show(0) keeps it on screen until it is hidden.
            post(new Runnable() {
                @Override
                public void run() {
                    if (vVideoMediaController != null) {
                        vVideoMediaController.show(0);
                    }
                }
            });
        }
    }

    private void hideFilePreviewViewInternal() {

        // Only visibility changes here: both file views are hidden and the camera child is shown,
        // while the loaded image or video is left as it is.
        if (vImageFilePreviewView != null) {
            vImageFilePreviewView.setVisibility(View.GONE);
        }

        if (vVideoFilePreviewView != null) {
            vVideoFilePreviewView.setVisibility(View.GONE);
        }

        if (vGoogleCamera != null) {
            vGoogleCamera.setVisibility(View.VISIBLE);
        }

        if (vScanditCameraView != null) {
            vScanditCameraView.setVisibility(View.VISIBLE);
        }
    }
}
