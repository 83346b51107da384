/*
 * Stand-in for the BLE library the app bundles (a repackaged fork of Nordic Semiconductor's
 * Android-BLE-Library 2.x, not served by any registry under this package). This host has no
 * Bluetooth LE stack: every request fails as with Bluetooth switched off.
 */
package com.pelvera.android.blelibrary.core;

import com.pelvera.android.blelibrary.core.callback.DataReceivedCallback;

/**
 * Where the notifications of a characteristic go; none arrive without a Bluetooth LE stack.
 */
public class ValueChangedCallback {
    private DataReceivedCallback dataCallback;

    public ValueChangedCallback with(DataReceivedCallback callback) {
        dataCallback = callback;
        return this;
    }
}
