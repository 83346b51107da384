package com.pelvera.android.framework.features;

import android.content.Context;

/**
 * Process-wide manager of the built-in barcode scanner of Honeywell devices, created when the
 * application starts. The vendor's scanner library is not part of this build, so it stands in
 * for a device without such a scanner: it holds the application context and connects to nothing
 * (xoneApp.isHoneywellScannerEnabled stays false).
 */
public class HoneywellScannerManager {

    private static HoneywellScannerManager instance;

    private final Context appContext;

    private HoneywellScannerManager(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized HoneywellScannerManager getInstance(Context context) {
        if (instance == null)
            instance = new HoneywellScannerManager(context);
        return instance;
    }
}
