package com.google.android.gms.internal.firebase_ml;

import android.graphics.Matrix;

/**
 * Stand-in for Firebase ML's internal frame options (no longer served): the size of a grayscale
 * frame, its rotation in quarter turns and the transform from frame to image coordinates.
 */
public class zzre {

    public final int width;
    public final int height;
    public final int rotation;
    private final Matrix coordinateTransform;

    public zzre(int width, int height, int rotation, Matrix coordinateTransform) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.coordinateTransform = coordinateTransform;
    }

    public Matrix zzpw() {
        return coordinateTransform;
    }
}
