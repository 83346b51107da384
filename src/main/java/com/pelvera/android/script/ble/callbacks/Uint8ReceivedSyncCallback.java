package com.pelvera.android.script.ble.callbacks;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import com.pelvera.android.blelibrary.core.callback.DataReceivedCallback;
import com.pelvera.android.blelibrary.core.data.Data;

public class Uint8ReceivedSyncCallback implements DataReceivedCallback {
    private int nValue;

    /**
     * Invoked when the data has been received.
     *
     * @param device bluetooth device that received the data
     * @param data   received data
     */
    @Override
    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
        // Reads only the first byte as unsigned (0 to 255). A null result becomes 0, so a returned
        // 0 can also mean no byte was present.
        Integer nValueA = data.getIntValue(Data.FORMAT_UINT8, 0);
        if (nValueA == null)
            nValue = 0;
        else
            nValue = nValueA;
    }

    public int getValue() {
        return nValue;
    }
}
