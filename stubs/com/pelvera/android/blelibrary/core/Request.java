/*
 * Stand-in for the BLE library the app bundles (a repackaged fork of Nordic Semiconductor's
 * Android-BLE-Library 2.x, not served by any registry under this package). This host has no
 * Bluetooth LE stack: every request fails as with Bluetooth switched off.
 */
package com.pelvera.android.blelibrary.core;

import android.bluetooth.BluetoothDevice;

import com.pelvera.android.blelibrary.core.callback.FailCallback;
import com.pelvera.android.blelibrary.core.callback.SuccessCallback;
import com.pelvera.android.blelibrary.core.exception.BluetoothDisabledException;
import com.pelvera.android.blelibrary.core.exception.DeviceDisconnectedException;
import com.pelvera.android.blelibrary.core.exception.InvalidRequestException;
import com.pelvera.android.blelibrary.core.exception.RequestFailedException;

/**
 * One operation on the device. Without a Bluetooth LE stack it always fails: enqueue reports
 * REASON_BLUETOOTH_DISABLED to the fail callback, await throws BluetoothDisabledException.
 */
public class Request {
    protected final BluetoothDevice device;
    private SuccessCallback successCallback;
    private FailCallback failCallback;

    Request(BluetoothDevice device) {
        this.device = device;
    }

    public Request done(SuccessCallback callback) {
        successCallback = callback;
        return this;
    }

    public Request fail(FailCallback callback) {
        failCallback = callback;
        return this;
    }

    public void enqueue() {
        if (failCallback != null)
            failCallback.onRequestFailed(device, FailCallback.REASON_BLUETOOTH_DISABLED);
    }

    public void await() throws DeviceDisconnectedException, RequestFailedException, InvalidRequestException, BluetoothDisabledException {
        throw new BluetoothDisabledException();
    }
}
