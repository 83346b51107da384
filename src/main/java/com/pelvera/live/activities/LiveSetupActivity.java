/*
 * Runs the setup screen for the live service. Once the storage and phone-state permissions are
 * granted, it binds the views and fills them with the configured endpoint, package repository,
 * update interval, log server and device identifiers. It then registers a LiveSetupReceiver for
 * five local broadcast actions and starts the live service. The receiver is given this activity,
 * and the public getters expose the views it can reach; they return null until doInit has run. The
 * install-state checkboxes come from the extras of the launching intent and of later intents, and
 * the share button sends the configuration plus the status log as plain text.
 */
package com.pelvera.live.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ShareCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.live.receivers.LiveSetupReceiver;
import com.pelvera.live.services.R;
import com.pelvera.live.tools.LiveUtils;

import java.util.ArrayList;
import java.util.List;

public class LiveSetupActivity extends LiveBaseActivity implements View.OnClickListener {

	/**
	 * Request code passed to the permissions task; onRequestPermissionsResult ignores results
	 * carrying any other code.
	 */
	private static final int REQUEST_CODE_REQUEST_PERMISSIONS = 3000;

	/**
	 * Stays null until doInit registers it, so onDestroy unregisters only a receiver that was
	 * actually registered.
	 */
	private LiveSetupReceiver liveSetupReceiver = null;

	private EditText vStatusText;
	private TextView vApplicationLabel;
	private TextView vDatabaseLabel;
	private ProgressBar vApplicationProgressBar;
	private ProgressBar vDatabaseProgressBar;
	private TextView vTitleLabel;
	private CheckBox vApplicationCheckBox;
	private CheckBox vDatabaseCheckBox;
	private TextView vHostText;
	private TextView vPackageRepositoryText;
	private TextView vIntervalText;
	private TextView vLogServerText;
	private TextView vDeviceIdText;
	private TextView vAndroidIdText;
	private ImageButton vDataShare;
	private ImageButton vRestartLive;
	/**
	 * Built in onCreate before the first permission request, because requestPermissionsIfNeeded
	 * and onRequestPermissionsResult both read it.
	 */
	private PermissionsRequestTask permissionsTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.live_setup_activity);

		// A grant leads to doInit, while a denial shows the permission message and closes the
		// activity.
		permissionsTask = new PermissionsRequestTask(true,
				REQUEST_CODE_REQUEST_PERMISSIONS,
				getString(R.string.you_must_enable_permissions_to_use_this_app),
                getNeededPermissions()) {

			@Override
			public void onPermissionsGranted(List<String> permissions) {
				doInit();
			}

			@Override
			public void onPermissionsDenied(List<String> permissions) {
				showToast(R.string.you_must_enable_permissions_to_use_this_app);
				finish();
			}
		};

		// Either asks for the missing permissions or, when all are already held, initialises at
		// once.
		requestPermissionsIfNeeded();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try {
			if (liveSetupReceiver == null)
				return;

			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(liveSetupReceiver);
			
			liveSetupReceiver = null;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Back moves the whole task to the background instead of finishing, so this activity and
		// its registered receiver stay alive.
		moveTaskToBack(true);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.live_setup_data_share) {

			doShareData();

		} else if (id == R.id.live_setup_restart_live) {

			// Makes the same service start call as doInit, only with a different caller tag.
			LiveUtils.runLiveService(getApplicationContext(), true, "LiveSetupActivity.onClick()");

		}
	}

	/**
	 * Views are found and initialised before the receiver is registered, so a broadcast arriving
	 * through the getters never meets null views. Any exception is printed and swallowed, which
	 * can leave the screen partly set up and the service not started.
	 */
	private void doInit() {
		try {
			findAllViews();

			initViews();

			LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

			IntentFilter filter = new IntentFilter();
			// Only broadcasts whose action equals one of these five strings reach the receiver.
			filter.addAction("live_setup_update_status_action");
			filter.addAction("live_setup_progress_bar_update_application_action");
			filter.addAction("live_setup_progress_bar_update_database_action");
			filter.addAction("live_setup_change_title_action");
			filter.addAction("live_setup_finish_and_launch_app_action");

			liveSetupReceiver = new LiveSetupReceiver(LiveSetupActivity.this);

			broadcastManager.registerReceiver(liveSetupReceiver, filter);

			LiveUtils.runLiveService(getApplicationContext(), true, "LiveSetupActivity.doInit()");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each cast assumes the layout's widget type; a mismatch throws ClassCastException, which
	 * doInit catches.
	 */
	private void findAllViews() {
		vStatusText = (EditText) findViewById(R.id.live_setup_status_text);
		vApplicationLabel = (TextView) findViewById(R.id.live_setup_application_label);
		vDatabaseLabel = (TextView) findViewById(R.id.live_setup_database_label);
		vApplicationProgressBar = (ProgressBar) findViewById(R.id.live_setup_application_progress_bar);
		vDatabaseProgressBar = (ProgressBar) findViewById(R.id.live_setup_database_progress_bar);
		vTitleLabel = (TextView) findViewById(R.id.live_setup_title_label);
		vApplicationCheckBox = (CheckBox) findViewById(R.id.live_setup_application_checkbox);
		vDatabaseCheckBox = (CheckBox) findViewById(R.id.live_setup_database_checkbox);

		vDeviceIdText = (TextView) findViewById(R.id.live_setup_device_id_text);
		vAndroidIdText = (TextView) findViewById(R.id.live_setup_android_id_text);
		vHostText = (TextView) findViewById(R.id.live_setup_host_text);
		vPackageRepositoryText = (TextView) findViewById(R.id.live_setup_package_repository_text);
		vIntervalText = (TextView) findViewById(R.id.live_setup_interval_text);
		vLogServerText = (TextView) findViewById(R.id.live_setup_log_server_text);
		vRestartLive = (ImageButton) findViewById(R.id.live_setup_restart_live);
		vDataShare = (ImageButton) findViewById(R.id.live_setup_data_share);

	}

	private void initViews() {
		// Lets the status text scroll as lines are added to it.
		vStatusText.setMovementMethod(ScrollingMovementMethod.getInstance());
		vDataShare.setOnClickListener(this);
		vRestartLive.setOnClickListener(this);

		addRippleEffect(vDataShare);
		addRippleEffect(vRestartLive);

		// Configuration values are shown before the intent extras are applied to the checkboxes.
		updateConfigurationViews();

		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// The containsKey check leaves the checkbox in its layout state when the extra is
				// absent, rather than forcing it to false.
				if (extras.containsKey("app_installed") && vApplicationCheckBox != null) {
					vApplicationCheckBox.setChecked(extras.getBoolean("app_installed"));
				}

				if (extras.containsKey("database_installed") && vDatabaseCheckBox != null) {
					vDatabaseCheckBox.setChecked(extras.getBoolean("database_installed"));
				}
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey("app_installed") && vApplicationCheckBox != null) {
					vApplicationCheckBox.setChecked(extras.getBoolean("app_installed"));
				}

				if (extras.containsKey("database_installed") && vDatabaseCheckBox != null) {
					vDatabaseCheckBox.setChecked(extras.getBoolean("database_installed"));
				}
			}
		}
	}

	/**
	 * Reads the values again from their sources rather than from the views, and adds a labelled
	 * line only for each non-empty value. The current status log goes last, so the shared text
	 * matches what is shown plus the log.
	 */
	private void doShareData() {
		Context context = getApplicationContext();

		StringBuilder sb = new StringBuilder();

		String deviceIdString = Utils.getDeviceId(context);
		String androidIdString = Utils.getAndroidId(context);
		String hostString = LiveUtils.getRemoteEndPoint(context);
		String packageRepositoryString = LiveUtils.getRemotePackageRep(context);
		String updateIntervalString = String.valueOf(LiveUtils.getUpdateInterval(context));
		String logServerString = LiveUtils.getLogServer(context);
		updateIntervalString = formatUpdateInterval(updateIntervalString);

		if (!TextUtils.isEmpty(deviceIdString)) {
			sb.append("Device ID: ");
			sb.append(deviceIdString);
			sb.append('\n');
		}

		if (!TextUtils.isEmpty(androidIdString)) {
			sb.append("Android ID: ");
			sb.append(androidIdString);
			sb.append('\n');
		}

		if (!TextUtils.isEmpty(hostString)) {
			sb.append("Remote endpoint: ");
			sb.append(hostString);
			sb.append('\n');
		}

		if (!TextUtils.isEmpty(packageRepositoryString)) {
			sb.append("Remote package repository: ");
			sb.append(packageRepositoryString);
			sb.append('\n');
		}

		if (!TextUtils.isEmpty(updateIntervalString)) {
			sb.append("Update interval: ");
			sb.append(updateIntervalString);
			sb.append('\n');
		}

		if (!TextUtils.isEmpty(logServerString)) {
			sb.append("Log server URL: ");
			sb.append(logServerString);
			sb.append('\n');
		}

		EditText statusView = getStatusView();
		if (statusView != null) {
			Editable logSb = statusView.getText();

			if (!TextUtils.isEmpty(logSb)) {
				sb.append("Log data: ");
				sb.append(logSb);
				sb.append('\n');
			}
		}

		// Hands the built text to the system chooser as a plain-text share.
		ShareCompat.IntentBuilder.from(LiveSetupActivity.this)
				.setText(sb)
				.setType("text/plain")
				.startChooser();
	}

	private void updateConfigurationViews() {
		Context context = getApplicationContext();

		String hostString = LiveUtils.getRemoteEndPoint(context);
		String packageRepositoryString = LiveUtils.getRemotePackageRep(context);
		String updateIntervalString = String.valueOf(LiveUtils.getUpdateInterval(context));
		String logServerString = LiveUtils.getLogServer(context);
		String deviceIdString = Utils.getDeviceId(context);
		String androidIdString = Utils.getAndroidId(context);

		vDeviceIdText.setText(deviceIdString);
		vAndroidIdText.setText(androidIdString);
		vHostText.setText(hostString);
		vPackageRepositoryText.setText(packageRepositoryString);
		vIntervalText.setText(formatUpdateInterval(updateIntervalString));
		vLogServerText.setText(logServerString);
	}

	/**
	 * Picks the largest unit with a non-zero count, using integer division, so the remainders are
	 * dropped. For example, 5400000 ms gives 5400 s, 90 min and 1 h, so the result is "1 " plus
	 * the hour string. 90000 ms gives 1 minute, and 500 ms falls through to the milliseconds
	 * branch. Text that is not numeric makes Long.valueOf throw NumberFormatException.
	 */
	private String formatUpdateInterval(String updateIntervalString) {
		// Empty or null input is returned unchanged, so the caller's isEmpty check still skips it.
		if (TextUtils.isEmpty(updateIntervalString))
			return updateIntervalString;

		long milliseconds = Long.valueOf(updateIntervalString);
		final long seconds = milliseconds / DateUtils.SECOND_IN_MILLIS;
		final long minutes = seconds / 60;
		final long hours = minutes / 60;

		if (hours == 1) {
			return hours + " " + getString(R.string.hour);

		} else if (hours > 0) {
			return hours + " " + getString(R.string.hours);

		} else if (minutes == 1) {
			return minutes + " " + getString(R.string.minute);

		} else if (minutes > 0) {
			return minutes + " " + getString(R.string.minutes);

		} else if (seconds == 1) {
			return seconds + " " + getString(R.string.second);

		} else if (seconds > 0) {
			return seconds + " " + getString(R.string.seconds);

		} else  if (milliseconds == 1) {
			return milliseconds + " " + getString(R.string.millisecond);

		} else {
			return milliseconds + " " + getString(R.string.milliseconds);

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {

		if (requestCode != REQUEST_CODE_REQUEST_PERMISSIONS)
			return;

		List<String> grantedPermissions = new ArrayList<>();
		List<String> deniedPermissions = new ArrayList<>();

		if(grantResults != null) {
			for(int index = 0; index < grantResults.length; index++) {
				if (grantResults[index] ==  PackageManager.PERMISSION_GRANTED) {
					grantedPermissions.add(permissions[index]);
				}else{
					deniedPermissions.add(permissions[index]);
				}
			}
		}

		try {
			if (deniedPermissions.size() > 0) {
				// The task's own request message becomes the dialog text.
				StringBuilder permissionsDenied = new StringBuilder(permissionsTask.getRequestMessage());

				if (permissionsTask.isMandatory())
					handleError(permissionsDenied, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							try {
								requestPermissionsIfNeeded();
							} catch (Exception e) {
								handleError(e);
							}
						}
					});

				permissionsTask.onPermissionsDenied(deniedPermissions);

			}
			else
				permissionsTask.onPermissionsGranted(grantedPermissions);

		} catch (Exception e) {
			handleError(e);
		}
	}

	/**
	 * When every needed permission is already held, doInit runs directly, without going through
	 * the task's callbacks.
	 */
	private void requestPermissionsIfNeeded() {
        String[] neededPermissions = getNeededPermissions();

		if (!PermissionManager.arePermissionsGranted(getApplicationContext(), neededPermissions)){
			PermissionManager.askPermissions(this, permissionsTask);
		} else {
			doInit();
		}
	}

	/**
	 * Only on API 21 and above: the theme's selectableItemBackground is layered above any existing
	 * background so the touch feedback draws over it. Without a background, the ripple becomes the
	 * background. On older versions the button is left unchanged.
	 */
	private void addRippleEffect(ImageButton sourceImageButton) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int[] attrs = {android.R.attr.selectableItemBackground};
			TypedArray typedArray = getTheme().obtainStyledAttributes(attrs);

			try {
				Drawable rippleDrawable = typedArray.getDrawable(0);
				Drawable background = sourceImageButton.getBackground();

				if (background != null) {
					Drawable layers[] = new Drawable[2];
					layers[0] = background;
					layers[1] = rippleDrawable;

					LayerDrawable layerDrawable = new LayerDrawable(layers);
					sourceImageButton.setBackground(layerDrawable);
				}
				else
					sourceImageButton.setBackground(rippleDrawable);

			}
			finally {
				// Recycled in finally so the TypedArray is released even if building the drawable
				// throws.
				typedArray.recycle();
			}
		}
	}

	/**
	 * This getter and the ones after it return null until findAllViews has run inside doInit.
	 */
	public EditText getStatusView() {
		return vStatusText;
	}

	public TextView getApplicationLabel() {
		return vApplicationLabel;
	}

	public TextView getDatabaseLabel() {
		return vDatabaseLabel;
	}

	public ProgressBar getApplicationProgressBar() {
		return vApplicationProgressBar;
	}

	public ProgressBar getDatabaseProgressBar() {
		return vDatabaseProgressBar;
	}

	public TextView getTitleLabel() {
		return vTitleLabel;
	}

	public CheckBox getApplicationCheckBox() {
		return vApplicationCheckBox;
	}

	public CheckBox getDatabaseCheckBox() {
		return vDatabaseCheckBox;
	}

    /**
     * Builds a new array on each call, so the permission check and the task both ask for the same
     * three permissions.
     */
    private String[] getNeededPermissions() {
        List<String> permissionsList = new ArrayList<>();

        permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionsList.add(Manifest.permission.READ_PHONE_STATE);

        String[] permissions = new String[permissionsList.size()];
        permissionsList.toArray(permissions);

        return permissions;
    }
}
