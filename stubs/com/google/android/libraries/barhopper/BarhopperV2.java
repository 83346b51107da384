/*
 * Decodes at most one barcode per image with ZXing's MultiFormatReader, with hints built from the
 * options' format flags. Call create before recognize, which throws once close has run. An image
 * without a barcode gives an empty array.
 */
package com.google.android.libraries.barhopper;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

/**
 * Stand-in for the bar hopper barcode engine (not served): decodes with ZXing (served), one
 * barcode per image, in the formats of the options.
 */
public class BarhopperV2 {

    private MultiFormatReader reader;

    public void create() {
        reader = new MultiFormatReader();
    }

    public Barcode[] recognize(Bitmap bitmap, RecognitionOptions options) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return recognize(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels), options);
    }

    public Barcode[] recognize(int nWidth, int nHeight, byte[] grayscale, RecognitionOptions options) {
        return recognize(new PlanarYUVLuminanceSource(grayscale, nWidth, nHeight, 0, 0, nWidth, nHeight, false), options);
    }

    private Barcode[] recognize(LuminanceSource source, RecognitionOptions options) {
        if (reader == null)
            throw new IllegalStateException("Barcode engine not created");
        reader.setHints(FirebaseVisionBarcodeDetector.getHints(options.getBarcodeFormats()));
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            ResultPoint[] found = result.getResultPoints();
            Point[] corners = new Point[found == null ? 0 : found.length];
            for (int i = 0; i < corners.length; i++)
                corners[i] = new Point((int) found[i].getX(), (int) found[i].getY());
            return new Barcode[]{new Barcode(result.getText(), result.getBarcodeFormat().name(), corners)};
        } catch (NotFoundException e) {
            return new Barcode[0];
        }
    }

    public void close() {
        reader = null;
    }
}
