/*
 * Exposes two script commands, on and off, each taking a Bluetooth MAC address, connecting to that
 * BLE device, writing the text ON or OFF and returning the device's text reply. At construction,
 * every ScriptAllowed method is bound as a JavaScript property that forwards its arguments through
 * RuntimeObjectTools. Calling the object itself as a function creates a fresh instance. Each
 * command runs enableBluetooth, a retried connect, a second connect, and then indication,
 * notification and credit setup before the write, and disconnects in a finally block once that
 * setup has begun. The calling thread is blocked throughout by sleeps and awaits.
 */
package com.pelvera.android.script.runtimeobjects;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.blelibrary.core.callback.DataReceivedCallback;
import com.pelvera.android.blelibrary.core.data.Data;
import com.pelvera.android.blelibrary.core.exception.BluetoothDisabledException;
import com.pelvera.android.blelibrary.core.exception.DeviceDisconnectedException;
import com.pelvera.android.blelibrary.core.exception.InvalidRequestException;
import com.pelvera.android.blelibrary.core.exception.RequestFailedException;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.script.ble.BleTelitMinitsManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.XoneScriptException;
import xone.utils.StringUtils;

@ScriptAllowed
public class MinitsManager extends BaseFunction implements IRuntimeObject {
    /**
     * Computed once when the class loads and shared by every instance for binding script
     * functions.
     */
    private final static ArrayList<Method> lstScriptAllowedMethods =
            WrapReflection.SafeGetAnnotatedMethods(MinitsManager.class, ScriptAllowed.class);

    private final BleTelitMinitsManager bleTelitMinitsManager;
    private final Context context;
    private final BluetoothAdapter btAdapter;
    private final IXoneApp appData;

    public MinitsManager(Context context, IXoneApp appData) {
        // Stores the application context rather than the one passed in, so the object never keeps
        // a shorter-lived context alive.
        this.context = context.getApplicationContext();
        this.appData = appData;
        btAdapter = BleSerialPort.getNewBluetoothAdapter();
        bleTelitMinitsManager = new BleTelitMinitsManager(this.context);
        addJavascriptFunctions();
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Invoking the object from script builds a new instance with the same application context
        // and app data; the script arguments are ignored.
        return new MinitsManager(context, appData);
    }

    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0)
            return;
        for (final Method method : lstScriptAllowedMethods) {
            // Each annotated method becomes a property under its Java name (on, off), and calling
            // it runs that method on this instance with the raw script arguments.
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(MinitsManager.this, method, args);
                }
            });
        }
    }

    /**
     * Holds the string of the most recent notification received; a later notification overwrites
     * an earlier one.
     */
    private static class GetResponseCallback implements DataReceivedCallback {
        private String sResponse;
        @Override
        public void onDataReceived(BluetoothDevice device, Data data) {
            // Decodes the whole payload as a string starting at offset 0.
            sResponse = data.getStringValue(0);
        }
        public String getResponse() {
            // Both null and empty map to the empty string, which the polling loop in sendCommand
            // treats as no reply yet.
            if(TextUtils.isEmpty(sResponse))
                return "";
            return sResponse;
        }
    }

    @ScriptAllowed
    public String on(Object... args) throws InterruptedException, DeviceDisconnectedException, RequestFailedException,
            InvalidRequestException, BluetoothDisabledException {
        // Exactly one argument, the MAC address, is required.
        Utils.CheckIncorrectParamCount("On", args, 1);
        return sendCommand("On", StringUtils.SafeToString(args[0]), "ON");
    }

    @ScriptAllowed
    public String off(Object... args) throws InterruptedException, DeviceDisconnectedException, RequestFailedException,
            InvalidRequestException, BluetoothDisabledException {
        Utils.CheckIncorrectParamCount("Off", args, 1);
        return sendCommand("Off", StringUtils.SafeToString(args[0]), "OFF");
    }

    private String sendCommand(String sMethod, String macAddress, String sCommand) throws InterruptedException,
            DeviceDisconnectedException, RequestFailedException, InvalidRequestException, BluetoothDisabledException {
        enableBluetooth(sMethod);
        // Counts one-second waits for the reply, capped at five in the loop below.
        int iSecTimeout = 0;

        // getRemoteDevice rejects a malformed MAC string with IllegalArgumentException before any
        // connection is tried.
        final BluetoothDevice device = btAdapter.getRemoteDevice(macAddress);
        // Up to ten attempts; the first success returns.
        connect(sMethod, device, 10);

        bleTelitMinitsManager.connect(device).await();

        try {
            final BluetoothGattCharacteristic charTxCredits = bleTelitMinitsManager.getCharTxCredits();
            bleTelitMinitsManager.enableIndications(charTxCredits).await();

            final BluetoothGattCharacteristic charTx = bleTelitMinitsManager.getCharTx();
            GetResponseCallback responseCallback = new GetResponseCallback();
            // The callback is attached before notifications are enabled, so it is in place for the
            // first notification on TX.
            bleTelitMinitsManager.setNotificationCallback(charTx).with(responseCallback);
            bleTelitMinitsManager.enableNotifications(charTx).await();
            bleTelitMinitsManager.refreshCredits().await();

            // Adds a fixed two seconds to every command on top of the connection time.
            Thread.sleep(2000);

            bleTelitMinitsManager.writeString(sCommand).await();

            // Polls once per second until a non-empty reply arrives or five waits pass; with no
            // reply, the loop sleeps five times and the method returns the empty string.
            while ((TextUtils.isEmpty(responseCallback.getResponse())) && (iSecTimeout < 5)) {
                TimeUnit.SECONDS.sleep(1);
                iSecTimeout++;
            }

            return responseCallback.getResponse();
        } finally {
            // Runs whether the setup, write or wait succeeded or threw, so the link is closed
            // after every command.
            bleTelitMinitsManager.disconnect().await();
        }
    }

    private void connect (String sMethod, BluetoothDevice device, int iRetries)
            throws InterruptedException, DeviceDisconnectedException, InvalidRequestException,
            BluetoothDisabledException, RequestFailedException {

        int iDefRetries = iRetries;
        // Zero or negative retry counts are rejected before any connection attempt.
        if (iDefRetries <= 0)
            throw new IllegalArgumentException(sMethod + "(): Retries argument must be > 0");

        // With a single attempt, any RequestFailedException propagates directly.
        if (iDefRetries == 1)
            bleTelitMinitsManager.connect(device).await();
        else {
            RequestFailedException rfException = null;
            // Only RequestFailedException is retried; other exceptions leave the loop at once. The
            // last failure is rethrown after all attempts fail, so with 10 retries, ten failures
            // mean ten connect calls followed by a throw.
            while (iDefRetries > 0) {
                try {
                    bleTelitMinitsManager.connect(device).await();
                    rfException = null;
                    break;
                } catch (RequestFailedException rfe) {
                    rfException = rfe;
                }
                iDefRetries = iDefRetries - 1;
            }
            if (rfException != null)
                throw rfException;
        }
    }

    private void enableBluetooth(String sMethod) throws InterruptedException {
        // When the adapter is off, enable() only starts the switch-on, so the loop waits in 250 ms
        // steps, repeating the request, until isEnabled reports true.
        if (btAdapter.isEnabled() || btAdapter.enable()) {
            while (!btAdapter.isEnabled()) {
                Thread.sleep(250);
                btAdapter.enable();
            }
            return;
        }

        // Reached only when the adapter is off and enable() returns false.
        throw new IllegalStateException(sMethod + "(): Cannot enable bluetooth adapter");
    }

    @Override
    public Object Invoke(String methodName, int idispatchId, Object[] args) throws Exception {
        // Returns null for every name; script access goes through the properties bound at
        // construction.
        return null;
    }

    @Override
    public Object GetPropertyManager(String sPropName, Object[] sPropArgs) throws XoneScriptException {
        return null;
    }

    @Override
    public String getName() {
        return "MinitsManager";
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String sMethodName) {
        return null;
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }
}
