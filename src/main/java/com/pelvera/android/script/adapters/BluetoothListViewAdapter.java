/*
 * Shows discovered Bluetooth devices in a RecyclerView list and turns a tap on a row into a device
 * choice for the hosting selector activity. The scanning side feeds devices in through addDevice
 * and clear, which keep one row per MAC address. onBindViewHolder copies each device's name and
 * address into its row and attaches the device to the row view. onClick reads that device back
 * from the view and may require it to be bonded first; it then saves the name and address to the
 * Bluetooth preferences and closes the activity. Every use of the activity goes through
 * getBaseActivity, which yields null once the activity is destroyed.
 */
package com.pelvera.android.script.adapters;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.script.activities.BluetoothDeviceSelector;
import com.pelvera.android.script.activities.DeviceSelectorBaseActivity;
import com.pelvera.android.script.runtimeobjects.R;
import com.pelvera.android.script.viewholders.DeviceListItemHolder;
import com.pelvera.android.script.views.DeviceListItem;
import com.pelvera.android.utils.WrapReflection;

import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings({"PointlessBooleanExpression", "unused"})
public class BluetoothListViewAdapter extends RecyclerView.Adapter<DeviceListItemHolder>
        implements View.OnClickListener {

    // Copy-on-write list, so the for-each in findDevicePositionByAddress walks a snapshot even if
    // addDevice or clear change the list meanwhile.
    private final CopyOnWriteArrayList<BluetoothDevice> lstDevices;

    private final BluetoothDeviceSelector baseActivity;
    private final BluetoothAdapter btAdapter;

    public BluetoothListViewAdapter(@NonNull BluetoothDeviceSelector baseActivity) {
        this.baseActivity = baseActivity;
        this.lstDevices = new CopyOnWriteArrayList<>();
        this.btAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public int getItemCount() {
        return lstDevices.size();
    }

    public BluetoothDevice getItem(final int position) {
        return lstDevices.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Ids are just positions, so an id belongs to a slot in the list and not to a particular
        // device.
        return position;
    }

    @NonNull
    @Override
    public DeviceListItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Every row shares this adapter as its click listener; onClick tells rows apart by the
        // device stored on the view at bind time, not by position.
        DeviceListItem itemView = new DeviceListItem(getBaseActivity());
        itemView.setOnClickListener(this);
        return new DeviceListItemHolder(itemView);
    }


    @Override
    public void onBindViewHolder(@NonNull DeviceListItemHolder holder, int position) {
        final DeviceListItem itemView = (DeviceListItem) holder.itemView;
        final BluetoothDevice device = lstDevices.get(position);
        final String deviceName = device.getName();
        final String macAddress = device.getAddress();
        // A null or empty name is shown as "Unknown"; the address is shown exactly as the device
        // reports it.
        final String normalizedDevName = (TextUtils.isEmpty(deviceName) ? "Unknown" : deviceName);
        itemView.getName().setText(normalizedDevName);
        itemView.getAddress().setText(macAddress);
        // Stored on the view so onClick can get the device straight from the clicked row.
        itemView.setBluetoothDevice(device);
    }

    @Override
    public void onClick(View view) {
        if (!(view instanceof DeviceListItem)) {
            return;
        }

        final DeviceSelectorBaseActivity baseActivity = getBaseActivity();
        if (baseActivity == null) {
            return;
        }

        try {
            final BluetoothDevice bluetoothDevice = ((DeviceListItem) view).getBluetoothDevice();
            // When pairing is required, the device counts as paired only if its MAC address
            // matches one of the adapter's bonded devices, compared ignoring case; with no
            // Bluetooth adapter nothing matches.
            final boolean isForceAuthentication = isForceAuthentication();
            if (isForceAuthentication) {
                final String macAddress = bluetoothDevice.getAddress();
                boolean bIsAlreadyAuthenticated = false;
                if (btAdapter != null) {
                    for (final BluetoothDevice currentBlueDevice : btAdapter.getBondedDevices()) {
                        if (currentBlueDevice.getAddress().compareToIgnoreCase(macAddress) == 0) {
                            bIsAlreadyAuthenticated = true;
                            break;
                        }
                    }
                }

                // Unpaired device: start bonding, ask the user to pair, and return before anything
                // is saved, so the user has to tap the row again once paired. Below API 19
                // createBond is looked up by reflection and skipped if it is not found.
                if (!bIsAlreadyAuthenticated) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        bluetoothDevice.createBond();
                    } else {
                        final Method createBondMethod = WrapReflection.SafeGetMethod(BluetoothDevice.class, "createBond");
                        if (createBondMethod != null) {
                            WrapReflection.UnsafeInvoke(bluetoothDevice, createBondMethod);
                        }
                    }
                    baseActivity.showToast(R.string.pleasepairdevice);
                    return;
                }
            }

            // commit writes synchronously, so the chosen name and address are stored before the
            // activity finishes.
            final SharedPreferences.Editor editor = RuntimeObjectTools.getBluetoothPreferences(getBaseActivity()).edit();
            editor.putString("name", bluetoothDevice.getName());
            editor.putString("address", bluetoothDevice.getAddress());
            editor.commit();

            finishBaseActivity();
        } catch (Exception ex) {
            // Any failure, from reading the device through saving, is passed to handleError
            // instead of escaping the click handler.
            handleError(ex);
        }
    }

    private boolean isForceAuthentication() {
        final DeviceSelectorBaseActivity baseActivity = getBaseActivity();
        if (baseActivity == null) {
            return false;
        }

        if (!(baseActivity instanceof BluetoothDeviceSelector)) {
            return false;
        }

        return ((BluetoothDeviceSelector) baseActivity).isForceAuthentication();
    }

    private void finishBaseActivity() {
        final DeviceSelectorBaseActivity baseActivity = getBaseActivity();
        if (baseActivity == null) {
            return;
        }
        baseActivity.finish();
    }

    // Returns null once the activity reports itself destroyed, so callers skip toasts, preference
    // access and finish on a dead activity.
    public DeviceSelectorBaseActivity getBaseActivity() {
        if (baseActivity == null) {
            return null;
        }

        if (baseActivity.isDestroyedCompat()) {
            return null;
        }

        return baseActivity;
    }

    // Keeps one row per address: a device already listed replaces its entry in place and that row
    // is refreshed, otherwise it is appended. For example, with [A, B], adding B again updates
    // position 1, while adding C inserts at position 2. Synchronized with clear so the list and
    // the notifications stay in step.
    public synchronized void addDevice(final BluetoothDevice device) {
        final int deviceIndex = findDevicePositionByAddress(device.getAddress());
        if (deviceIndex == -1) {
            lstDevices.add(device);
            notifyItemInserted(lstDevices.size() - 1);
        } else {
            lstDevices.set(deviceIndex, device);
            notifyItemChanged(deviceIndex);
        }
    }

    public synchronized void clear() {
        final int oldSize = lstDevices.size();
        // On an empty list there is nothing to remove, so no notification is sent.
        if (oldSize <= 0) {
            return;
        }
        lstDevices.clear();
        notifyItemRangeRemoved(0, oldSize);
    }

    // Addresses are compared case-sensitively; -1 means not found, which addDevice treats as a new
    // device.
    private int findDevicePositionByAddress(final String address) {
        for (final BluetoothDevice curDevice : lstDevices) {
            if (curDevice.getAddress().compareTo(address) == 0) {
                return lstDevices.indexOf(curDevice);
            }
        }
        return -1;
    }

    /**
     * Reports the error to the activity if it is still alive, otherwise prints the stack trace.
     */
    private void handleError(final Throwable err) {
        final DeviceSelectorBaseActivity baseActivity = getBaseActivity();
        if (baseActivity != null) {
            baseActivity.handleError(err);
        } else {
            err.printStackTrace();
        }
    }

}
