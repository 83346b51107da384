/*
 * Abstracts the view a camera preview draws into. It exposes a Surface, SurfaceTexture or
 * SurfaceHolder along with sizes and readiness, and has dispatch methods for surface change and
 * destruction beside a setter for the CameraViewPreviewCallback.
 */
package com.google.android.cameraview.interfaces;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

public interface PreviewImpl {

    Class getOutputClass();

    void setDisplayOrientation(int displayOrientation);

    boolean isReady();

    View getView();

    Surface getSurface();

    Object getSurfaceTexture();

    SurfaceHolder getSurfaceHolder();

    int getWidth();

    int getHeight();

    void setSize(int width, int height);

    void setBufferSize(int width, int height);

    void dispatchSurfaceChanged();

    void dispatchSurfaceDestroyed();

    void setCallback(CameraViewPreviewCallback callback);

}
