/*
 * Stand-in for the BLE library the app bundles (a repackaged fork of Nordic Semiconductor's
 * Android-BLE-Library 2.x, not served by any registry under this package). This host has no
 * Bluetooth LE stack: every request fails as with Bluetooth switched off.
 */
package com.pelvera.android.blelibrary.core;

import android.bluetooth.BluetoothDevice;

import com.pelvera.android.blelibrary.core.callback.FailCallback;
import com.pelvera.android.blelibrary.core.callback.SuccessCallback;

public class ConnectRequest extends Request {
    private long lTimeout;

    ConnectRequest(BluetoothDevice device) {
        super(device);
    }

    public ConnectRequest timeout(long lTimeout) {
        this.lTimeout = lTimeout;
        return this;
    }

    @Override
    public ConnectRequest done(SuccessCallback callback) {
        super.done(callback);
        return this;
    }

    @Override
    public ConnectRequest fail(FailCallback callback) {
        super.fail(callback);
        return this;
    }
}
