/*
 * Declares the contract a camera backend fulfils. It covers starting and stopping the camera,
 * binding a preview texture, and still capture driven by a ReadableHashMap of options. It also
 * covers video recording to a path, and the getters and setters for focus, flash, zoom, white
 * balance, exposure, aspect ratio, picture size and facing.
 */
package com.google.android.cameraview.interfaces;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.CamcorderProfile;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.cameraview.data.AspectRatio;
import com.google.android.cameraview.data.ReadableHashMap;
import com.google.android.cameraview.data.Size;
import com.google.android.cameraview.other.SensorRotationValues;

import java.util.Set;
import java.util.SortedSet;

public interface CameraViewImpl {

    void setPreviewTexture(SurfaceTexture surfaceTexture);

    boolean isCameraOpened();

    boolean start();

    void stop();

    boolean getAutoFocus();

    void setAutoFocus(boolean autoFocus);

    boolean getScanning();

    void setScanning(boolean scanning);

    int getFlash();

    void setFlash(int flash);

    void takePicture(ReadableHashMap options);

    void setFocusArea(float x, float y, int width, int height);

    void setFocusDepth(float value);

    float getFocusDepth();

    void setDeviceOrientation(int deviceOrientation);

    /**
     * Several orientation values are exposed separately: the device orientation as currently
     * applied, the rotation used for output, and the camera's own orientation.
     */
    int getCurrentCameraDeviceOrientation();

    int getOutputRotation();

    int getCameraOrientation();

    /**
     * Returns a boolean, so a caller can tell whether the requested ratio was taken.
     */
    boolean setAspectRatio(@NonNull AspectRatio ratio);

    @Nullable
    AspectRatio getAspectRatio();

    View getView();

    void setDisplayOrientation(int displayOrientation);

    void resumePreview();

    @Nullable
    Size getPictureSize();

    @Nullable
    Size getPreviewSize();

    @Nullable
    PreviewImpl getPreviewImplementation();

    /**
     * Recording receives its limits directly: maximum duration and size, an audio flag and a
     * CamcorderProfile supplying encoder settings, plus the orientation to record with.
     */
    boolean record(String path, int orientation, int maxDuration, boolean withAudio, CamcorderProfile profile, int maxSize);

    void stopRecording();

    SensorRotationValues getSensorRotation();

    void pausePreview();

    @NonNull
    Set<AspectRatio> getSupportedAspectRatios();

    /**
     * Sizes are grouped by aspect ratio and come back ordered as a SortedSet; ratios accepted here
     * come from getSupportedAspectRatios.
     */
    SortedSet<Size> getAvailablePictureSizes(@NonNull AspectRatio ratio);

    float getMaxZoom();

    void setZoom(float zoom);

    float getZoom();

    void setPictureSize(Size pictureSize);

    void setWhiteBalance(int whiteBalance);

    int getWhiteBalance();

    void setExposureCompensation(int exposureLevel);

    int getExposureCompensation();

    /**
     * Exposure is an int level, with its bounds reported by this getter and the next.
     */
    int getMaxExposureCompensation();

    int getMinExposureCompensation();

    Set<String> getAvailableCameras();

    void setFacing(int facing);

    int getFacing();

    int getCameraId();

    Context getContext();

}
