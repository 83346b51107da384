/*
 * Sends a cancel request in the background for a pending secure provisioning task, then warns the
 * user if that fails. The guid, licence and task id come from a private preferences file for each
 * app, named "cancel" plus the app name; setPreference fills it and getPreference reads it.
 * doInBackground returns any exception instead of throwing it, and onPostExecute picks the warning
 * message from that exception. findAppNames separately lists the app folders that hold a
 * license.ini file.
 */
package com.pelvera.live.asynctasks;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.live.activities.LiveBaseActivity;
import com.pelvera.live.interfaces.LiveTransport;
import com.pelvera.live.services.R;
import com.pelvera.live.tools.LiveUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class UnlockFrameworkAsyncTask extends AsyncTask<Void, Void, Exception> {
	private static final String TAG = "UnlockFrameworkAsyncTask";

	/**
	 * Held weakly so a running task does not keep a finished activity in memory; no dialog is
	 * shown once it has been collected.
	 */
	private final WeakReference<LiveBaseActivity> weakReferenceLiveActivity;
	/**
	 * Application context taken at construction, so preference and transport lookups in the
	 * background do not depend on the activity being alive.
	 */
	private final Context appContext;
	private final String sAppName;

	public UnlockFrameworkAsyncTask(LiveBaseActivity liveActivity, String sAppName) {
		this.appContext = liveActivity.getApplicationContext();
		this.weakReferenceLiveActivity = new WeakReference<LiveBaseActivity>(liveActivity);
		this.sAppName = sAppName;
	}

	private LiveBaseActivity getActivity() {
		return this.weakReferenceLiveActivity.get();
	}
	
	/**
	 * Lists subfolders of the framework data directory that pass XOneAppFileFilter and strips the
	 * app_ prefix, so app_demo yields demo; a null listing gives an empty list.
	 */
	public static ArrayList<String> findAppNames(Context context) throws PackageManager.NameNotFoundException {
		File xonePkgDataDirectory = LiveUtils.getFrameworkDataDirectory(context.getApplicationContext());
		File[] appFiles = xonePkgDataDirectory.listFiles(new XOneAppFileFilter());
		
		ArrayList<String> apps = new ArrayList<String>();
		if (appFiles != null) {
			for (File appFile : appFiles) {
				apps.add(appFile.getName().substring("app_".length()));
			}
		}
		return apps;
	}

	@Override
	protected Exception doInBackground(Void... voidParam) {
		Thread.currentThread().setName(TAG);
		try{
			String sCancelGuid = getPreference(this.sAppName, "cancelGui");
			String sCancelLicence = getPreference(this.sAppName, "cancelLic");
			String sCancelTaskId = getPreference(this.sAppName, "cancelTaskId");
			
			// Cancelling needs all three stored values; if any is missing or empty, nothing is
			// sent and the task finishes with no error.
			if (TextUtils.isEmpty(sCancelGuid) == false
					&& TextUtils.isEmpty(sCancelLicence) == false
					&& TextUtils.isEmpty(sCancelTaskId) == false ){
				
				Context context = getApplicationContext(); 
				LiveTransport transport = LiveUtils.getLiveTransport(context);
				// The same cancel request goes out once for each device id; the first failure
				// stops the loop and is returned as the result.
				for(String sDevice : Utils.getMultipleDeviceIds(context)){
					transport.doDeviceCancelProvisioningSecureTask(sDevice, sCancelGuid, sCancelLicence, sCancelTaskId);
				}
					
			}

		} catch (Exception ex){
			return ex;
		}

		return null;
	}

	@Override
	protected void onPostExecute(Exception ex) {
		if (ex != null) {
			int nMessage;
			ex.printStackTrace();
			// A FileNotFoundException as the cause selects the message saying the server is not
			// updated; any other failure gets the generic message.
			if (ex.getCause() instanceof FileNotFoundException) {
				nMessage = R.string.could_not_cancel_secure_provisioning_task_server_is_not_updated;
			} else {
				nMessage = R.string.could_not_cancel_secure_provisioning_task;
			}

			LiveBaseActivity liveActivity = this.getActivity();
			if (liveActivity != null) {
				liveActivity.showDialog(R.string.warning, nMessage, 
						new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, final int which) {
						dialog.dismiss();
					}
				}, null);
			}
		}
	}

	private String getPreference(String sAppName, String sKey){
		return getPreference(this.getApplicationContext(), sAppName, sKey);
	}

	public static String getPreference(Context context, String sAppName, String sKey){
		String sPreferenceKey = "cancel" + sAppName;
		SharedPreferences sp = context.getApplicationContext().getSharedPreferences(sPreferenceKey, Context.MODE_PRIVATE);
		return sp.getString(sKey, null);
	}
	
	public static void setPreference(Context context, String sAppName, String sKey, String value){
		String sPreferenceKey = "cancel" + sAppName;
		SharedPreferences sp = context.getApplicationContext().getSharedPreferences(sPreferenceKey, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(sKey, value);
		editor.commit();
	}

	private Context getApplicationContext(){
		return appContext;
	}

	private static class XOneAppFileFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			if (!pathname.isDirectory())
				return false;
			
			if (!pathname.getName().startsWith("app_")) {
				return false;
			}
			
			File licenseIniFile = new File(pathname, "license.ini");
			return licenseIniFile.exists();
		}
	}
}
