package com.pelvera.android.firebase;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.nio.ByteBuffer;

/**
 * Runs a detector on one frame at a time (frames that come while one is being detected are dropped) and
 * hands its results, on the main thread, to onSuccess with the frame's bitmap, or its error to onFailure.
 * crop is the area of interest in a space of widthR by heightR (the overlay's size).
 */
public abstract class VisionProcessorBase<T> implements VisionImageProcessor {

    protected Rect crop;
    protected double widthR, heightR;
    private boolean processing;

    @Override
    public void setCropRect(Rect crop, double width, double height) {
        this.crop = crop;
        this.widthR = width;
        this.heightR = height;
    }

    /**
     * data is an NV21 camera frame; its grey image is turned by the frame's rotation before detection.
     */
    @Override
    public void process(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay overlay) {
        if (processing) {
            return;
        }
        // the luminance plane, which comes first, as a grey image
        int width = frameMetadata.getWidth(), height = frameMetadata.getHeight();
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int luminance = data.get(i) & 0xFF;
            pixels[i] = 0xFF000000 | luminance << 16 | luminance << 8 | luminance;
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        if (frameMetadata.getRotation() != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(frameMetadata.getRotation());
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        process(bitmap, overlay);
    }

    @Override
    public void process(final Bitmap bitmap, final GraphicOverlay overlay) {
        if (processing) {
            return;
        }
        processing = true;
        final FrameMetadata frameMetadata = new FrameMetadata(bitmap.getWidth(), bitmap.getHeight(), 0);
        detectInImage(FirebaseVisionImage.fromBitmap(bitmap))
                .addOnSuccessListener(results -> {
                    processing = false;
                    overlay.setImageSize(bitmap.getWidth(), bitmap.getHeight());
                    onSuccess(bitmap, results, frameMetadata, overlay);
                })
                .addOnFailureListener(e -> {
                    processing = false;
                    onFailure(e);
                });
    }

    protected abstract Task<T> detectInImage(FirebaseVisionImage image);

    protected abstract void onSuccess(Bitmap frame, T results, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay);

    protected abstract void onFailure(Exception e);
}
