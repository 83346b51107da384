/*
 * Forwards every broadcast it receives, unfiltered, to the Live service's in-process local channel
 * as a "doPackageAdded" command carrying the original intent, the same message
 * PackageInstallationStatusReceiver sends for added packages.
 */
package com.pelvera.live.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SilentAppInstallerReceiver extends BroadcastReceiver
{
    public SilentAppInstallerReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        Intent liveIntent = new Intent("com.pelvera.live.services.MESSAGE_ACTION");

        liveIntent.putExtra("command", "doPackageAdded");
        liveIntent.putExtra("intent", intent);

        localBroadcastManager.sendBroadcast(liveIntent);
    }
}
