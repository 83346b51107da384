package com.pelvera.android.framework.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvera.android.utils.Utils;

/**
 * Live's lock of the framework during a secure provisioning (LiveUtils.lockFramework and
 * unlockFramework): stores the broadcast's "locked" in the preferences that mainEntry and the
 * replicator read it from.
 */
public class SecureProvisioningLockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.getApplicationContext()
                .getSharedPreferences(Utils.ACTION_SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("locked", intent.getBooleanExtra("locked", false))
                .commit();
    }
}
