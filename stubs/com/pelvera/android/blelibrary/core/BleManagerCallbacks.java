/*
 * Stand-in for the BLE library the app bundles (a repackaged fork of Nordic Semiconductor's
 * Android-BLE-Library 2.x, not served by any registry under this package). This host has no
 * Bluetooth LE stack: every request fails as with Bluetooth switched off.
 */
package com.pelvera.android.blelibrary.core;

import android.bluetooth.BluetoothDevice;

public interface BleManagerCallbacks {
    void onDeviceConnecting(BluetoothDevice device);

    void onDeviceConnected(BluetoothDevice device);

    void onDeviceDisconnecting(BluetoothDevice device);

    void onDeviceDisconnected(BluetoothDevice device);

    void onLinkLossOccurred(BluetoothDevice device);

    void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound);

    void onDeviceReady(BluetoothDevice device);

    void onBondingRequired(BluetoothDevice device);

    void onBonded(BluetoothDevice device);

    void onBondingFailed(BluetoothDevice device);

    void onError(BluetoothDevice device, String message, int errorCode);

    void onDeviceNotSupported(BluetoothDevice device);

    void onBatteryValueReceived(BluetoothDevice device, int value);

    boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device);
}
