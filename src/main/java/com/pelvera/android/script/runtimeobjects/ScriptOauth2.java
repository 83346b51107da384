package com.pelvera.android.script.runtimeobjects;

import android.content.Context;

import com.pelvera.interfaces.IXoneApp;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;

/**
 * Script object "OAuth2": sign-in against an OAuth2 provider. Sign-in services are not reached
 * from this build, so it stands in for a provider that signs nobody in: every call fails with
 * UnsupportedOperationException.
 */
public class ScriptOauth2 implements IRuntimeObject {

    private final Context appContext;

    public ScriptOauth2(Context context, IXoneApp appData) {
        this.appContext = context.getApplicationContext();
    }

    @Override
    public Object Invoke(String funcName, int nType, Object[] args) throws Exception {
        throw new UnsupportedOperationException(getName() + ": " + funcName + "(): OAuth2 sign-in is not available");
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
        return "OAuth2";
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }
}
