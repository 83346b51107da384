package com.google.android.libraries.barhopper;

/**
 * Stand-in for the bar hopper engine's options (not served): the wanted barcode formats, as
 * FirebaseVisionBarcode format flags (0: all).
 */
public class RecognitionOptions {

    private int nBarcodeFormats;

    public void setBarcodeFormats(int nBarcodeFormats) {
        this.nBarcodeFormats = nBarcodeFormats;
    }

    int getBarcodeFormats() {
        return nBarcodeFormats;
    }
}
