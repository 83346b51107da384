/*
 * Adds devices found during a Bluetooth scan to the adapter of a weakly held
 * BluetoothDeviceSelector, skipping any device whose address already appears in the list. Only
 * ACTION_FOUND is acted on. Any other action, a missing or destroyed selector, or a missing
 * adapter ends onReceive with no change. After a new device is added, notifyDataSetChanged
 * refreshes the list.
 */
package com.pelvera.android.script.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pelvera.android.script.activities.BluetoothDeviceSelector;
import com.pelvera.android.script.adapters.BluetoothListViewAdapter;

import java.lang.ref.WeakReference;

public class ScriptBluetoothDiscoveryReceiver extends BroadcastReceiver {
    private final WeakReference<BluetoothDeviceSelector> weakReferenceActivity;

    public ScriptBluetoothDiscoveryReceiver(BluetoothDeviceSelector xoneBluetoothDeviceSelector) {
        super();

        weakReferenceActivity = new WeakReference<>(xoneBluetoothDeviceSelector);
    }

    private BluetoothDeviceSelector getActivity() {
        final BluetoothDeviceSelector xoneAndroidActivity = weakReferenceActivity.get();

        if (xoneAndroidActivity == null)
            return null;

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) &&
                xoneAndroidActivity.isDestroyed()) {
            return null;
        }

        return xoneAndroidActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final BluetoothDeviceSelector xoneBluetoothDeviceSelector = getActivity();

        if (xoneBluetoothDeviceSelector == null)
            return;

        final BluetoothListViewAdapter adapter = xoneBluetoothDeviceSelector.getAdapter();

        if (adapter == null)
            return;

        String action = intent.getAction();

        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (bluetoothDevice == null)
                return;

            String sNewDeviceAddress = bluetoothDevice.getAddress();

            // A null address becomes a single space so compareTo below gets a non-null argument;
            // it then matches only a listed item whose address is also a single space.
            if (sNewDeviceAddress == null)
                sNewDeviceAddress = " ";

            int currentCount = adapter.getItemCount();

            boolean bAdd = true;
            // Linear search over the current items: with three listed devices and the new address
            // equal to the second, the loop stops at i = 1, bAdd stays false and nothing is added.
            for (int i = 0; i < currentCount; i++) {
                if (adapter.getItem(i).getAddress().compareTo(sNewDeviceAddress) == 0) {
                    bAdd = false;
                    break;
                }
            }

            // The list is refreshed only when a device was actually added.
            if (bAdd) {
                adapter.addDevice(bluetoothDevice);
                adapter.notifyDataSetChanged();
            }
        }

    }
}
