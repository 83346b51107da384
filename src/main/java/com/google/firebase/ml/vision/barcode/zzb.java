/*
 * Runs barcode recognition on a wrapped Frame and hands back the found barcodes in a wrapped list.
 * The BarhopperV2 engine is made by start(), used by zzb() and closed by stop(). zzb() makes the
 * engine itself, with a warning, if start() was skipped. The recognition options are built once
 * from the parcel's barcode formats and reused on every call. Before each barcode is wrapped in
 * zza, its corner points are mapped in place through an optional matrix and turned by the
 * rotation.
 */
package com.google.firebase.ml.vision.barcode;

import android.graphics.Matrix;
import android.graphics.Point;
import android.util.Log;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.firebase_ml.zzre;
import com.google.android.gms.vision.Frame;
import com.google.android.libraries.barhopper.Barcode;
import com.google.android.libraries.barhopper.BarhopperV2;
import com.google.android.libraries.barhopper.RecognitionOptions;
import com.google.firebase.ml.vision.barcode.internal.BarcodeDetectorOptionsParcel;
import com.google.firebase.ml.vision.barcode.internal.IBarcodeDetector;

import java.util.ArrayList;
import java.util.List;

/**
 * The barcode detector implementation, backed by the bar hopper engine.
 */
final class zzb extends IBarcodeDetector.zza {
    /**
     * Set once in the constructor and shared by every recognize call; only the barcode formats are
     * set on it.
     */
    private final RecognitionOptions zzbif;
    /**
     * Null before start() and after stop(); start() and zzb() both test it, so its null state
     * decides whether an engine must be created.
     */
    private BarhopperV2 zzbig;

    zzb(BarcodeDetectorOptionsParcel barcodeDetectorOptions) {
        zzbif = new RecognitionOptions();
        zzbif.setBarcodeFormats(barcodeDetectorOptions.zzbis);
    }

    @Override
    public final void start() {
        // A second start() while an engine exists only logs and keeps the running engine, so it
        // never creates two.
        if (zzbig != null) {
            Log.w("BarcodeDetectorImpl", "Barcode engine has been started already.");
            return;
        }
        zzbig = new BarhopperV2();
        zzbig.create();
    }

    @Override
    public final IObjectWrapper zzb(IObjectWrapper wrappedImage, zzre options) {
        if (zzbig == null) {
            Log.w("BarcodeDetectorImpl", "Start method should be called first before detection.");
            zzbig = new BarhopperV2();
            zzbig.create();
        }

        Frame frame = (Frame) ObjectWrapper.unwrap(wrappedImage);
        Barcode[] barcodes;
        // A bitmap is used when the frame has one; otherwise the grayscale buffer is read, sized
        // by the options' width and height rather than by the frame.
        if (frame.getBitmap() != null) {
            barcodes = zzbig.recognize(frame.getBitmap(), zzbif);
        } else {
            barcodes =
                    zzbig.recognize(
                            options.width,
                            options.height,
                            frame.getGrayscaleImageData().array(),
                            zzbif);
        }

        List<com.google.firebase.ml.vision.barcode.zza> extractedBarcodes = new ArrayList<>();

        // Check whether we have to update the points.
        Matrix coordinateTransformMatrix = options.zzpw();
        for (Barcode code : barcodes) {
            // Map the corner points through the transform and shift them by the rotation.
            if (code.cornerPoints != null && coordinateTransformMatrix != null) {
                // Eight floats hold up to four corners as interleaved x,y pairs, the layout
                // mapPoints expects.
                float[] coordinates = new float[8];
                for (int i = 0; i < code.cornerPoints.length; i++) {
                    coordinates[i * 2] = code.cornerPoints[i].x;
                    coordinates[i * 2 + 1] = code.cornerPoints[i].y;
                }

                coordinateTransformMatrix.mapPoints(coordinates);

                // Mapped point i is written to corner (i + rotation) mod count; with four corners
                // and rotation 1, point 0 goes to corner 1 and point 3 to corner 0.
                int startPointIndex = options.rotation;
                for (int i = 0; i < code.cornerPoints.length; i++) {
                    Point oldPoint =
                            code.cornerPoints[(i + startPointIndex) % code.cornerPoints.length];
                    // The cast truncates toward zero, so 12.7 becomes 12. The points are changed
                    // in place, so the zza built below sees the new values.
                    oldPoint.x = (int) coordinates[i * 2];
                    oldPoint.y = (int) coordinates[i * 2 + 1];
                }
            }
            extractedBarcodes.add(new com.google.firebase.ml.vision.barcode.zza(code));
        }
        // No barcodes found gives an empty wrapped list, not null.
        return ObjectWrapper.wrap(extractedBarcodes);
    }

    @Override
    public final void stop() {
        // stop() nulls the engine so a later start() builds a fresh one; a repeated stop() does
        // nothing.
        if (zzbig != null) {
            zzbig.close();
            zzbig = null;
        }
    }
}
