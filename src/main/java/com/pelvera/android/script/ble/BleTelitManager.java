/*
 * Drives a link to a BLE peripheral whose one service carries four characteristics, Rx, Tx,
 * RxCredits and TxCredits. After the library connects, the inner callback's
 * isRequiredServiceSupported looks up and stores all four, and its initialize step enables
 * notifications and indications on TxCredits and writes the credit value. The write and read
 * methods then queue requests on the stored Rx and Tx characteristics, and reads can either block
 * or hand the value to a JavaScript function. Functions passed to invokeCallback run one at a time
 * on a single background thread. When services are invalidated, the characteristics are cleared
 * and that thread is shut down.
 */
package com.pelvera.android.script.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.blelibrary.core.BleManagerCallbacks;
import com.pelvera.android.blelibrary.core.LegacyBleManager;
import com.pelvera.android.blelibrary.core.ReadRequest;
import com.pelvera.android.blelibrary.core.ValueChangedCallback;
import com.pelvera.android.blelibrary.core.WriteRequest;
import com.pelvera.android.blelibrary.core.data.MutableData;
import com.pelvera.android.blelibrary.core.exception.BluetoothDisabledException;
import com.pelvera.android.blelibrary.core.exception.DeviceDisconnectedException;
import com.pelvera.android.blelibrary.core.exception.InvalidRequestException;
import com.pelvera.android.blelibrary.core.exception.RequestFailedException;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.ble.callbacks.JavascriptReadCallback;
import com.pelvera.android.script.ble.callbacks.StringReceivedSyncCallback;
import com.pelvera.android.script.ble.callbacks.Uint8ReceivedSyncCallback;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mozilla.javascript.Function;

@SuppressWarnings({"WeakerAccess", "unused"})
public class BleTelitManager extends LegacyBleManager<BleManagerCallbacks> {

    // Made by getGattCallback, which the library's constructor calls before this class's fields
    // are set.
    private BleManagerTelitGattCallback mGattCallback;

    public BleTelitManager(@NonNull Context context) {
        super(context);
        // The inner callback also implements BleManagerCallbacks, so it receives the manager's
        // connection and bonding events as well; in debug mode it only logs them.
        setGattCallbacks(getGattCallback());
    }

    // Set by isRequiredServiceSupported on connection and reset to null by onServicesInvalidated;
    // before discovery all four are null.
    private BluetoothGattCharacteristic charRx;
    private BluetoothGattCharacteristic charTx;
    private BluetoothGattCharacteristic charRxCredits;
    private BluetoothGattCharacteristic charTxCredits;

    @NonNull
    @Override
    public BleManagerTelitGattCallback getGattCallback() {
        // The field has no initializer, so the instance made during the super constructor is kept,
        // and this constructor's own call gets the same one.
        if (mGattCallback == null) {
            mGattCallback = new BleManagerTelitGattCallback();
        }
        return mGattCallback;
    }

    //region Debug log, and the library's requests that BleSerialPort makes

    private boolean bDebugMode;

    public void setDebugMode(boolean bDebugMode) {
        this.bDebugMode = bDebugMode;
    }

    // Writes only after setDebugMode(true); the flag starts out false.
    private void DebugLog(String sMessage) {
        if (bDebugMode) {
            log(Log.DEBUG, sMessage);
        }
    }

    @Override
    public void log(int nPriority, @NonNull String sMessage) {
        Log.println(nPriority, "BleTelitManager", sMessage);
    }

    @NonNull
    @Override
    public WriteRequest enableNotifications(@Nullable BluetoothGattCharacteristic characteristic) {
        return super.enableNotifications(characteristic);
    }

    @NonNull
    @Override
    public ValueChangedCallback setNotificationCallback(@Nullable BluetoothGattCharacteristic characteristic) {
        return super.setNotificationCallback(characteristic);
    }

    //endregion

    //region JsCallback support

    /**
     * Executor used to run the JavaScript callbacks
     */
    private ExecutorService jsExecutorInstance;

    // Created lazily; the only caller is the synchronized invokeCallback, so two callers cannot
    // each create an executor.
    @NonNull
    private ExecutorService getExecutor() {
        if (jsExecutorInstance == null) {
            jsExecutorInstance = Executors.newSingleThreadExecutor();
        }
        return jsExecutorInstance;
    }

    // Queues the function with its arguments and returns at once. Callbacks run in submission
    // order on one thread. An exception from the script goes to handleError, so it never reaches
    // the executor.
    public synchronized void invokeCallback(@NonNull final Function jsCallback, @NonNull Object... params) {
        getExecutor().submit(new Callable<Object>() {
            @Override
            public Object call() {
                try {
                    XOneJavascript.run(jsCallback, params);
                } catch (Exception e) {
                    handleError(e);
                }
                return null;
            }
        });
    }

    private synchronized void shutdownExecutor() {
        // Queued callbacks still run; the next callback creates a new executor.
        if (jsExecutorInstance != null) {
            jsExecutorInstance.shutdown();
            jsExecutorInstance = null;
        }
    }

    //endregion JsCallback support

    /**
     * Reports the error to the last edit view if it is still alive, otherwise prints the stack trace.
     */
    private void handleError(final Throwable err) {
        if (err == null) {
            return;
        }
        // Errors reach the most recent edit view only while it is an IXoneActivity that is not
        // destroyed; otherwise the stack trace is printed.
        IXoneActivity lastView = getLastEditView();
        if (lastView != null) {
            lastView.handleError(err);
        } else {
            err.printStackTrace();
        }
    }

    private IXoneActivity getLastEditView() {
        FragmentActivity fragmentActivity = getApp().getLastEditView();
        if (!(fragmentActivity instanceof IXoneActivity)) {
            return null;
        }

        IXoneActivity xoneActivity = (IXoneActivity) fragmentActivity;
        if (xoneActivity.isDestroyedCompat()) {
            return null;
        }

        return xoneActivity;
    }

    @NonNull
    private IXoneAndroidApp getApp() {
        // Requires the application object to implement IXoneAndroidApp; otherwise this cast throws
        // ClassCastException.
        return (IXoneAndroidApp) getContext().getApplicationContext();
    }

    //region Write functions
    public void writeString(@NonNull final CharSequence strString) {
        // Appends CR LF, encodes the text as UTF-8, then fixes the payload at exactly 20 bytes:
        // shorter text is padded with zero bytes and longer text is cut off. For example, "OK"
        // becomes 4 bytes followed by 16 zeros, while ASCII text longer than 18 characters loses
        // its end, line break included.
        final String finalTextValue = strString + "\r\n";
        final byte[] finalTextArray = finalTextValue.getBytes(StandardCharsets.UTF_8);
        final byte[] finalBuffer = Arrays.copyOf(finalTextArray, 20);
        final MutableData data = new MutableData();
        data.setValue(finalBuffer);
        writeCharacteristic(charRx, data).enqueue();
    }

    public void writeUint8(final int intValue) {
        final MutableData data = new MutableData();
        // Sends one byte in UINT8 format at offset 0 to the same Rx characteristic that
        // writeString uses.
        data.setValue(intValue, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        writeCharacteristic(charRx, data).enqueue();
    }
    //endregion Write functions

    //region Read functions
    @NonNull
    public String readString(@Nullable final Function callback)
            throws DeviceDisconnectedException, RequestFailedException,
            InvalidRequestException, BluetoothDisabledException {

        // With a callback, the read is only queued and "" is returned at once; the value reaches
        // the JavaScript function later. Without one, the calling thread blocks in await until the
        // value arrives or one of the declared exceptions is thrown.
        final StringReceivedSyncCallback syncCallback = new StringReceivedSyncCallback();
        final ReadRequest readRequest = readCharacteristic(charTx);
        if (callback != null) {
            readRequest.with(new JavascriptReadCallback(callback));
            readRequest.enqueue();
            return "";
        }

        readRequest.await(syncCallback);
        return syncCallback.getValue();
    }

    public int readUint8(@Nullable final Function callback)
            throws DeviceDisconnectedException, RequestFailedException,
            InvalidRequestException, BluetoothDisabledException {

        // Same two modes as readString, except that the queued case returns 0 at once.
        final Uint8ReceivedSyncCallback syncCallback = new Uint8ReceivedSyncCallback();
        final ReadRequest readRequest = readCharacteristic(charTx);
        if (callback != null) {
            readRequest.with(new JavascriptReadCallback(callback));
            readRequest.enqueue();
            return 0;
        }

        readRequest.await(syncCallback);
        return syncCallback.getValue();
    }
    //endregion Read functions

    private void refreshCredits() {
        final MutableData uint8Data = new MutableData();
        // Writes the fixed value 250 as one byte to RxCredits; initialize calls it after queuing
        // the notification and indication requests.
        uint8Data.setValue(250, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        writeCharacteristic(charRxCredits, uint8Data).enqueue();
    }

    @NonNull
    public ConcurrentHashMap<String, BluetoothGattCharacteristic> getCharacteristics() {
        // Builds a new map keyed by UUID string on each call. Characteristics not yet found, or
        // cleared on invalidation, are left out, so the map is empty before discovery.
        final ConcurrentHashMap<String, BluetoothGattCharacteristic> characteristicsMap = new ConcurrentHashMap<>();
        putCharacteristic(characteristicsMap, charRx);
        putCharacteristic(characteristicsMap, charTx);
        putCharacteristic(characteristicsMap, charRxCredits);
        putCharacteristic(characteristicsMap, charTxCredits);
        return characteristicsMap;
    }

    private static void putCharacteristic(@NonNull ConcurrentHashMap<String, BluetoothGattCharacteristic> map,
                                          @Nullable BluetoothGattCharacteristic characteristic) {
        if (characteristic != null) {
            map.put(characteristic.getUuid().toString(), characteristic);
        }
    }

    // Connection, bonding and error events are only logged in debug mode, and battery level
    // notifications are turned off.
    public class BleManagerTelitGattCallback extends BleManagerGattCallback implements BleManagerCallbacks {

        @Override
        public void onDeviceConnecting(@NonNull BluetoothDevice device) {
            DebugLog("onDeviceConnecting");
        }

        @Override
        public void onDeviceConnected(@NonNull BluetoothDevice device) {
            DebugLog("onDeviceConnected");
        }

        @Override
        public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {
            DebugLog("onDeviceDisconnecting");
        }

        @Override
        public void onDeviceDisconnected(@NonNull BluetoothDevice device) {
            DebugLog("onDeviceDisconnected");
        }

        @Override
        public void onLinkLossOccurred(@NonNull BluetoothDevice device) {
            DebugLog("onLinkLossOccurred");
        }

        @Override
        public void onServicesDiscovered(@NonNull BluetoothDevice device, boolean optionalServicesFound) {
            DebugLog("onServicesDiscovered");
        }

        @Override
        public void onDeviceReady(@NonNull BluetoothDevice device) {
            DebugLog("onDeviceReady");
        }

        @Override
        public void onBondingRequired(@NonNull BluetoothDevice device) {
            DebugLog("onBondingRequired");
        }

        @Override
        public void onBonded(@NonNull BluetoothDevice device) {
            DebugLog("onBonded");
        }

        @Override
        public void onBondingFailed(@NonNull BluetoothDevice device) {
            DebugLog("onBondingFailed");
        }

        @Override
        public void onError(@NonNull BluetoothDevice device, @NonNull String message, int errorCode) {
            DebugLog("onError");
        }

        @Override
        public void onDeviceNotSupported(@NonNull BluetoothDevice device) {
            DebugLog("onDeviceNotSupported");
        }

        @Override
        public void onBatteryValueReceived(@NonNull BluetoothDevice device, int value) {
            DebugLog("onBatteryValueReceived");
        }

        @Override
        public boolean shouldEnableBatteryLevelNotifications(@NonNull BluetoothDevice device) {
            return false;
        }

        @Override
        protected void initialize() {
            // Queued requests run in the order added: notifications, then indications on
            // TxCredits, then the credit write.
            DebugLog("Enabling charTxCredits notifications and indications");
            // Enable callbacks for charTxCredits
            enableNotifications(charTxCredits).enqueue();
            enableIndications(charTxCredits).enqueue();
            refreshCredits();
        }

        @Override
        protected boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt) {
            // Accepts the device only if the main service and all four characteristics exist. The
            // fields are assigned before the checks, so they hold whatever was found even when the
            // device is rejected.
            final BluetoothGattService mainService = gatt.getService(toUuid(TelitUuid.Service));
            if (mainService == null) {
                return false;
            }

            charRx = mainService.getCharacteristic(toUuid(TelitUuid.Rx));
            charTx = mainService.getCharacteristic(toUuid(TelitUuid.Tx));
            charRxCredits = mainService.getCharacteristic(toUuid(TelitUuid.RxCredits));
            charTxCredits = mainService.getCharacteristic(toUuid(TelitUuid.TxCredits));

            if (charRx == null) {
                return false;
            }
            if (charTx == null) {
                return false;
            }
            if (charRxCredits == null) {
                return false;
            }
            return charTxCredits != null;
        }

        @Override
        protected void onServicesInvalidated() {
            // Clearing the characteristics makes getCharacteristics return an empty map until the
            // next discovery.
            DebugLog("onDeviceDisconnected");
            charRx = null;
            charTx = null;
            charRxCredits = null;
            charTxCredits = null;
            shutdownExecutor();
        }
    }

    //region UUID Management
    private enum TelitUuid {
        Service,
        Rx,
        Tx,
        RxCredits,
        TxCredits,
        TxAndTxCredits,
    }

    // Maps each key to its fixed UUID. Every constant has a case, so the default branch only
    // guards against constants added without one; a null value throws NullPointerException at the
    // switch.
    private static UUID toUuid(@NonNull final TelitUuid value) {
        switch (value) {
            case Service:
                return UUID.fromString("0000fefb-0000-1000-8000-00805f9b34fb");
            case Rx:
                return UUID.fromString("00000001-0000-1000-8000-008025000000");
            case Tx:
                return UUID.fromString("00000002-0000-1000-8000-008025000000");
            case RxCredits:
                return UUID.fromString("00000003-0000-1000-8000-008025000000");
            case TxCredits:
                return UUID.fromString("00000004-0000-1000-8000-008025000000");
            case TxAndTxCredits:
                return UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
            default:
                throw new IllegalArgumentException("Unknown Telit UUID");
        }
    }
    //endregion UUID Management

}
