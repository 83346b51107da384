package com.google.firebase.ml.vision.barcode.internal;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.firebase_ml.zzre;

/**
 * Stand-in for Firebase ML's barcode detector contract (no longer served): start, detect in a
 * wrapped frame, stop; zza is the base its implementations extend.
 */
public interface IBarcodeDetector {

    void start();

    IObjectWrapper zzb(IObjectWrapper wrappedImage, zzre options);

    void stop();

    abstract class zza implements IBarcodeDetector {
    }
}
