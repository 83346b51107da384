package com.pelvera.android.firebase;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.firebase.ml.common.FirebaseMLException;

import java.nio.ByteBuffer;

/**
 * Abstract interface to image processors for the live image preview case.
 */
public interface VisionImageProcessor {

    void process(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay overlay) throws FirebaseMLException;

    void process(Bitmap bitmap, GraphicOverlay overlay);

    /**
     * In TextRecognitionProcessor, a line is reported only if its centre, scaled by width and
     * height over the bitmap size, falls inside crop.
     */
    void setCropRect(Rect crop, double width, double height);

    /**
     * Stops the underlying machine learning model and release resources.
     */
    void stop();
}
