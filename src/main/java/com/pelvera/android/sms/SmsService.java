package com.pelvera.android.sms;

import android.content.Context;

import com.pelvera.interfaces.IXoneApp;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;

/**
 * Script object "smsService": sending and receiving SMS. Telephony is a device feature this
 * build does not drive, so it stands in for a device without SMS: every call fails with
 * UnsupportedOperationException.
 */
public class SmsService implements IRuntimeObject {

    private final Context appContext;

    public SmsService(Context context, IXoneApp appData) {
        this.appContext = context.getApplicationContext();
    }

    @Override
    public Object Invoke(String funcName, int nType, Object[] args) throws Exception {
        throw new UnsupportedOperationException(getName() + ": " + funcName + "(): SMS is not available on this device");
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
        return "SmsService";
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }
}
