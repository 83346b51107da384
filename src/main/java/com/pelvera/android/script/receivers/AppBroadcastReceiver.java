/*
 * Wraps each broadcast's extras in a ScriptBundleWrapper and starts a new
 * ScriptBroadcastReceiverThread with the stored script function, so onReceive returns without
 * waiting for the script. The bLocal flag is only stored and read back through isLocal.
 */
package com.pelvera.android.script.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.script.threads.ScriptBroadcastReceiverThread;

import org.mozilla.javascript.Function;

import xone.utils.IntentUtils;

public class AppBroadcastReceiver extends BroadcastReceiver {
	
	private final Function jsCallback;
	private final boolean bLocal;

	public AppBroadcastReceiver(Function jsCallback, boolean bLocal) {
        this.jsCallback = jsCallback;
        this.bLocal = bLocal;
	}
	
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = IntentUtils.SafeGetExtras(intent);
		ScriptBundleWrapper bundleWrapper = new ScriptBundleWrapper(bundle);
	    ScriptBroadcastReceiverThread applicationThread = new ScriptBroadcastReceiverThread(context, jsCallback, bundleWrapper);
	    // Each broadcast gets its own thread; nothing joins or tracks it after start.
	    applicationThread.start();
	}

	public boolean isLocal() {
		return bLocal;
	}
}
