/*
 * Reacts to connectivity-change broadcasts by starting the Live service through LiveUtils once a
 * network is up. Intents are dropped, in order, when null, when they have no action or a different
 * action, when they carry no or empty extras, or when no Wi-Fi, mobile or Ethernet network is
 * active.
 */
package com.pelvera.live.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvera.live.tools.LiveUtils;

public class ConnectivityMonitor extends BroadcastReceiver
{
    public ConnectivityMonitor()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Um intent null não nos interessa!
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (TextUtils.isEmpty(action)) {
            return;
        }

        // Listener que lida com CONNECTIVITY_CHANGE!
        if (action.compareTo(ConnectivityManager.CONNECTIVITY_ACTION) != 0) {
            return;
        }

        Bundle bundle = intent.getExtras();

        if (bundle == null) {
            return;
        }

        if (bundle.size() == 0) {
            return;
        }

        if (!isConnected(context)) {
            return;
        }

        LiveUtils.runLiveService(context.getApplicationContext(), false, "ConnectivityMonitor");
    }

    /**
     * Treats the device as connected only when an active network exists and its type is Wi-Fi,
     * mobile or Ethernet; any other active type returns false.
     */
    private static boolean isConnected(Context context)
    {
        NetworkInfo networkInfo = LiveUtils.getConnectivityManager(context).getActiveNetworkInfo();

        return ((networkInfo != null) && ((networkInfo.getType() == ConnectivityManager.TYPE_WIFI) || (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) || (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)));
    }
}
