package com.google.firebase.ml.vision.barcode.internal;

/**
 * Stand-in for Firebase ML's detector options parcel (no longer served): the wanted barcode
 * formats.
 */
public class BarcodeDetectorOptionsParcel {

    public final int zzbis;

    public BarcodeDetectorOptionsParcel(int nBarcodeFormats) {
        this.zzbis = nBarcodeFormats;
    }
}
