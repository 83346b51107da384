package com.google.firebase.ml.vision.barcode;

import com.google.android.libraries.barhopper.Barcode;

/**
 * Stand-in for Firebase ML's internal barcode holder (no longer served): a barcode the engine
 * found.
 */
public class zza {

    private final Barcode barcode;

    public zza(Barcode barcode) {
        this.barcode = barcode;
    }

    public Barcode getBarcode() {
        return barcode;
    }
}
