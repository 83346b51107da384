package com.pelvera.android.script.runtimeobjects;

import android.content.Context;

import com.pelvera.interfaces.IXoneApp;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;

/**
 * Script object "BluetoothSerialPort" / "bluetoothSerial": a classic Bluetooth (RFCOMM) serial
 * port. It stands in for a device without Bluetooth: every call fails with
 * UnsupportedOperationException.
 */
public class BluetoothSerialPort implements IRuntimeObject {

    private final Context appContext;

    public BluetoothSerialPort(Context context, IXoneApp appData) {
        this.appContext = context.getApplicationContext();
    }

    @Override
    public Object Invoke(String funcName, int nType, Object[] args) throws Exception {
        throw new UnsupportedOperationException(getName() + ": " + funcName + "(): Bluetooth is not available on this device");
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String funcName) {
        return null;
    }

    @Override
    public Object GetPropertyManager(String funcName, Object[] args) {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public String getName() {
        return "BluetoothSerialPort";
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }
}
