package com.google.android.cameraview.implementations;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.google.android.cameraview.data.Size;
import com.google.android.cameraview.data.SizeMap;
import com.google.android.cameraview.interfaces.CameraCallback;
import com.google.android.cameraview.interfaces.PreviewImpl;

@SuppressWarnings("WeakerAccess")
@RequiresApi(Build.VERSION_CODES.M)
@SuppressLint("NewApi")
public class Camera2Api23 extends Camera2 {

    public Camera2Api23(Context context, CameraCallback callback, PreviewImpl preview) {
        super(context, callback, preview);
    }

    /**
     * Collects the high resolution JPEG picture sizes, falling back to the default sizes when none are found.
     *
     * @param sizes Sizes map
     * @param map Scaler stream configuration map
     */
    @Override
    protected void collectPictureSizes(SizeMap sizes, StreamConfigurationMap map) {
        // Try to get hi-res output sizes
        android.util.Size[] outputSizes = map.getHighResolutionOutputSizes(ImageFormat.JPEG);
        // Skipped when the map returns no array, so sizes keeps only what the caller already put
        // in it.
        if (outputSizes != null) {
            for (android.util.Size size : map.getHighResolutionOutputSizes(ImageFormat.JPEG)) {
                sizes.add(new Size(size.getWidth(), size.getHeight()));
            }
        }
        // Falls back to the parent's sizes only if nothing was collected, including anything the
        // caller added before this call.
        if (sizes.isEmpty()) {
            super.collectPictureSizes(sizes, map);
        }
    }
}
