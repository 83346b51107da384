package com.pelvera.android.script.runtimeobjects;

import android.content.Context;

import com.pelvera.interfaces.IXoneApp;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;

/**
 * Script object "fingerprintManager": fingerprint authentication. It stands in for a device
 * without a fingerprint reader: every call fails with UnsupportedOperationException.
 */
public class XOneFingerprintManager implements IRuntimeObject {

    private final Context appContext;

    public XOneFingerprintManager(Context context, IXoneApp appData) {
        this.appContext = context.getApplicationContext();
    }

    @Override
    public Object Invoke(String funcName, int nType, Object[] args) throws Exception {
        throw new UnsupportedOperationException(getName() + ": " + funcName + "(): no fingerprint hardware on this device");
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
        return "FingerprintManager";
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }
}
