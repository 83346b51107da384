/*
 * Wraps a camera back end and its TextureView preview in a FrameLayout, forwarding settings and
 * actions to the back end and reporting events through a callback bridge to the added Callbacks.
 * init must run before any other camera call or measuring, because it builds the back end those
 * methods use. start passes the display rotation to the back end and then opens the camera;
 * onMeasure sizes the view to the back end's aspect ratio. Saved state copies the back end's
 * settings and writes them back on restore.
 */
package com.google.android.cameraview.views;

import android.content.Context;
import android.media.CamcorderProfile;
import android.os.Build;
import android.os.Parcelable;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.cameraview.callbacks.CameraCallbackBridge;
import com.google.android.cameraview.data.AspectRatio;
import com.google.android.cameraview.data.CameraViewSavedState;
import com.google.android.cameraview.data.ReadableHashMap;
import com.google.android.cameraview.implementations.Camera2;
import com.google.android.cameraview.implementations.Camera2Api23;
import com.google.android.cameraview.implementations.TextureViewPreview;
import com.google.android.cameraview.interfaces.CameraViewImpl;
import com.google.android.cameraview.interfaces.PreviewImpl;
import com.google.android.cameraview.other.SensorRotationValues;

import java.util.Set;

/**
 * A view that shows a camera's preview and takes pictures, scans frames and records video through
 * its camera back end; events reach the callbacks added to it.
 */
public class CameraView extends FrameLayout {

    /**
     * Listeners registered through addCallback and held by the bridge built in the constructor.
     */
    public interface Callback {

        void onCameraOpened(CameraView cameraView);

        void onCameraClosed(CameraView cameraView);

        void onPictureTaken(CameraView cameraView, byte[] data, int orientation);

        void onVideoRecorded(CameraView cameraView, String path, int videoOrientation, int facing);

        void onFramePreview(CameraView cameraView, byte[] data, int width, int height, int rotation);

        void onMountError(CameraView cameraView);
    }

    /**
     * Built with this view and handed to the back end in init; start also reports mount errors
     * through it.
     */
    private final CameraCallbackBridge mCallbacks;
    /**
     * Set only in init; the camera methods below all call through it.
     */
    private CameraViewImpl mImpl;
    /**
     * On by default, which makes onMeasure follow the preview's aspect ratio.
     */
    private boolean mAdjustViewBounds = true;

    public CameraView(Context context) {
        super(context);
        mCallbacks = new CameraCallbackBridge(this);
    }

    /**
     * Makes the camera back end. The old camera API ("v1", bUseCamera1) is not part of this
     * copy of the library: both go through camera2.
     */
    public void init(boolean bUseCamera1) {
        // The preview adds its TextureView to this layout as a full-size child.
        PreviewImpl preview = new TextureViewPreview(getContext(), this);
        // API 23 and up get the Camera2Api23 back end; older releases get the plain Camera2 one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mImpl = new Camera2Api23(getContext(), mCallbacks, preview);
        } else {
            mImpl = new Camera2(getContext(), mCallbacks, preview);
        }
    }

    /**
     * With adjust-view-bounds, the side that the parent leaves open follows the other one by the
     * preview's aspect ratio (upright: taller than wide unless the display is turned), within the
     * room the parent gives.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int nWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int nHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Nothing to adjust when adjust-view-bounds is off, both sides are fixed, or neither side
        // is bounded.
        if (!mAdjustViewBounds || (nWidthMode == MeasureSpec.EXACTLY && nHeightMode == MeasureSpec.EXACTLY)
                || (nWidthMode == MeasureSpec.UNSPECIFIED && nHeightMode == MeasureSpec.UNSPECIFIED)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Used below as height per unit of width; inverted when the display is turned a quarter,
        // so 1.5 becomes about 0.67.
        float fRatio = mImpl.getAspectRatio().toFloat();
        if (getDisplayRotation() % 180 != 0) {
            fRatio = 1 / fRatio;
        }
        int nWidth = MeasureSpec.getSize(widthMeasureSpec);
        int nHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (nWidthMode == MeasureSpec.EXACTLY) {
            // Width fixed: height follows it, capped by an AT_MOST bound. With fRatio 4/3, width
            // 300 and height AT_MOST 500 give min(500, 400) = 400.
            nHeight = nHeightMode == MeasureSpec.AT_MOST ? Math.min(nHeight, Math.round(nWidth * fRatio)) : Math.round(nWidth * fRatio);
        } else if (nHeightMode == MeasureSpec.EXACTLY) {
            // Height fixed: width follows it the same way, dividing by the ratio and capping by an
            // AT_MOST width.
            nWidth = nWidthMode == MeasureSpec.AT_MOST ? Math.min(nWidth, Math.round(nHeight / fRatio)) : Math.round(nHeight / fRatio);
        } else if (nWidthMode == MeasureSpec.UNSPECIFIED || nWidth * fRatio > nHeight && nHeightMode == MeasureSpec.AT_MOST) {
            nWidth = Math.round(nHeight / fRatio);
        } else {
            // Otherwise height follows width; AT_MOST 300 wide with an unbounded height gives 400
            // at fRatio 4/3.
            nHeight = Math.round(nWidth * fRatio);
        }
        // Both sides are made exact so the FrameLayout lays out its children at the computed size.
        super.onMeasure(MeasureSpec.makeMeasureSpec(nWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(nHeight, MeasureSpec.EXACTLY));
    }

    public void addCallback(Callback callback) {
        mCallbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    /** Opens the camera; the callbacks hear of a mount error when there is none to open. */
    public void start() {
        // The rotation goes to the back end before opening so the camera starts with the current
        // display orientation.
        mImpl.setDisplayOrientation(getDisplayRotation());
        // A false return from the back end reaches the callbacks as a mount error.
        if (!mImpl.start()) {
            mCallbacks.onMountError();
        }
    }

    public void stop() {
        mImpl.stop();
    }

    private int getDisplayRotation() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Maps the display's Surface rotation constant to degrees; ROTATION_0 and any other value
        // count as 0.
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    public boolean isCameraOpened() {
        return mImpl.isCameraOpened();
    }

    public void setAutoFocus(boolean bAutoFocus) {
        mImpl.setAutoFocus(bAutoFocus);
    }

    public boolean getAutoFocus() {
        return mImpl.getAutoFocus();
    }

    /** Focuses on this point of the view. */
    public void setAutoFocusPointOfInterest(float x, float y) {
        // The view's size goes along with the point so the back end can relate x and y to the
        // view's area.
        mImpl.setFocusArea(x, y, getWidth(), getHeight());
    }

    public void setScanning(boolean bScanning) {
        mImpl.setScanning(bScanning);
    }

    public void setFacing(int nFacing) {
        mImpl.setFacing(nFacing);
    }

    public int getFacing() {
        return mImpl.getFacing();
    }

    public void setFlash(int nFlash) {
        mImpl.setFlash(nFlash);
    }

    public int getFlash() {
        return mImpl.getFlash();
    }

    public void setZoom(float fZoom) {
        mImpl.setZoom(fZoom);
    }

    public float getMaxZoom() {
        return mImpl.getMaxZoom();
    }

    public void setExposureCompensation(int nExposureCompensation) {
        mImpl.setExposureCompensation(nExposureCompensation);
    }

    public int getMinExposureCompensation() {
        return mImpl.getMinExposureCompensation();
    }

    public int getMaxExposureCompensation() {
        return mImpl.getMaxExposureCompensation();
    }

    public int getCameraId() {
        return mImpl.getCameraId();
    }

    public int getOutputRotation() {
        return mImpl.getOutputRotation();
    }

    public SensorRotationValues getSensorRotation() {
        return mImpl.getSensorRotation();
    }

    public int getCurrentCameraDeviceOrientation() {
        return mImpl.getCurrentCameraDeviceOrientation();
    }

    public boolean getAdjustViewBounds() {
        return mAdjustViewBounds;
    }

    public Set<AspectRatio> getSupportedAspectRatios() {
        return mImpl.getSupportedAspectRatios();
    }

    /** The picture reaches the callbacks' onPictureTaken. */
    public void takePicture(ReadableHashMap options) {
        mImpl.takePicture(options);
    }

    public boolean record(String sPath, int nMaxDuration, int nMaxFileSize, boolean bWithAudio, CamcorderProfile profile, int nOrientation) {
        // The back end takes orientation second and the file size cap last, so the arguments are
        // reordered here.
        return mImpl.record(sPath, nOrientation, nMaxDuration, bWithAudio, profile, nMaxFileSize);
    }

    public void stopRecording() {
        mImpl.stopRecording();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Keeps the FrameLayout's own state as the super state and adds the back end's current
        // settings.
        CameraViewSavedState state = new CameraViewSavedState(super.onSaveInstanceState());
        state.setFacing(getFacing());
        state.setRatio(mImpl.getAspectRatio());
        state.setAutoFocus(getAutoFocus());
        state.setFlash(getFlash());
        state.setExposure(mImpl.getExposureCompensation());
        state.setFocusDepth(mImpl.getFocusDepth());
        state.setZoom(mImpl.getZoom());
        state.setWhiteBalance(mImpl.getWhiteBalance());
        state.setScanning(mImpl.getScanning());
        state.setPictureSize(mImpl.getPictureSize());
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state not written by onSaveInstanceState goes straight to the superclass.
        if (!(state instanceof CameraViewSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        CameraViewSavedState ss = (CameraViewSavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Facing is applied before the other saved settings.
        setFacing(ss.getFacing());
        // A null ratio or picture size leaves the back end's current value in place.
        if (ss.getRatio() != null) {
            mImpl.setAspectRatio(ss.getRatio());
        }
        setAutoFocus(ss.getAutoFocus());
        setFlash(ss.getFlash());
        setExposureCompensation(ss.getExposure());
        mImpl.setFocusDepth(ss.getFocusDepth());
        setZoom(ss.getZoom());
        mImpl.setWhiteBalance(ss.getWhiteBalance());
        setScanning(ss.getScanning());
        if (ss.getPictureSize() != null) {
            mImpl.setPictureSize(ss.getPictureSize());
        }
    }
}
