package com.pelvera.android.framework.listeners;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.pelvera.android.framework.xoneApp;

/**
 * Process-wide listener of the phone's service state, created when the application starts. It
 * keeps the last state reported, which xoneApp.isMobileNetworkAvailable reads. Without telephony
 * the state stays null.
 */
public class XOnePhoneServiceListener extends PhoneStateListener {

    private static XOnePhoneServiceListener instance;

    private volatile ServiceState serviceState;

    private XOnePhoneServiceListener() {
        super();
    }

    /**
     * Creates the listener and registers it on the first call (from the main thread, as
     * xoneApp.onCreate does).
     */
    public static synchronized XOnePhoneServiceListener getInstance() {
        if (instance == null) {
            instance = new XOnePhoneServiceListener();
            try {
                Object tm = xoneApp.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                if (tm instanceof TelephonyManager)
                    ((TelephonyManager) tm).listen(instance, PhoneStateListener.LISTEN_SERVICE_STATE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    @Override
    public void onServiceStateChanged(ServiceState state) {
        serviceState = state;
    }

    public ServiceState getServiceState() {
        return serviceState;
    }
}
