/*
 * Wraps the system WifiManager for scripts: isEnabled and setEnabled read and switch the radio,
 * and startScan runs an asynchronous scan. startScan registers a one-shot BroadcastReceiver for
 * SCAN_RESULTS_AVAILABLE_ACTION before it asks for the scan, so the broadcast cannot arrive before
 * anyone is listening. When the broadcast comes, the receiver removes itself and hands the results
 * to a WifiScanCallbackThread, together with the script function and the script's self.
 * getWifiManager and getSelfObject are package-level helpers that XOneWifiConfiguration and
 * XOneFingerprintManager also call.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.threads.WifiScanCallbackThread;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;

import xone.utils.StringUtils;

/**
 * Script object "WifiManager": Wi-Fi state and scan. startScan(callback) asks WifiManager for a
 * scan and, when the results arrive, calls the script back (WifiScanCallbackThread) with an array
 * of WifiConfiguration objects, one for each network found.
 */
public class XOneWifiManager extends BaseRuntimeObject
{
	private final IXoneApp appData;

	public XOneWifiManager(Context context, IXoneApp appData)
	{
		super(context, "WifiManager");
		this.appData = appData;
	}

	@Override
	protected BaseRuntimeObject newInstance()
	{
		return new XOneWifiManager(context, appData);
	}

	/**
	 * Throws instead of returning null, so callers never need a null check.
	 */
	static WifiManager getWifiManager(Context context)
	{
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null)
			throw new UnsupportedOperationException("Wi-Fi is not available on this device");
		return wifiManager;
	}

	@ScriptAllowed
	public boolean isEnabled()
	{
		return getWifiManager(context).isWifiEnabled();
	}

	@ScriptAllowed
	public boolean setEnabled(Object... args)
	{
		Utils.CheckIncorrectParamCount("SetEnabled", args, 1);
		// ParseBoolValue defaults to false, so an argument that does not parse asks to turn Wi-Fi
		// off; the answer is whatever setWifiEnabled returns.
		return getWifiManager(context).setWifiEnabled(StringUtils.ParseBoolValue(args[0], false));
	}

	/**
	 * startScan(callback): the callback gets the networks of the scan as an array.
	 */
	@ScriptAllowed
	public XOneWifiManager startScan(Object... args)
	{
		Utils.CheckNullParameters("StartScan", args);
		Utils.CheckIncorrectParamCount("StartScan", args, 1);
		// Checked before the cast so that a wrong argument gets a clear message.
		if (!(args[0] instanceof Function))
			throw new IllegalArgumentException("StartScan(): the callback must be a function");
		final Function jsCallback = (Function) args[0];
		final WifiManager wifiManager = getWifiManager(context);
		// With Wi-Fi off, a results broadcast may never come, so the call fails at once rather
		// than leaving a receiver waiting.
		if (!wifiManager.isWifiEnabled())
			throw new IllegalStateException("StartScan(): Wi-Fi is disabled");

		// Self is captured now, while the calling script is running; by the time the broadcast
		// arrives, the global self may have changed.
		final IXoneObject selfObject = getSelfObject();
		BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context ctx, Intent intent)
			{
				// The receiver removes itself first so it answers a single broadcast; later scans
				// do not call the script again.
				context.unregisterReceiver(this);
				new WifiScanCallbackThread(context, appData, wifiManager, jsCallback, selfObject).start();
			}
		};
		context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// If the scan is refused, the receiver is removed so it cannot fire on the results of some
		// other scan.
		if (!wifiManager.startScan())
		{
			context.unregisterReceiver(receiver);
			throw new IllegalStateException("StartScan(): the scan could not be started");
		}
		return this;
	}

	/**
	 * The "self" of the running script, for the callback to run with.
	 */
	static IXoneObject getSelfObject()
	{
		Scriptable scope = XOneJavascript.getGlobalScope();
		// A missing property gives Rhino's NOT_FOUND marker, which is neither a Wrapper nor an
		// IXoneObject, so the method returns null.
		Object value = scope == null ? null : scope.get("self", scope);
		// Rhino wraps Java objects it passes to scripts; unwrap gives back the Java object.
		if (value instanceof Wrapper)
			value = ((Wrapper) value).unwrap();
		return value instanceof IXoneObject ? (IXoneObject) value : null;
	}
}
