package com.pelvera.android.framework.receivers;

import com.pelvera.android.utils.Utils;

/**
 * Built-in barcode scanner of the SNOPOW M9_LTE, reached through its serial port: mainEntry opens
 * the port when it starts on that device and closes it when it ends, and XoneBarcodeManager asks
 * it for a scan. The vendor's serial port library is not part of this build, so it stands in for
 * a device whose port cannot be opened: the port stays closed and a scan request is only logged.
 */
public class HardwareBarcodeScannerReceiver {

    private static final String TAG = "XoneAndroidFramework";

    private static boolean bSnopowComPortOpen;

    public static synchronized void openSnopowComPort() {
        Utils.DebugLog(TAG, "HardwareBarcodeScannerReceiver: SNOPOW serial port library not available, port not opened");
        bSnopowComPortOpen = false;
    }

    public static synchronized void closeSnopowComPort() {
        bSnopowComPortOpen = false;
    }

    public static synchronized void requestSnopowScan(String sMode, Object args) {
        if (!bSnopowComPortOpen)
            Utils.DebugLog(TAG, "HardwareBarcodeScannerReceiver: scan request (" + sMode + ") ignored, SNOPOW serial port is not open");
    }
}
