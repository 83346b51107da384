/*
 * Stand-in for the BLE library the app bundles (a repackaged fork of Nordic Semiconductor's
 * Android-BLE-Library 2.x, not served by any registry under this package). This host has no
 * Bluetooth LE stack: every request fails as with Bluetooth switched off.
 */
package com.pelvera.android.blelibrary.core;

import android.bluetooth.BluetoothDevice;

import com.pelvera.android.blelibrary.core.callback.DataReceivedCallback;
import com.pelvera.android.blelibrary.core.exception.BluetoothDisabledException;
import com.pelvera.android.blelibrary.core.exception.DeviceDisconnectedException;
import com.pelvera.android.blelibrary.core.exception.InvalidRequestException;
import com.pelvera.android.blelibrary.core.exception.RequestFailedException;

public class ReadRequest extends Request {
    private DataReceivedCallback dataCallback;

    ReadRequest(BluetoothDevice device) {
        super(device);
    }

    public ReadRequest with(DataReceivedCallback callback) {
        dataCallback = callback;
        return this;
    }

    public void await(DataReceivedCallback callback) throws DeviceDisconnectedException, RequestFailedException, InvalidRequestException, BluetoothDisabledException {
        dataCallback = callback;
        await();
    }
}
