/*
 * Settings screen for a live-update client. It shows and edits the remote server, the repository
 * path, the device id and the update interval, and offers actions to send a bug report, send
 * databases, and unlock the framework for a chosen app. Screen setup is deferred until
 * READ_PHONE_STATE is granted: pending permission tasks wait in a list keyed by request code and
 * are resolved in onRequestPermissionsResult. Saving writes changed values to data.ini,
 * reschedules LiveUpdateService and closes the activity. Network work runs on plain background
 * threads or an async task, not on the UI thread.
 */
package com.pelvera.live.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvera.android.bugreporter.SendBugReportListener;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PermissionStatus;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.live.asynctasks.UnlockFrameworkAsyncTask;
import com.pelvera.live.services.LiveUpdateService;
import com.pelvera.live.services.R;
import com.pelvera.live.tools.LiveUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import xone.utils.NumberUtils;

public class WidgetUpdateActivity extends LiveBaseActivity implements View.OnClickListener
{
	/**
	 * Request code shared by the onCreate permission task; onRequestPermissionsResult uses it to
	 * find that task again in lstPermissionsRequestTasks.
	 */
	private final static int REQUEST_CODE_PERMISSIONS = 1000;

	/**
	 * Server value loaded in doOnCreate; setConfigValues compares the edited text against it so
	 * that an unchanged server is not rewritten.
	 */
	private String sRemoteServer;
	/**
	 * Repository path shown on screen and kept as the baseline for change detection on save; it is
	 * only reloaded while it is still empty.
	 */
	private String sServerPackage;
	/**
	 * Index of the app picked in the selector spinner, or -1 when nothing is selected; the
	 * selector's OK button reads it.
	 */
	private int               nPosition = -1;

	/**
	 * Permission requests still waiting for a system result. An entry is removed when its result
	 * arrives and is added again before a retry.
	 */
	private final ArrayList<PermissionsRequestTask> lstPermissionsRequestTasks = new ArrayList<>();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.live_settings_layout);

		try
		{
			// When the permission is already held, views are wired at once; otherwise all view
			// setup waits for the grant callback, so the layout stays inert until then.
			if (PermissionManager.isPermissionGrantedFullCheck(getApplicationContext(), Manifest.permission.READ_PHONE_STATE))
			{
				doOnCreate();
			}
			else
			{
				// On a grant the anonymous task runs the deferred setup; on a denial it closes the
				// activity.
				PermissionsRequestTask permissionsRequestTask =
						new PermissionsRequestTask(true,
								REQUEST_CODE_PERMISSIONS,
								getString(R.string.you_must_enable_permissions_to_use_this_app),
								Manifest.permission.READ_PHONE_STATE)
						{
							@Override
							public void onPermissionsGranted(List<String> grantedPermissions)
							{
								doOnCreate();
							}

							@Override
							public void onPermissionsDenied(List<String> deniedPermissions)
							{
								// User refused to grant permission
								finish();
							}
						};

				// The task must be in the list before the request goes out, or
				// onRequestPermissionsResult could not match it by request code.
				lstPermissionsRequestTasks.add(permissionsRequestTask);

				requestNeededPermissions(permissionsRequestTask);
			}
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	/**
	 * Wires every action button to this activity's onClick and fills the fields from stored
	 * settings. A button missing from the layout is skipped rather than causing a failure.
	 */
	private void doOnCreate()
	{
		Button btn = findViewById(R.id.live_settings_ok_button);

		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = findViewById(R.id.send_log);

		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = findViewById(R.id.send_database);

		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = findViewById(R.id.send_files_database);

		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = findViewById(R.id.send_debug_database);

		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = findViewById(R.id.unlock_framework);

		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		sRemoteServer = LiveUtils.getRemoteEndPoint(getApplicationContext());

		final EditText txtServer = findViewById(R.id.host_text);

		if (txtServer != null)
		{
			txtServer.setText(sRemoteServer);
		}

		// Two fallbacks for the repository path: first the value from LiveUtils, then the
		// RemotePATH field read directly from data.ini.
		if (TextUtils.isEmpty(sServerPackage))
		{
			sServerPackage = LiveUtils.getRemotePackageRep(getApplicationContext());
		}

		if (TextUtils.isEmpty(sServerPackage))
		{
			sServerPackage = LiveUtils.getFieldFromFile(getFilesDir().getAbsolutePath(), "data.ini",
														"RemotePATH");
		}

		final TextView txtPackage = findViewById(R.id.repository_url_text);

		if (txtPackage != null)
		{
			txtPackage.setText(sServerPackage);
		}

		final TextView txtDeviceId = findViewById(R.id.device_id_text);

		if (txtDeviceId != null)
		{
			txtDeviceId.setText(Utils.getDeviceId(this));
		}

		final EditText txtUpdateInterval = findViewById(R.id.update_interval_text);
		final Spinner cmbIntervalType    = findViewById(R.id.update_interval_type_spinner);

		final ArrayList<String> lstValues = new ArrayList<>();

		// The spinner order matters: the stored interval type plus one gives the position here, so
		// -1 maps to milliseconds at index 0, 0 to seconds, 1 to minutes and 2 to hours.
		lstValues.add(getString(R.string.milliseconds));
		lstValues.add(getString(R.string.seconds));
		lstValues.add(getString(R.string.minutes));
		lstValues.add(getString(R.string.hours));

		final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, lstValues);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cmbIntervalType.setAdapter(adapter);

		long nInterval;

		final int nIntervalTypeN = LiveUtils.getUpdateIntervalType(this);

		// For type -1 no selection is set, leaving the spinner at its first entry, milliseconds.
		if (nIntervalTypeN != -1)
		{
			cmbIntervalType.setSelection(nIntervalTypeN + 1);
		}

		// The stored interval is in milliseconds and is scaled down to the saved unit. For
		// example, 300000 with type 1 (minutes) becomes 300000 / 60 / 1000 = 5. Integer division
		// drops any remainder.
		nInterval = LiveUtils.getUpdateInterval(this);

		switch (nIntervalTypeN)
		{
			case 0: // Seconds
			{
				nInterval /= 1000;
				break;
			}

			case 1: // Minutes
			{
				nInterval /= 60;
				nInterval /= 1000;
				break;
			}

			case 2: // Hours
			{
				nInterval /= 60;
				nInterval /= 60;
				nInterval /= 1000;
				break;
			}

			default:
			{
				break;
			}
		}

		txtUpdateInterval.setText(String.valueOf(nInterval));
	}

	/**
	 * Saves the edited settings and closes the activity. Server and path are written only when
	 * they are non-empty and differ from the loaded values. The interval is converted back to
	 * milliseconds and its unit code is written together with it.
	 */
	private void setConfigValues() throws IOException
	{
		final TextView txtServer = findViewById(R.id.host_text);
		String sServer    = txtServer.getText().toString();

		if (!TextUtils.isEmpty(sServer) && !TextUtils.equals(sServer, sRemoteServer))
		{
			LiveUtils.writeFieldToFile(getFilesDir().getAbsolutePath(), "data.ini",
					"RemoteURL", sServer);
		}

		final TextView txtPackage = findViewById(R.id.repository_url_text);
		String sPackage   = txtPackage.getText().toString();

		if (!TextUtils.isEmpty(sPackage) && !TextUtils.equals(sPackage, sServerPackage))
		{
			LiveUtils.writeFieldToFile(getFilesDir().getAbsolutePath(), "data.ini",
					"RemotePATH", sPackage);
		}

		final EditText txtInterval = findViewById(R.id.update_interval_text);
		final Spinner  cmbTypeInterval = findViewById(R.id.update_interval_type_spinner);

		final String sInterval = txtInterval.getText().toString();
		final String sTypeInterval = cmbTypeInterval.getSelectedItem().toString();

		long nInterval = 0;

		if (!TextUtils.isEmpty(sInterval) && !TextUtils.isEmpty(sTypeInterval))
		{
			// Text that does not parse as a positive number skips the interval block entirely, so
			// the schedule is left untouched.
			long lInterval = NumberUtils.SafeToLong(sInterval);

			if (lInterval > 0)
			{
				// The unit is identified by comparing the spinner text with the localized strings.
				// Any text that is not seconds, minutes or hours is treated as milliseconds with
				// type -1. For example, 2 hours gives 2 * 60 * 60 * 1000 = 7200000.
				if (sTypeInterval.compareTo(getString(R.string.seconds)) == 0)
				{
					nInterval = lInterval * 1000;
					LiveUtils.writeFieldToFile(getFilesDir().getAbsolutePath(),
							"data.ini",
							"UpdateFrequencyIntervalType",
							"0");
				}
				else if (sTypeInterval.compareTo(getString(R.string.minutes)) == 0)
				{
					nInterval = lInterval * 60 * 1000;
					LiveUtils.writeFieldToFile(getFilesDir().getAbsolutePath(),
							"data.ini",
							"UpdateFrequencyIntervalType",
							"1");
				}
				else if (sTypeInterval.compareTo(getString(R.string.hours)) == 0)
				{
					nInterval = lInterval * 60 * 60 * 1000;
					LiveUtils.writeFieldToFile(getFilesDir().getAbsolutePath(),
							"data.ini",
							"UpdateFrequencyIntervalType",
							"2");
				}
				else
				{
					nInterval = lInterval;
					LiveUtils.writeFieldToFile(getFilesDir().getAbsolutePath(),
							"data.ini",
							"UpdateFrequencyIntervalType",
							"-1");
				}

				if (nInterval > 0)
				{
					LiveUtils.writeFieldToFile(getFilesDir().getAbsolutePath(),
							"data.ini",
							"UpdateFrequency",
							String.valueOf(nInterval));
				}

				// The existing scheduled task is cancelled before a new one is created with the
				// new interval in milliseconds.
				LiveUpdateService.cancelScheduledTask(getApplicationContext());
				LiveUpdateService.createScheduledTask(getApplicationContext(), nInterval, null);
			}
		}

		// The activity closes on every path, including when nothing was changed.
		finish();
	}

	@Override
	public void onClick(View v)
	{
		try
		{
			final int nViewId = v.getId();

			// The outer catch reports any failure from these actions, including IOException from
			// saving, through handleError.
			if (nViewId == R.id.live_settings_ok_button)
			{
				setConfigValues();
			}
			else if (nViewId == R.id.send_log)
			{
				showToast(R.string.sending);

				try
				{
					// A false result means the asynchronous send could not even be started,
					// because the call threw. Failures that happen later inside the async work do
					// not reach this code.
					boolean blnResult = sendBugReport();

					if (!blnResult)
					{
						showToast(R.string.sendlogok_no_output_obtained);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					showToast(R.string.sendlognook);
				}
			}
			else if (nViewId == R.id.send_database)
			{
				// Network non UiThread allowed
				final Thread t = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							Thread.currentThread().setName("SendDatabaseThread");

							showToast(R.string.sending);

							// Every found app's database is sent in turn. An exception stops the
							// remaining sends and shows the failure message. The success message
							// appears only after all sends return.
							final ArrayList<String> lstApps = LiveUtils.findAllApps(getApplicationContext());

							if (lstApps.size() <= 0)
							{
								showToast(R.string.no_databases_found);
							}
							else
							{
								for (String sApp : lstApps)
								{
									LiveUtils.sendDatabaseSync(getApplicationContext(), sApp);
								}

								showToast(R.string.sendbdok);
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
							showToast(R.string.sendbdnook);
						}
					}
				});

				t.start();
			}
			else if (nViewId == R.id.send_debug_database)
			{
				// The debug and files database sends follow the same pattern: a named background
				// thread, a start message, then a success or failure message.
				final Thread t = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							Thread.currentThread().setName("SendDebugDatabaseThread");

							showToast(R.string.sending);
							LiveUtils.sendReplicaDebugDatabaseSync(getApplicationContext());
							showToast(R.string.sendlogok);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							showToast(R.string.sendlognook);
						}
					}
				});

				t.start();
			}
			else if (nViewId == R.id.send_files_database)
			{
				final Thread t = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							Thread.currentThread().setName("SendFilesDatabaseThread");

							showToast(R.string.sending);
							LiveUtils.sendReplicaFilesDatabaseSync(getApplicationContext());
							showToast(R.string.sendlogok);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							showToast(R.string.sendlognook);
						}
					}
				});

				t.start();
			}
			else if (nViewId == R.id.unlock_framework)
			{
				LiveUtils.DebugLog("WidgetUpdateActivity(): Unlock framework by widget button invoked");

				try
				{
					// findAppNames throws NameNotFoundException when the framework package is
					// missing; that case is reported as "not installed" instead of going to
					// handleError.
					showAppSelectorDialog();
				}
				catch (PackageManager.NameNotFoundException e)
				{
					LiveUtils.DebugLog("WidgetUpdateActivity(): Framework is not installed yet. Ignoring");
					showToast(R.string.framework_not_installed_yet);
				}
			}
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	private boolean sendBugReport()
	{
		try
		{
			SendBugReportListener.doSendBugReportAsync(getApplicationContext(), this,
					"[Manual bug report triggered by user action on XOneLive widget. No exception is available]",
					"[Not available]");

			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Chooses the app to unlock. No apps shows a message, one app goes straight to confirmation,
	 * and several apps open a dialog with a spinner. The dialog can be shown from any thread,
	 * because it is posted to the UI thread when needed.
	 */
	public void showAppSelectorDialog() throws PackageManager.NameNotFoundException
	{
		final ArrayList<String> lstAppNames = UnlockFrameworkAsyncTask.findAppNames(getApplicationContext());

		final int nOptions = lstAppNames.size();

		if (nOptions <= 0)
		{
			showToast(R.string.no_apps_found);
		}
		else if (nOptions == 1)
		{
			final String sAppName = lstAppNames.get(0);

			showConfirmCancelSecureProvisioning(sAppName);
		}
		else
		{
			// Build the AlertDialog

			final int nDialog;

			// On API 14 and above the builder is given the device-default light theme; older
			// versions use the builder's default theme.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				nDialog = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT; // Requires: API LEVEL 14+
			}
			else
			{
				nDialog = 0;
			}

			final AlertDialog.Builder builder;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				builder = new AlertDialog.Builder(this, nDialog);
			}
			else
			{
				builder = new AlertDialog.Builder(this);
			}

			builder.setTitle(R.string.message);
			builder.setMessage(R.string.select_application);
			builder.setIcon(R.drawable.ic_launcher_live);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					// OK does nothing when the spinner reports that nothing is selected.
					if (nPosition == -1)
					{
						return;
					}

					final String sAppName = lstAppNames.get(nPosition);

					showConfirmCancelSecureProvisioning(sAppName);
				}
			});

			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			});

			// Set up the input
			final Spinner cmbApps;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				// Old-theme-style and then set the appropiate theme
				cmbApps = new Spinner(new ContextThemeWrapper(this, R.style.Theme_AppCompat));
			}
			else
			{
				cmbApps = new Spinner(this);
			}

			final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
					lstAppNames);

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			cmbApps.setAdapter(adapter);
			// The listener writes into the activity field so that the positive button, created
			// earlier, can read the latest choice.
			cmbApps.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
				{
					nPosition = position;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parentView)
				{
					nPosition = -1;
				}
			});
			builder.setView(cmbApps);

			// The dialog is not cancelable, so it closes only through its OK or Cancel buttons.
			builder.setCancelable(false);

			// Create the AlertDialog object and show it
			if (Utils.isUiThread())
			{
				builder.create().show();
			}
			else
			{
				// The builder is copied into a final local so the Runnable can use it once it runs
				// on the UI thread.
				final AlertDialog.Builder alertDialogBuilder = builder;

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						alertDialogBuilder.create().show();
					}
				});
			}
		}
	}

	/**
	 * Asks for confirmation. On accept, the framework is unlocked locally first and then the
	 * network setup for the named app starts in UnlockFrameworkAsyncTask. An error in either step
	 * goes to handleError.
	 */
	private void showConfirmCancelSecureProvisioning(final String sAppName)
	{
		showDialog(R.string.message, R.string.you_are_about_to_unlock_framework,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							LiveUtils.unlockFramework(getApplicationContext());

							// Network non UiThread
							final UnlockFrameworkAsyncTask setupTask = new UnlockFrameworkAsyncTask(WidgetUpdateActivity.this, sAppName);
							setupTask.execute();
						}
						catch (Exception ex)
						{
							handleError(ex);
						}
					}
				});
	}


	/**
	 * Requests only the permissions not yet granted. If any of them was permanently denied, the
	 * user is sent to app settings instead of being asked again. When nothing is missing, the
	 * task's grant callback runs at once with every requested permission.
	 */
	public void requestNeededPermissions(final PermissionsRequestTask permissionsRequestTask) throws Exception
	{
		final ArrayList<PermissionStatus> lstPermissionsStatus = PermissionManager.getAllNotGrantedNonSystemPermissions(this, permissionsRequestTask);
		final int nRequestedPermissionSize = lstPermissionsStatus.size();

		// No permissions needed to be requested? Ok, then run the handler directly
		if (nRequestedPermissionSize > 0)
		{
			// There are still some permissions needed; check if the user checked the "never ask again" box
			final ArrayList<String> lstDeniedPermissionsPermanently = new ArrayList<>();

			// Generate the message
			for (PermissionStatus permissionStatus : lstPermissionsStatus)
			{
				final String sPermission = permissionStatus.getPermissionName();
				final String sSafePermissionName = !TextUtils.isEmpty(sPermission) ? sPermission : "";

				// Each outstanding permission is logged. A null or empty name is logged as an
				// empty string.
				Utils.DebugLog("XoneAndroidFramework", "Permission denied: " + sSafePermissionName);

				// Permission denied
				if (permissionStatus.userHasDeniedPermissionPermanently())
				{
					// Permanently denied permissions are collected to be reported to the task's
					// denial callback after the user is redirected.
					lstDeniedPermissionsPermanently.add(permissionStatus.getPermissionName());
				}
			}

			// Finally, if there are permissions denied permanently by the user, show a settings dialog
			if (lstDeniedPermissionsPermanently.size() > 0)
			{
				// The dialog's button opens the system app-details screen, reports the denial to
				// the task and finishes this activity.
				handleError(permissionsRequestTask.getRequestMessage(), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							// Redirect the user to the settings screen to manually set the permission
							final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.fromParts("package", getPackageName(), null));
							startActivity(intent);
							permissionsRequestTask.onPermissionsDenied(lstDeniedPermissionsPermanently);
							finish();
						}
						catch (Exception ex)
						{
							handleError(ex);
						}
					}
				});

				// Returning here means the system prompt is never shown while any permission is
				// permanently denied.
				return;
			}

			PermissionManager.askPermissions(this, permissionsRequestTask);
		}
		else
		{
			if (permissionsRequestTask != null)
			{
				permissionsRequestTask.onPermissionsGranted(Arrays.asList(permissionsRequestTask.getRequestedPermissions()));
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int nRequestCode, String permissions[], int[] grantResults)
	{
		super.onRequestPermissionsResult(nRequestCode, permissions, grantResults);

		// Matches the result to its pending task by request code and removes it from the list. An
		// unknown code is ignored.
		final PermissionsRequestTask permissionsRequestTask =
				PermissionManager.findAndRemovePermissionRequestTask(nRequestCode, lstPermissionsRequestTasks);

		if (permissionsRequestTask == null)
		{
			// Weird request
			return;
		}

		final ArrayList<String> lstGrantedPermissions = new ArrayList<>();
		final ArrayList<String> lstDeniedPermissions = new ArrayList<>();

		// permissions[i] is paired with grantResults[i], so both arrays are walked with the same
		// index.
		if (grantResults != null)
		{
			for (int i = 0; i < grantResults.length; i++)
			{
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
				{
					lstGrantedPermissions.add(permissions[i]);
				}
				else
				{
					lstDeniedPermissions.add(permissions[i]);
				}
			}
		}

		try
		{
			if (lstDeniedPermissions.size() > 0)
			{
				// Check if the permission is not mandatory. If so, then call the handlers now
				if (permissionsRequestTask.isMandatory())
				{
					// For a mandatory task, the error dialog's button retries the request; no
					// denial callback runs on this path.
					handleError(permissionsRequestTask.getRequestMessage(), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									try
									{
										// The task was removed when this result was matched, so it
										// has to be added back before retrying; otherwise the next
										// result would be ignored.
										lstPermissionsRequestTasks.add(permissionsRequestTask);
										requestNeededPermissions(permissionsRequestTask);
									}
									catch (Exception ex)
									{
										handleError(ex);
									}
								}
							});
				}
				else
				{
					// Denial is reported only when no retry dialog was shown. For the task created
					// in onCreate, this finishes the activity.
					permissionsRequestTask.onPermissionsDenied(lstDeniedPermissions);
				}
			}
			else
			{
				// Zero-result also gets here, which is good
				permissionsRequestTask.onPermissionsGranted(lstGrantedPermissions);
			}
		}
		catch (Exception ex)
		{
			handleError(ex);
		}
	}
}
