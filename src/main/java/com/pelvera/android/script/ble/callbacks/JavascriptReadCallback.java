package com.pelvera.android.script.ble.callbacks;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import com.pelvera.android.blelibrary.core.callback.DataReceivedCallback;
import com.pelvera.android.blelibrary.core.data.Data;
import com.pelvera.android.javascript.XOneJavascript;

import org.mozilla.javascript.Function;

public class JavascriptReadCallback implements DataReceivedCallback {

    private final Function jsCallback;

    public JavascriptReadCallback(Function callback) {
        jsCallback = callback;
    }

    /**
     * Invoked when the data has been received.
     *
     * @param device bluetooth device that received the data
     * @param data   received data
     */
    @Override
    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
        // The whole value is decoded as a string from offset 0. A null is replaced with an empty
        // string so the script always gets a string; script exceptions are not caught here.
        String sValue = data.getStringValue(0);
        if (sValue == null)
            sValue = "";

        XOneJavascript.run(jsCallback, sValue);
    }

}
