/*
 * Wraps the BLE library's manager to talk to one GATT service through four characteristics: writes
 * go to Rx, reads come from Tx, and a fixed credit byte can be written to RxCredits. The inner
 * callback class receives connection events, which it only logs, and during service discovery it
 * looks up the service and stores the four characteristics on this class's fields; invalidation
 * clears them again. Every read or write method therefore relies on discovery having succeeded
 * first, otherwise it hands a null characteristic to the library. Writes either return a request
 * for the caller to enqueue or enqueue it themselves, while reads block on await or, for readUint8
 * given a script function, deliver the value to JavaScript asynchronously.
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

import com.pelvera.android.blelibrary.core.BleManagerCallbacks;
import com.pelvera.android.blelibrary.core.LegacyBleManager;
import com.pelvera.android.blelibrary.core.ReadRequest;
import com.pelvera.android.blelibrary.core.ValueChangedCallback;
import com.pelvera.android.blelibrary.core.WriteRequest;
import com.pelvera.android.blelibrary.core.data.Data;
import com.pelvera.android.blelibrary.core.data.MutableData;
import com.pelvera.android.blelibrary.core.exception.BluetoothDisabledException;
import com.pelvera.android.blelibrary.core.exception.DeviceDisconnectedException;
import com.pelvera.android.blelibrary.core.exception.InvalidRequestException;
import com.pelvera.android.blelibrary.core.exception.RequestFailedException;
import com.pelvera.android.script.ble.callbacks.JavascriptReadCallback;
import com.pelvera.android.script.ble.callbacks.StringReceivedSyncCallback;
import com.pelvera.android.script.ble.callbacks.Uint8ReceivedSyncCallback;
import com.pelvera.android.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.mozilla.javascript.Function;

public class BleTelitMinitsManager extends LegacyBleManager<BleManagerCallbacks> {

    /**
     * Keys for toUuid, which maps each constant to one fixed UUID.
     */
    private enum TelitUuid {
        Service,
        Rx,
        Tx,
        RxCredits,
        TxCredits,
        TxAndTxCredits
    }

    // Service data
    private BluetoothGattCharacteristic charRx;
    /**
     * Target of refreshCredits; like the other characteristic fields it is filled by
     * isRequiredServiceSupported and reset to null by onServicesInvalidated.
     */
    private BluetoothGattCharacteristic charRxCredits;

    /**
     * Returns null before discovery has succeeded and after services are invalidated.
     */
    public BluetoothGattCharacteristic getCharTxCredits() {
        return charTxCredits;
    }

    private  BluetoothGattCharacteristic charTxCredits;

    public BluetoothGattCharacteristic getCharTx() {
        return charTx;
    }

    private BluetoothGattCharacteristic charTx;

    private static UUID toUuid(TelitUuid uuid) {
        switch (uuid) {
            case Service:
                return  UUID.fromString("0000fefb-0000-1000-8000-00805f9b34fb");
            case Rx:
                return  UUID.fromString("00000001-0000-1000-8000-008025000000");
            case Tx:
                return  UUID.fromString("00000002-0000-1000-8000-008025000000");
            case RxCredits:
                return  UUID.fromString("00000003-0000-1000-8000-008025000000");
            case TxCredits:
                return  UUID.fromString("00000004-0000-1000-8000-008025000000");
            case TxAndTxCredits:
                return  UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
            default:
                break;
        }

        // Reached only for a constant without a case above; every current constant has one.
        throw new IllegalArgumentException("Unknown Telit UUID");
    }

    // Made by getGattCallback, which the library's constructor calls before this class's fields
    // are set.
    private BleManagerTelitGattCallback mGattCallback;
    public BleTelitMinitsManager(@NonNull final Context context) {
        super(context);
        // The GATT callback object also acts as the BleManagerCallbacks.
        setGattCallbacks(getGattCallback());
    }

    /**
     * Sends every library log line to the app's debug log under one fixed tag, so the priority
     * argument is ignored.
     */
    @Override
    public void log(final int priority, @NonNull final String message) {
        Utils.DebugLog("XoneAndroidFramework",message);
    }

    @Override
    public BleManagerTelitGattCallback getGattCallback() {
        // The lazy check is what lets the library's constructor get a callback before this class
        // is initialised; because the field has no initializer, the object created then is kept
        // after super() returns, and giving it one would discard that object.
        if (mGattCallback == null) {
            mGattCallback = new BleManagerTelitGattCallback();
        }
        return mGattCallback;
    }

    private void DebugLog(String sMessage) {
        log(Log.DEBUG, sMessage);
    }

    /**
     * Declared public here and forwarding unchanged, so code outside the manager can build these
     * requests; the same holds for the two overrides below.
     */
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

    @NonNull
    @Override
    public WriteRequest enableIndications(@Nullable BluetoothGattCharacteristic characteristic) {
        return super.enableIndications(characteristic);
    }


    /**
     * For "AT" the bytes are A, T, CR, LF followed by 16 zero bytes; text over 18 UTF-8 bytes
     * loses its line ending. The request is returned unsent, so the caller must enqueue or await
     * it.
     */
    public WriteRequest writeString(CharSequence string) {
        String sLocalString = string + "\r\n";
        // Padded or truncated to a single 20-byte packet
        byte[] bData = Arrays.copyOf(sLocalString.getBytes(StandardCharsets.UTF_8), 20);
        MutableData mutableData = new MutableData();
        mutableData.setValue(bData);
        return writeCharacteristic(charRx, mutableData);
    }

    /**
     * Unlike writeString, this enqueues the request itself and gives the caller nothing to wait
     * on.
     */
    public void writeUint8(int uint8) {
        MutableData mutableData = new MutableData();
        mutableData.setValue(uint8, Data.FORMAT_UINT8, 0);
        writeCharacteristic(charRx, mutableData).enqueue();
    }

    /**
     * Blocks until the read of Tx completes; the callback holds the decoded string by the time
     * await returns, and library failures surface as the declared exceptions.
     */
    public String readString() throws DeviceDisconnectedException, RequestFailedException, InvalidRequestException, BluetoothDisabledException {
        StringReceivedSyncCallback callback = new StringReceivedSyncCallback();
        readCharacteristic(charTx).await(callback);
        return callback.getValue();
    }

    /**
     * With a script function the read is queued and this returns at once, with the value reaching
     * the script later as a string; without one it blocks and returns the byte, or 0 when the data
     * holds none.
     */
    public int readUint8(@Nullable Function callback) throws DeviceDisconnectedException, RequestFailedException, InvalidRequestException, BluetoothDisabledException {
        Uint8ReceivedSyncCallback syncCallback = new Uint8ReceivedSyncCallback();
        ReadRequest request = readCharacteristic(charTx);
        if (callback != null) {
            request.with(new JavascriptReadCallback(callback));
            request.enqueue();


            // Placeholder only; the real value arrives through JavascriptReadCallback.
            return 0;
        } else{

            request.await(syncCallback);
            return syncCallback.getValue();
        }
    }

    /**
     * Builds a one-byte write of 250 to RxCredits and returns it unsent, leaving the caller to
     * enqueue it.
     */
    public WriteRequest refreshCredits() {
        MutableData mutableData = new MutableData();
        mutableData.setValue(250, Data.FORMAT_UINT8, 0);
        return writeCharacteristic(charRxCredits, mutableData);
    }

    /**
     * Telit callback...
     */
    public class BleManagerTelitGattCallback extends BleManagerGattCallback implements BleManagerCallbacks {

        /**
         * Keeps the library from setting up battery level notifications for this device.
         */
        @Override
        public boolean shouldEnableBatteryLevelNotifications(@NonNull final BluetoothDevice device) {
            return false;
        }



        /**
         * This and the other event handlers below only log the event name and do not change any
         * state.
         */
        @Override
        public void onDeviceConnecting(@NonNull final BluetoothDevice device) {
            DebugLog("onDeviceConnecting");
        }

        @Override
        public void onDeviceConnected(@NonNull final BluetoothDevice device) {
            DebugLog("onDeviceConnected");
        }

        @Override
        public void onDeviceDisconnecting(@NonNull final BluetoothDevice device) {
            DebugLog("onDeviceDisconnecting");
        }

        @Override
        public void onDeviceDisconnected(@NonNull final BluetoothDevice device) {
            DebugLog("onDeviceDisconnected");
        }

        @Override
        public void onLinkLossOccurred(@NonNull final BluetoothDevice device) {
            DebugLog("onLinkLossOccurred");
        }

        @Override
        public void onServicesDiscovered(@NonNull final BluetoothDevice device, final boolean optionalServicesFound) {
            DebugLog("onServicesDiscovered");
        }

        @Override
        public void onDeviceReady(@NonNull final BluetoothDevice device) {
            DebugLog("onDeviceReady");
        }

        @Override
        public void onBondingRequired(@NonNull final BluetoothDevice device) {
            DebugLog("onBondingRequired");
        }

        @Override
        public void onBonded(@NonNull final BluetoothDevice device) {
            DebugLog("onBonded");
        }

        @Override
        public void onBondingFailed(@NonNull final BluetoothDevice device) {
            DebugLog("onBondingFailed");
        }

        @Override
        public void onError(@NonNull final BluetoothDevice device, @NonNull final String message, final int errorCode) {
            DebugLog("onError");
        }

        @Override
        public void onDeviceNotSupported(@NonNull final BluetoothDevice device) {
            DebugLog("onDeviceNotSupported");
        }

        public BleManagerTelitGattCallback() {
            super();
        }

        @Override
        public void onBatteryValueReceived(@NonNull final BluetoothDevice device, final int value) {
            DebugLog("onBatteryValueReceived");
        }

        @Override
        protected boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {

            // Each characteristic is assigned before any null check, so a false result can leave
            // some fields set and others null.
            final BluetoothGattService service = gatt.getService(toUuid(TelitUuid.Service));

            if (service == null)
                return false;

            BleTelitMinitsManager.this.charRx = service.getCharacteristic(toUuid(TelitUuid.Rx));
            BleTelitMinitsManager.this.charTx = service.getCharacteristic(toUuid(TelitUuid.Tx));
            BleTelitMinitsManager.this.charRxCredits = service.getCharacteristic(toUuid(TelitUuid.RxCredits));
            BleTelitMinitsManager.this.charTxCredits = service.getCharacteristic(toUuid(TelitUuid.TxCredits));

            // Discovery is reported as failed unless the service and all four characteristics
            // exist.
            if (charRx == null)
                return false;

            if (BleTelitMinitsManager.this.charTx == null)
                return false;

            if (BleTelitMinitsManager.this.charRxCredits == null)
                return false;

            if (BleTelitMinitsManager.this.charTxCredits == null)
                return false;

            return true;
        }

        @Override
        protected void onServicesInvalidated() {
            DebugLog("onDeviceDisconnected");
            // Clearing the fields stops later reads and writes from using handles from the lost
            // connection.
            charRx = charTx = charRxCredits = BleTelitMinitsManager.this.charTxCredits = null;
        }



        /**
         * Queues no setup requests, so no notifications or indications are enabled when the device
         * connects.
         */
        @Override
        protected void initialize() {
        }


    }
}
