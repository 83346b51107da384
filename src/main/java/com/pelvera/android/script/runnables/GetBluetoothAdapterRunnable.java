/*
 * Reads the default Bluetooth adapter when run and stores it as the result, which is null on
 * devices without Bluetooth.
 */
package com.pelvera.android.script.runnables;

import android.bluetooth.BluetoothAdapter;

import com.pelvera.android.threading.RunnableWithException;

public class GetBluetoothAdapterRunnable extends RunnableWithException<BluetoothAdapter> {
    @Override
    public void run() {
        setResult(BluetoothAdapter.getDefaultAdapter());
    }
}
