/*
 * Runs replica cycles in a background intent service and schedules the next one with the alarm
 * manager. Each request optionally promotes itself to a foreground notification, takes a partial
 * wake lock, checks the secure-provisioning lock, and rebuilds application descriptors by scanning
 * the framework data directory. It then replicates either the named app or every known app. Each
 * per-app cycle ends by setting a one-shot wake-up alarm that re-sends an intent to this same
 * service, so cycles keep chaining. When the whole request fails, a fixed five-minute retry alarm
 * is set instead.
 */
package com.pelvera.replicator;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.exceptions.ReplicaDisabledException;
import com.pelvera.replicator.helpers.DatabaseFilesHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import xone.utils.IntentUtils;

public class ReplicatorIntentService extends IntentService 
{

	private static final CharSequence REPLICATOR_NOTIFICATION_CHANNEL = "Replicator notification channel";
	private static final String REPLICATOR_NOTIFICATION_CHANNEL_ID = "ReplicatorNotificationChannel";
	/**
	 * Stable id for the foreground notification, so a later startForeground call replaces the
	 * earlier notification instead of stacking a new one.
	 */
	private static final int FOREGROUND_NOTIFICATION_ID = 3501;
	private static final String TAG = "ReplicatorIntentService";
	
    public ReplicatorIntentService()
	{
	    super("ReplicatorIntentService");
    }

	/**
	 * Steps run in a fixed order: optional cleanup, foreground start, wake lock, lock check,
	 * descriptor discovery, and only then replication. Any exception is logged and turned into the
	 * error retry alarm, and the finally block frees the wake lock on every exit path.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A "clean-restart" action drops all stored descriptors first, so the discovery step below
		// rebuilds them from what is on disk.
		if(IntentUtils.SafeGetAction(intent, "").compareTo("clean-restart") == 0) {
			AppDescriptor.deleteAll(this.getApplicationContext());
		}
		PowerManager.WakeLock wl = null;
		try
		{
			// Started as foreground service?
			boolean isForegroundService = IntentUtils.SafeGetBoolean(intent, "isForegroundService", false);
			// The caller passes this flag when it launched the service as a foreground service;
			// startForeground must then be called, with a notification, before the long work
			// begins.
			if(isForegroundService){
				NotificationManager mNotifyMgr = this.getNotificationManager();

				NotificationCompat.Builder builder;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// The channel is created only when it is missing, so repeated runs reuse the
					// one already registered at low importance.
					if(mNotifyMgr.getNotificationChannel(REPLICATOR_NOTIFICATION_CHANNEL_ID) == null) {
						NotificationChannel channel = new NotificationChannel(REPLICATOR_NOTIFICATION_CHANNEL_ID,
								REPLICATOR_NOTIFICATION_CHANNEL,
								android.app.NotificationManager.IMPORTANCE_LOW);
						mNotifyMgr.createNotificationChannel(channel);
					}

					builder = new NotificationCompat.Builder(this.getApplicationContext(), REPLICATOR_NOTIFICATION_CHANNEL_ID);
				} else {
					builder = new NotificationCompat.Builder(this.getApplicationContext());
				}

				builder.setContentTitle(this.getString(R.string.labeliconreplicator));
				builder.setContentText(this.getString(R.string.synchronizing_data));
				builder.setSmallIcon(R.drawable.ic_notifications_replicator);
				this.startForeground(FOREGROUND_NOTIFICATION_ID, builder.build());
			}

			// We need to grab a wakelock in order to avoid device sleep.
			wl = SafeAdquireWakeLock();
			RplLogger.LogVerbose("*** Starting replica cycle.");
			String AppName = IntentUtils.SafeGetString(intent, "com.pelvera.android.framework.appname", "");
			String source = IntentUtils.SafeGetString(intent, "com.pelvera.android.replicator.source", "");

			// Guards against the helper returning null despite the empty default, so the isEmpty
			// checks and string concatenation below always get a real string.
			AppName = AppName == null ? "" : AppName;
			source = source == null ? "" : source;

			if(!TextUtils.isEmpty(AppName)) {
				RplLogger.LogVerbose("*** Starting replica cycle for application " + AppName);
			}
			if(!TextUtils.isEmpty(source)) {
				RplLogger.LogVerbose("*** Started by: " + source);
			} else {
				RplLogger.LogVerbose("*** No source found.");
			}

			// Only LOCKED stops the cycle; both unlocked states fall through to the same work.
			switch(this.getReplicatorLockStatus(intent)) {
				case LOCKED:
					RplLogger.LogVerbose("*** Replicator is locked by secure provisioning. Cancelling cycle.");
					// Returning here still runs the finally block, so the wake lock is released,
					// but no new alarm is set.
					return;
				case UNLOCKED:
					RplLogger.LogVerbose("*** Replicator is unlocked. Proceeding to the next step.");
					break;
				case UNLOCKED_TEMPORARILY_BY_SECURE_PROVISIONING:
					RplLogger.LogVerbose("*** Replicator is unlocked temporarily by secure provisioning. Proceeding to the next step.");
					break;
			}

			// First of all, update application descriptors looking into the applications folder
			createApplicationDescriptors(null);
			// With no descriptors loaded there is nothing to replicate, and no alarm is set, so
			// this path does not reschedule itself.
			if(AppDescriptor.getAll().size() <= 0) {
				RplLogger.LogVerbose(" *** RPL: Could not load any applications yet.");
				return;
			}
			// Next, run the replica cycle
			this.doReplicaCycle(AppName, source);
		}
		catch(Exception ex)
		{
			RplLogger.LogError(" *** RPL: Error running replica cycle: ", ex);
			// A failed request has no per-app context, so it uses the global five-minute retry
			// instead of any app's own frequency.
			scheduleNextReplicaCycleByError();
		}
		finally
		{
			SafeReleaseWakeLock(wl);
		}

	}

	/**
	 * A directory counts as an application only when it exists, is a directory, has a name
	 * starting with "app_", and holds a license.ini file.
	 */
	private boolean isXOneApplication(File dir)
	{
		if(!dir.exists())
			return false;
		
		if(!dir.isDirectory())
			return false;
		
		if(!dir.getName().startsWith("app_"))
			return false;
		
		File licenseFile = new File(dir, "license.ini");
		return licenseFile.exists();
	}

	/**
	 * Walks the tree depth-first from the framework data directory when SearchDir is null. It
	 * descends into every directory that is not an application and stops descending at directories
	 * that are.
	 */
	private void createApplicationDescriptors(String SearchDir)
	{
		Context ctx = this.getApplicationContext();
		File rootDir = SearchDir == null ? new File(Utils.getFrameworkDataDir(ctx)) : new File(SearchDir);
		File[] files = rootDir.listFiles();
		// listFiles returns null when the path is missing or unreadable, and that branch is simply
		// skipped.
		if(files == null) {
			return;
		}

		for(File dir : files){
			if(dir.isFile()) {
				continue;
			}

			if(!this.isXOneApplication(dir)) {
				if(dir.isDirectory()) {
					createApplicationDescriptors(dir.getAbsolutePath());
				}
				continue;
			}

			try
			{
				AppDescriptor ap = AppDescriptor.get(ctx, AppDescriptor.getAppName(dir));
				if(ap == null) {
					AppDescriptor.loadNewApp(ctx, dir);
				} else {
					// An app that already has a descriptor is reloaded only when a newer version
					// is on disk; the old descriptor is deleted before the new one is loaded.
					if(ap.isNewVersionAvailable(dir)){
						AppDescriptor.delete(ctx, ap);
						AppDescriptor.loadNewApp(ctx, dir);
					}
				}
			}
			catch (ReplicaDisabledException ex) {
				// A disabled app is skipped quietly at debug level, while any other failure is
				// logged as an error; in both cases the loop moves on to the next directory.
				RplLogger.LogDebug("*** RPL: Replica disabled for application " + dir.getName());
			}
			catch(Exception ex)
			{
				RplLogger.LogError("*** Error loading application descriptor for path " + dir.getAbsolutePath()+"\n", ex);
			}
		}
	}

	/**
	 * Turns any exception from the replica into false, so callers handle a thrown error the same
	 * way as a reported failure.
	 */
	private boolean runAppCycle(RplService replica, String source)
	{
		boolean res;
		try
		{
			res = replica.runCycle(this, new BatteryData(this.getApplicationContext()), source);
		}
		catch(Exception ex)
		{
			res = false;
			ex.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Sets a one-shot alarm that calls this service back with the app name, so the next request
	 * replicates only that app.
	 */
	private void scheduleNextReplicaCycle(AppDescriptor ap, int interval)
	{
		Calendar c = Calendar.getInstance();

		// Night window example with battery saving on: at 23:15:30, hour stays 23 and interval =
		// 7h − 15m − 30s = 6h44m30s, landing at 06:00. At 02:10:00, hour becomes 26 and interval =
		// 4h − 10m = 3h50m, also landing at 06:00.
		if((c.get(Calendar.HOUR_OF_DAY) > 21 || c.get(Calendar.HOUR_OF_DAY) < 6) && ap.isSaveBattery())
		{
			int hour = c.get(Calendar.HOUR_OF_DAY) <= 6 
						? c.get(Calendar.HOUR_OF_DAY)+24 : c.get(Calendar.HOUR_OF_DAY);
			interval = ((30 - hour) * 60 * 60 * 1000) - (c.get(Calendar.MINUTE)*60*1000) - (c.get(Calendar.SECOND)*1000);
			RplLogger.LogVerbose("Saving Battery mode active.");
		}

		c.add(Calendar.MILLISECOND, interval);
		DateFormat formatter = SimpleDateFormat.getDateTimeInstance();
		RplLogger.LogVerbose("Replica cycle scheduled for application " + ap.getAppName() + ". Next cycle in: " + formatter.format(c.getTime()));
		Intent newIntent = new Intent(getApplicationContext(), ReplicatorIntentService.class);
		newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		newIntent.putExtra("com.pelvera.android.framework.appname", ap.getAppName());
		// The alarm uses elapsed realtime, so wall-clock changes do not shift it; the Calendar
		// value above is used only for the log line.
		long nextTime = SystemClock.elapsedRealtime() + interval;
		newIntent.putExtra("com.pelvera.android.framework.nexttime", nextTime);
		PendingIntent pendIntent = PendingIntent.getService(getApplicationContext(), ap.getAppName().hashCode(), newIntent, PendingIntent.FLAG_ONE_SHOT);
		// PendingIntent matching ignores extras, so each app uses its own request code. Cancelling
		// first leaves one replica alarm pending per app, and the last one scheduled for it wins.
		this.SafeCancelAlarm(pendIntent);
		this.SafeSetNewAlarm(SystemClock.elapsedRealtime() + interval, pendIntent);
		RplLogger.LogVerbose("Intent: " + newIntent.toURI() + "\nInterval:" + interval);		
	}

	/**
	 * The retry intent carries no app name, so when it fires the next request replicates every
	 * known app.
	 */
	private synchronized void scheduleNextReplicaCycleByError() {
		Calendar c = Calendar.getInstance();
		int interval = 300000; // 5 minutos

		c.add(Calendar.MILLISECOND, interval);
		DateFormat formatter = SimpleDateFormat.getDateTimeInstance();
		RplLogger.LogVerbose("Global Start. Next cycle in: " + formatter.format(c.getTime()));
		Intent newIntent = new Intent(getApplicationContext(), ReplicatorIntentService.class);
		newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		long nextTime = SystemClock.elapsedRealtime() + interval;
		newIntent.putExtra("com.pelvera.android.framework.nexttime", nextTime);
		// Request code 0 makes every error retry map to the same PendingIntent, so the cancel
		// keeps at most one global retry pending.
		PendingIntent pendIntent = PendingIntent.getService(getApplicationContext(), 0, newIntent, PendingIntent.FLAG_ONE_SHOT);
		this.SafeCancelAlarm(pendIntent);
		this.SafeSetNewAlarm(SystemClock.elapsedRealtime() + interval, pendIntent);
	}
	
	private void doReplicaCycle(String AppName, String source)
	{
		// With no network, only the logon status is recorded, for the one app or for all apps; no
		// alarm is set on this path.
		if(!RplUtils.isRadioOn(this))
		{
			RplLogger.LogError("*** RPL SERVICE: Error connecting. Radio Off. Wifi Off ***");
			if(!TextUtils.isEmpty(AppName)){
				DatabaseFilesHelper.updateLogonStatus(this, "radio off", AppName);
			}
			else{
				DatabaseFilesHelper.updateLogonStatusForAllApps(this, "radio off");
			}
			return;
		}
		
		if(!TextUtils.isEmpty(AppName))
		{
			AppDescriptor appDesc = AppDescriptor.get(this.getApplicationContext(), AppName);
			if(appDesc != null) {
				doReplicaCycle(appDesc, source);
			} else {
				RplLogger.LogError("Received a new request to replicate for app " + AppName + ", but app descriptor was not found");
			}
			return;
		}
		
		// Si no nos dan una AppName para el ciclo los procesamos todos.
		if(!TextUtils.isEmpty(AppName))
		{
			AppDescriptor appDesc = AppDescriptor.get(this.getApplicationContext(), AppName);
			if(appDesc == null) {
				RplLogger.LogError("*** RPL: Cannot obtain application descriptor");
				return;
			}
			doReplicaCycle(appDesc, source);
			return;
		}
		
		// Runs when no app name was given; each app runs in turn and sets its own next alarm.
		for(AppDescriptor ap : AppDescriptor.getAll()){
			doReplicaCycle(ap, source);
		}
	}
	
	/**
	 * interval starts at the app's configured frequency and may be shortened by the failure
	 * backoff; whatever value it ends with is used for the next alarm.
	 */
	private void doReplicaCycle(AppDescriptor ap, String source)
	{
		int interval = ap.getReplicaFrequency();
		try
		{
			RplService replica = RplService.getInstance(ap);
			// If this app's replica is still running, no new cycle is started, but the oper ids
			// are still written, the file step is still enqueued and the next alarm is still set.
			if(!replica.isRunning())
			{
				if(!this.runAppCycle(replica, source))
				{
					RplLogger.LogError("Error running replica cycle for application: " + ap.getAppName());

					int errorRepeat = RplUtils.getPreferenceValue(this, ap.getAppName(), "com.pelvera.replicator.common", "error_repeat", 0);
					
					// Backoff caps depend on the stored failure count. With 3 failures and a 60000
					// ms frequency, the first rule gives 5000 ms. With 7 failures and 600000 ms,
					// the second rule gives 120000 ms.
					if(errorRepeat < 5 && interval > 5000){
						interval = 5000;            					
					}
					else if(errorRepeat < 10 && interval > 120000){
						interval = 120000;                    					
					}
					else if(errorRepeat < 15 && interval > 300000){
						interval = 300000;
					}
					else if(RplUtils.isRadioOn(this)){
						// This branch is also reached early when the frequency is already under a
						// cap. For example, 3 failures with a 4000 ms frequency resets the count
						// when the radio is on, so the value saved below becomes 1.
						errorRepeat = 0;
						if(interval > 120000){
							interval = 120000;
						}
					}
					
					RplLogger.LogError("New replica cycle scheduled in " + interval + " milliseconds after an error happened.");
					// The counter is saved as one more than its current value, so a count that was
					// just reset is stored as 1.
					RplUtils.saveErrorRepeat(this, ap, errorRepeat + 1);
				}
				else{
					int errorRepeat = RplUtils.getPreferenceValue(this, ap.getAppName(), "com.pelvera.replicator.common", "error_repeat", 0);
					if(errorRepeat > 0){
						RplUtils.saveErrorRepeat(this, ap, 0);
					}
				}
			}
			// A failure writing the oper ids is only printed, so the file step below is still
			// enqueued.
			try {
				ap.writeOperIds();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			ReplicatorIntentFiles.enqueueCycle(this.getApplicationContext(), ap);
		}
		catch(Exception ex)
		{
			RplLogger.LogError("*** RPL: Error running replica cycle:", ex);
		}

		// Placed outside the try so the next alarm is set even when the cycle threw.
		this.scheduleNextReplicaCycle(ap, interval);
	}

	/**
	 * Throws when the service is missing; inside onHandleIntent that exception leads to the error
	 * retry path.
	 */
	@NonNull
	private NotificationManager getNotificationManager() {
		Context context = this.getApplicationContext();
		Object systemService = context.getSystemService(Context.NOTIFICATION_SERVICE);
		if(!(systemService instanceof NotificationManager)) {
			throw new NullPointerException("Cannot obtain notification service");
		}
		return (NotificationManager)systemService;
	}

	/**
	 * Get the replicator lock status
	 */
	private LockState getReplicatorLockStatus(Intent intent) {
		// With the flag unset, all requests pass. Once it is set, only a request whose source
		// equals the secure-provisioning value may proceed.
		SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences("com.pelvera.live.SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING", Context.MODE_PRIVATE);
		boolean isFrameworkLockedBySecureProvisioning = sharedPreferences.getBoolean("locked", false);
		if(!isFrameworkLockedBySecureProvisioning) {
			return LockState.UNLOCKED;
		}
		String source = IntentUtils.SafeGetString(intent, "com.pelvera.android.replicator.source", null);
		if(TextUtils.isEmpty(source)) {
			// Secure provisioning is running, don't allow this replica to be executed
			return LockState.LOCKED;
		}
		if(source.compareTo("replicator-source-secure-provisioning") != 0) {
			// The source isn't secure provisioning, don't allow this replica to be executed
			return LockState.LOCKED;
		}
		return LockState.UNLOCKED_TEMPORARILY_BY_SECURE_PROVISIONING;
	}

	@NonNull
	private PowerManager getPowerManager() {
		Context context = this.getApplicationContext();
		Object powerManager = context.getSystemService(Context.POWER_SERVICE);
		if(powerManager == null) {
			throw new NullPointerException("Cannot obtain PowerManager instance");
		}
		return (PowerManager)powerManager;
	}

	@NonNull
	private AlarmManager getAlarmManager() {
		Context context = this.getApplicationContext();
		Object object = context.getSystemService(ALARM_SERVICE);
		if(object == null) {
			throw new NullPointerException("Cannot obtain AlarmManager instance");
		}
		return (AlarmManager)object;
	}

	private void SafeReleaseWakeLock(PowerManager.WakeLock wl) {
		if(wl == null) {
			return;
		}
		try {
			if(wl.isHeld()) {
				wl.release();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The lock is not reference-counted, so a single release frees it no matter how many times
	 * acquire was called.
	 */
	private PowerManager.WakeLock SafeAdquireWakeLock() {
		PowerManager pm = this.getPowerManager();
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getPackageName() + ":##XONEREPLICATORTAG##");
		wl.setReferenceCounted(false);
		wl.acquire();
		return wl;
	}

	private void SafeCancelAlarm(PendingIntent pendingIntent) {
		try {
			AlarmManager alarm = this.getAlarmManager();
			alarm.cancel(pendingIntent);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	private void SafeSetNewAlarm(long timeInMilliseconds, PendingIntent pendingIntent) {
		try {
			AlarmManager alarm = this.getAlarmManager();
			// The alarm is set on the elapsed-realtime clock and wakes the device, matching the
			// elapsedRealtime-based times computed by the callers.
			alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeInMilliseconds, pendingIntent);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
