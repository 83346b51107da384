/*
 * Feeds Bluetooth discovery broadcasts into the device list of a BluetoothDeviceSelector that is
 * held only weakly, so this receiver does not keep a closed selector alive. onReceive filters the
 * action and drops the event when the selector is gone, destroyed or has no adapter. When a scan
 * finishes, it starts discovery again; otherwise it adds the device carried in the intent to the
 * adapter.
 */
package com.pelvera.android.script.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.script.activities.BluetoothDeviceSelector;
import com.pelvera.android.script.adapters.BluetoothListViewAdapter;

import java.lang.ref.WeakReference;

public class BluetoothDiscovery extends BroadcastReceiver {
	private final WeakReference<BluetoothDeviceSelector> weakReferenceActivity;

	public BluetoothDiscovery(BluetoothDeviceSelector xoneBluetoothDeviceSelector) {
		super();

		weakReferenceActivity = new WeakReference<>(xoneBluetoothDeviceSelector);
	}

	private BluetoothDeviceSelector getActivity() {
		final BluetoothDeviceSelector xoneAndroidActivity = weakReferenceActivity.get();

		if (xoneAndroidActivity == null)
			return null;

		// isDestroyed exists only from API 17, so on older versions any non-null referent is
		// treated as usable.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) &&
				xoneAndroidActivity.isDestroyed()) {
			return null;
		}

		return xoneAndroidActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (!isBluetoothBroadcast(action))
			return;

		final BluetoothDeviceSelector xoneBluetoothDeviceSelector = getActivity();

		if (xoneBluetoothDeviceSelector == null)
			return;

		final BluetoothListViewAdapter adapter = xoneBluetoothDeviceSelector.getAdapter();

		if (adapter == null)
			return;

		// A finished scan carries no device, so it only restarts discovery, which keeps devices
		// being reported while the selector is alive.
		if (!TextUtils.isEmpty(action) &&
			(action.compareTo(BluetoothAdapter.ACTION_DISCOVERY_FINISHED) == 0)) {
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			if (bluetoothAdapter != null) {
				bluetoothAdapter.startDiscovery();
			}

			return;
		}

		// FOUND, CLASS_CHANGED and NAME_CHANGED all reach this point, so one device may be passed
		// to addDevice several times.
		BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

		if (bluetoothDevice == null)
			return;

		adapter.addDevice(bluetoothDevice);
	}

	/**
	 * Null or empty actions are rejected first because a switch on a null String throws
	 * NullPointerException.
	 */
	private boolean isBluetoothBroadcast(String action) {
		if (TextUtils.isEmpty(action))
			return false;

		switch (action) {
			case BluetoothDevice.ACTION_FOUND:
			case BluetoothDevice.ACTION_CLASS_CHANGED:
			case BluetoothDevice.ACTION_NAME_CHANGED:
			case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
				return true;
		}

		return false;
	}
}
