/*
 * Receives camera events: opening, closing, captured picture bytes, preview frames with their
 * size, mount errors and recorded video paths.
 */
package com.google.android.cameraview.interfaces;

/**
 * Callback for monitoring events about {@link CameraViewImpl}.
 */
public interface CameraCallback {

    void onCameraOpened();

    void onCameraClosed();

    void onPictureTaken(byte[] data, int orientation);

    void onFramePreview(byte[] data, int width, int height, int orientation);

    void onMountError();

    void onVideoRecorded(String path, int videoOrientation, int facing);
}
