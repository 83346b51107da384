package com.google.android.cameraview.interfaces;

/**
 * Callback for monitoring events about {@link PreviewImpl}.
 */
public interface CameraViewPreviewCallback {

    /**
     * Counterpart of PreviewImpl's dispatchSurfaceChanged and dispatchSurfaceDestroyed.
     */
    void onSurfaceChanged();

    void onSurfaceDestroyed();
}
