package com.pelvera.android.script.runtimeobjects;

import android.content.Context;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;

/**
 * Script object "paymentManager": card payments. Payment services are not reached from this
 * build, so it stands in for one that takes no payment: every call fails with
 * UnsupportedOperationException and nothing is ever paid.
 */
public class PaymentManager implements IRuntimeObject {

    private final Context appContext;

    public PaymentManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    @Override
    public Object Invoke(String funcName, int nType, Object[] args) throws Exception {
        throw new UnsupportedOperationException(getName() + ": " + funcName + "(): payments are not available");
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
        return "PaymentManager";
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }
}
