package com.pelvera.android.script.runtimeobjects;

import android.content.Context;

import com.pelvera.interfaces.IXoneApp;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;

/**
 * Script object "WifiManager": Wi-Fi scan and connection. It stands in for a device without
 * Wi-Fi: every call fails with UnsupportedOperationException.
 */
public class XOneWifiManager implements IRuntimeObject {

    private final Context appContext;

    public XOneWifiManager(Context context, IXoneApp appData) {
        this.appContext = context.getApplicationContext();
    }

    @Override
    public Object Invoke(String funcName, int nType, Object[] args) throws Exception {
        throw new UnsupportedOperationException(getName() + ": " + funcName + "(): Wi-Fi is not available on this device");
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
        return "WifiManager";
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }
}
