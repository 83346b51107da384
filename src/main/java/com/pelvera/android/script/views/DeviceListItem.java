package com.pelvera.android.script.views;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of the Bluetooth device picker: the device's name over its address. The adapter binds
 * the device with setBluetoothDevice and reads it back on a tap.
 */
public class DeviceListItem extends LinearLayout {

    private final TextView vName;
    private final TextView vAddress;
    private BluetoothDevice bluetoothDevice;

    public DeviceListItem(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        int nPadding = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(nPadding, nPadding, nPadding, nPadding);
        setClickable(true);
        vName = new TextView(context);
        vName.setTextSize(18);
        vAddress = new TextView(context);
        addView(vName);
        addView(vAddress);
    }

    public TextView getName() {
        return vName;
    }

    public TextView getAddress() {
        return vAddress;
    }

    public void setBluetoothDevice(BluetoothDevice device) {
        bluetoothDevice = device;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
