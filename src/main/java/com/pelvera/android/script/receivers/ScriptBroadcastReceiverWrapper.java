/*
 * Passes a broadcast's extras to script code. When a script function was given, a
 * ScriptBroadcastReceiverThread is started with it and the wrapped extras. Without one,
 * runAppIfDead either launches the app's launch activity carrying the extras, or, when the
 * application already has data, starts the thread with a null function.
 */
package com.pelvera.android.script.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.script.threads.ScriptBroadcastReceiverThread;
import com.pelvera.interfaces.IXoneAndroidApp;

import org.mozilla.javascript.Function;

public class ScriptBroadcastReceiverWrapper extends BroadcastReceiver {
	private Function jsOnReceive = null;
	
	/**
	 * With this constructor jsOnReceive stays null, so every broadcast goes through runAppIfDead.
	 */
	public ScriptBroadcastReceiverWrapper() {
		super();
	}

	public ScriptBroadcastReceiverWrapper(Function jsOnReceive) {
		super();
        this.jsOnReceive = jsOnReceive;
	}
	
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		ScriptBundleWrapper bundleWrapper = new ScriptBundleWrapper(bundle);
		
		if(jsOnReceive != null) {
		    ScriptBroadcastReceiverThread applicationThread = new ScriptBroadcastReceiverThread(context, jsOnReceive, bundleWrapper);
		    applicationThread.start();
		}
		else {
			runAppIfDead(context, bundle);
		}
	}

	private static void runAppIfDead(Context context, Bundle bundle)
	{
		// The application context must implement IXoneAndroidApp or this cast throws
		// ClassCastException; a null appData selects the relaunch branch.
		IXoneAndroidApp xoneAndroidApp = (IXoneAndroidApp)context.getApplicationContext();
		boolean bAppExists = (xoneAndroidApp.appData() != null);

		if(!bAppExists) {
			Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

			if(i == null) {
				return;
			}

			// NEW_TASK is required to start an activity from a receiver's context, and CLEAR_TASK
			// replaces any existing task; the extras pass two flags and the original bundle to the
			// launched activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.putExtra("executeOnRecovery", false);
			i.putExtra("executeOnMessage", true);
			i.putExtra("intentBundle", bundle);
			context.startActivity(i);
		}
		else
		{
			ScriptBundleWrapper bundleWrapper = new ScriptBundleWrapper(bundle);
			ScriptBroadcastReceiverThread applicationThread = new ScriptBroadcastReceiverThread(context, null, bundleWrapper);
			applicationThread.start();
		}
	}
}
