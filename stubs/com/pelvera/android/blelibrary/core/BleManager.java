/*
 * Stand-in for the BLE library the app bundles (a repackaged fork of Nordic Semiconductor's
 * Android-BLE-Library 2.x, not served by any registry under this package). This host has no
 * Bluetooth LE stack: every request fails as with Bluetooth switched off.
 */
package com.pelvera.android.blelibrary.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import com.pelvera.android.blelibrary.core.data.Data;

import java.util.HashMap;

/**
 * Connection to one Bluetooth LE device and the requests made on it. The subclass says through
 * its BleManagerGattCallback which services it needs and what to do once connected.
 */
public abstract class BleManager<E extends BleManagerCallbacks> {
    private static final String TAG = "BleManager";

    private final Context context;
    private BluetoothDevice bluetoothDevice;
    private E callbacks;
    private boolean bDebugMode;
    private final HashMap<BluetoothGattCharacteristic, ValueChangedCallback> mapNotificationCallbacks = new HashMap<>();

    public BleManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public void setGattCallbacks(E callbacks) {
        this.callbacks = callbacks;
    }

    protected abstract BleManagerGattCallback getGattCallback();

    public void setDebugMode(boolean bDebugMode) {
        this.bDebugMode = bDebugMode;
    }

    public void log(int priority, String message) {
        Log.println(priority, TAG, message);
    }

    protected void DebugLog(String message) {
        if (bDebugMode)
            log(Log.DEBUG, message);
    }

    public ConnectRequest connect(BluetoothDevice device) {
        bluetoothDevice = device;
        return new ConnectRequest(device);
    }

    public Request disconnect() {
        return new Request(bluetoothDevice);
    }

    protected ReadRequest readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return new ReadRequest(bluetoothDevice);
    }

    protected WriteRequest writeCharacteristic(BluetoothGattCharacteristic characteristic, Data data) {
        return new WriteRequest(bluetoothDevice, data);
    }

    public WriteRequest enableNotifications(BluetoothGattCharacteristic characteristic) {
        return new WriteRequest(bluetoothDevice, null);
    }

    public WriteRequest enableIndications(BluetoothGattCharacteristic characteristic) {
        return new WriteRequest(bluetoothDevice, null);
    }

    public ValueChangedCallback setNotificationCallback(BluetoothGattCharacteristic characteristic) {
        ValueChangedCallback callback = new ValueChangedCallback();
        mapNotificationCallbacks.put(characteristic, callback);
        return callback;
    }

    /**
     * What the subclass does with a connection: check the services of the device, set it up
     * once connected, and forget it when disconnected.
     */
    protected abstract class BleManagerGattCallback {
        protected abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

        protected void initialize() {
        }

        protected abstract void onDeviceDisconnected();
    }
}
