/*
 * Activity that scans for and lists nearby Bluetooth devices. onCreate checks the needed
 * permissions and runs setup at once if they are granted; otherwise it requests them, and setup
 * runs from the granted callback. Setup either turns Bluetooth on, leaving a state receiver to
 * start discovery once the adapter reports STATE_ON, or starts discovery directly. It then
 * attaches the list adapter and registers BluetoothDiscovery for found and discovery-finished
 * broadcasts. Two flags record which receivers are registered, so onDestroy unregisters only
 * those. The adapter and the force-authentication flag are exposed through public getters.
 */
package com.pelvera.android.script.activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.script.adapters.BluetoothListViewAdapter;
import com.pelvera.android.script.receivers.BluetoothDiscovery;
import com.pelvera.android.script.runtimeobjects.R;
import com.pelvera.android.utils.PermissionsException;
import com.pelvera.android.utils.PermissionsRequestTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BluetoothDeviceSelector extends DeviceSelectorBaseActivity implements View.OnClickListener {
    /**
     * Matched in onRequestPermissionsResult; results carrying any other request code are ignored.
     */
    private final static int REQUEST_CODE_REQUEST_PERMISSIONS = 1000;

    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Receives this activity; it is registered on the application context in doOnCreate, not on
     * the activity.
     */
    private final BluetoothDiscovery bluetoothDiscovery = new BluetoothDiscovery(this);

    private BluetoothListViewAdapter deviceListViewAdapter;

    /**
     * These flags prevent double registration and let onDestroy skip receivers that were never
     * registered, since unregistering an unknown receiver throws.
     */
    private boolean bIsReceiverRegistered;
    private boolean bIsStateReceiverRegistered;
    /**
     * Read from the "forceauthentication" extra in doOnCreate; false when the extra is absent.
     */
    private boolean bForceAuthentication;

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intermediate states such as turning on are ignored; the ERROR default used when the
            // extra is missing never matches STATE_ON.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                bluetoothAdapter.startDiscovery();
            }
        }
    };

    /**
     * Set by requestNeededPermissions and read when the permission result arrives, so it must be
     * non-null by then.
     */
    private PermissionsRequestTask permissionsTask;

    //region Activity implementation
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_layout);

        try {
            // Any exception from the check or the setup is shown in the error dialog instead of
            // propagating.
            if (arePermissionsGrantedFullCheck(getApplicationContext(), getNeededPermissions())) {
                doOnCreate();
            } else {
                requestNeededPermissions();
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_REQUEST_PERMISSIONS:
                // Collects every permission whose result is not granted. A null or empty result
                // array means the request was interrupted, so every needed permission counts as denied.
                ArrayList<String> deniedPermissions = new ArrayList<>();
                if (grantResults == null || grantResults.length == 0) {
                    deniedPermissions.addAll(Arrays.asList(getNeededPermissions()));
                } else {
                    // Results pair with names by index; for example, permissions [COARSE_LOCATION,
                    // READ, WRITE] with results [GRANTED, DENIED, GRANTED] gives a denied list of
                    // [READ].
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                            deniedPermissions.add(permissions[i]);
                    }
                }

                try {
                    // When the task is mandatory, the error dialog's OK button asks for the
                    // permissions again, which can repeat until they are granted;
                    // onPermissionsDenied is called either way.
                    if (deniedPermissions.size() > 0) {
                        StringBuilder sRequestMessage = new StringBuilder(permissionsTask.getRequestMessage());

                        if (permissionsTask.isMandatory()) {
                            handleError(new PermissionsException(sRequestMessage), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        requestNeededPermissions();
                                    } catch (Exception e) {
                                        handleError(e);
                                    }
                                }
                            });
                        }

                        permissionsTask.onPermissionsDenied(deniedPermissions);
                    } else {
                        // On full success, every requested name is passed, not only the ones just
                        // answered.
                        permissionsTask.onPermissionsGranted(Arrays.asList(permissions));
                    }
                } catch (Exception e) {
                    handleError(e);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // The discovery receiver must be unregistered from the application context it was
            // registered on; the state receiver was registered on the activity.
            if (bIsReceiverRegistered) {
                getApplicationContext().unregisterReceiver(bluetoothDiscovery);
                bIsReceiverRegistered = false;
            }
            if (bIsStateReceiverRegistered) {
                unregisterReceiver(bluetoothStateReceiver);
                bIsStateReceiverRegistered = false;
            }
        } catch (Exception e) {
            handleError(e);
        }

        // Called only after both receivers are released, so no broadcast reaches this activity
        // after teardown.
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.delete_list_button) {
                // Clearing alone does not redraw the list; the notify call makes the RecyclerView
                // show the empty state.
                deviceListViewAdapter.clear();
                deviceListViewAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            handleError(e);
        }
    }
    //endregion

    //region Private methods
    private void doOnCreate() {
        // getDefaultAdapter returns null on devices without Bluetooth, so the activity reports
        // this and closes.
        if (bluetoothAdapter == null) {
            showToast(R.string.bluetooth_not_supported);
            finish();
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            showToast(R.string.enablingbt);
            // The state receiver is registered before enable() so the STATE_ON broadcast is not
            // missed.
            if (!bIsStateReceiverRegistered) {
                registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                bIsStateReceiverRegistered = true;
            }
            // enable() returns before the radio is on, so discovery is started later by
            // bluetoothStateReceiver rather than here.
            bluetoothAdapter.enable();
        } else {
            bluetoothAdapter.startDiscovery();
        }
        // Shown on both paths, whether discovery starts now or after Bluetooth turns on.
        showToast(R.string.scan_text);

        final Intent intent = getIntent();
        bForceAuthentication = intent.getBooleanExtra("forceauthentication", false);

        final RecyclerView vPrinterSelector = (RecyclerView) findViewById(R.id.printer_selector_devices_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        vPrinterSelector.setLayoutManager(linearLayoutManager);
        deviceListViewAdapter = new BluetoothListViewAdapter(this);
        vPrinterSelector.setAdapter(deviceListViewAdapter);

        // Register the BroadcastReceiver
        if (!bIsReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            getApplicationContext().registerReceiver(bluetoothDiscovery, filter);
            bIsReceiverRegistered = true;
        }

        Button vDeleteButton = (Button) findViewById(R.id.delete_list_button);
        vDeleteButton.setOnClickListener(this);
    }

    private void requestNeededPermissions() {
        // The granted callback runs doOnCreate, finishing the setup that onCreate deferred; the
        // resource string becomes the message shown when permissions are denied.
        permissionsTask = new PermissionsRequestTask(true, REQUEST_CODE_REQUEST_PERMISSIONS, getString(R.string.you_must_enable_permissions_to_use_this_app), getNeededPermissions()) {

            @Override
            public void onPermissionsGranted(List<String> permissions) {
                BluetoothDeviceSelector.this.doOnCreate();
            }

            @Override
            public void onPermissionsDenied(List<String> deniedPermissions) {
                // Nothing to do
            }
        };
        askPermissions(this, permissionsTask);
    }

    public BluetoothListViewAdapter getAdapter() {
        return deviceListViewAdapter;
    }

    public boolean isForceAuthentication() {
        return bForceAuthentication;
    }

    /**
     * Returns a new array on each call; when the result array is empty, this is also the list of
     * permissions counted as denied.
     */
    private String[] getNeededPermissions() {
        return new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
    }
    //endregion

}
