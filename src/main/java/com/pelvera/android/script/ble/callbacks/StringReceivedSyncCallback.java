/*
 * Keeps the string decoded from offset 0 of the received data so a blocking read can fetch it with
 * getValue after await returns; getValue is null until data arrives.
 */
package com.pelvera.android.script.ble.callbacks;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import com.pelvera.android.blelibrary.core.callback.DataReceivedCallback;
import com.pelvera.android.blelibrary.core.data.Data;

public class StringReceivedSyncCallback implements DataReceivedCallback {
    private String sValue;

    @Override
    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
        sValue = data.getStringValue(0);
    }

    public String getValue() {
        return sValue;
    }
}
