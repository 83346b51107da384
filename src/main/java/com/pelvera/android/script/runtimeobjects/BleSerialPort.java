/*
 * Exposes a Bluetooth Low Energy serial link to Rhino script. Script can scan for devices through
 * the adapter's LE scan callback, connect by MAC address via BleTelitManager, write strings or
 * bytes, read values, and subscribe to characteristic notifications. Annotated methods are
 * collected once per class load and registered on each instance as JavaScript properties that
 * forward through RuntimeObjectTools.invokeJsMethod. A scan result passes from onLeScan to the
 * script callback stored by startLeScan. That callback runs with global self temporarily replaced
 * by the object captured when the scan started. The VBScript entry points of IRuntimeObject all
 * throw, so only JavaScript can use this object.
 */
package com.pelvera.android.script.runtimeobjects;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.blelibrary.core.ConnectRequest;
import com.pelvera.android.blelibrary.core.exception.BluetoothDisabledException;
import com.pelvera.android.blelibrary.core.exception.DeviceDisconnectedException;
import com.pelvera.android.blelibrary.core.exception.InvalidRequestException;
import com.pelvera.android.blelibrary.core.exception.RequestFailedException;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.script.ble.BleTelitManager;
import com.pelvera.android.script.ble.callbacks.JavascriptOnConnectedCallback;
import com.pelvera.android.script.ble.callbacks.JavascriptOnErrorCallback;
import com.pelvera.android.script.ble.callbacks.JavascriptReadCallback;
import com.pelvera.android.script.runnables.GetBluetoothAdapterRunnable;
import com.pelvera.android.script.threads.ScanTimeoutThread;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class BleSerialPort extends BaseFunction implements IRuntimeObject, BluetoothAdapter.LeScanCallback {
	private static final String TAG = "BleSerialPort";
	/**
	 * Used by connect when the script supplies no timeout; it is passed unchanged to
	 * ConnectRequest.timeout.
	 */
	private static final long DEFAULT_CONNECT_TIMEOUT = 10000L;
    private static final ArrayList<Method> lstScriptAllowedMethods;
    private final BleTelitManager bleTelitManager;
    private final BluetoothAdapter btAdapter;
    private final IXoneApp appData;
	private final Context context;
	/**
	 * Set by each startLeScan and read by onLeScan; while it is null, scan results are ignored.
	 */
	private Function jsScanCallback;
	/**
	 * Captured from global self when a scan starts, and installed as self while the scan callback
	 * runs.
	 */
	private IXoneObject selfObject;
    /**
     * Starts as true; setDebugMode updates both this flag and the manager's flag.
     */
    private boolean bDebugMode;

    static {
        lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(BleSerialPort.class, ScriptAllowed.class);
    }

    /**
     * Script construction produces a new instance, which looks up the adapter again and creates
     * its own manager.
     */
    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new BleSerialPort(this.context, this.appData);
    }
	
	public BleSerialPort(Context context, IXoneApp appData) {
		super();

		// The API 18 check comes first, so on older devices no adapter lookup or manager creation
		// happens.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			throw new UnsupportedOperationException(
					"BleSerialPort is not available on API levels below 18 (Android 4.3)"
			);
		}
		
		this.context = context.getApplicationContext();
		this.appData = appData;
		this.bDebugMode = true;
		this.btAdapter = getNewBluetoothAdapter();

        this.bleTelitManager = new BleTelitManager(this.context);
        this.bleTelitManager.setDebugMode(this.bDebugMode);

		addJavascriptFunctions();
	}

	public BluetoothAdapter getBluetoothAdapter() { return btAdapter; }
	
	/**
	 * Off the UI thread the lookup is posted to the UI thread and awaited, and any failure is
	 * wrapped in RuntimeException; a null adapter becomes UnsupportedOperationException, so
	 * callers never receive null.
	 */
	public static BluetoothAdapter getNewBluetoothAdapter() {
		BluetoothAdapter result = null;

		if (Utils.isUiThread()) {
	    	result = BluetoothAdapter.getDefaultAdapter();
		} else {
			try {
				//If we're running on a secondary thread, get the adapter on the UI thread and wait for it
				result = Utils.runOnUiThreadAndWait(new GetBluetoothAdapterRunnable());
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
        }
        
		if (result == null) {
			throw new UnsupportedOperationException("Bluetooth adapter not found");
		}
		
		return result;
	}

    private void addJavascriptFunctions() {
        if(lstScriptAllowedMethods.size() <= 0){
            return;
        }

        for(final Method method : lstScriptAllowedMethods){
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {

                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(BleSerialPort.this, method, args);
                }
            });
        }
    }
    
	/**
	 * Returns null when global self is absent or is not an IXoneObject.
	 */
	private IXoneObject getSelfObject() {
		final ScriptableObject globalScope = XOneJavascript.getGlobalScope();
	    final Object javascriptObject = globalScope.get("self");
	    
	    if (IXoneObject.class.isInstance(javascriptObject)) {
	    	return (IXoneObject) javascriptObject;
	    }
	    
	    return null;
	}

    /**
     * A null callback is a no-op. Without a global scope the callback runs with self left as it
     * is. Otherwise self is saved, replaced by selfObject (which may be null), and restored in
     * finally, so even a callback that throws leaves the caller's self intact.
     */
    public void invokeCallback(Function callback, Object ... fArgs) {
        if (callback == null) {
            return;
        }

        final ScriptableObject globalScope = XOneJavascript.getGlobalScope();

        if (globalScope == null) {
            XOneJavascript.run(callback, fArgs);
            return;
        }

        //Avoid messing up with an existing global.self reference
        final Object globalSelfRef = ScriptableObject.getProperty(globalScope, "self");

        //Reference ourselves
        ScriptableObject.putProperty(globalScope, "self", this.selfObject);

        try {
            XOneJavascript.run(callback, fArgs);
        } finally {
            //Restore the previous global.self reference
            ScriptableObject.putProperty(globalScope, "self", globalSelfRef);
        }
    }

    private IXoneAndroidApp getApp() {
        return (IXoneAndroidApp) this.context.getApplicationContext();
    }

    /**
     * A destroyed activity is treated like none, which makes handleError fall back to printing the
     * stack trace.
     */
    private IXoneActivity getLastEditView() {
        final IXoneActivity lastEditView = (IXoneActivity) getApp()
                .getLastEditView();

        if (lastEditView != null && !lastEditView.isDestroyedCompat()) {
            return lastEditView;
        }

        return null;
    }

    public void handleError(final Throwable error) {
        if (null == error) {
            return;
        }

        final IXoneActivity activity = getLastEditView();

        if (activity == null) {
            error.printStackTrace();
            return;
        }

        activity.handleError(error);
    }
    
	public Context getContext() {
		return context;
	}
		
	/**
	 * Nothing is logged when the message is empty or debug mode is off.
	 */
	private void DebugLog(CharSequence message) {
		if (TextUtils.isEmpty(message)) {
			return;
		}
		
		if (!isDebugMode()) {
			return;
		}
		
		Utils.DebugLog(TAG, message);
	}

	@Override
	public String getDefaultMethod() {
		return "";
	}

	@Override
	public String getName() {
		return TAG;
	}

	/**
	 * A refused enable request throws at once. Otherwise the loop polls every 500 ms,
	 * re-requesting enable, with no time limit until the adapter reports enabled; an interrupt
	 * ends the wait with InterruptedException.
	 */
	private void enableBluetooth(final String methodName) throws InterruptedException {
		if (!btAdapter.isEnabled()) {
			DebugLog("Bluetooth is not enabled. Trying to enable it now");
			
			if (!btAdapter.enable()) {
				throw new IllegalStateException(
						methodName + "(): Cannot enable bluetooth adapter"
				);				
			}
		}
		
		while(!btAdapter.isEnabled()) {
			DebugLog("Sleeping for 500 ms until adapter is enabled");

			Thread.sleep(500L);
			btAdapter.enable();
		}
	}

	public boolean isDebugMode() {
		return this.bDebugMode;
	}

	@Override
	public IRuntimeScope getScope() {
		throw new UnsupportedOperationException(
				"BleSerialPort is not available on VBScript"
		);
	}
	
	@Override
	public Object Invoke(String method, int flags, Object[] args) {
		throw new UnsupportedOperationException(
				"BleSerialPort is not available on VBScript"
		);
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String name) {
		throw new UnsupportedOperationException(
				"BleSerialPort is not available on VBScript"
		);
	}

	@Override
	public Object GetPropertyManager(String name, Object[] args) {
		throw new UnsupportedOperationException(
				"BleSerialPort is not available on VBScript"
		);
	}
	
    /**
     * Text goes to writeString, and a number is truncated by intValue before writeUint8 (3.9
     * becomes 3); values of any other type are silently dropped.
     */
    private void writeValue(final Object value) {
    	if (value instanceof CharSequence) {
    		bleTelitManager.writeString(value.toString());
    		return;
    	}
    	
		if (value instanceof Number) {
			bleTelitManager.writeUint8(((Number) value).intValue());
			return;
		}
    }

    @ScriptAllowed
	public void setDebugMode(Object ... fArgs) {
    	final String METHOD_NAME = "SetDebugMode";
		Utils.CheckNullParameters(METHOD_NAME, fArgs);
		Utils.CheckIncorrectParamCount(METHOD_NAME, fArgs, 1);
		
    	this.bDebugMode = StringUtils.UnsafeParseBoolValue(fArgs[0]);

        if (this.bleTelitManager != null) {
            this.bleTelitManager.setDebugMode(this.bDebugMode);
        }
    }

	/**
	 * Accepts either an object with callback and timeout fields, or a callback followed by an
	 * optional timeout. Only a timeout above zero starts a ScanTimeoutThread. self is captured
	 * before the scan starts, so it is in place before the first result can arrive.
	 */
	@ScriptAllowed
	public void startLeScan(Object ... fArgs) throws InterruptedException {
	    final String METHOD_NAME = "StartLeScan";

		Utils.CheckNullParameters(METHOD_NAME, fArgs);
		Utils.CheckIncorrectParamRange(METHOD_NAME, fArgs, 1, 2);
		
		long timeout = 0L;
		
		if (NativeObject.class.isInstance(fArgs[0])) {
			final NativeObject jsParams = (NativeObject) fArgs[0];

            jsScanCallback = RhinoUtils.SafeGetFunction(jsParams, "callback", null);
			timeout = RhinoUtils.SafeGetLong(jsParams, "timeout", 0L);
		} else {
			// A first argument that is neither an object nor a Function fails here with
			// ClassCastException.
			jsScanCallback = (Function) fArgs[0];
			
			if (fArgs.length > 1) {
				timeout = NumberUtils.SafeToLong(fArgs[1], 0L);
			}
		}
		
		if (jsScanCallback == null) {
			throw new IllegalArgumentException(
					METHOD_NAME + "(): Empty scan callback argument"
			);
		}

		enableBluetooth(METHOD_NAME);

		selfObject = getSelfObject();
		boolean startResult = btAdapter.startLeScan(this);
		
		if (!startResult) {
			throw new IllegalStateException(
					METHOD_NAME + "(): Could not start BLE scan"
			);
		}

		if (timeout > 0L) {
			new ScanTimeoutThread(this, timeout).start();
		}
	}

	/**
	 * Arguments are ignored; this works even if no scan is running.
	 */
	@ScriptAllowed
	public void stopLeScan(Object ... fArgs) {
		btAdapter.stopLeScan(this);
	}

	/**
	 * The object form can carry macAddress, timeout, onConnected and onError; the positional form
	 * reads only a MAC address and an optional timeout, so it always blocks.
	 */
	@ScriptAllowed
	public void connect(Object ... fArgs) throws InterruptedException, DeviceDisconnectedException, RequestFailedException, InvalidRequestException, BluetoothDisabledException {
	    final String METHOD_NAME = "Connect";

	    Utils.CheckNullParameters(METHOD_NAME, fArgs);
		Utils.CheckIncorrectParamRange(METHOD_NAME, fArgs, 1, 4);
		
		String macAddress = null;
		long timeout = DEFAULT_CONNECT_TIMEOUT;
		Function onConnectedCallback = null;
		Function onErrorCallback = null;

        if (NativeObject.class.isInstance(fArgs[0])) {
            final NativeObject jsParams = (NativeObject) fArgs[0];

            macAddress = RhinoUtils.SafeGetString(jsParams, "macAddress", null);
            timeout = RhinoUtils.SafeGetLong(jsParams, "timeout", DEFAULT_CONNECT_TIMEOUT);
            onConnectedCallback = RhinoUtils.SafeGetFunction(jsParams, "onConnected", null);
            onErrorCallback = RhinoUtils.SafeGetFunction(jsParams, "onError", null);
        } else {
            macAddress = StringUtils.SafeToString(fArgs[0], null);

            if (fArgs.length > 1) {
                timeout = NumberUtils.SafeToLong(fArgs[1], DEFAULT_CONNECT_TIMEOUT);
            }
        }

        if (TextUtils.isEmpty(macAddress)) {
            throw new IllegalArgumentException(METHOD_NAME + "(): Empty MAC address");
        }

		enableBluetooth(METHOD_NAME);
		
		// getRemoteDevice rejects a malformed MAC address with IllegalArgumentException.
		final BluetoothDevice btDevice = btAdapter.getRemoteDevice(macAddress);
		final ConnectRequest result = bleTelitManager
										.connect(btDevice);
		result.timeout(timeout);

		// Unless both callbacks are given, the call blocks in await and failures propagate as
		// exceptions; with both callbacks, the request is queued and the outcome reaches script
		// through them.
		if ((onConnectedCallback == null) || (onErrorCallback == null)){
			result.await();
		} else {
			result.done(new JavascriptOnConnectedCallback(this.getApp(), onConnectedCallback));
			result.fail(new JavascriptOnErrorCallback(this.getApp(), onErrorCallback));

			result.enqueue();
		}
	}
	
	/**
	 * The request is only queued, so this returns before the link is actually closed.
	 */
	@ScriptAllowed
	public void disconnect() {
		if (this.bleTelitManager == null) {
			return;
		}

        this.bleTelitManager
                .disconnect()
                .enqueue();
	}	

	@ScriptAllowed
	public void write(Object ... fArgs) throws IOException, InterruptedException, DeviceDisconnectedException, RequestFailedException, InvalidRequestException, BluetoothDisabledException {
	    final String METHOD_NAME = "Write";

		Utils.CheckNullParameters(METHOD_NAME, fArgs);
		Utils.CheckIncorrectParamCount(METHOD_NAME, fArgs, 1);
		
		writeValue(fArgs[0]);
	}

	/**
	 * Arguments are the characteristic UUID string and a function. The UUID is looked up in the
	 * manager's map exactly as given, and an unknown key raises IOException. The handler is
	 * attached before the request to enable notifications is queued.
	 */
	@ScriptAllowed
    public void setNotificationCallback(Object ... fArgs) throws IOException {
        final String METHOD_NAME = "SetNotificationCallback";

        Utils.CheckIncorrectParamCount(METHOD_NAME, fArgs, 2);

        final String uuid = StringUtils.SafeToString(fArgs[0], null);
        final Function jsCallback = (Function) fArgs[1];

        if (TextUtils.isEmpty(uuid)) {
            throw new IllegalArgumentException(METHOD_NAME + "(): Empty UUID argument");
        }

        if (jsCallback == null) {
            throw new IllegalArgumentException(METHOD_NAME + "(): Empty callback argument");
        }

        final BluetoothGattCharacteristic rxCharacteristic = bleTelitManager.getCharacteristics().get(uuid);

        if (rxCharacteristic == null) {
            throw new IOException(METHOD_NAME + "(): Gatt characteristic not found");
        }

        bleTelitManager.setNotificationCallback(rxCharacteristic)
                .with(new JavascriptReadCallback(jsCallback));

        bleTelitManager.enableNotifications(rxCharacteristic).enqueue();
    }
	
	/**
	 * Exactly two arguments are required, but only the first is read, as an optional callback. A
	 * null result becomes an empty string, and a single trailing CRLF is stripped, so "OK\r\n"
	 * returns "OK".
	 */
	@ScriptAllowed
	public String readString(Object ... fArgs) throws DeviceDisconnectedException, RequestFailedException, InvalidRequestException, BluetoothDisabledException {
		Utils.CheckIncorrectParamCount("ReadString", fArgs, 2);
		
		Function jsCallback = (Function) Utils.SafeGetParameter(fArgs, 0, null);
		
		String result = bleTelitManager.readString(jsCallback);
		
		if (result == null) {
			return "";
		}
		
		if (result.endsWith("\r\n")) {
			return result.substring(0, result.length() - 2);
		}
		
		return result;
	}

	/**
	 * Same argument rule as readString; the value comes directly from the manager.
	 */
	@ScriptAllowed
	public int readUint8(Object ... fArgs) throws DeviceDisconnectedException, RequestFailedException, InvalidRequestException, BluetoothDisabledException {
		Utils.CheckIncorrectParamCount("ReadUint8", fArgs, 2);
		
		Function jsCallback = (Function) Utils.SafeGetParameter(fArgs, 0, null);
		
		return bleTelitManager.readUint8(jsCallback);
	}

	/**
	 * Null device name or address is replaced with an empty string. After the callback runs, the
	 * scan is stopped. Any exception is routed to handleError instead of propagating into the
	 * Bluetooth callback.
	 */
	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		if (this.jsScanCallback == null) {
			return;
		}
		
		try {
			String deviceName = device.getName();
			String deviceMac = device.getAddress();

			if (deviceName == null) {
				deviceName = "";
			}
			
			if (deviceMac == null) {
				deviceMac = "";
			}
			
			this.invokeCallback(this.jsScanCallback, deviceName, deviceMac);
			
			btAdapter.stopLeScan(this);
		} catch(Exception e) {
			handleError(e);
		}
	}
}
