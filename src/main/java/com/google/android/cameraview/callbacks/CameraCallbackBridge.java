/*
 * Fans camera lifecycle and media events out to every registered CameraView.Callback, passing the
 * owning CameraView along with each event's data. Callbacks are held in registration order and
 * notified in that order. One flag, armed by reserveRequestLayoutOnOpen, makes the next
 * onCameraOpened request a relayout of the view before listeners hear of the open.
 */
package com.google.android.cameraview.callbacks;

import com.google.android.cameraview.interfaces.CameraCallback;
import com.google.android.cameraview.views.CameraView;

import java.util.ArrayList;

public class CameraCallbackBridge implements CameraCallback {
    /**
     * Duplicates are allowed, so a callback added twice is notified twice; remove drops only the
     * first matching entry.
     */
    private final ArrayList<CameraView.Callback> mCallbacks = new ArrayList<>();
    private final CameraView vCamera;
    /**
     * One-shot flag, so at most one relayout happens per arming.
     */
    private boolean mRequestLayoutOnOpen;

    public CameraCallbackBridge(CameraView cameraView) {
        this.vCamera = cameraView;
    }

    public void add(CameraView.Callback callback) {
        mCallbacks.add(callback);
    }

    public void remove(CameraView.Callback callback) {
        mCallbacks.remove(callback);
    }

    @Override
    public void onCameraOpened() {
        if (mRequestLayoutOnOpen) {
            // Cleared before requestLayout so that later opens skip the relayout unless
            // reserveRequestLayoutOnOpen is called again.
            mRequestLayoutOnOpen = false;
            vCamera.requestLayout();
        }
        // Listeners run after the relayout request, in the order they were added.
        for (CameraView.Callback callback : mCallbacks) {
            callback.onCameraOpened(vCamera);
        }
    }

    @Override
    public void onCameraClosed() {
        for (CameraView.Callback callback : mCallbacks) {
            callback.onCameraClosed(vCamera);
        }
    }

    @Override
    public void onPictureTaken(byte[] data, int orientation) {
        for (CameraView.Callback callback : mCallbacks) {
            callback.onPictureTaken(vCamera, data, orientation);
        }
    }

    @Override
    public void onVideoRecorded(String path, int videoOrientation, int facing) {
        for (CameraView.Callback callback : mCallbacks) {
            callback.onVideoRecorded(vCamera, path, videoOrientation, facing);
        }
    }

    @Override
    public void onFramePreview(byte[] data, int width, int height, int orientation) {
        for (CameraView.Callback callback : mCallbacks) {
            callback.onFramePreview(vCamera, data, width, height, orientation);
        }
    }

    @Override
    public void onMountError() {
        for (CameraView.Callback callback : mCallbacks) {
            callback.onMountError(vCamera);
        }
    }

    /**
     * Arms the flag; several calls before an open still yield a single relayout.
     */
    public void reserveRequestLayoutOnOpen() {
        mRequestLayoutOnOpen = true;
    }
}
