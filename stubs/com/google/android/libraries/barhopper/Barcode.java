package com.google.android.libraries.barhopper;

import android.graphics.Point;

/**
 * Stand-in for the bar hopper engine's barcode (not served): its text, ZXing format name and
 * corner points.
 */
public class Barcode {

    public final String rawValue;
    public final String format;
    public Point[] cornerPoints;

    public Barcode(String rawValue, String format, Point[] cornerPoints) {
        this.rawValue = rawValue;
        this.format = format;
        this.cornerPoints = cornerPoints;
    }
}
