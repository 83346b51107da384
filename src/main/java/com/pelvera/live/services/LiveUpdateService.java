/*
 * Runs one background update cycle per incoming intent: it holds a wake lock, checks bundled
 * certificates and pending helper packages, then uses a LiveTransport to license each local app
 * with a remote server, download and apply that app's queued updates, and schedule the next cycle
 * with AlarmManager. Per-app state (license, the identifiers cut from it, database path, update
 * folder) lives in fields that setGlobalVariables fills before doEachLive reads them.
 * nRealInterval collects the delay that createScheduledTask uses at the end. Package installs span
 * several calls: doInstallAndroidApps starts the first download and install, and a local broadcast
 * handled by the inner receiver calls doPackageAdded for each later package.
 */
package com.pelvera.live.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.security.KeyChain;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.pelvera.android.utils.ConnectionQuality;
import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.Version;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.android.utils.XOne;
import com.pelvera.live.activities.AutoLoginActivity;
import com.pelvera.live.activities.ExitFrameworkActivity;
import com.pelvera.live.asynctasks.UnlockFrameworkAsyncTask;
import com.pelvera.live.compression.XOneCompressedArchive;
import com.pelvera.live.data.AppLicInfo;
import com.pelvera.live.data.CertificateInfo;
import com.pelvera.live.data.CertificateUpdateInfo;
import com.pelvera.live.data.DeleteFileData;
import com.pelvera.live.data.InstallFileData;
import com.pelvera.live.data.LiveVersionData;
import com.pelvera.live.data.MultipleCheckLicInfo;
import com.pelvera.live.data.PackageData;
import com.pelvera.live.data.UpdateData;
import com.pelvera.live.data.UpdateFileData;
import com.pelvera.live.exceptions.AutoLoginException;
import com.pelvera.live.exceptions.InvalidApplicationException;
import com.pelvera.live.exceptions.LiveApkIncompatibleException;
import com.pelvera.live.exceptions.LiveApkSignatureException;
import com.pelvera.live.exceptions.UpdateInProgress;
import com.pelvera.live.interfaces.LiveTransport;
import com.pelvera.live.others.LiveDatabaseErrorHandler;
import com.pelvera.live.receivers.FrameworkMessagesReceiver;
import com.pelvera.live.receivers.NotificationBugReportReceiver;
import com.pelvera.live.tools.LivePackageManager;
import com.pelvera.live.tools.LiveUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import xone.utils.IniFileHandler;
import xone.utils.IntentUtils;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * IntentService hands queued start intents to onHandleIntent one at a time on a single worker
 * thread, so two cycles never write the per-cycle fields at once; doPackageAdded is the exception,
 * running on a thread the command receiver starts, and both it and doInstallAndroidApps are
 * synchronized on the service instance.
 */
public class LiveUpdateService extends IntentService {

	private static final String TAG = "LiveUpdateService";

	/**
	 * Download chunk sizes that downloadUpdate picks from the measured connection quality: 512 KB
	 * when very fast, 256 KB fast, 128 KB slow or undetermined, 64 KB very slow.
	 */
	private static final long UPDATE_CHUNK_SIZE_64KB = 64 * 1024;
	private static final long UPDATE_CHUNK_SIZE_128KB = 128 * 1024;
	private static final long UPDATE_CHUNK_SIZE_256KB = 256* 1024;
	private static final long UPDATE_CHUNK_SIZE_512KB = 512 * 1024;
	
	/**
	 * Id of the ongoing notification passed to startForeground when the starting intent asks for
	 * foreground mode.
	 */
	private static final int FOREGROUND_NOTIFICATION_ID =
			3502;
	
	/**
	 * Low-importance channel created on Android O and later the first time a foreground cycle
	 * runs; later cycles find it by this id.
	 */
	private static final String LIVE_NOTIFICATION_CHANNEL_ID =
			"LiveNotificationChannel";
	
	private static final CharSequence LIVE_NOTIFICATION_CHANNEL =
			"XOneLiveServices notification channel";

	/**
	 * Action of the broadcast that sendSystemMessage addresses to the framework app, or to this
	 * package when it is embedded.
	 */
	private static final String ACTION_SYSTEM_MESSAGE =
			"com.pelvera.framework.systemmessage";

	/**
	 * Lets one message carry both a title and a body; doErrorReport splits on it only when it
	 * appears after the first character.
	 */
	private static final String SEP_MARK =
			"##XONESEP##";

	/**
	 * Extra naming who started the cycle; onHandleIntent only logs it, using "Unknown" when it is
	 * missing.
	 */
	public static final String INTENT_EXTRA_SOURCE =
			"source";

	/**
	 * Each kind of notification reuses one fixed id, so a newer update, package-install or error
	 * notification replaces the previous one of its kind instead of stacking.
	 */
	private static final int NOTIFICATION_ID_LIVE_UPDATE =
			1000;

	private static final int NOTIFICATION_ID_INSTALL_APK =
			1001;

	private static final int NOTIFICATION_ID_ERROR =
			1002;

	/**
	 * Commands sent with ACTION_LIVE_MESSAGE in the INTENT_EXTRA_COMMAND extra and dispatched by
	 * LiveUpdateServiceCommandsReceiver.
	 */
	public static final String COMMAND_HANDLE_ERROR =
			"handleError";

	public static final String COMMAND_DO_PACKAGE_ADDED =
			"doPackageAdded";

	public static final String INTENT_EXTRA_COMMAND =
			"command";

	/**
	 * Serializable Throwable that accompanies COMMAND_HANDLE_ERROR.
	 */
	public static final String INTENT_EXTRA_ERROR =
			"error";
	
	/**
	 * Extras on the bug-report broadcast built in handleError: the stack trace text and the id of
	 * the error notification it belongs to.
	 */
	public static final String INTENT_EXTRA_DATA =
			"data";
	
	public static final String INTENT_EXTRA_NOTIFICATION_ID =
			"notification_id";

	public static final String INTENT_EXTRA_INTENT =
			"intent";

	/**
	 * Boolean extra; when true, errors of this cycle are posted as notifications, otherwise
	 * handleError and showErrorNotification only log them.
	 */
	public static final String INTENT_EXTRA_MANUAL_LAUNCH =
			"manual_launch";

	public static final String ACTION_LIVE_MESSAGE =
			"com.pelvera.live.services.MESSAGE_ACTION";

	// Scheduled/Interval task
	private long nRealInterval;

	/**
	 * Chosen each cycle from settings in onHandleIntent, started before doLiveUpdate and stopped
	 * in a finally block; every server call below goes through it.
	 */
	private LiveTransport liveTransport;
	/**
	 * Application context captured in onCreate and used by most helpers instead of the service
	 * itself.
	 */
	private Context context;

	/**
	 * Becomes true once the server accepts the version log line; as a field it survives between
	 * cycles of this instance, so the line is sent once per instance unless the call keeps
	 * returning false.
	 */
	private boolean bIsVersionSent;
	/**
	 * Overwritten by every intent, so a manual launch only changes how errors of its own cycle are
	 * shown.
	 */
	private boolean bManualLaunch;


	/**
	 * Per-app paths set by setGlobalVariables and doEachLive: the app's liveUpdate folder, the
	 * folder of the update being applied (liveUpdate/<version>), and the app database file.
	 */
	private File fLiveUpdateDirectory;
	private File fCurrentUpdateDirectory;
	private File fDatabaseInternal;

	/**
	 * Packages still to be installed; nLastPackageIndex points at the one whose install is in
	 * progress. doInstallAndroidApps fills the list and doPackageAdded advances through it.
	 */
	private ArrayList<PackageData> lstPendingInstallationPackages;

	/**
	 * Last notification built by showProgressNotification; updateNotificationProgressBar edits its
	 * custom views and posts it again under the same id.
	 */
	private Notification progressNotification;

	/**
	 * Version of the update being processed; sent when confirming the update and in error reports,
	 * and part of the key in installedcerts.ini.
	 */
	private String sCurrentUpdateVersion;
	/**
	 * Package repository path and server, resolved once by doInstallAndroidApps and also persisted
	 * in data.ini as RemotePATH and RemoteURL.
	 */
	private String sRepositoryPath;
	private String sRemoteServer;

	/**
	 * Set to -1 when an install cycle starts and to 0 once the first package download begins.
	 */
	private int nLastPackageIndex;

	/**
	 * License check response for the device: the apps to process plus the device id sent with
	 * every server call. Null until doXoneLive fills it, and doErrorReportInternal skips the
	 * server report while it is null.
	 */
	private MultipleCheckLicInfo multipleCheckLicInfo;
	/**
	 * Identifiers cut from the 24-character license by setGlobalVariables and passed with every
	 * update call for the current app.
	 */
	private String sGui;
	private String sMid;
	private String sLicense;

	/**
	 * Services created from the manifest need a public no-argument constructor; this one names the
	 * worker thread after the class.
	 */
	public LiveUpdateService() {
		this(LiveUpdateService.class.getSimpleName());
	}

	public LiveUpdateService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();

		// Commands from other components arrive as local broadcasts on ACTION_LIVE_MESSAGE; the
		// receiver holds this service only through a weak reference.
		BroadcastReceiver br = new LiveUpdateServiceCommandsReceiver(this);
		LocalBroadcastManager.getInstance(getApplicationContext())
							 .registerReceiver(br, new IntentFilter(ACTION_LIVE_MESSAGE));

		// Clears any package-install notification left from an earlier run as soon as the service
		// is created.
		hideNotificationApps();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String source =
				IntentUtils.SafeGetString(intent, INTENT_EXTRA_SOURCE, "");

		bManualLaunch =
				IntentUtils.SafeGetBoolean(intent, INTENT_EXTRA_MANUAL_LAUNCH, false);

		LiveUtils.DebugLog("Starting new XOneLive cycle. Source: " +
				(TextUtils.isEmpty(source) ? "Unknown" : source));
		
		PowerManager powerManager = getPowerManager();
		
		// A partial wake lock keeps the CPU running through network and file work while the screen
		// is off. It is not reference counted, so the single release in the finally block frees
		// it, and the 30-minute timeout (1,800,000 ms) frees it regardless.
		WakeLock wakelock = powerManager
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XoneLiveServices:LiveUpdateServiceWakeLock");
		
		wakelock.setReferenceCounted(false);
		wakelock.acquire(30 * 60 * 1000L /*30 minutes*/);
		
		try {
			// When the starter asked for foreground mode, a low-importance notification must be
			// given to startForeground before any work is done.
			final boolean runningForeground = IntentUtils.SafeGetBoolean(intent, "isForegroundService", false);

			if (runningForeground) {
				NotificationManager notificationManager = getNotificationManager();
				NotificationCompat.Builder builder;

				// Notification channels exist from Android O; older versions use the builder
				// constructor without a channel id.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// Create the NotificationChannel
					NotificationChannel channel = notificationManager
							.getNotificationChannel(LIVE_NOTIFICATION_CHANNEL_ID);
					if (channel == null) {
						channel = new NotificationChannel(LIVE_NOTIFICATION_CHANNEL_ID,
								LIVE_NOTIFICATION_CHANNEL, NotificationManager.IMPORTANCE_LOW);

						// Register the channel with the system; you can't change the importance
						// or other notification behaviors after this
						notificationManager.createNotificationChannel(channel);

					}
					builder = new NotificationCompat.Builder(getApplicationContext(), LIVE_NOTIFICATION_CHANNEL_ID);
				} else {
					builder = new NotificationCompat.Builder(getApplicationContext());
				}


				builder.setContentTitle(getString(R.string.live_app_name));
				builder.setContentText(getString(R.string.synchronizing_data));
				builder.setSmallIcon(R.drawable.ic_live_notifications);
				final Notification notification = builder.build();

				startForeground(FOREGROUND_NOTIFICATION_ID, notification);
			}

			// In a managed profile where the framework app is not installed there is nothing to
			// update, so the cycle ends without arming another alarm; the finally block still
			// runs.
			if (XOne.isRunningOnAnyManagedProfile(getApplicationContext())
					&& !LiveUtils.isInstalled(getPackageManager(), LiveUtils.getFrameworkPackageName(getApplicationContext()))) {

				LiveUtils.DebugLog("XOneLiveServices is running on a managed profile but no framework has been installed yet. Stopping service.");
			} else {

				updateSetupStatusReceiver(R.string.initiating_update_check);

				LiveTransport.Type transportType;

				transportType = LiveUtils.getLiveTransportType(context);
				liveTransport = LiveUtils.getLiveTransport(context, transportType);
				// Read early so later steps can lower it, for example to 10 s or 15 s, when they
				// want the next cycle sooner.
				nRealInterval = LiveUtils.getUpdateInterval(getApplicationContext());

				switch (transportType) {
					case SOAP:
						updateSetupStatusReceiver(R.string.initiating_soap_transport);
						break;
					case WEBSOCKET:
						updateSetupStatusReceiver(R.string.initiating_websocket_transport);
						break;
					case REST_JSON:
						updateSetupStatusReceiver(R.string.initiating_rest_json_transport);
						break;
				}

				// False means a bundled mandatory certificate is still missing;
				// checkMandatoryCertificates has already started its install, and this cycle only
				// reports the status and does not schedule another.
				boolean mandatoryCertificatesInstalled = checkMandatoryCertificates();

				if (mandatoryCertificatesInstalled) {

					// Outside managed profiles, pending helper packages block the update:
					// doInstalledPackagesCheck starts installing them, and the early return skips
					// scheduling, leaving doPackageAdded to carry the install chain on.
					if (!XOne.isRunningOnAnyManagedProfile(getApplicationContext())) {
				
						updateSetupStatusReceiver(R.string.checking_installed_packages);

						boolean noPendingPackagesToInstall = doInstalledPackagesCheck();

						if (!noPendingPackagesToInstall) {
							return;
						}
					}

					updateSetupStatusReceiver(R.string.connecting);
					// Started right before doLiveUpdate and stopped in finally, so the connection
					// is closed even when an update step throws.
					liveTransport.start();

					try {
						doLiveUpdate();
					} finally {
						liveTransport.stop();
						updateSetupStatusReceiver(R.string.disconnecting);
					}

					LiveUtils.DebugLog("Creating normal scheduled task");
					// Uses nRealInterval as left by the cycle, which may be the configured value
					// or a shorter retry of 10 s or 15 s set during doXoneLive or doEachLive.
					createScheduledTask(getApplicationContext(), nRealInterval, null);

				} else {
					updateSetupStatusReceiver(R.string.installingcertificate);
				}
			}
		} catch (Exception e) {
			// Any failure is shown or logged, the interval is reset to the configured value
			// (dropping shorter retries set during the cycle), and the exception is passed to
			// createScheduledTask so it can retry after 10 s for timeouts and unknown hosts.
			handleError(e);

			nRealInterval = LiveUtils.getUpdateInterval(getApplicationContext());

			String errorMessage = e.getMessage();

			// With a message the report carries it; without one it asks the user to check the log,
			// and the throwable's own text goes to the setup status instead.
			if (!TextUtils.isEmpty(errorMessage)) {
				doErrorReport(R.string.error_installing_update, errorMessage);
			}
			else {
				doErrorReport(R.string.error_installing_update, R.string.checklogcatoutput);
				updateSetupStatusReceiver(Utils.getThrowableMessage(e));
			}

			createScheduledTask(getApplicationContext(), nRealInterval, e);

		} finally {

			// Runs on every path, including the early returns above, so the setup screen always
			// sees the end of the cycle and the wake lock is always released.
			updateSetupStatusReceiver(R.string.cycle_finished);

			Utils.releaseWakeLockSafely(wakelock);
		}
	} // onHandleIntent()

	/**
	 * Returns true when no package is pending; otherwise starts the package install chain and
	 * returns false so the caller stops the cycle.
	 */
	private boolean doInstalledPackagesCheck()
			throws PackageManager.NameNotFoundException,
			IOException, CertificateException,
			NoSuchAlgorithmException, KeyStoreException,
			NoSuchProviderException, JSONException {

		if (getPendingInstallationPackages().size() > 0) {

			doInstallAndroidApps();
			return false;

		} else {

			return true;

		}
	}

	/**
	 * Returns true only when every certificate under assets/mandatory_certificates is already in
	 * the system store. Otherwise it runs doInstallAndroidApps, which launches the install of the
	 * first missing certificate, and returns false.
	 */
	private boolean checkMandatoryCertificates()
			throws NoSuchAlgorithmException, CertificateException,
			NoSuchProviderException, KeyStoreException, IOException,
			PackageManager.NameNotFoundException, JSONException {

		boolean emptyMandatoryCertificate = false;

		X509Certificate x509Certificate =
				getFirstNotInstalledMandatoryCertificate(getAssets());

		if (x509Certificate != null) {

			doInstallAndroidApps();
			emptyMandatoryCertificate = true;
		}

		return !emptyMandatoryCertificate;
	}

	/**
	 * Resolves the server endpoint, runs the update pass for all apps and then starts the
	 * replicator; with no connected network it only reports the status and returns.
	 */
	private void doLiveUpdate() throws Exception {

		if (!isNetworkActive()) {
			updateSetupStatusReceiver(R.string.error_network_is_not_available);
			return;
		}

		String sRemoteURL =
				LiveUtils.getRemoteEndPoint(getApplicationContext());

		// With no stored endpoint, scheme and host are taken from the package repository setting,
		// unless that setting contains the R.string.remoteserver text, and the result, possibly
		// empty, is saved as RemoteURL in data.ini.
		if (TextUtils.isEmpty(sRemoteURL)) {

			URI remotePackUri = null;

			if (!LiveUtils.getRemotePackageRep(getApplicationContext()).contains(getString(R.string.remoteserver))) {
				try {
					remotePackUri = new URI(LiveUtils.getRemotePackageRep(getApplicationContext()));
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}

			// A malformed repository URI only prints a trace and leaves the endpoint empty, so
			// this cycle skips the update pass and the replicator.
			if (remotePackUri != null) {
				sRemoteURL = LiveUtils.getHostWithScheme(remotePackUri);
			} else {
				sRemoteURL = "";
			}

			LiveUtils.writeFieldToFile(
					getApplicationContext().getFilesDir().getAbsolutePath(),
					"data.ini", "RemoteURL", sRemoteURL);
		}

		if (!TextUtils.isEmpty(sRemoteURL)) {

			LiveUtils.DebugLog("Server -> " + sRemoteURL);

			nRealInterval = LiveUtils.getUpdateInterval(getApplicationContext());

			doXoneLive();

			// Runs after all apps are updated; a missing framework package makes it a no-op.
			safeStartReplicator();
		}
	}

	/**
	 * Throws NullPointerException rather than returning null, so callers never have to check the
	 * result.
	 */
	private PowerManager getPowerManager() {
		Object obj = getApplicationContext().getSystemService(Context.POWER_SERVICE);

		if (!(obj instanceof PowerManager))
			throw new NullPointerException("Cannot obtain power manager instance");

		return (PowerManager) obj;
	}

	/**
	 * Cancels the alarm armed by createScheduledTask. PendingIntent matching ignores extras, so
	 * this intent, which differs only in its source extra, matches the scheduled one with the same
	 * class and request code 0.
	 */
	public static void cancelScheduledTask(final Context context) {
		final Context appContext =
				context.getApplicationContext();
		
		Intent intent =
				new Intent(appContext, LiveUpdateService.class);
		intent.putExtra(INTENT_EXTRA_SOURCE, "LiveUpdateService.cancelScheduledTask()");
		
		PendingIntent operation =
				PendingIntent.getService(appContext, 0, intent, 0);
		
		AlarmManager als =
				getAlarmManager(appContext);
		
		als.cancel(operation);
	}

	/**
	 * Throws NullPointerException when the system service cannot be obtained, so callers never see
	 * null.
	 */
	private static AlarmManager getAlarmManager(final Context context) {
		final Object obj =
				context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		
		if (!(obj instanceof AlarmManager))
			throw new NullPointerException("Cannot get AlarmManager instance");
		
		return (AlarmManager) obj;
	}
	
	/**
	 * Arms the next cycle nInterval milliseconds from now on the elapsed-realtime clock; after a
	 * TimeoutException or UnknownHostException the interval becomes 10,000 ms, and any exception
	 * also clears the update notification. Example: a normal 7,200,000 ms interval requested at
	 * elapsedRealtime 1,000,000 fires at 8,200,000.
	 */
	public static void createScheduledTask(final Context context, long nInterval, Exception e) {
		final Context appContext =
				context.getApplicationContext();

		if (e != null) {
			hideNotificationLiveUpdate(appContext);
		}

		if (e == null) {

			LiveUtils.DebugLog("Scheduling new XOneLive cycle in " +
					nInterval + " milliseconds.");
		} else if (e instanceof TimeoutException) {

			nInterval = 10 * 1000; /*Every 10 seconds*/

			LiveUtils.DebugLog("Scheduling new XOneLive cycle in "
					+ nInterval + " ms after a timeout.");
		} else if (e instanceof UnknownHostException) {

			nInterval = 10 * 1000; /*Every 10 seconds*/

			LiveUtils.DebugLog("Scheduling new XOneLive cycle in "
					+ nInterval + " ms after a connection error happened (unknown host).");
		} else {
			LiveUtils.DebugLog(
					"Scheduling new XOneLive cycle in " + nInterval +
							" ms because of an exception of type: " +
							e.getClass().getSimpleName());
		}

		final Intent intent =
				new Intent(appContext, LiveUpdateService.class);

		intent.putExtra(INTENT_EXTRA_SOURCE, "LiveUpdateServiceScheduledTask");

		// FLAG_CANCEL_CURRENT together with the explicit cancel leaves at most one pending cycle
		// alarm.
		final PendingIntent operation =
				PendingIntent.getService(appContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		final AlarmManager als = getAlarmManager(appContext);
		als.cancel(operation);
		
		long nInitialTime = SystemClock.elapsedRealtime() + nInterval;

		// From Android M a one-shot exact alarm that also fires in Doze, so every cycle must arm
		// the next. Older versions get an inexact repeating alarm with the same period, which
		// keeps firing even when a cycle does not reschedule.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			als.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, nInitialTime, operation);
		} else {

			als.setInexactRepeating(
					AlarmManager.ELAPSED_REALTIME_WAKEUP,
					nInitialTime,
					nInterval,
					operation);
		}
	}

	/**
	 * Uses the active network only; a network that exists but is not connected counts as
	 * unavailable.
	 */
	public boolean isNetworkActive() {
		
		final NetworkInfo netInfo =
				getConnectivityManager().getActiveNetworkInfo();

		if ((netInfo != null) && (netInfo.isConnected())) {
			LiveUtils.DebugLog("Network looks available. Proceeding to do update check.");
			return true;
		}

		LiveUtils.DebugLog("Network is not available, aborting update check.");
		
		return false;
	}

	public ConnectivityManager getConnectivityManager() {

		Context appContext = getApplicationContext();

		Object obj = appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (obj instanceof ConnectivityManager)
			return (ConnectivityManager) obj;

		throw new NullPointerException("Cannot obtain ConnectivityManager instance");
	}
	
	/**
	 * Asks the framework app's replicator service to run; if the framework package is not
	 * installed the name lookup throws and the start is skipped without any message.
	 */
	private void safeStartReplicator() {

		String pkgName;

		try {
			pkgName = LiveUtils.getFrameworkPackageName(context);

			updateSetupStatusReceiver(R.string.starting_replicator);
			
			Utils.startReplicator(context,
					pkgName,
					"com.pelvera.replicator.ReplicatorIntentService",
					"LiveUpdateService",
					null,
					null);

		} catch (NameNotFoundException e) {
		}
	}
	
	/**
	 * Only the License key is changed; the rest of the loaded ini content is saved back as it was.
	 */
	private static void writeLicenseNumber(final IniFileHandler inifile, final String sLicense)
			throws IOException {
		inifile.setValue("License", sLicense);
		inifile.save();
	}
	
	/**
	 * Writes the initial setting of "Database" string inside license.ini file 
	 * @param fLicenseFile
	 * @param dbName
	 * @throws IOException
	 */
	private static void writeDatabaseNumberToLicenseFile(final File fLicenseFile,
															final String dbName)
			throws IOException {
		
		// The folder and an empty file are created first so IniFileHandler has a file to load and
		// save; failures become IOException.
		File fParentDir =
				fLicenseFile.getParentFile();
		
		if ((fParentDir != null) && (!fParentDir.exists())) {
			
			if (!fParentDir.mkdirs())
				throw new IOException("Cannot create parent directory " +
						fParentDir.getAbsolutePath());
		}

		if (!fLicenseFile.exists()) {
			
			if (!fLicenseFile.createNewFile())
				throw new IOException("Cannot create file " +
						fLicenseFile.getAbsolutePath());
		}
		
		final IniFileHandler ciniLicense =
				new IniFileHandler(fLicenseFile);
		
		ciniLicense.setValue("Database", dbName);
		ciniLicense.save(fLicenseFile);
	}
	
	/**
	 * The server's license for the app's database always wins: it must be exactly 24 characters,
	 * and the local license.ini is rewritten when its value is empty or differs. Any other
	 * failure, such as a transport or file error, is wrapped in InvalidApplicationException, which
	 * doEachLive only logs before moving on.
	 */
	private String getLicenseNumber(final IniFileHandler inifile, final AppLicInfo cApp)
			throws InvalidApplicationException {

		String sLicenseLocal;
		String sLicenseRemote;
		
		try {
			sLicenseLocal =
					inifile.getValue("License");

			sLicenseRemote = liveTransport.doCheckLic2(multipleCheckLicInfo.getDeviceId(),
					cApp.getDatabase());

			if (TextUtils.isEmpty(sLicenseRemote)) {
				throw new InvalidApplicationException("Cannot obtain license from remote server");
			}

			if (sLicenseRemote.length() != 24) {
				throw new InvalidApplicationException("License number obtained from server has an invalid length");
			}

			if (TextUtils.isEmpty(sLicenseLocal) || sLicenseLocal.compareTo(sLicenseRemote) != 0) {
				writeLicenseNumber(inifile, sLicenseRemote);
			}

			return sLicenseRemote;
		}
		catch (InvalidApplicationException iae) {
			throw iae;
		}
		catch (Exception e) {
			throw new InvalidApplicationException(e);
		}
	}

	/**
	 * Takes characters 18 to 21, four characters, from the license; substring(18, 22) skips the
	 * first 18 characters and drops the last two of a 24-character license. Shorter or empty input
	 * throws instead of failing inside substring.
	 */
	private static String getMidFromLicense(final String sLicenseNumber) throws InvalidApplicationException {

		if (TextUtils.isEmpty(sLicenseNumber)) {
			throw new InvalidApplicationException("License number is empty");
		}

		if (sLicenseNumber.length() < 24) {
			throw new InvalidApplicationException("License number must have a length of 24 characters");
		}

		return sLicenseNumber.substring(18, 22);
	}

	/**
	 * Takes the first eight characters of the license, with the same empty and length checks as
	 * getMidFromLicense.
	 */
	private static String getGuiFromLicense(final String sLicenseNumber) throws InvalidApplicationException {

		if (TextUtils.isEmpty(sLicenseNumber)) {
			throw new InvalidApplicationException("License number is empty");
		}

		if (sLicenseNumber.length() < 24) {
			throw new InvalidApplicationException("License number must have a length of 24 characters");
		}

		return sLicenseNumber.substring(0, 8);
	}
	
	/**
	 * Loads the per-app state doEachLive relies on: the database path, the liveUpdate folder, the
	 * license and the two identifiers cut from it. Must run before any update call for the app,
	 * because those calls read sGui, sMid and fDatabaseInternal.
	 */
	private void setGlobalVariables(final File fDir, final AppLicInfo app)
			throws InvalidApplicationException, IOException {

		final File fNewLicenseFile =
				new File(fDir, getString(R.string.license_file));
		
		final IniFileHandler inifile =
				new IniFileHandler(fNewLicenseFile);

		String sConnectionString =
				inifile.getValue("ConnString");

		// No ConnString means the default bd/gestion.db under the app folder; otherwise
		// backslashes are turned into slashes, so bd\gestion.db becomes bd/gestion.db relative to
		// the app folder.
		if (TextUtils.isEmpty(sConnectionString)) {
			fDatabaseInternal = new File(fDir, "bd/gestion.db");
		} else {
			sConnectionString =
					sConnectionString.replace("\\", "/");

			fDatabaseInternal =
					new File(fDir, sConnectionString);
		}

		fLiveUpdateDirectory =
				new File(fDir, "liveUpdate");

		// The license is fetched from the server before the liveUpdate folder is created, so an
		// app the server does not license leaves no folder behind.
		sLicense = getLicenseNumber(inifile, app);

		if (TextUtils.isEmpty(sLicense)) {
			throw new InvalidApplicationException("License number for application " + fDir.getName() + " is empty");
		}

		sGui = getGuiFromLicense(sLicense);
		sMid = getMidFromLicense(sLicense);

		createDirectory(fLiveUpdateDirectory);

		if (TextUtils.isEmpty(sGui)) {
			throw new InvalidApplicationException("Cannot obtain GUI number for application " + fDir.getName());
		}

		if (TextUtils.isEmpty(sMid)) {
			throw new InvalidApplicationException("Cannot obtain MID number for application " + fDir.getName());
		}
	}
	
	/**
	 * True only for an existing regular file; null and folders give false.
	 */
	private static boolean fileExists(final File file) {
		return (file != null) && (file.exists()) && (file.isFile());
	}
	
	/**
	 * Throws NullPointerException for null and IOException when mkdirs fails; an existing path is
	 * left as it is.
	 */
	private static void createDirectory(final File path)
			throws IOException {
		
		if (path == null)
			throw new NullPointerException("createDirectory(): Empty path argument");
		
		if (!path.exists()) {
			
			if (!path.mkdirs())
				throw new IOException("Cannot create directory " +
						path.getAbsolutePath());
		}
	}
	
	/**
	 * Depth-first removal; a missing path or a plain file is ignored, and the first entry that
	 * cannot be deleted aborts with IOException, leaving the remaining entries in place.
	 */
	private static void deleteDirectory(final File directory) throws IOException {
		
		if (!directory.exists())
			return;
		
		if (!directory.isDirectory())
			return;
		
		final File[] children =
				directory.listFiles();
		
		if (children != null) {
			
			for (File child : children) {
				
				if (child.isDirectory()) {
					deleteDirectory(child);
				} else {
					
					if (!child.delete())
						throw new IOException("Cannot delete child " +
								child.getAbsolutePath());
				}
			}
		}
		
		if (!directory.delete())
			throw new IOException("Cannot delete folder " +
					directory.getAbsolutePath());
	}
	
	private static void hideNotificationLiveUpdate(final Context context) {
		LiveUtils.getNotificationManagerCompat(context)
			     .cancel(NOTIFICATION_ID_LIVE_UPDATE);
	}
	
	/**
	 * Tapping the notification opens ExitFrameworkActivity; after posting, another service run is
	 * requested through runLiveService.
	 */
	private void showNotificationPleaseRestart(final Context context, final String sNewVersion) {

		int nIcon = R.drawable.ic_live_notifications;

		Context appContext =
				context.getApplicationContext();
		
		final NotificationManagerCompat nm =
				LiveUtils.getNotificationManagerCompat(appContext);
		
		final String sTitle =
				getString(R.string.updatesuccessful);

		final String sText = getString(R.string.updatesinstalledpleaserestart) + "\n" + sNewVersion;

		final Intent intent = new Intent(appContext, ExitFrameworkActivity.class);

		final PendingIntent contentIntent =
				PendingIntent.getActivity(appContext, 0, intent, 0);

		LiveUtils.addNotificationChannels(appContext);

		final NotificationCompat.Builder builder =
				new NotificationCompat.Builder(appContext, "XOneLiveLowPriority");

		builder.setStyle(
				new NotificationCompat.BigTextStyle());
		builder.setSmallIcon(nIcon);
		builder.setContentTitle(sTitle);
		builder.setContentText(sText);
		builder.setContentIntent(contentIntent);
		builder.setAutoCancel(true);
		builder.setVibrate(new long[] {0, 100, 200, 300});

		final Notification notification = builder.build();

		nm.notify(NOTIFICATION_ID_LIVE_UPDATE, notification);

		LiveUtils.runLiveService(appContext, false, "LiveUpdateServiceNotification");
	}
	
	/**
	 * Shares the update notification id with the restart notice, so only one of the two is
	 * visible; tapping it starts this service again.
	 */
	private void showNotificationDownloadDatabase(final Context context, final String newVersion) {
		NotificationManagerCompat nm =
				LiveUtils.getNotificationManagerCompat(context);
		
		final String sTitle =
				getString(R.string.updatesuccessful);

		final String sText = newVersion +
				"\n" + getString(R.string.requestingdatabasedownload);

		final Intent intent =
				new Intent(context.getApplicationContext(), LiveUpdateService.class);

		final PendingIntent contentIntent =
				PendingIntent.getService(context, 0, intent, 0);

		LiveUtils.addNotificationChannels(context);

		final NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context, "XOneLiveLowPriority");

		builder.setStyle(
				new NotificationCompat.BigTextStyle());
		builder.setSmallIcon(R.drawable.ic_live_notifications);
		builder.setContentTitle(sTitle);
		builder.setContentText(sText);
		builder.setContentIntent(contentIntent);
		builder.setAutoCancel(true);
		builder.setVibrate(new long[] {0, 100, 200, 300});

		final Notification notification =
				builder.build();

		nm.notify(NOTIFICATION_ID_LIVE_UPDATE, notification);

		LiveUtils.runLiveService(context, false, "LiveSetupReceiver");
	}
	
	/**
	 * Posts under the update notification id, replacing any progress notification; callers choose
	 * vibration and whether a tap dismisses it.
	 */
	private void showNotification(final String sMessage,
								  boolean bVibration,
								  boolean bAutoCancel) {
		final NotificationManagerCompat nm =
				LiveUtils.getNotificationManagerCompat(context);
		
		final String sTitle = getString(R.string.live_app_name);

		final Intent intent =
				new Intent(context.getApplicationContext(), LiveUpdateService.class);
		
		final PendingIntent contentIntent =
				PendingIntent.getService(context, 0, intent, 0);

		LiveUtils.addNotificationChannels(context);

		final NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context, "XOneLiveLowPriority");

		builder.setStyle(
				new NotificationCompat.BigTextStyle());
		
		builder.setSmallIcon(R.drawable.ic_live_notifications);
		builder.setContentTitle(sTitle);
		builder.setContentText(sMessage);
		builder.setContentIntent(contentIntent);
		builder.setAutoCancel(bAutoCancel);
		
		if (bVibration) {
			builder.setVibrate(new long[] {0, 100, 200, 300});
		}

		final Notification notification = builder.build();
		
		nm.notify(NOTIFICATION_ID_LIVE_UPDATE, notification);
	}
	
	/**
	 * Builds an ongoing notification with a custom layout whose bar starts at 0 of 10, and keeps
	 * it in progressNotification for later updates. When the title contains "$$v", only the part
	 * from the "v" on is shown: in "abc$$v1.2" the marker is at index 3, so substring(5) gives
	 * "v1.2".
	 */
	private void showProgressNotification(String sTitle) {
		
		int nIcon = R.drawable.ic_live_notifications;
		
		if (sTitle == null) {
			sTitle = "";
		}
		
		int nPos =
				sTitle.indexOf("$$v");

		if (nPos != -1) {
			sTitle = sTitle.substring(nPos + 2);
		}

		LiveUtils.addNotificationChannels(getApplicationContext());

		final RemoteViews contentView =
				new RemoteViews(context.getPackageName(), R.layout.live_notification_layout);
		
		contentView.setProgressBar(R.id.download_progress_bar, 10, 0, false);
		contentView.setTextViewText(R.id.status_text, sTitle);

		final NotificationManagerCompat nm =
				LiveUtils.getNotificationManagerCompat(context);
		
		final NotificationCompat.Builder builder =
				new NotificationCompat.Builder(getApplicationContext(), "XOneLiveLowPriority");

		builder.setStyle(
				new NotificationCompat.DecoratedCustomViewStyle());
		builder.setSmallIcon(nIcon);
		builder.setContentTitle(getString(R.string.live_app_name));
		builder.setWhen(System.currentTimeMillis());
		builder.setOngoing(true);
		
		// The custom view goes in the expanded slot from Jelly Bean, and in the normal slot before
		// it; updateNotificationProgressBar edits the matching one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			builder.setCustomBigContentView(contentView);
		} else {
			builder.setCustomContentView(contentView);
		}

		Notification notification = builder.build();

		progressNotification = notification;
		
		nm.notify(NOTIFICATION_ID_LIVE_UPDATE, notification);
	}
	
	/**
	 * A fresh File for the current app database, or null before setGlobalVariables has run.
	 */
	private File getDatabase() {
		if (fDatabaseInternal == null)
			return null;
		
		return new File(fDatabaseInternal.getAbsolutePath());
	}
	
	/**
	 * True only for an existing regular file whose path ends in gestion.db, so a ConnString naming
	 * another file always counts as not downloaded.
	 */
	private boolean isApplicationDatabaseDownloaded() {
		File f = getDatabase();
		return (f != null) && (f.exists()) && (f.isFile()) && (f.getAbsolutePath().endsWith("gestion.db"));
	}
	
	/**
	 * Local broadcast read by the setup screen; max and progress are byte counts from
	 * downloadUpdate.
	 */
	private void updateSetupApplicationProgressBar(long nMax, long nProgress) {
		
		final Intent intentSetupAction =
				new Intent("live_setup_progress_bar_update_application_action");
		
		final LocalBroadcastManager lbm =
				LocalBroadcastManager.getInstance(getApplicationContext());
		
		IntentUtils.SafePutBoolean(intentSetupAction, "progress_bar_visible", true);
		IntentUtils.SafePutLong(intentSetupAction, "max", nMax);
		IntentUtils.SafePutLong(intentSetupAction, "progress", nProgress);
		
		lbm.sendBroadcast(intentSetupAction);
	}
	
	private void updateSetupDatabaseProgressBar(long nMax, long nProgress) {
		
		final Intent intentSetupAction =
				new Intent("live_setup_progress_bar_update_database_action");
		
		final LocalBroadcastManager lbm =
				LocalBroadcastManager.getInstance(getApplicationContext());
		
		IntentUtils.SafePutBoolean(intentSetupAction, "progress_bar_visible", true);
		IntentUtils.SafePutLong(intentSetupAction, "max", nMax);
		IntentUtils.SafePutLong(intentSetupAction, "progress", nProgress);
		
		lbm.sendBroadcast(intentSetupAction);
	}
	
	/**
	 * Does nothing before showProgressNotification has run. Values are cast to int, and the same
	 * Notification object is posted again under the same id so the system replaces the shown one.
	 */
	private void updateNotificationProgressBar(final long nMax, final long nProgress) {
		
		if (progressNotification == null)
			return;
		
		final NotificationManagerCompat nm =
				LiveUtils.getNotificationManagerCompat(context);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			
			if (progressNotification.bigContentView != null) {
				progressNotification.bigContentView.setProgressBar(R.id.download_progress_bar, (int) nMax, (int) nProgress, false);
			}
		} else {
			
			if (progressNotification.contentView != null) {
				progressNotification.contentView.setProgressBar(R.id.download_progress_bar, (int) nMax, (int) nProgress, false);
			}
		}
		
		nm.notify(NOTIFICATION_ID_LIVE_UPDATE, progressNotification);
	}

	private void doErrorReport(final int nTitleResId, final int nMessageResId) {
		doErrorReport(getText(nTitleResId), getText(nMessageResId));
	}

	private void doErrorReport(final int nTitleResId, final CharSequence messageString) {
		doErrorReport(getText(nTitleResId), messageString);
	}
	
	/**
	 * Shows the error, then sends title plus CRLF plus body to the server. "Title##XONESEP##Body"
	 * splits into title "Title" and body "Body"; a marker at index 0 is left unsplit because the
	 * check needs an index above 0. Every failure here is only printed, so reporting never hides
	 * the original error.
	 */
	private void doErrorReport(CharSequence messageTitle, CharSequence messageString) {
		
		try {
		
			if (messageString == null)
				messageString = "";
			else if (messageString.toString().indexOf(SEP_MARK) > 0) {

				final String[] arrMessages =
						messageString.toString().split(SEP_MARK);

				if (arrMessages.length > 0)
					messageTitle =
							arrMessages[0];

				if (arrMessages.length > 1)
					messageString =
							arrMessages[1];
			}

			showErrorNotification(messageTitle, messageString);
			
			final StringBuilder sb =
					new StringBuilder();

			if (!TextUtils.isEmpty(messageTitle)) {
				sb.append(messageTitle);
				sb.append("\r\n");
			}

			sb.append(messageString);
			
			doErrorReportInternal(liveTransport,
					multipleCheckLicInfo,
					sb,
					sGui,
					sLicense,
					sCurrentUpdateVersion);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Skips the server call when there is no transport or no license response yet, as for errors
	 * before doXoneLive has run, but still logs the message; a failing call is only printed.
	 */
	private static void doErrorReportInternal(final LiveTransport liveTransport,
											  final MultipleCheckLicInfo multipleCheckLicInfo,
											  CharSequence message,
											  String gui, String lic,
											  String updVersion) {

		if (message == null) {
			message = "";
		}
		
		LiveUtils.DebugLog("Error: " + message);
		
		if ((liveTransport != null) && (multipleCheckLicInfo != null)) {
			
			try {
				liveTransport.doSendReportError(multipleCheckLicInfo.getDeviceId(), "-1", message.toString(),
						gui, lic, updVersion);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void showErrorNotification(int nStringResourceTitle, int nStringResource) {
		showErrorNotification(getText(nStringResourceTitle), getText(nStringResource));
	}

	private void showErrorNotification(final int nStringResourceTitle, final CharSequence sMessage) {
		showErrorNotification(getText(nStringResourceTitle), sMessage);
	}

	/**
	 * The status text reaches the setup screen on every launch, but the notification is posted
	 * only for manual launches, under NOTIFICATION_ID_ERROR.
	 */
	private void showErrorNotification(final CharSequence title, final CharSequence message) {

		if (!TextUtils.isEmpty(message)) {
			updateSetupStatusReceiver(message);
		}

		if (!bManualLaunch) {
			return;
		}

		final NotificationManagerCompat nm =
				LiveUtils.getNotificationManagerCompat(context);

		final Intent intent =
				new Intent(context.getApplicationContext(), LiveUpdateService.class);

		final PendingIntent contentIntent =
				PendingIntent.getService(context, 0, intent, 0);

		LiveUtils.addNotificationChannels(context);

		final NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context, "XOneLiveLowPriority");

		builder.setStyle(
				new NotificationCompat.BigTextStyle());

		builder.setSmallIcon(R.drawable.ic_live_notifications);
		builder.setContentTitle(title);
		builder.setContentText(message);
		builder.setContentIntent(contentIntent);
		builder.setAutoCancel(true);
		builder.setVibrate(new long[] {0, 100, 200, 300});

		final Notification notification = builder.build();

		nm.notify(NOTIFICATION_ID_ERROR, notification);
	}
	
	/**
	 * Returns the name field of the license file inside a folder, or null when the path is not a
	 * folder or has no license file; doXoneLiveByFolder uses the null to decide whether to
	 * recurse.
	 */
	private static String getApplicationNameFromLicense(final Context ctx, final File fDir) {

		if (fDir.isDirectory()) {
			
			final File fLicense =
					new File(fDir.getAbsolutePath() + "/" + ctx.getText(R.string.license_file).toString());
			
			if (fLicense.exists()) {
				
				final String sAppName =
						LiveUtils.getFieldFromFile(fLicense, "name");
				
				return sAppName;
			}
		}

		return null;
	}
	
	/**
	 * Counts rows in master_replica_queue of the current app database. A missing database counts
	 * as empty, while a missing table or a failed open throws. Cursor and database are closed in
	 * finally on every path.
	 */
	private boolean isReplicaQueueEmpty() {
		
		Cursor cur = null;
		SQLiteDatabase db = null;
		
		try {
			
			final File fDatabase =
					getDatabase();
			
			if (fDatabase == null) {
				LiveUtils.DebugLog("isReplicaQueueEmpty(): Database not found");
				return true;
			}
			
			if (!fDatabase.exists()) {
				LiveUtils.DebugLog("isReplicaQueueEmpty(): Database not found in path " +
						fDatabase.getAbsolutePath());
				return true;
			}
			
			db = SQLiteDatabase.openDatabase(fDatabase.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			
			cur = db.rawQuery("Select count(id) AS N from master_replica_queue", null);
			
			boolean bQueueEmpty = true;
			
			if (cur.moveToFirst()) {
				
				int nCount = cur.getInt(0);
				
				if (nCount > 0)
					bQueueEmpty = false;
			}
			
			return bQueueEmpty;
		} finally {
			
			Utils.closeCursorSafely(cur);
			Utils.closeSQLiteDatabaseSafely(db);
		}
	}
	
	private void sendSecureProvisioningPendingSystemMessage(String appName,
															String sDatabasePath,
															String sTaskId)
			throws NameNotFoundException {
		// Code 1003 carries the app name, database path and task id, so sendSystemMessage adds its
		// provisioning extras.
		sendSystemMessage(1003,
				String.format(getString(R.string.criticalupdatepleasecloseapp),
						appName),
				appName,
				sDatabasePath,
				sTaskId);
	}
	
	private void sendSystemMessage(int nCode, CharSequence sMessage)
			throws NameNotFoundException {
		sendSystemMessage(nCode, sMessage, null, null, null);
	}
	
	/**
	 * Codes used in this class: 1000 download started, 1001 update installed, 1002 list of
	 * installed versions, 1003 secure provisioning pending. The extras naming this package and
	 * FrameworkMessagesReceiver are added only when a database path is given.
	 * FLAG_RECEIVER_FOREGROUND raises the broadcast's priority from Jelly Bean on.
	 */
	private void sendSystemMessage(int nCode,
								   CharSequence sMessage,
								   String appName,
								   String sDatabasePath,
								   String sTaskId)
			throws NameNotFoundException {

		final Intent intent =
				new Intent(ACTION_SYSTEM_MESSAGE);
		
		if (Utils.isXOneLiveEmbedded(context))
			intent.setPackage(getPackageName());
		else
			intent.setPackage(LiveUtils.getFrameworkPackageName(context));
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
		}
		
		intent.putExtra("code", nCode);
		intent.putExtra("message", sMessage);
		
		if (!TextUtils.isEmpty(sDatabasePath)) {
			intent.putExtra("app-name", appName);
			intent.putExtra("id-task", sTaskId);
			intent.putExtra("database-path", sDatabasePath);
			intent.putExtra("live-package-name", context.getPackageName());
			intent.putExtra("live-receiver", FrameworkMessagesReceiver.class.getName());
		}
		
		context.sendBroadcast(intent);
	}

	/**
	 * Handles a provisioning task the server holds for this device and app. It locks the
	 * framework, waits until the replica queue is empty, copies the database to a .tmp file and
	 * stores the task details, then either reports readiness to the server or asks the framework
	 * to act, shortening the next cycle to 15 s.
	 */
	private void doPendingProvisioning(String sApplicationName) throws NameNotFoundException {

		String sTaskId;

		try {
			long taskNumber = liveTransport.doGetPendingProvisioning(multipleCheckLicInfo.getDeviceId(),
					sGui, sMid);
			// Zero means no task. A stored taskid other than "0" is still registered, so the next
			// cycle is brought forward to 15 s.
			if (taskNumber == 0) {
				String appTaskId = LiveUtils.getAppValueFromPreference(context, sApplicationName, "provisioning", "taskid");
				if (!TextUtils.isEmpty(appTaskId)) {
					if (!appTaskId.equals("0")) {
						// A provisioning task is still registered, check again sooner
						nRealInterval = 15000;
					}
				}
				return;
			}
			sTaskId = String.valueOf(taskNumber);

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}


		// From here the framework stays locked until updateOneFile installs the provisioned
		// database, or an exception below unlocks it.
		LiveUtils.lockFramework(context);

		int nRetries = 0;
		final int nMaxTries = 60;

		try {
			
			// Waits for pending replication to drain: each try starts the replicator and sleeps
			// one minute, up to 60 tries; after that the IllegalStateException lands in the catch,
			// which unlocks the framework.
			while ((!isReplicaQueueEmpty()) && (nRetries < nMaxTries)) {
				
				Utils.startReplicator(context,
						LiveUtils.getFrameworkPackageName(context),
						"com.pelvera.replicator.ReplicatorIntentService",
						"replicator-source-secure-provisioning",
						null,
						null);
				
				Thread.sleep(1000 * 60);
				nRetries++;
			}

			if (nRetries >= nMaxTries)
				throw new IllegalStateException("Secure provisioning error, could not clear replica queue on time!");

			//Get db
			File fDatabase =
					getDatabase();
			
			if (fDatabase == null)
				throw new NullPointerException("doPendingProvisioning(): Database not found");
			
			//Copy to tmp database
			File fDatabaseTemp =
					new File(fDatabase.getAbsolutePath() + ".tmp");

			// The database file is copied while the framework is locked and the replica queue is
			// empty.
			copyFile(fDatabase, fDatabaseTemp);
			
			// The task's identifiers and id are stored per app for UnlockFrameworkAsyncTask.
			UnlockFrameworkAsyncTask.setPreference(context, sApplicationName, "cancelGui", sGui);

			UnlockFrameworkAsyncTask.setPreference(context, sApplicationName, "cancelLic", sLicense);

			UnlockFrameworkAsyncTask.setPreference(context, sApplicationName, "cancelTaskId", sTaskId);
			
			//Get previous sTaskId
			String readytaskId =
					LiveUtils.getAppValueFromPreference(context, sApplicationName, "provisioning", "readyTaskId");
			
			//Task already marked as ready: tell the server, otherwise notify the framework
			if (sTaskId.equals(readytaskId)) {
				try {
					liveTransport.doDeviceIsReadyForProvisioningTask(multipleCheckLicInfo.getDeviceId(),
							sGui, sMid, sTaskId);
				} catch (Exception e) {
					e.printStackTrace();
                    // A failed readiness call sets the 15 s retry and returns before the task id
                    // is stored.
                    nRealInterval = 15000;
					return;
				}
			} else {
				sendSecureProvisioningPendingSystemMessage(
						sApplicationName,
						fDatabase.getAbsolutePath(),
						sTaskId);
				
				showNotification(getString(R.string.criticalxoneupdateinprogress), true, false);
			}

			//Provisioning in progress, check again every 15 seconds
			nRealInterval = 15000;

			// Stored so the next cycle's zero-task branch and updateOneFile can recognize this
			// task.
			LiveUtils.addAppValueToPreference(context, sApplicationName, "provisioning", "taskid", sTaskId);
		}
		catch (Exception e) {
			e.printStackTrace();
			LiveUtils.unlockFramework(context);
		}
	}

	/**
	 * Asks the framework to close its connections, waits, then deletes the database and its -wal
	 * and -shm files. With framework version 3.16.66 or later it polls once a second for up to 10
	 * s and stops early once the file is gone; older versions get a fixed 1 s. Failed deletes are
	 * only logged.
	 */
	private void deleteDatabaseCleanly(final File fDatabase)
			throws InterruptedException, NameNotFoundException {

		File fDatabaseWal =
				new File(fDatabase.getAbsolutePath() + "-wal");
		File fDatabaseShm =
				new File(fDatabase.getAbsolutePath() + "-shm");

		// The side-file paths are built first, but nothing at all is done when the main file is
		// already gone.
		if (!fDatabase.exists())
			return;

		closeAndDeleteFrameworkDatabaseConnection(context, fDatabase);

		final Version actualVersion = new Version(
				context.getPackageManager()
						.getPackageInfo(LiveUtils.getFrameworkPackageName(context),
								PackageManager.GET_META_DATA)
						.versionName);

		final Version afrVer3_16_66 = new Version("3.16.66");

		if (actualVersion.compareTo(afrVer3_16_66) >= 0) {

			final int iSecondsToWait = 10;

			for (int i = 0;
				 (fDatabase.exists()) && (i < iSecondsToWait);
				 i++) {

				Thread.sleep(1000);
			}
		} else {

			Thread.sleep(1000);
		}

		if (fDatabase.exists()) {

			if (!fDatabase.delete()) {

				LiveUtils.DebugLog("Cannot delete file " +
						fDatabase.getAbsolutePath());
			}
		}

		if (fDatabaseWal.exists()) {

			if (!fDatabaseWal.delete()) {

				LiveUtils.DebugLog("Cannot delete file " +
						fDatabaseWal.getAbsolutePath());
			}
		}

		if (fDatabaseShm.exists()) {

			if (!fDatabaseShm.delete()) {

				LiveUtils.DebugLog("Cannot delete file " +
						fDatabaseShm.getAbsolutePath());
			}
		}
	}
	
	/**
	 * Applies every update the server has queued for one app. Each update is downloaded,
	 * extracted, applied from updates.xml and confirmed. The versions installed are summed up in a
	 * notification and a 1002 system message. InvalidApplicationException is logged and
	 * UpdateInProgress is ignored, so the caller moves on to the next app; any other exception
	 * ends the whole cycle.
	 */
	private void doEachLive(File fDir, AppLicInfo app)
			throws Exception {
		
		try	{
			
			setGlobalVariables(fDir, app);
			
			// Runs before any update so a pending provisioning task locks the framework first.
			doPendingProvisioning(app.getName());
			
			StringBuilder sb =
					new StringBuilder();

			String sLastVersion = null;

			// The running package's version is reported to the server once per service instance.
			if (!bIsVersionSent) {
				final PackageManager pkm =
						context.getPackageManager();
				
				final PackageInfo pkgInfo =
						pkm.getPackageInfo(context.getPackageName(), 0);

				StringBuilder sbLog =
						new StringBuilder();

				if (Utils.isXOneLiveEmbedded(context)) {
					sbLog.append("Android XOneFramework with embedded XOneLiveServices. Version: ");
				} else {
					sbLog.append("Android XOneLiveServices version: ");
				}

				sbLog.append(pkgInfo.versionName);

				bIsVersionSent =
						liveTransport.doSendReportLog(multipleCheckLicInfo.getDeviceId(), sGui, sMid,
								sbLog.toString());
			}

			boolean bUpdatesFound = false;

			// Loops as long as the server says an update is ready for this device and app.
			while (liveTransport.doIsUpdateReady(multipleCheckLicInfo.getDeviceId(), sGui, sMid)) {

				sCurrentUpdateVersion = getUpdateVersion();

				// An empty version while an update is reported ready is treated as not available
				// yet: wait one second and ask again.
				if (TextUtils.isEmpty(sCurrentUpdateVersion)) {
					Thread.sleep(1000);
				} else {

					// The same version offered twice in a row ends the loop instead of applying it
					// again.
					if (sCurrentUpdateVersion.equals(sLastVersion)) {
						bUpdatesFound = true;
						break;
					}

					sLastVersion = sCurrentUpdateVersion;
					showProgressNotification(sCurrentUpdateVersion);

					LiveVersionData data =
							new LiveVersionData(sCurrentUpdateVersion);

					LiveUtils.DebugLog("Update Ready.-> " + sCurrentUpdateVersion);

					updateSetupStatusReceiver(R.string.update_found, data.getVersion());

					// Each update gets its own folder, liveUpdate/<version>, which holds
					// update.bin and the extracted files.
					fCurrentUpdateDirectory = new File(fLiveUpdateDirectory, sCurrentUpdateVersion);
					createDirectory(fCurrentUpdateDirectory);

					sendSystemMessage(1000,
							getString(R.string.downloadingupdate, sCurrentUpdateVersion));

					// For updates of type "Licencias", missing app files mark an installation
					// update, otherwise a missing database marks a database update; the mark
					// decides which setup progress bar is shown and fed.
					if (data.getType().compareTo("Licencias") == 0) {
						if (!isApplicationInstalled(fDir)) {
							data.setIsInstallationUpdate(true);
							showApplicationProgressBar();
						} else if (!isDatabaseInstalled(fDir)) {
							data.setIsDatabaseUpdate(true);
							showDatabaseProgressBar();
						}
					}

					try {
						// Null means updates.xml is already extracted in the folder, so extraction
						// is skipped.
						File fUpdateFile = downloadUpdate(data);

						if (fUpdateFile != null) {
							unzipUpdate(fUpdateFile, data);
						}

						showNotification(getString(R.string.installing, data.getVersion()), false, true);

						try {
							updateSetupStatusReceiver(R.string.applying_update, data.getVersion());
							applyUpdateXml(app.getName(), fDir);
						} finally {
							// The folder is deleted whether applying succeeds or fails. A download
							// failure happens before this try, so a partial update.bin survives
							// and downloadUpdate resumes from its length on the next cycle.
							deleteDirectory(fCurrentUpdateDirectory);
						}

						switch (data.getType()) {
							case "General":
								updateSetupStatusReceiver(R.string.confirming_general_update, data.getVersion());
								break;
							case "Android":
								updateSetupStatusReceiver(R.string.confirming_platform_update, data.getVersion());
								break;
							case "Licencias":
								updateSetupStatusReceiver(R.string.confirming_update, data.getVersion());
								break;
							default:
								updateSetupStatusReceiver(R.string.confirming_unknown_update, data.getVersion());
								break;
						}

						// Confirmed only after the files were applied; a refused confirmation
						// throws IOException and ends the cycle.
						confirmUpdate();

						if (data.isDatabaseUpdate()) {
							finishLiveSetupActivityAndLaunchFramework();
						}

						hideProgressBars(data, true);
					} catch (Exception e) {
						hideProgressBars(data, false);
						throw e;
					}

					// Builds "<installed text> v1, v2": the first version adds the prefix, each
					// later one a comma.
					if (sb.length() <= 0) {
						sb = new StringBuilder(getString(R.string.installed));
						sb.append(' ');
					} else {
						sb.append(", ");
					}

					sb.append(data.getVersion());

					sendSystemMessage(1001,
							getString(R.string.updateinstalled, sCurrentUpdateVersion));
				}

				// Set on every pass, including the one-second waits for an empty version, so any
				// "ready" answer counts as updates found.
				bUpdatesFound = true;
			}

			if (!bUpdatesFound) {
				updateSetupStatusReceiver(R.string.no_pending_updates_found);
				LiveUtils.DebugLog("No pending updates found yet.");
			}
			
			// A database already on disk gets the restart notice; otherwise the notice says the
			// database download is coming.
			if (!TextUtils.isEmpty(sb)) {
				
				if (isApplicationDatabaseDownloaded()) {
					showNotificationPleaseRestart(context, sb.toString());
				} else {
					showNotificationDownloadDatabase(context, sb.toString());
				}

				sendSystemMessage(1002, sb);
			}

			// Until the default database file exists, the next cycle runs after 10 s.
			File fConnectionString = new File(fDir, "bd/gestion.db");
			if (!fConnectionString.exists()) {
				nRealInterval = 10 * 1000;
			}

			return;
			
		} catch (InvalidApplicationException e) {
			
			final StringBuilder sb =
					new StringBuilder();
			
			final String sAppName =
					(app != null) ? app.getName() : "";
			
			if (!TextUtils.isEmpty(sAppName)) {
				
				sb.append("Application ");
				sb.append(sAppName);
				sb.append(" is improperly configured or not set to use XOneLive yet. Skipping XOneLive cycle. Error details: ");
			}
			else {
				sb.append("The app is improperly configured or not set to use XOneLive yet. Skipping XOneLive cycle. Error details: ");
			}
			
			final String sExceptionMessage =
					e.getMessage();
			
			LiveUtils.DebugLog(sb.append(TextUtils.isEmpty(sExceptionMessage) ? Utils.getThrowableMessage(e) : sExceptionMessage)
					.toString());
			
		} catch (UpdateInProgress e) {
			//This exception is not an error, it simply marks the app that an
			//update is still in progress
		}
		
	} //doEachLive


	/**
	 * The flag becomes the checkbox state sent to the setup screen: true after success, false
	 * after failure.
	 */
	private void hideProgressBars(LiveVersionData data, boolean bIntRestartDatabaseUpdate) {
		if (data.isInstallationUpdate()) {
			hideApplicationProgressBar(bIntRestartDatabaseUpdate);
		}
		if (data.isDatabaseUpdate()) {
			hideDatabaseProgressBar(bIntRestartDatabaseUpdate);
		}
	}

	/**
	 * Marks setup items as done for parts already on disk: app files (mappings.xml, app.ini,
	 * license.ini) and the database bd/gestion.db. Returns true only when both are present.
	 */
	private boolean doAppInstallationCheck(final File fAppDir) {
		boolean bIntRestartAppUpdate = false;
		boolean bIntRestartDatabaseUpdate = false;

		final File fMappings =
				new File(fAppDir, "mappings.xml");
		final File fAppFile =
				new File(fAppDir, "app.ini");
		final File fLicenseFile =
				new File(fAppDir, "license.ini");
		final File fDatabaseFile =
				new File(fAppDir, "bd/gestion.db");

		if (fMappings.exists() && fAppFile.exists() && fLicenseFile.exists()) {
			hideApplicationProgressBar(true);
			bIntRestartAppUpdate = true;
		}

		if (fDatabaseFile.exists()) {
			hideDatabaseProgressBar(true);
			bIntRestartDatabaseUpdate = true;
		}

		return bIntRestartAppUpdate && bIntRestartDatabaseUpdate;
	}

	/**
	 * Case-insensitive match of an app name against the license check response; a null response
	 * contains nothing.
	 */
	private static boolean containsApplication(MultipleCheckLicInfo multipleCheckLicInfo, String sSearchedApp) {
		if (multipleCheckLicInfo == null) {
			return false;
		}

		for (AppLicInfo cApp : multipleCheckLicInfo) {
			if (cApp.getName().compareToIgnoreCase(sSearchedApp) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks the framework data folder, or the given folder, recursively. Folders holding a license
	 * file are treated as apps; others are searched deeper. A licensed folder is passed to
	 * doEachLive only when its name is not in the license check response, with the AppLicInfo that
	 * getApp returns for that name.
	 */
	private void doXoneLiveByFolder(File fNullableDir, MultipleCheckLicInfo multipleCheckLicInfo) throws Exception {
		File fDir =
				fNullableDir;

		if (fDir == null) {
			fDir = LiveUtils.getFrameworkDataDirectory(context);
		}

		final File[] files = fDir.listFiles();

		// listFiles returns null for a non-folder or on an I/O error; both end this branch
		// quietly.
		if (files == null)
			return;

		for (File file : files) {
			String sAppName = getApplicationNameFromLicense(context, file);

			if (!TextUtils.isEmpty(sAppName)) {
				if (!containsApplication(multipleCheckLicInfo, sAppName)) {
					doEachLive(file, multipleCheckLicInfo.getApp(sAppName));
				}
			} else if (file.isDirectory()) {
				doXoneLiveByFolder(file, multipleCheckLicInfo);
			}
		}
	}

	/**
	 * Update pass for all apps. It fetches the license check response, then for each licensed app
	 * it registers the device if needed, prepares the app folder, requests the initial install on
	 * first run, and runs doEachLive. Finally it scans the data folder for apps not in the
	 * response. Returns early, with a status, when the framework is missing or the license check
	 * fails.
	 */
	public void doXoneLive() throws Exception {
		nRealInterval =
				LiveUtils.getUpdateInterval(context);

		File fFWData;

		try {
			fFWData =
					LiveUtils.getFrameworkDataDirectory(context);
		} catch (PackageManager.NameNotFoundException e) {
			updateSetupStatusReceiver(R.string.framework_not_installed_yet);
			return;
		}

		// Without a transport only the default interval is restored, and no server call is made.
		if (liveTransport == null) {
			updateLiveCycleIntervalValue();
			return;
		}

		String sResponseMultipleCheckLic =
				context.getString(R.string.response_multiplechecklic);

		// The status message is shown only when the R.string.response_multiplechecklic text is
		// empty.
		if (TextUtils.isEmpty(sResponseMultipleCheckLic))    {
			updateSetupStatusReceiver(R.string.checking_license_on_remote_server);
		}

		multipleCheckLicInfo =
				LiveUtils.getMultipleCheckLicResponse(context, sResponseMultipleCheckLic, liveTransport);
		if (multipleCheckLicInfo == null) {
			LiveUtils.DebugLog("DATABASE: END.");
		}
		else {
			LiveUtils.DebugLog("DATABASE: " + multipleCheckLicInfo.toString());
		}

		//First time after XONE FW install, NEED multipleCheckLicResponse not null because we need to GenerateInstall
		if (multipleCheckLicInfo == null) {

			// On Android 10 and 11 (API 29 and 30) a failed license check may be caused by a
			// changed device id, so the device re-registers its Android id before the 10 s retry.
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q || Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {

				LiveUtils.DebugLog("Aborting operation, MultipleCheckLic() has failed. Checking if NewDeviceAndroidId call is needed");
				doNewDeviceAndroidIdIfNeeded();

			} else {

				LiveUtils.DebugLog("Aborting operation, MultipleCheckLic() has failed. Is the device registered with server?");
			}

			nRealInterval = 10 * 1000;
			updateSetupStatusReceiver(R.string.live_setup_application_or_database_is_being_generated);

			return;
		}

		for (AppLicInfo cApp : multipleCheckLicInfo) {

			boolean bNeedsRegistrationOnRemote;

			String dbNumber =
					liveTransport.doCheckLic2(multipleCheckLicInfo.getDeviceId(), cApp.getDatabase());

			// An empty answer means the server has no license for this database on this device
			// yet.
			if (!TextUtils.isEmpty(dbNumber)) {
				bNeedsRegistrationOnRemote = false;
			} else {
				bNeedsRegistrationOnRemote = true;
			}

			// Auto-registering apps hand over to AutoLoginActivity, and the return ends the whole
			// pass, including the folder scan below.
			if (cApp.isAutoRegister() && bNeedsRegistrationOnRemote) {
				updateSetupStatusReceiver(R.string.launching_web_autoregister);

				Intent intent = new Intent(context, AutoLoginActivity.class);
				intent.setAction(Intent.ACTION_MAIN);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("app_license_info", cApp);
				intent.putExtra("remoteserver", LiveUtils.getRemoteEndPoint(context));
				context.startActivity(intent);
				return;
			} else {
				doNewDeviceIdIfNeeded();
			}

			// Folder names use the lowercased app name: an app named Sales lives in app_Sales
			// lowercased, that is app_sales.
			String application = cApp.getName().toLowerCase();

			File fAppDir =
					new File(fFWData, "app_" + application);

			boolean bInstallationCheckSuccess =
					doAppInstallationCheck(fAppDir);

			if (bInstallationCheckSuccess) {
				updateSetupChangeTitle(R.string.live_app_name);
			}

			// May throw LiveApkIncompatibleException, which ends the cycle through
			// onHandleIntent's catch.
			doFrameworkWritePermissionCheck(context, fAppDir);

			cApp.setGenerateInstallNeeded(
					doFirstTimeCheck(fAppDir,
							cApp.getDatabase(),
							application));

			boolean bGenerateInstallNeeded = cApp.isGenerateInstallNeeded();

			// A first run creates license.ini and asks the server to generate the initial install,
			// but only when a license was found above.
			if (bGenerateInstallNeeded) {

				boolean bLicenseFound;
				LiveUtils.DebugLog("This is the first time running XOneLive. Invoking GenerateInstall().");

				updateSetupStatusReceiver(R.string.generating_initial_installation_on_remote_server);

				LiveUtils.DebugLog("CheckLic2 in XOneLive before invoke GenerateInstall().");
				bLicenseFound = !bNeedsRegistrationOnRemote;

				if (bLicenseFound) {
					updateSetupStatusReceiver(R.string.license_found_for_application, application);
					bInstallationCheckSuccess = liveTransport.doGenerateInstall(multipleCheckLicInfo.getDeviceId(),
							cApp.getDatabase());
				} else {
					updateSetupStatusReceiver(R.string.no_license_found);
					bInstallationCheckSuccess = false;
					LiveUtils.DebugLog("CheckLic2 has failed. Aborting GenerateInstall invocation.");
				}

				// Failure undoes the first-run state (license.ini and the FIRSTINSTALL_ key) so
				// the next cycle retries. The break skips the remaining apps, but the folder scan
				// still runs.
				if (!bInstallationCheckSuccess) {

					//Error: Something failed in GenerateInstall and we reset the first boot installation creating again license.ini
					LiveUtils.DebugLog("GenerateInstall has failed");

					updateSetupStatusReceiver(R.string.initial_installation_has_failed);

					File fLicenseFile =
							new File(fAppDir, "license.ini");

					if (fLicenseFile.exists()) {
						if (!fLicenseFile.delete())
							throw new IOException("Cannot delete file " +
									fLicenseFile.getAbsolutePath());
					}

					File liveDataFile =
							LiveUtils.getDataFilePath(context);

					if (liveDataFile.exists()) {
						IniFileHandler iniData =
								new IniFileHandler();

						iniData.LoadFile(liveDataFile);
						iniData.setValue("FIRSTINSTALL_" + application, null);
						iniData.save(liveDataFile);
					}

                    setWaitForFirstInstall(application, "");
					break;
				} else {
					LiveUtils.DebugLog("GenerateInstall OK!");
					updateSetupStatusReceiver(R.string.initial_installation_generated_ok);
				}

			} else if (!multipleCheckLicInfo.isEmbeddedResponse()) {
				updateSetupStatusReceiver(R.string.license_found_for_application, application);
			}

			doEachLive(fAppDir, cApp);

			// The app shortcut is created once; the SHORTCUT_<app> flag prevents repeats, and
			// nothing happens until the icon file exists.
			if (!isShortcutCreated(context, application)) {

				String sFrameworkPackageName =
						LiveUtils.getFrameworkPackageName(context);

				File fShortcut =
						Utils.getAppIcon(context, sFrameworkPackageName, application);

				if ((fShortcut.exists()) && (fShortcut.isFile())) {
					Utils.createAppShortcut(context, fShortcut, sFrameworkPackageName, application);

					LiveUtils.setShortcutCreated(context, application, "true");
				}
			}
		}

		doXoneLiveByFolder(null, multipleCheckLicInfo);
	}

	/**
	 * Runs only when this package cannot write to the app folder and is not embedded. Differing
	 * sharedUserId values between the framework and this package (null counts as empty) throw
	 * LiveApkIncompatibleException; any failed lookup just returns.
	 */
	@SuppressWarnings("deprecation")
	private static void doFrameworkWritePermissionCheck(final Context context, final File appFile) {
		if (appFile.canWrite())
			return;

		Context ctx =
				context.getApplicationContext();

		try {
			if (Utils.isXOneLiveEmbedded(ctx))
				return;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return;
		}

		String sFrameworkPackageName;

		try {
			sFrameworkPackageName =
					LiveUtils.getFrameworkPackageName(ctx);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return;
		}

		PackageInfo fwInstalledPkgInfo =
				getInstalledApkInfo(ctx, sFrameworkPackageName);

		if (fwInstalledPkgInfo == null) {
			LiveUtils.DebugLog("doFrameworkWritePermissionCheck(): Error, cannot obtain installed framework package info");
			return;
		}

		String fwSharedId =
				fwInstalledPkgInfo.sharedUserId;

		if (fwSharedId == null) {
			fwSharedId = "";
		}

		final PackageManager pm =
				ctx.getPackageManager();

		final PackageInfo pv;

		try {
			pv = pm.getPackageInfo(ctx.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return;
		}

		String xoneliveSharedId =
				pv.sharedUserId;

		if (xoneliveSharedId == null) {
			xoneliveSharedId = "";
		}

		if (!TextUtils.equals(fwSharedId, xoneliveSharedId)) {
			throw new LiveApkIncompatibleException(ctx.getString(R.string.shared_user_id_does_not_match));
		}
	}

	/**
	 * Only on Android 9 (API 28), outside managed profiles and device-owner setups, and only when
	 * the device id from the server differs from the Android id.
	 */
	private void doNewDeviceIdIfNeeded() {

		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.P)
			return;

		if (XOne.isMdmManagedProfileOrDeviceOwnerActive(context))
			return;
		
		String androidId = Utils.getAndroidId(context);

		if (multipleCheckLicInfo.getDeviceId().equals(androidId))
			return;

		// Tries each IMEI in turn. Codes 0 and 1 adopt the Android id as device id for the rest of
		// the cycle; code 2 (IMEI unknown on the server) moves to the next IMEI; any other code
		// stops. An exception also moves on to the next IMEI.
		for (String imei : Utils.getImeis(context, "XoneLiveServices")) {

			try {

				int rc = liveTransport.doNewDeviceId(imei, androidId);

				switch (rc) {

					case 0:

						LiveUtils.DebugLog("NewDeviceId with IMEI " +
								imei +
								" and Android ID " +
								androidId +
								" called sucessfully. PIN field on remote server should be updated now.");

						multipleCheckLicInfo.setDeviceId(androidId);

						return;

					case 1:
						LiveUtils.DebugLog("NewDeviceId with IMEI " +
								imei +
								" and Android ID " +
								androidId +
								" called sucessfully. PIN field not updated, it is the same value.");

						multipleCheckLicInfo.setDeviceId(androidId);

						return;

					case 2:
						LiveUtils.DebugLog("NewDeviceId with IMEI " +
								imei +
								" and Android ID " +
								androidId +
								" called sucessfully. PIN field not updated, IMEI not found on remote server.");
						
						break;

					case 3:
						LiveUtils.DebugLog("Error calling NewDeviceId with IMEI " +
								imei +
								" and Android ID " +
								androidId +
								". SQL error.");

						return;
					case -1:
						LiveUtils.DebugLog("Error calling NewDeviceId with IMEI " +
								imei +
								" and Android ID " +
								androidId +
								". Unknown error.");

						return;
					default:
						LiveUtils.DebugLog("Calling NewDeviceId with IMEI " +
								imei +
								" and Android ID " +
								androidId +
								" returned an unknown response code: " +
								rc);

						return;
				}
			}
			catch (Exception e) {
				LiveUtils.DebugLog("NewDeviceId call failed with exception: " +
						e.getClass().getSimpleName() +
						". This exception can be ignored");
			}
		}
	}

	/**
	 * Only on Android 10 and 11; one call per installed license, each result only logged, and any
	 * exception ends the loop with a log line.
	 */
	private void doNewDeviceAndroidIdIfNeeded() {

		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.Q &&
			Build.VERSION.SDK_INT != Build.VERSION_CODES.R) {
			LiveUtils.DebugLog("NewDeviceAndroidId(): Not running on Android 10 or 11. Skipping call");
			return;
		}

		try {
			ArrayList<String> allLicenses = Utils.getAllInstalledLicenseNumbers(context);

			if (allLicenses.size() <= 0) {
				LiveUtils.DebugLog("NewDeviceAndroidId(): No installed licenses found. Skipping");
				return;
			}

			String androidId = Utils.getAndroidId(context);

			String pushToken = getPushTokenFromFirebase();

			String inventoryDeviceInfo = Utils.getReplicaInventaryDeviceInfo(context, false);

			for (String license : allLicenses) {

				int rc = liveTransport.doNewDeviceAndroidId(androidId, license,
						pushToken, inventoryDeviceInfo);

				logNewDeviceAndroidIdResult(rc);
			}

		} catch (Exception e) {
			LiveUtils.DebugLog("NewDeviceAndroidId call failed with exception: " +
					e.getClass().getSimpleName() +
					". This exception can be ignored");
		}
	}

	/**
	 * Turns the server's result code into a log line; it has no other effect.
	 */
	private static void logNewDeviceAndroidIdResult(int resultCode) {

		switch (resultCode) {

			case 0:
				LiveUtils.DebugLog("NewDeviceAndroidId call failed, an error happened in a database query in remote server");
				break;
			case 1:
				LiveUtils.DebugLog("NewDeviceAndroidId called succesfully, fields were updated");
				break;
			case 2:
				LiveUtils.DebugLog("NewDeviceAndroidId called. Result code == 2");
				break;
			case 3:
				LiveUtils.DebugLog("NewDeviceAndroidId called. New device id is already on PIN field");
				break;
			case 4:
				LiveUtils.DebugLog("NewDeviceAndroidId call failed. License number not found");
				break;
			case 5:
				LiveUtils.DebugLog("NewDeviceAndroidId call failed. Device set to pending status");
				break;
			case 6:
				LiveUtils.DebugLog("NewDeviceAndroidId call failed. Device has a pending provisioning task");
				break;
			case 7:
				LiveUtils.DebugLog("NewDeviceAndroidId call failed. Device has not replicated recently");
				break;
			case 8:
				LiveUtils.DebugLog("NewDeviceAndroidId call failed. Device info does not match");
				break;
			case 9:
				LiveUtils.DebugLog("NewDeviceAndroidId call failed. Cannot create PIN2 field");
				break;
			case 10:
				LiveUtils.DebugLog("NewDeviceAndroidId call failed. Cannot update PIN2 field");
				break;
			case -1:
				LiveUtils.DebugLog("NewDeviceAndroidId call failed, an unknown error happened in remote server");
				break;
			default:
				LiveUtils.DebugLog("NewDeviceAndroidId called. Unknown result code " + resultCode);
				break;
		}
	}

	/**
	 * Returns the Firebase instance-id token, or "" when the library class is absent, the result
	 * or token is empty, or the task failed. Tasks.await blocks the calling thread until the task
	 * completes, so this must run off the main thread, as onHandleIntent does.
	 */
	public static String getPushTokenFromFirebase() throws InterruptedException {

		try {
			Class<?> instId = WrapReflection.SafeGetClass("com.google.firebase.iid.FirebaseInstanceId");
			if (instId == null)
				return "";

			FirebaseInstanceId firebaseInstance = FirebaseInstanceId.getInstance();
			Task<InstanceIdResult> firebaseInstanceIdTask = firebaseInstance.getInstanceId();

			Tasks.await(firebaseInstanceIdTask);
			InstanceIdResult insIdRes = firebaseInstanceIdTask.getResult();

			if (insIdRes == null)
				return "";

			String token = insIdRes.getToken();

			if (TextUtils.isEmpty(token))
				return "";

			return token;
		} catch (ExecutionException e) {
			Throwable unwrappedException = ExceptionUtils.unwrapExecutionException(e);
			unwrappedException.printStackTrace();
			return "";
		}
	}

	/**
	 * Checks app_<name> under the given data folder for both mappings.xml and license.ini; an
	 * empty name gives false.
	 */
	private boolean isAppInstalled(File fFWData, String sAppName) {

		if (TextUtils.isEmpty(sAppName))
			return false;

		File fAppDataDir =
				new File(fFWData, "app_" + sAppName);

		if (!fAppDataDir.exists())
			return false;

		File fMappingsFile = new File(fAppDataDir, "mappings.xml");
		File fLicenseFile = new File(fAppDataDir, "license.ini");

		return fMappingsFile.exists() && fLicenseFile.exists();

	}

	/**
	 * Checks for bd/gestion.db under app_<name> in the given data folder; an empty name gives
	 * false.
	 */
	private boolean isDatabaseInstalled(File fFWData, String sAppName) {

		if (TextUtils.isEmpty(sAppName))
			return false;

		File fAppDataDir =
				new File(fFWData, "app_" + sAppName);

		if (!fAppDataDir.exists())
			return false;

		File fDatabaseFile =
				new File(fAppDataDir, "bd/gestion.db");

		return fDatabaseFile.exists();
	}

	/**
	 * The string resource id itself is sent, and the receiver resolves it.
	 */
	private void updateSetupChangeTitle(int stringResourceText) {

		Intent intentChangeTitle =
				new Intent("live_setup_change_title_action");

		intentChangeTitle.putExtra("title", stringResourceText);

		LocalBroadcastManager.getInstance(getApplicationContext())
				.sendBroadcast(intentChangeTitle);
	}

	/**
	 * Falls back to 2 hours (7,200,000 ms) when the resource value parses to 0.
	 */
	private void updateLiveCycleIntervalValue() {
		nRealInterval =
				NumberUtils.SafeToLong(getString(R.string.updateintervaldefault));

		if (nRealInterval == 0)
			nRealInterval = 2 * 60 * 60 * 1000;
	}

	/**
	 * Reads SHORTCUT_<app> from the live data file; a missing file or value means not created.
	 */
	private static boolean isShortcutCreated(final Context context, final String sAppName) {

		final File fIni =
				LiveUtils.getDataFilePath(context);

		if (!fIni.exists())
			return false;
		
		String sValue =
				LiveUtils.getFieldFromFile(fIni, "SHORTCUT_" + sAppName);
		
		return StringUtils.ParseBoolValue(sValue, false);
	}
	
	/**
	 * Writes FIRSTINSTALL_<app> in the live data file: "true" marks the app as waiting for its
	 * first install, and "" clears the mark.
	 */
	private void setWaitForFirstInstall(String application, String nValue) throws IOException {

		String sIniValue = "FIRSTINSTALL_" + application;
		File liveDataFile = LiveUtils.getDataFilePath(context);
		LiveUtils.writeFieldToFile(liveDataFile, sIniValue, nValue);
	}

	private static boolean isWaitForFirstInstall(Context context, String application) {

		String sIniValue = "FIRSTINSTALL_" + application;
		File fIni = LiveUtils.getDataFilePath(context);
		String sValue = LiveUtils.getFieldFromFile(fIni, sIniValue);

		if ((!TextUtils.isEmpty(sValue)) && (StringUtils.ParseBoolValue(sValue, false))) {
			return true;
		}

		return false;
	}
	
	/**
	 * Decides whether the app needs its initial install. A missing folder is created, then
	 * license.ini is written and the app is marked waiting: returns true. With license.ini present
	 * the mark is cleared: false. Without license.ini but already waiting: false. Without either:
	 * write, mark, true.
	 */
	private boolean doFirstTimeCheck(File fParentDir, String sDatabase, String sApp)
			throws IOException {
		
		File fLicence = new File(fParentDir, getString(R.string.license_file));

		if (!fParentDir.exists()) {
			if (!fParentDir.mkdirs()) {
				throw new IOException("Cannot create parent directory " +
	                  	fParentDir.getAbsolutePath());
			}
		} else if (fLicence.exists()) {

			if (isWaitForFirstInstall(context, sApp)) {
				setWaitForFirstInstall(sApp, "");
			}

			return false;
		} else if (isWaitForFirstInstall(context, sApp)) {
			//IsWaitingForFirstInstall and !LicenseExist
			return false;
		}

		writeDatabaseNumberToLicenseFile(fLicence, sDatabase);
		setWaitForFirstInstall(sApp, "true");
		return true;
	}
	
	/**
	 * Tells the server the current version was applied; false becomes IOException so doEachLive
	 * does not count the update as done.
	 */
	private void confirmUpdate() throws Exception {
		
		final boolean bRet =
				liveTransport.doEndUpdateFile(multipleCheckLicInfo.getDeviceId(), sGui, sMid, sCurrentUpdateVersion);
		
		if (bRet) {
			return;
		}
		
		throw new IOException("Error, cannot confirm update " + sCurrentUpdateVersion);
	}
	
	private String getUpdateVersion() throws Exception {
		return liveTransport.doUpdateVersion(multipleCheckLicInfo.getDeviceId(), sGui, sMid);
	}

	private boolean isApplicationInstalled(final File fDir) {
		
		if (fDir == null) {
			return false;
		}

		final File fMappings =
				new File(fDir, "mappings.xml");
		final File fLicenseFile =
				new File(fDir, "license.ini");

		return (fMappings.exists() && fLicenseFile.exists());
	}
	
	private boolean isDatabaseInstalled(final File fDir) {
		if (fDir == null) {
			return false;
		}

		final File fFileDatabase =
				new File(fDir, "bd/gestion.db");

		return fFileDatabase.exists();
	}
	
	/**
	 * Downloads update.bin for the current version in chunks, appending to what an earlier cycle
	 * left. Returns null when updates.xml is already extracted, or the finished file otherwise.
	 * Example with 131,072-byte chunks for a 307,200-byte file: offset 0, then 131,072, then
	 * 262,144; the third call returns 45,056 bytes, fewer than a chunk, which ends the loop.
	 */
	private File downloadUpdate(LiveVersionData liveVersion) throws Exception {

		updateSetupStatusReceiver(R.string.downloading_update, liveVersion.getVersion());
		
		final long nFileSize =
				liveTransport.doFileSize(multipleCheckLicInfo.getDeviceId(), sGui, sMid);
		// A size of 0 is an error; it is checked before the extracted case, so the server must
		// report a size even when nothing is downloaded.
		if (nFileSize == 0) {
			throw new IOException("Error in downloadUpdate(), nFileSize == 0");
		}
		
		final File fUpdatesXml =
				new File(fCurrentUpdateDirectory, "updates.xml");
		
		if (fileExists(fUpdatesXml)) {
			//The update was already downloaded and extracted
			return null;
		}

		updateSetupStatusReceiver(R.string.checking_server_connection_quality);
		
		final ConnectionQuality connectionQuality =
				Utils.getConnectionQuality(getApplicationContext());
		
		long nChunkSize;
		
		switch (connectionQuality) {

			case VERY_FAST:
				updateSetupStatusReceiver(R.string.connection_quality_very_fast);
				nChunkSize = UPDATE_CHUNK_SIZE_512KB;
				break;
			case FAST:
				updateSetupStatusReceiver(R.string.connection_quality_fast);
				nChunkSize = UPDATE_CHUNK_SIZE_256KB;
				break;
			case SLOW:
				updateSetupStatusReceiver(R.string.connection_quality_slow);
				nChunkSize = UPDATE_CHUNK_SIZE_128KB;
				break;
			case VERY_SLOW:
				updateSetupStatusReceiver(R.string.connection_quality_very_slow);
				nChunkSize = UPDATE_CHUNK_SIZE_64KB;
				break;
			default: //Safe to switch here to default value for UNDETERMINED
				nChunkSize = UPDATE_CHUNK_SIZE_128KB;
				break;
		}
		
		final File fUpdateBin =
				new File(fCurrentUpdateDirectory, "update.bin");

		long nMaxSize =
				nFileSize;

		long nOffset = 0; //offset points to the next byte to be read
		
		// A file already as long as the server's size is complete and returned without any
		// download.
		if (fUpdateBin.exists()) {
			
			nOffset = fUpdateBin.length();
			
			//Completely downloaded file
			if (nOffset == nFileSize)
				return fUpdateBin;
		}
		
		final File fParent =
				fUpdateBin.getParentFile();
		
		if ((fParent != null) && (!fParent.exists())) {
			
			if (!fParent.mkdirs()) {
				throw new IOException("Error, cannot create directory " +
						fParent.getAbsolutePath());
			}
		}
		
		if (!fUpdateBin.exists()) {
			
			if (!fUpdateBin.createNewFile()) {
				throw new IOException("Error, cannot create file " +
						fUpdateBin.getAbsolutePath());
			}
		}
		
		FileOutputStream fos = null;
		
		try {

			// Append mode lets a partial file from an earlier cycle grow from the saved offset.
			fos = new FileOutputStream(fUpdateBin, true); //Appending

			do {

				// The buffer is one byte longer than the requested chunk size.
				final byte[] chunk =
						new byte[(int) (nChunkSize + 1)];

				final int nSize =
						liveTransport.doGetChunkUpdateFile(
								multipleCheckLicInfo.getDeviceId(),
								nOffset,
								nChunkSize,
								sGui,
								sMid,
								chunk);

				//Timeout from remote server
				if (nSize < 0)
					throw new TimeoutException(getString(R.string.timeout));

				fos.write(chunk, 0, nSize);
				fos.flush();
				
				// A short chunk ends the download; a file that is an exact multiple of the chunk
				// size ends on a following call that returns 0 bytes.
				if (nSize < nChunkSize) {
					
					updateSetupProgressBar(liveVersion, nMaxSize, nMaxSize);
					updateNotificationProgressBar(nMaxSize, nMaxSize);
					break;
				}

				nOffset += nChunkSize;

				updateSetupProgressBar(liveVersion, nMaxSize, nOffset);
				updateNotificationProgressBar(nMaxSize, nOffset);
			}
			while ((true));
		}
		finally {
			Utils.closeSafely(fos);
		}
		
		return fUpdateBin;
	}
	
	/**
	 * Zip files are unpacked by Utils.unzipFile; anything else is taken as the other archive
	 * format and extracted into the current update folder.
	 */
	private void unzipUpdate(final File fUpdateBin, LiveVersionData liveVersion) throws IOException {

		updateSetupStatusReceiver(R.string.unzipping_update, liveVersion.getVersion());

		if (Utils.isZippedFile(fUpdateBin)) {
			Utils.unzipFile(fUpdateBin);
		} else {
			XOneCompressedArchive.extract(fUpdateBin, fCurrentUpdateDirectory);
		}
	}
	
	/**
	 * Feeds whichever setup bar doEachLive marked for this update; neither mark means no
	 * broadcast.
	 */
	private void updateSetupProgressBar(LiveVersionData liveVersion, long nMax, long nProgress) {
		if (liveVersion == null)
			return;

		if (liveVersion.isInstallationUpdate()) {
			updateSetupApplicationProgressBar(nMax, nProgress);
		}

		if (liveVersion.isDatabaseUpdate()) {
			updateSetupDatabaseProgressBar(nMax, nProgress);
		}
	}
	
	/**
	 * Copies a file through NIO channels, creating the target folder first. An existing .db target
	 * is removed through deleteDatabaseCleanly so the framework closes its connections; any other
	 * existing target must delete or the copy throws. An empty source still leaves an empty target
	 * file.
	 */
	private void copyFile(File fSrc, File fDst)
			throws IOException, NameNotFoundException, InterruptedException {
		
		FileInputStream fis = null;
		FileOutputStream fos = null;
		FileChannel fic = null;
		FileChannel foc = null;
		
		try {
			
			File fDstParent =
					fDst.getParentFile();
			
			if ((fDstParent != null) && (!fDstParent.exists())) {
				
				if (!fDstParent.mkdirs()) {
					
					throw new IOException("Cannot create parent folder " +
							fDstParent.getAbsolutePath());
				}
			}
			
			if (!fSrc.exists()) {
				throw new FileNotFoundException("Error copying file, file " +
						fSrc.getAbsolutePath() +
						" not found");
			}
			
			if (!fSrc.canRead()) {
				throw new IOException("Error, insufficient permissions, " +
						"cannot read source path " +
						fSrc.getAbsolutePath());
			}
			
			if ((fDstParent != null) && (!fDstParent.canWrite())) {
				throw new IOException("Error, insufficient permissions, " +
						"cannot write to target path " +
						fDstParent.getAbsolutePath());
			}
			
			// Only the .db name decides the cleanup path; other existing files are deleted
			// directly.
			if (fDst.exists()) {

				if (isDatabaseFile(fDst)) {
					deleteDatabaseCleanly(fDst);
				} else {

					if (!fDst.delete()) {
						throw new IOException("Cannot delete old file " +
								fDst.getAbsolutePath());
					}
				}
			}
			
			fis = new FileInputStream(fSrc);
			fos = new FileOutputStream(fDst);

			fic = fis.getChannel();
			foc = fos.getChannel();
			
			// transferFrom is skipped for an empty source; the output stream has already created
			// the target.
			if (fic.size() > 0)
				foc.transferFrom(fic, 0, fic.size());
		} finally {
			
			Utils.closeSafely(fic, foc, fis, fos);
		}
		
	}

	private static boolean isDatabaseFile(final File fFile) {
		
		if (fFile == null)
			return false;
		
		final String sPath =
				fFile.getAbsolutePath();
		
		if (TextUtils.isEmpty(sPath))
			return false;
		
		return sPath.endsWith(".db");
	}
	
	/**
	 * Reads package name, version, metadata and signatures from an APK file without installing it;
	 * null when the file cannot be parsed.
	 */
	@SuppressWarnings("deprecation")
	private static PackageInfo getApkInfo(final Context context, final String sAPKPath) {

		final PackageManager pkg =
				context.getPackageManager();

		final int nFlags =
				PackageManager.GET_META_DATA |
						PackageManager.GET_SIGNATURES;

		return pkg.getPackageArchiveInfo(sAPKPath, nFlags);
	}

	/**
	 * Returns null when the package is not installed, after logging it.
	 */
	@SuppressWarnings("deprecation")
	private static PackageInfo getInstalledApkInfo(final Context context, final String sPackageName) {
		
		final PackageManager pkg =
				context.getPackageManager();

		try {

			return pkg.getPackageInfo(sPackageName,
					PackageManager.GET_SIGNATURES);
		} catch (final NameNotFoundException ignored) {
			
			LiveUtils.DebugLog("Package " + sPackageName + " is not installed yet.");
			return null;
		}
	}
	
	/**
	 * Installs an APK from an update or package download. A device-owner install is tried first.
	 * An unreadable APK is handed to the installer anyway. A new framework package must share a
	 * signature set with this package. An installed package may not be downgraded and must keep
	 * its signatures. An equal version name skips the install.
	 */
	@SuppressWarnings("deprecation")
	private void installApk(Context context, File fApk) throws IOException {

		boolean bInstallApkByDeviceOwner =
				LiveUtils.installApkByDeviceOwnerPrivileges(context, fApk);

		if (bInstallApkByDeviceOwner) {
			return;
		}

		PackageInfo newPkgInfo =
				getApkInfo(context, fApk.getAbsolutePath());

		if (newPkgInfo == null) {

			LiveUtils.DebugLog("Error, cannot obtain info from APK to be installed. We will try to install it anyway");

			Utils.launchInstallationIntent(context, fApk);

			return;
		}

		PackageInfo installedPkgInfo =
				getInstalledApkInfo(context, newPkgInfo.packageName);

		// The package is new to the device; only a framework APK with signatures is checked,
		// against this package's signatures.
		if (installedPkgInfo == null) {

			if ((newPkgInfo.signatures != null) &&
					(isFramework(newPkgInfo))) {

				//A new framework must be signed like XOneLiveServices
				PackageInfo xoneliveInstalledPkgInfo =
						getInstalledApkInfo(context, context.getPackageName());

				if (xoneliveInstalledPkgInfo != null) {

					doApkSecuritySignatureCheck(xoneliveInstalledPkgInfo, newPkgInfo);
				}
			}

			Utils.launchInstallationIntent(context, fApk);
			
			return;
		}

		// A lower versionCode than the installed one is refused with an IOException naming the
		// installed app.
		if (newPkgInfo.versionCode < installedPkgInfo.versionCode) {
			
			final PackageManager pkm =
					context.getPackageManager();
			
			final CharSequence label =
					installedPkgInfo.applicationInfo.loadLabel(pkm);

			throw new IOException(getString(R.string.invalid_version_code, label));
		}
		
		/*
		 * Some Android implementations return null for signatures in pre-installed apps.
		 * In this case, we cannot obtain the apk signature
		 * */
		if ((Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP) || (newPkgInfo.signatures != null)) {
			// Outside Lollipop the check always runs, and it throws when either side has no
			// signatures.
			doApkSecuritySignatureCheck(installedPkgInfo, newPkgInfo);
		}
		
		// An equal version name means the installed package counts as current, so no installer is
		// shown.
		if (newPkgInfo.versionName.equals(installedPkgInfo.versionName)) {
			return;
		}
		
		Utils.launchInstallationIntent(context, fApk);
	}

	/**
	 * True only when the APK's application metadata holds the boolean isXOneFramework set to true;
	 * missing info or metadata gives false.
	 */
	private static boolean isFramework(PackageInfo packageInfo) {

		if (packageInfo == null) {
			return false;
		}

		if (packageInfo.applicationInfo == null) {
			return false;
		}

		Bundle appInfoMetaData = packageInfo.applicationInfo.metaData;

		if (appInfoMetaData == null) {
			return false;
		}

		if (!appInfoMetaData.containsKey("isXOneFramework")) {
			return false;
		}

		return appInfoMetaData.getBoolean("isXOneFramework", false);
	}

	/**
	 * Every installed signature must appear among the new APK's signatures; extra new signatures
	 * are allowed. Installed {A} against new {A, B} passes; installed {A, B} against new {A}
	 * throws LiveApkSignatureException. Empty arrays on either side throw too.
	 */
	@SuppressWarnings("deprecation")
	private void doApkSecuritySignatureCheck(PackageInfo installedPkgInfo, PackageInfo newPkgInfo) {

		Signature installedSignatures[] =
				installedPkgInfo.signatures;

		Signature newSignatures[] =
				newPkgInfo.signatures;

		if ((installedSignatures == null) || (installedSignatures.length <= 0)) {
			throw new LiveApkSignatureException(getString(R.string.no_signatures_found_on_installed_application));
		}

		if ((newSignatures == null) || (newSignatures.length <= 0)) {
			throw new LiveApkSignatureException(getString(R.string.no_signatures_found_on_apk));
		}

		boolean bSignaturesMatch;

		for (final Signature cSig1 : installedSignatures) {

			bSignaturesMatch = false;

			for (final Signature cSig2 : newSignatures) {

				if (cSig1.equals(cSig2)) {
					bSignaturesMatch = true;
					break;
				}
			}

			if (!bSignaturesMatch) {
				throw new LiveApkSignatureException(getString(R.string.signature_does_not_match));
			}
		}
	}
	
	/**
	 * Checks the system CA store against the expected hashes: each trusted certificate's encoding
	 * is hashed with each entry's algorithm, and one equal hash string is enough to return true.
	 */
	private static boolean isCertificateInstalled(final CertificateUpdateInfo certificateUpdateInfo)
							throws CertificateException,IOException, NoSuchAlgorithmException, KeyStoreException {
		
		final ArrayList<X509Certificate> androidStore =
				new ArrayList<X509Certificate>();
		
		//Get Android Store Certificates ...
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			
			final KeyStore keyStore =
					KeyStore.getInstance("AndroidCAStore");
			
			keyStore.load(null, null);
			
			final Enumeration<String> aliases =
					keyStore.aliases();
			
			while (aliases.hasMoreElements()) {
				
				final String alias =
						aliases.nextElement();
				
				final X509Certificate certificate =
						(X509Certificate) keyStore.getCertificate(alias);
				
				androidStore.add(certificate);
			}

		} else {

			final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

			tmf.init((KeyStore) null);

			final TrustManager[] trustManagers = tmf.getTrustManagers();

			final X509TrustManager x509TrustManager = (X509TrustManager) trustManagers[0];

			Collections.addAll(androidStore, x509TrustManager.getAcceptedIssuers());
		}
		
		// One MessageDigest per algorithm name, reused across entries; reset before each
		// certificate clears the earlier input.
		final HashMap<String, MessageDigest> hashMap =
				new HashMap<String, MessageDigest>();
		
		for (CertificateInfo certificateInfo : certificateUpdateInfo) {
			
			final String messageDigest =
					certificateInfo.getMessageDigest();
			
			MessageDigest md =
					hashMap.get(messageDigest);
			
			if (md == null) {
				md = MessageDigest.getInstance(messageDigest);
				hashMap.put(messageDigest, md);
			}
			
			for (X509Certificate androidCert : androidStore) {
				
				md.reset();
				
				final byte[] encodedAndroidCert =
						androidCert.getEncoded();
				
				final byte[] digest =
						md.digest(encodedAndroidCert);
				
				final String digestString =
						toHexString(digest);
				
				// The expected hash must match exactly, in uppercase hex with colon separators as
				// toHexString builds it.
				if (certificateInfo.getHash().compareTo(digestString) == 0) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Uppercase hex pairs joined by colons, with no trailing colon: bytes 0x0A and 0xFF give
	 * "0A:FF".
	 */
	private static String toHexString(final byte[] arrBytes) {
		
		final StringBuffer sb =
				new StringBuffer();
		
		final int nLen =
				arrBytes.length;
		
		for (int i = 0; i < nLen; i++) {
			
			final byte cByte =
					arrBytes[i];
			
			byte2hex(cByte, sb);
			
			if (i < (nLen - 1))
				sb.append(":");
		}
		
		return sb.toString();
	}
	
	/**
	 * Masking before the shift avoids sign extension: byte 0xFF is -1, -1 & 0xF0 is 0xF0, and 0xF0
	 * >> 4 is 15, giving 'F'.
	 */
	private static void byte2hex(byte b, final StringBuffer sb) {
		
		final char hexDigit[] = {
				'0', '1', '2', '3', '4', '5', '6', '7',
				'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
		};
		
		final int h = ((b & 0xf0) >> 4);
		final int l = (b & 0x0f);
		
		sb.append(hexDigit[h]);
		sb.append(hexDigit[l]);
	}
	
	/**
	 * Installs a certificate shipped in an update and tracks it in installedcerts.ini under
	 * appName plus version. A certificate already in the store with no status is marked
	 * MAYBE_INSTALLING, its installer launched again, and UpdateInProgress thrown;
	 * MAYBE_INSTALLING becomes INSTALLED and returns, and INSTALLED just returns. Other cases
	 * launch the installer, finishing at once only when verification is skipped.
	 */
	private void installCertificate(Context context,
									File fCertificate,
									CertificateUpdateInfo certificateUpdateInfo, String sAppName)
			throws CertificateException, IOException,
			NoSuchAlgorithmException, KeyStoreException,
			javax.security.cert.CertificateException, NameNotFoundException, UpdateInProgress {

		File fInstalledCertsIni =
				new File(LiveUtils.getFrameworkDataDirectory(context),
						"installedcerts.ini");

		if (!fInstalledCertsIni.exists()) {
			if (!fInstalledCertsIni.createNewFile())
				throw new IOException();
		}

		IniFileHandler inifile =
				new IniFileHandler();

		inifile.LoadFile(fInstalledCertsIni);

		String sCurrentStatus =
				inifile.getValue(sAppName + sCurrentUpdateVersion);

		boolean bCertificateInstalled =
				isCertificateInstalled(certificateUpdateInfo);

		if (bCertificateInstalled) {
			LiveUtils.DebugLog("installCertificate(): Certificate appears to be already installed, relaunching install intent and confirming update.");

			if (TextUtils.isEmpty(sCurrentStatus)) {

				inifile.setValue(sAppName + sCurrentUpdateVersion, "MAYBE_INSTALLING");
				inifile.save(fInstalledCertsIni);
				launchCertificateInstallIntent(context, fCertificate);

				// UpdateInProgress stops doEachLive before confirmUpdate, so the server keeps
				// offering this version on later cycles.
				throw new UpdateInProgress();
			} else {

				if (sCurrentStatus.compareTo("MAYBE_INSTALLING") == 0) {

					inifile.setValue(sAppName + sCurrentUpdateVersion, "INSTALLED");
					inifile.save(fInstalledCertsIni);
					return;
				}
				else {

					if (sCurrentStatus.compareTo("INSTALLED") == 0) {
						return;
					}
				}
			}
		}

		boolean bSkipUpdateInstalledVerification =
				certificateUpdateInfo.getSkipUpdateInstalledVerification();

		if (bSkipUpdateInstalledVerification) {

			inifile.setValue(sAppName + sCurrentUpdateVersion, "INSTALLED");
			inifile.save(fInstalledCertsIni);
			launchCertificateInstallIntent(context, fCertificate);
		} else {

			inifile.setValue(sAppName + sCurrentUpdateVersion, "MAYBE_INSTALLING");
			inifile.save(fInstalledCertsIni);
			launchCertificateInstallIntent(context, fCertificate);

			throw new UpdateInProgress();
		}
	}
	
	/**
	 * Reads the certificate file into a buffer sized by available() and opens the system
	 * certificate installer with it as a new task.
	 */
	private void launchCertificateInstallIntent(final Context context, final File fCertificate)
			throws javax.security.cert.CertificateException, IOException {
		
		FileInputStream fis = null;
		BufferedInputStream bis = null;

		try {

			fis = new FileInputStream(fCertificate);
			bis = new BufferedInputStream(fis);

			final byte[] certBuffer =
					new byte[bis.available()];

			bis.read(certBuffer);

			final Intent intent;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

				intent =
						KeyChain.createInstallIntent();

				// PFX keystores go in as PKCS12 bytes; other files are parsed as X.509 and passed
				// in their encoded form.
				if (LiveUtils.isPfxCertificateKeystore(fCertificate)) {

					intent.putExtra(KeyChain.EXTRA_PKCS12, certBuffer);
				} else {

					final javax.security.cert.X509Certificate x509cert =
							javax.security.cert.X509Certificate.getInstance(certBuffer);

					intent.putExtra(KeyChain.EXTRA_CERTIFICATE, x509cert.getEncoded());
				}

				intent.putExtra(KeyChain.EXTRA_NAME, fCertificate.getName());
			} else {

				// Before Ice Cream Sandwich there is no KeyChain install intent, so the system
				// certinstaller activity is called by name.
				intent =
						new Intent("android.credentials.INSTALL");

				final ComponentName componentName =
						new ComponentName("com.android.certinstaller",
								"com.android.certinstaller.CertInstallerMain");

				intent.setClassName(componentName.getPackageName(), componentName.getClassName());

				if (LiveUtils.isPfxCertificateKeystore(fCertificate)) {

					intent.putExtra("PKCS12", certBuffer);
				} else {

					final javax.security.cert.X509Certificate x509cert =
							javax.security.cert.X509Certificate.getInstance(certBuffer);

					intent.putExtra("CERT", x509cert.getEncoded());
				}

				intent.putExtra("name", fCertificate.getName());
			}

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(intent);
		} finally {

			Utils.closeSafely(fis, bis);
		}
	}
	
	/**
	 * Parses updates.xml from the current update folder without validation or namespaces and runs
	 * its tasks against the app folder; an uninstall entry replaces all other tasks.
	 */
	private void applyUpdateXml(String appName, File fNewUpdateDir)
			throws NameNotFoundException, CertificateException,
				NoSuchAlgorithmException, IOException, KeyStoreException, UpdateInProgress,
				javax.security.cert.CertificateException, InterruptedException, ParserConfigurationException, SAXException {

		FileInputStream fis = null;
		BufferedInputStream bis = null;
		DataInputStream dis = null;

		try {
			
			File fUpdatesXml = new File(fCurrentUpdateDirectory, "updates.xml");

			if (Utils.isDebuggable(context)) {
				LiveUtils.DebugLog("Applying new updates.xml...");
				LiveUtils.DebugLog(Utils.readFile(fUpdatesXml, "UTF-8"));
			}
			
			fis = new FileInputStream(fUpdatesXml);
			bis = new BufferedInputStream(fis);
			dis = new DataInputStream(bis);

			final DocumentBuilderFactory documentBuilderFactory =
					DocumentBuilderFactory.newInstance();

			documentBuilderFactory.setValidating(false);
			documentBuilderFactory.setNamespaceAware(false);
			
			final DocumentBuilder documentBuilder =
					documentBuilderFactory.newDocumentBuilder();

			final Document w3cDocument =
					documentBuilder.parse(dis);
			
			final UpdateData updateData =
					new UpdateData(w3cDocument, fNewUpdateDir, fCurrentUpdateDirectory);
			
			if (updateData.isUninstallApp()) {
				doUninstallApplication(updateData, appName, fNewUpdateDir);
				return;
			}
			
			// Fixed order: deletions first, so a path both deleted and updated ends up present;
			// then SQL against the current database; then file copies; then APK and certificate
			// installs.
			doDeleteFiles(updateData);
			doSqlUpdates(updateData);
			doUpdateFiles(updateData, appName);
			doInstallFiles(updateData, appName);
		} finally {

			Utils.closeSafely(dis, bis, fis);
		}
	}
	
	/**
	 * Guards on the uninstall flag again before handing over to the folder-based overload.
	 */
	private void doUninstallApplication(UpdateData updateData,
										String appName, File fNewUpdateDir)
			throws IOException, NameNotFoundException {

		if (!updateData.isUninstallApp())
			return;
		
		doUninstallApplication(appName, fNewUpdateDir);
	}
	
	private void doUpdateFiles(UpdateData updateData, String appName)
			throws NameNotFoundException, InterruptedException, IOException {

		for (final UpdateFileData updateFileData : updateData.getUpdateFileTasks()) {
            updateOneFile(updateFileData, appName);
        }
	}

	/**
	 * Sources missing from the update folder are skipped. APKs are copied to the update package
	 * path and installed; certificate files go to a temp file and through the installedcerts.ini
	 * tracking. Other files are ignored here.
	 */
	private void doInstallFiles(UpdateData updateData, String appName)
			throws InterruptedException, NameNotFoundException, IOException,
			CertificateException, NoSuchAlgorithmException, KeyStoreException, UpdateInProgress, javax.security.cert.CertificateException {

		for (final InstallFileData installFileData : updateData.getFilesToInstall()) {

			final String sFilenameToInstall =
					installFileData.getFileName();

			final File fSrc =
					new File(fCurrentUpdateDirectory, sFilenameToInstall);

			if (!fSrc.exists()) {
				continue;
			}

			if (fSrc.getAbsolutePath().toLowerCase(Locale.US).endsWith(".apk")) {

				final File fDst =
						LiveUtils.getUpdatePackagePath(getApplicationContext(), sFilenameToInstall);

				copyFile(fSrc, fDst);
				installApk(context, fDst);

			} else if (LiveUtils.isCertificateFile(fSrc)) {

				final File fCertificate =
						LiveUtils.getTempCertificateFile(sFilenameToInstall);

				copyFile(fSrc, fCertificate);

				final CertificateUpdateInfo certificateUpdateInfo =
						installFileData.getCertificateUpdateInfo();

				installCertificate(context, fCertificate, certificateUpdateInfo, appName);
			}
		}
	}

	/**
	 * Each entry either deletes its file or throws; a file already gone is skipped with a log
	 * line.
	 */
	private void doDeleteFiles(UpdateData updateData)
			throws IOException {

		for (final DeleteFileData deleteFileData : updateData.getDeleteFileTasks()) {
			deleteOneFile(deleteFileData);
		}
	}

	/**
	 * Runs every SQL statement from updates.xml on the app database in one transaction; the
	 * database must exist when any statement is present.
	 */
	private void doSqlUpdates(UpdateData updateData) throws IOException {

		final ArrayList<String> sqls =
				updateData.getSqlsToExecute();

		if (sqls.size() <= 0)
			return;
		
		final File f =
				getDatabase();
		
		if (f == null)
			throw new NullPointerException("doSqlUpdates(): Database not found");
		
		if (!f.exists()) {
			throw new FileNotFoundException("Error, database " +
					f.getAbsolutePath() +
					" not found");
		}
		
		SQLiteDatabase db;

		// Write-ahead logging and a custom error handler from Jelly Bean; the error handler alone
		// from Honeycomb; neither before.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			db = SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, 
					SQLiteDatabase.NO_LOCALIZED_COLLATORS |
					SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING,
					new LiveDatabaseErrorHandler());
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			db = SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, 
					SQLiteDatabase.NO_LOCALIZED_COLLATORS,
					new LiveDatabaseErrorHandler());
		} else {
			db = SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, 
					SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}
		
		try {
			
			// Without setTransactionSuccessful, endTransaction rolls back, so one failing
			// statement undoes all earlier ones before the database is closed.
			db.beginTransaction();

			for (final String statement : sqls) {
				db.execSQL(statement);
			}

			db.setTransactionSuccessful();
		} finally	{

			try {
				db.endTransaction();
			} finally {
				Utils.closeSQLiteDatabaseSafely(db);
			}
		}
	}

	/**
	 * Copies one file from the update into the app, rewriting license.ini's name to the app name.
	 * For .db files it also clears the provisioning task matched by the update and deletes the
	 * .tmp copy doPendingProvisioning left beside the database. It then unlocks the framework.
	 */
	private void updateOneFile(UpdateFileData updateFileData, String appName)
			throws NameNotFoundException, InterruptedException, IOException {

		final String filename =
				updateFileData.getName();
		
		if (TextUtils.isEmpty(filename)) {
			throw new IllegalArgumentException("updateOneFile(): Empty filename");
		}
		
		final File fSrc =
				updateFileData.getSourceFile();
		
		// A source named license.ini1 is never copied.
		if (fSrc.getName().equals("license.ini1"))
			return;
		
		File fDst = updateFileData.getFile(appName);

		copyFile(fSrc, fDst);
		
		// The copied license file must carry this app's name, so the name field is rewritten when
		// it differs.
		if (TextUtils.equals(getString(R.string.license_file), filename)) {
			
			final String currentAppName =
					Utils.getFieldFromFile(fDst, "name");
			
			if (!TextUtils.equals(appName, currentAppName)) {
				LiveUtils.writeFieldToFile(fDst, "name", appName);
			}
		}

		// Only when a provisioning task id is stored: an update with a task id clears it only on a
		// match, and an update without one always clears it.
		if (LiveUtils.checkExtension(filename, ".db")) {
			final String appTaskId = LiveUtils.getAppValueFromPreference(context, appName, "provisioning", "taskid");

			if (!TextUtils.isEmpty(appTaskId)) {
				//App contains a provisioning command
				if (!TextUtils.isEmpty(updateFileData.getTaskId())) {
					if (appTaskId.equals(updateFileData.getTaskId())) {
						LiveUtils.deleteAppValueToPreference(context, appName, "provisioning", "taskid");
					}
				} else {
					LiveUtils.deleteAppValueToPreference(context, appName, "provisioning", "taskid");
				}

				fDst =
						getDatabase();

				if (fDst == null)
					throw new NullPointerException("doUpdateFiles(): Database not found");

				final File f =
						new File(fDst.getParent(), filename + ".tmp");

				if (f.exists()) {

					if (!f.delete())
						throw new IOException("Cannot delete file " +
								f.getAbsolutePath());
				}

				LiveUtils.unlockFramework(context);
			}
		}
	}
	
	/**
	 * A file already missing is logged and skipped; one that cannot be deleted throws.
	 */
	private void deleteOneFile(DeleteFileData deleteFileData)
			throws IOException {
		
		final File fFilePath = deleteFileData.getFile();

		if (!fFilePath.exists()) {
			LiveUtils.DebugLog("File " + fFilePath.getAbsolutePath() +
					" was set to be deleted in updates.xml but file does not exist. Skipping.");
			return;
		}
		
		if (!fFilePath.delete())
			throw new IOException("Cannot delete file " +
					fFilePath.getAbsolutePath());
	}
	
	/**
	 * Removes an app: stops the separate framework process when there is one (pid above 0),
	 * deletes its shortcut and folder, clears its first-install mark and notifies the user.
	 */
	private void doUninstallApplication(final String appName,
										final File fAppFolder)
			throws IOException, NameNotFoundException {
		
		if (!Utils.isXOneLiveEmbedded(context)) {
			final String androidPackage =
					LiveUtils.getFrameworkPackageName(context);
			
			final int nPid =
					LiveUtils.getApplicationPid(context, androidPackage);
			
			if (nPid > 0) {
				android.os.Process.killProcess(nPid);
			}
		}
		
		LiveUtils.deleteAppShortcut(context, fAppFolder, appName);
		deleteDirectory(fAppFolder);
		setWaitForFirstInstall(appName, "");
		showNotification(getString(R.string.application_uninstalled, appName), true, true);
	}
	
	/**
	 * Only broadcasts the close request and does not wait for the framework to act, which is why
	 * deleteDatabaseCleanly waits afterwards.
	 */
	private static void closeAndDeleteFrameworkDatabaseConnection(final Context context,
																  final File fDatabase)
			throws NameNotFoundException {

		final Context appContext =
				context.getApplicationContext();

		LiveUtils.DebugLog("Sending database close connection command to framework. Database path: " +
				fDatabase.getAbsolutePath());

		final Intent frameworkIntent =
				new Intent("XONESPECIALCOMMAND");

		if (Utils.isXOneLiveEmbedded(appContext))
			frameworkIntent.setPackage(appContext.getPackageName());
		else
			frameworkIntent.setPackage(LiveUtils.getFrameworkPackageName(appContext));

		frameworkIntent.putExtra("command", "closedatabaseconnections");
		frameworkIntent.putExtra("connectionstring", fDatabase.getAbsolutePath());
		appContext.sendBroadcast(frameworkIntent);
	}
	
	/**
	 * Starts the package install chain. It resolves the repository from settings or data.ini,
	 * starts installing a missing mandatory certificate, and with no packages pending runs the
	 * service again. Otherwise it downloads the first package and starts its install;
	 * doPackageAdded continues with the rest.
	 */
	private synchronized void doInstallAndroidApps() throws IOException, CertificateException, NoSuchAlgorithmException,
			NoSuchProviderException, KeyStoreException, NameNotFoundException, JSONException {

		try {

			LiveUtils.DebugLog("Starting package installation cycle.");
		
			lstPendingInstallationPackages =
					getPendingInstallationPackages();
			
			nLastPackageIndex = -1;
			
			// Runs only while the server is not cached in this instance; a repository setting
			// holding R.string.remoteserver text leaves it empty and the cycle shows an error.
			if (TextUtils.isEmpty(sRemoteServer)) {

				URI remotePackUri = null;

				if (!LiveUtils.getRemotePackageRep(getApplicationContext()).contains(getString(R.string.remoteserver))) {
					remotePackUri = new URI(LiveUtils.getRemotePackageRep(getApplicationContext()));
				}

				if (remotePackUri != null) {
					sRemoteServer = LiveUtils.getHostWithScheme(remotePackUri);
				} else {
					sRemoteServer = null;
				}

				if (TextUtils.isEmpty(sRemoteServer)) {
					showErrorNotification(R.string.error, R.string.repository_not_found);
					return;
				}
			
				LiveUtils.writeFieldToFile(getFilesDir().getAbsolutePath(), "data.ini",
						"RemoteURL",
						sRemoteServer);
				
				// remotePackUri is non-null here, because a null URI left sRemoteServer empty and
				// returned above.
				sRepositoryPath =
						LiveUtils.getFixedPath(remotePackUri.toString());
				
				LiveUtils.writeFieldToFile(getFilesDir().getAbsolutePath(),
						"data.ini",
						"RemotePATH",
						sRepositoryPath);
			}
			
			// When the server is already cached, the path comes from data.ini, and is rebuilt from
			// settings only if that is empty too.
			if (TextUtils.isEmpty(sRepositoryPath))
				sRepositoryPath =
						LiveUtils.getFieldFromFile(getFilesDir().getAbsolutePath(), 
								"data.ini",
								"RemotePATH");
			
			if (TextUtils.isEmpty(sRepositoryPath)) {

				URI remotePackUri = null;

				if (!LiveUtils.getRemotePackageRep(getApplicationContext()).contains(getString(R.string.remoteserver))) {
					remotePackUri = new URI(LiveUtils.getRemotePackageRep(getApplicationContext()));
				}

				if (remotePackUri != null) {
					sRepositoryPath = LiveUtils.getFixedPath(remotePackUri.toString());
				} else {
					sRepositoryPath = null;
				}

				LiveUtils.writeFieldToFile(getFilesDir().getAbsolutePath(),
						"data.ini",
						"RemotePATH",
						sRepositoryPath);
			}
				
			if (TextUtils.isEmpty(sRepositoryPath)) {
				showErrorNotification(R.string.error, R.string.no_package_url_specified);
				return;
			}

			X509Certificate x509Certificate =
					getFirstNotInstalledMandatoryCertificate(getAssets());

			if (x509Certificate != null) {
				installCertificate(x509Certificate);
			}
			
			final String pkgName;

			//Sets the nextPackage/download
			if (lstPendingInstallationPackages.size() == 0) {
				// No packages pending: the package notification is dismissed and the service is
				// asked to run again.
				doMainSteps();
				return;
			}

			nLastPackageIndex = 0;
			pkgName =
					lstPendingInstallationPackages
						.get(nLastPackageIndex)
						.getName();

			final String sFormattedPackageDownloadUri =
					getFormattedDownloadPackageUri();
			
			final Uri uri =
					Uri.parse(sFormattedPackageDownloadUri);
			
			if (uri == null)
				throw new NullPointerException("Cannot parse uri: " +
						sFormattedPackageDownloadUri);
			
			String sLastPathSegment =
					uri.getLastPathSegment();
			
			if (TextUtils.isEmpty(sLastPathSegment))
				throw new NullPointerException("Cannot obtain last path segment from uri: " +
						sFormattedPackageDownloadUri);
			
			final File fApk =
					LiveUtils.getUpdatePackagePath(getApplicationContext(), sLastPathSegment);
			
			// A stale file from an earlier download is removed first; a failed delete is only
			// logged.
			if ((fApk.exists()) && (!fApk.delete())) {
				LiveUtils.DebugLog("Cannot delete file " + fApk.getAbsolutePath());
			}
			
			try {
				// A failed download is shown as an error, and the exists check below then decides
				// whether the install starts.
				Utils.downloadFileSync(uri, fApk);
			} catch (Exception e) {
				e.printStackTrace();
				updateSetupStatusReceiver(R.string.package_not_found_on_remote_server);
				showPackageInstallError(pkgName, R.string.package_not_found_on_remote_server);
			}

			//Continue if the pkg download was successful
			if (fApk.exists()) {
				doPackageInstallStart(pkgName, fApk);
			}
		}
		catch (URISyntaxException use) {
			showErrorNotification(R.string.error, R.string.repository_not_found);
		}
	}
	
	/**
	 * Reads each file under assets/mandatory_certificates, parses it as X.509 with the "BC"
	 * provider, and returns the first one not in the system store; null when all are installed or
	 * the folder is empty. Streams are closed after each file.
	 */
	public static X509Certificate getFirstNotInstalledMandatoryCertificate(final AssetManager assetManager)
			throws IOException, CertificateException, NoSuchProviderException, KeyStoreException,
			NoSuchAlgorithmException {

		InputStream is = null;
		ByteArrayOutputStream byteArrayOutputstream = null;
		ByteArrayInputStream certificateInputStream = null;

		final String sCertificatesPath =
				"mandatory_certificates";

		final String[] arrCacerts =
				assetManager.list(sCertificatesPath);

		if ((arrCacerts == null) || (arrCacerts.length <= 0))
			return null;

		for (String certificateFilename : arrCacerts) {

			try {
				is = assetManager.open(sCertificatesPath + "/" + certificateFilename);
				byteArrayOutputstream = new ByteArrayOutputStream();

				//Use 16kb buffer for reading.
				final byte[] buffer =
						new byte[16384];

				while (true) {
					int nLen = is.read(buffer, 0, buffer.length);

					if (nLen == -1)
						break;

					byteArrayOutputstream.write(buffer, 0, nLen);
				}

				byteArrayOutputstream.flush();
				final byte[] bufferCacerts =
						byteArrayOutputstream.toByteArray();

				certificateInputStream = new ByteArrayInputStream(bufferCacerts);

				final CertificateFactory cf =
						CertificateFactory.getInstance("X.509",
								"BC" /*Bouncy Castle*/);

				final X509Certificate x509Certificate =
						(X509Certificate) cf.generateCertificate(certificateInputStream);

				if (!isCertificateInstalled(x509Certificate)) {
					return x509Certificate;
				}
			} finally {
				Utils.closeSafely(byteArrayOutputstream, is);
				Utils.closeSafely(certificateInputStream);
			}
		}

		return null;
	}
	
	/**
	 * On Ice Cream Sandwich and later searches AndroidCAStore, before that the default trust
	 * manager's accepted issuers; a match is a byte-for-byte equal encoding.
	 */
	public static boolean isCertificateInstalled(final X509Certificate x509Certificate)
			throws NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			KeyStore keyStore =
					KeyStore.getInstance("AndroidCAStore");

			if (keyStore == null)
				return false;

			keyStore.load(null, null);

			final Enumeration<String> aliases =
					keyStore.aliases();

			while (aliases.hasMoreElements()) {

				final String alias =
						aliases.nextElement();

				final Certificate certificate =
						keyStore.getCertificate(alias);

				if (areCertificatesEqual((X509Certificate) certificate, x509Certificate)) {
					return true;
				}
			}

			return false;
		} else {

			final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

			tmf.init((KeyStore) null);

			final TrustManager[] trustManagers = tmf.getTrustManagers();

			final X509TrustManager x509TrustManager = (X509TrustManager) trustManagers[0];

			final X509Certificate[] x509CertificateList = x509TrustManager.getAcceptedIssuers();

			for (final X509Certificate x509Certificate2 : x509CertificateList) {

				if (areCertificatesEqual(x509Certificate2, x509Certificate))
					return true;
			}

			return false;
		}
	}
	
	/**
	 * Two certificates are equal when their encoded bytes match, the same result Arrays.equals
	 * would give.
	 */
	private static boolean areCertificatesEqual(final X509Certificate x509Certificate1,
												final X509Certificate x509Certificate2)
			throws CertificateEncodingException {
		
		final byte[] encoding1 =
				x509Certificate1.getEncoded();
		
		final byte[] encoding2 =
				x509Certificate2.getEncoded();
		
		if (encoding1.length != encoding2.length)
			return false;
		
		final int nLength =
				encoding1.length;
		
		for (int i = 0; i < nLength; i++) {
			
			if (encoding1[i] != encoding2[i])
				return false;
		}
		
		return true;
	}
	
	/**
	 * Shows a notification with the issuer name and opens the KeyChain installer with the
	 * certificate; older versions only log.
	 */
	private void installCertificate(final X509Certificate x509Certificate)
			throws CertificateEncodingException {
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			
			LiveUtils.DebugLog("Cannot install certificates on Android versions lower than Ice Cream Sandwich");
			return;
		}
		
		final Principal issuerPrincipal =
				x509Certificate.getIssuerDN();
		
		final String sIssuerName =
				issuerPrincipal.getName();
		
		showInstallCertificateNotification("IssuerDN: " + sIssuerName);
		
		final Intent intent = KeyChain.createInstallIntent();
		intent.putExtra(KeyChain.EXTRA_CERTIFICATE, x509Certificate.getEncoded());
		intent.putExtra(KeyChain.EXTRA_NAME, sIssuerName);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		getApplicationContext().startActivity(intent);
	}
	
	private void doMainSteps() {
		hideNotificationApps();
		LiveUtils.runLiveService(getApplicationContext(), false, "LiveUpdateService.doMainSteps()");
	}
	
	/**
	 * GET_UNINSTALLED_PACKAGES also finds packages that were uninstalled with their data kept.
	 */
	@SuppressWarnings("deprecation")
	private boolean isPackageInstalled(final Context context, final String sCurrentPackage) {
		
		final PackageManager pm =
				context.getPackageManager();
		
		try {
			
			final ApplicationInfo ai =
					pm.getApplicationInfo(sCurrentPackage,
							PackageManager.GET_UNINSTALLED_PACKAGES);
			
			return (ai != null);
			
		} catch (final NameNotFoundException ignored) {
			return false;
		}
	}
	
	/**
	 * Continues the install chain after the current package is reported added. If it is now
	 * installed, the next package is downloaded and its install started, or the service is run
	 * again after the last one. If not, an error naming it is shown.
	 */
	public synchronized void doPackageAdded() throws IOException {
		
		final String pkgName;

		//nLast --> last installed apk
		hideNotificationApps();

		final Context context =
				getApplicationContext();
		
		if ((lstPendingInstallationPackages == null) || (lstPendingInstallationPackages.size() <= 0))
			return;

		// Checks the package at nLastPackageIndex, the one whose install was started last.
		if (isPackageInstalled(context, lstPendingInstallationPackages.get(nLastPackageIndex).getPackageName())) {

			//Installed, check for more updates
			nLastPackageIndex++;

			if (nLastPackageIndex >= lstPendingInstallationPackages.size()) {
				LiveUtils.runLiveService(context, false, "LiveUpdateService.doPackageAdded()");
			}
			else {
				pkgName = lstPendingInstallationPackages.get(nLastPackageIndex).getName();
				final String sPkgName = getPackageDownloadText(pkgName);

				showNotification(getString(R.string.pkgdownloadtitle) + " URL: " + sRemoteServer,
						sPkgName,
						R.drawable.ic_live_download);

				final String sFormattedPackageDownloadUri =
						getFormattedDownloadPackageUri();

				final Uri uri =
						Uri.parse(sFormattedPackageDownloadUri);

				if (uri == null)
					throw new NullPointerException("Cannot parse uri: " +
							sFormattedPackageDownloadUri);

				final String sLastPathSegment =
						uri.getLastPathSegment();

				if (TextUtils.isEmpty(sLastPathSegment))
					throw new NullPointerException("Cannot obtain last path segment from uri: " +
							sFormattedPackageDownloadUri);

				final File fApk =
						LiveUtils.getUpdatePackagePath(getApplicationContext(), sLastPathSegment);

				try {
					Utils.downloadFileSync(uri, fApk);

					doPackageInstallStart(pkgName, fApk);
				} catch (Exception e) {
					e.printStackTrace();
					showPackageInstallError(pkgName, R.string.package_not_found_on_remote_server);
				}
			}
		} else {
			pkgName =
					lstPendingInstallationPackages
							.get(nLastPackageIndex)
							.getName();

			showPackageInstallError((pkgName == null) ? "" : pkgName, "");
		}
	}
	
	/**
	 * A new LivePackageManager is built on every call, so the list reflects the current install
	 * state.
	 */
	private ArrayList<PackageData> getPendingInstallationPackages()
			throws NameNotFoundException, IOException, JSONException {

		final LivePackageManager livePackageManager =
				new LivePackageManager(getApplicationContext());

		return livePackageManager.getPendingInstallationPackages();
	}
	
	private void hideNotificationApps() {
		LiveUtils.getNotificationManagerCompat(getApplicationContext())
				 .cancel(NOTIFICATION_ID_INSTALL_APK);
	}
	
	private void showInstallCertificateNotification(final CharSequence sCNName) {
		showNotification(getString(R.string.installingcertificate),
				 		 sCNName,
				 		 R.drawable.ic_live_download);
	}
	
	/**
	 * Posted under NOTIFICATION_ID_INSTALL_APK, so hideNotificationApps removes it; tapping starts
	 * this service.
	 */
	private void showNotification(final CharSequence text,
								  final CharSequence bigText,
								  final int icon) {
		
		final CharSequence name =
				(text != null) ? text : "";
		
		final CharSequence ticker =
				(bigText != null) ? bigText : "";
		
		final NotificationManagerCompat nm =
				LiveUtils.getNotificationManagerCompat(getApplicationContext());
		
		final Intent intent = new Intent();
		intent.setClass(getApplicationContext(), LiveUpdateService.class);
		
		final PendingIntent contentIntent =
				PendingIntent.getService(getApplicationContext(), 0, intent, 0);
		
		final long when = System.currentTimeMillis();

		LiveUtils.addNotificationChannels(getApplicationContext());

		final NotificationCompat.Builder builder =
				new NotificationCompat.Builder(getApplicationContext(), "XOneLiveLowPriority");

		builder.setStyle(
				new NotificationCompat.BigTextStyle());
		
		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(icon);
		builder.setTicker(ticker);
		builder.setWhen(when);
		builder.setAutoCancel(true);
		builder.setContentTitle(name);
		builder.setContentText(ticker);
		
		final Notification notification = builder.build();
		
		nm.notify(NOTIFICATION_ID_INSTALL_APK, notification);
	}
	
	//NOTE: doPackageInstallStart() should launch an intent to install the apk, the onReceive() of the
	//		receiver should ONLY check if installation was completed
	public void doPackageInstallStart(String sNextPkgName, File fApk)
			throws IOException {

		//Making the new update visible to the user
		final String sPkgDownloadText = getPackageDownloadText(sNextPkgName);

		// Before installing the package named "Framework Xone", the live data file holding the
		// FIRSTINSTALL_ and SHORTCUT_ entries is deleted.
		if (TextUtils.equals(sNextPkgName, "Framework Xone")) {

			final File fLiveDataFile =
					LiveUtils.getDataFilePath(getApplicationContext());

			if ((fLiveDataFile.exists()) && (!fLiveDataFile.delete()))
				throw new IOException("Cannot delete file " +
						fLiveDataFile.getAbsolutePath());
		}

		showNotification(getText(R.string.pkginstalling),
						 sPkgDownloadText, R.drawable.ic_live_notifications);
		
		if (fApk == null)
			throw new IllegalArgumentException("Empty file path, cannot install application");

        // installApk may return without showing an installer, for a device-owner install or an
        // equal version name.
        installApk(getApplicationContext(), fApk);
	}
	
	public void showPackageInstallError(final CharSequence sPkgName, int nMsgId) {
		showPackageInstallError(sPkgName, getText(nMsgId));
	}
	
	/**
	 * The title names the package when one is given, else a generic live error; the body is the
	 * package line and the message.
	 */
	public void showPackageInstallError(final CharSequence pkgName, final CharSequence msg) {
		
		final StringBuilder sb =
				new StringBuilder();
		
		final String sPkgName =
				getPackageDownloadText(pkgName);
		
		if (!TextUtils.isEmpty(sPkgName)) {
			
			sb.append(sPkgName);
			sb.append('\n');
		}
		
		if (!TextUtils.isEmpty(msg))
			sb.append(msg);
		
		final CharSequence sTitle;
		
		if (!TextUtils.isEmpty(sPkgName)) {
			sTitle = getText(R.string.pkgdownloaderrortitle);
		} else {
			sTitle = getText(R.string.error_live);
		}
		
		showErrorNotification(sTitle, sb);
	}

	/**
	 * Shows an error of the cycle or of a receiver command. ExecutionException is unwrapped to its
	 * cause. For automatic launches the error is only printed. Network, timeout and login errors
	 * map to fixed texts; anything else gets a notification with a send-bug-report action carrying
	 * the stack trace.
	 */
	private void handleError(Throwable exception) {

		if (exception == null)
			return;

		if (exception instanceof ExecutionException) {
			
			final Throwable cause =
					exception.getCause();
			
			if (cause != null)
				exception = cause;
		}
		
		if (!bManualLaunch) {

			//Not launched manually, only log the error
			exception.printStackTrace();
			return;
		}
		
		if (exception instanceof UnknownHostException) {

			exception.printStackTrace();
			showErrorNotification(R.string.connectivity_error, R.string.unknown_host);
		}
		else if (exception instanceof TimeoutException) {

			exception.printStackTrace();
			showErrorNotification(R.string.connectivity_error, R.string.timeout);
		} else if (exception instanceof ConnectException) {

			exception.printStackTrace();

			final String sMessage =
					exception.getMessage();

			if (TextUtils.isEmpty(sMessage)) {

				showErrorNotification(R.string.connectivity_error,
					R.string.connection_error_to_remote_host);
			} else {

				final String sLowerMessage =
						sMessage.toLowerCase(Locale.US);
				
				// ConnectException messages are matched in lowercase for refused and timed-out
				// connections; other messages are appended to a generic connection error.
				if (sLowerMessage.contains("connection refused")) {
					
					showErrorNotification(R.string.connectivity_error,
							R.string.connection_refused_by_remote_host);
				} else if (sLowerMessage.contains("connection timed out")) {
					
					showErrorNotification(R.string.connectivity_error,
							R.string.connection_timed_out);
				} else {

					final String sErrorDetails =
							getString(R.string.connection_error_to_remote_host) +
							'\n' +
							sMessage;
					
					showErrorNotification(R.string.connectivity_error,
							sErrorDetails);
				}
			}
		} else if (exception instanceof AutoLoginException) {

			exception.printStackTrace();

			showErrorNotification(R.string.login_error, exception.getMessage());
		} else {

			CharSequence sMessage;

			// Release builds always show a generic message; debuggable builds show the exception's
			// own message when it has one.
			if (!Utils.isDebuggable(getApplicationContext())) {

				//Only show a generic error for release version of XOneLiveServices
				sMessage =
						getText(R.string.generic_error);
			} else {
				
				sMessage = exception.getMessage();
				
				if (TextUtils.isEmpty(sMessage)) {
					sMessage = getText(R.string.generic_error);
				}
			}
			
			exception.printStackTrace();

			final String sStackTrace =
					Utils.getThrowableStackTrace(exception);

			final NotificationManagerCompat nm =
					LiveUtils.getNotificationManagerCompat(getApplicationContext());

			final Intent intent = new Intent();
			intent.setClass(getApplicationContext(), LiveUpdateService.class);

			final PendingIntent contentIntent =
					PendingIntent.getService(getApplicationContext(), 0, intent, 0);

			final long when = System.currentTimeMillis();

			LiveUtils.addNotificationChannels(getApplicationContext());

			final NotificationCompat.Builder builder =
					new NotificationCompat.Builder(getApplicationContext(), "XOneLiveLowPriority");

			builder.setStyle(
					new NotificationCompat.BigTextStyle());

			builder.setContentIntent(contentIntent);
			builder.setSmallIcon(R.drawable.ic_live_notifications);
			builder.setTicker(getText(R.string.error_live));
			builder.setWhen(when);
			builder.setAutoCancel(true);
			builder.setContentTitle(getText(R.string.error_live));
			builder.setContentText(sMessage);

			// The action broadcasts the stack trace and the notification id to
			// NotificationBugReportReceiver; FLAG_CANCEL_CURRENT replaces the extras of any
			// earlier pending action.
			final Intent sendBugReportIntent =
					new Intent(context, NotificationBugReportReceiver.class);

			sendBugReportIntent.putExtra(INTENT_EXTRA_DATA, sStackTrace);
			sendBugReportIntent.putExtra(INTENT_EXTRA_NOTIFICATION_ID, NOTIFICATION_ID_ERROR);

			final int actionRequestCode = 0;

			final NotificationCompat.Action.Builder actionBuilder =
					new NotificationCompat.Action.Builder(0,
							getString(R.string.send_bug_report).toUpperCase(),
							PendingIntent.getBroadcast(context,
									actionRequestCode, sendBugReportIntent,
									PendingIntent.FLAG_CANCEL_CURRENT));

			final NotificationCompat.Action action = actionBuilder.build();

			builder.addAction(action);

			final Notification notification = builder.build();

			nm.notify(NOTIFICATION_ID_ERROR, notification);
		}
	}
	
	/**
	 * Empty input gives "", which showPackageInstallError uses to pick the generic title.
	 */
	private String getPackageDownloadText(final CharSequence sNextPkgName) {
		
		if (TextUtils.isEmpty(sNextPkgName))
			return "";
		
		return getString(R.string.pkgdownloadtext) + " -> " + sNextPkgName;
	}
	
	/**
	 * Repository path plus the package's URL, with ".apk" added unless it already ends so,
	 * ignoring case: "repo/" and "pkgs/app" give "repo/pkgs/app.apk".
	 */
	private String getFormattedDownloadPackageUri() {

		String sRepositoryPath = this.sRepositoryPath;
		
		final String sPackageDownloadUrl =
				lstPendingInstallationPackages
					.get(nLastPackageIndex)
					.getPackageUrl();
		
		StringBuilder sb = new StringBuilder(sRepositoryPath);

		sb.append(sPackageDownloadUrl);

		if (!sPackageDownloadUrl.toLowerCase().endsWith(".apk"))
			sb.append(".apk");

		return sb.toString();
	}

	private void showApplicationProgressBar() {

		final Intent intentSetupAction =
				new Intent("live_setup_progress_bar_update_application_action");

		final LocalBroadcastManager lbm =
				LocalBroadcastManager.getInstance(getApplicationContext());

		IntentUtils.SafePutBoolean(intentSetupAction, "progress_bar_visible", true);

		lbm.sendBroadcast(intentSetupAction);
	}

	private void showDatabaseProgressBar() {

		final Intent intentSetupAction =
				new Intent("live_setup_progress_bar_update_database_action");

		final LocalBroadcastManager lbm =
				LocalBroadcastManager.getInstance(getApplicationContext());

		IntentUtils.SafePutBoolean(intentSetupAction, "progress_bar_visible", true);

		lbm.sendBroadcast(intentSetupAction);
	}

	/**
	 * The checkbox flag tells the setup screen whether this part finished; doAppInstallationCheck
	 * and hideProgressBars pass true on success.
	 */
	private void hideApplicationProgressBar(boolean bCheckedIcon) {

		final Intent intentSetupAction =
				new Intent("live_setup_progress_bar_update_application_action");

		final LocalBroadcastManager lbm =
				LocalBroadcastManager.getInstance(getApplicationContext());

		IntentUtils.SafePutBoolean(intentSetupAction, "progress_bar_visible", false);
		IntentUtils.SafePutBoolean(intentSetupAction, "checkbox_checked", bCheckedIcon);

		lbm.sendBroadcast(intentSetupAction);
	}

	private void hideDatabaseProgressBar(boolean bCheckedIcon) {

		final Intent intentSetupAction =
				new Intent("live_setup_progress_bar_update_database_action");

		final LocalBroadcastManager lbm =
				LocalBroadcastManager.getInstance(getApplicationContext());

		IntentUtils.SafePutBoolean(intentSetupAction, "progress_bar_visible", false);
		IntentUtils.SafePutBoolean(intentSetupAction, "checkbox_checked", bCheckedIcon);

		lbm.sendBroadcast(intentSetupAction);
	}

	/**
	 * All three overloads forward to LiveUtils with the application context, so status text
	 * reaches the setup screen whether or not it is showing.
	 */
	private void updateSetupStatusReceiver(final CharSequence messageText) {
		LiveUtils.updateSetupStatusReceiver(getApplicationContext(), messageText);
	}

	private void updateSetupStatusReceiver(final int textMessageResId, Object... formatArgs) {
		LiveUtils.updateSetupStatusReceiver(getApplicationContext(), textMessageResId, formatArgs);
	}

	private void updateSetupStatusReceiver(final int textMessageResId) {
		LiveUtils.updateSetupStatusReceiver(getApplicationContext(), textMessageResId);
	}

	/*
	 * Asks the setup screen to finish and launch the framework.
	 * Called when an application database has been installed.
	 * */
	private void finishLiveSetupActivityAndLaunchFramework() {
		final Intent intent =
				new Intent("live_setup_finish_and_launch_app_action");

		final LocalBroadcastManager lbm =
				LocalBroadcastManager.getInstance(getApplicationContext());

		lbm.sendBroadcast(intent);
	}

	/**
	 * Throws NullPointerException rather than returning null when the service cannot be obtained.
	 */
	private NotificationManager getNotificationManager() {

		Object obj =
				getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

		if (!(obj instanceof NotificationManager)) {
			throw new NullPointerException("Cannot obtain notification service");
		}

		return (NotificationManager) obj;
	}
	
	//Receiver of command intents
	private static class LiveUpdateServiceCommandsReceiver extends BroadcastReceiver {

		/**
		 * Weak so this receiver does not keep a finished service alive.
		 */
		private final WeakReference<LiveUpdateService> weakReferenceLiveUpdateService;

		public LiveUpdateServiceCommandsReceiver(final LiveUpdateService service) {
			
			this.weakReferenceLiveUpdateService =
					new WeakReference<LiveUpdateService>(service);
		}
		
		private LiveUpdateService getLiveUpdateService() {
			return weakReferenceLiveUpdateService.get();
		}

		@Override
		public void onReceive(final Context ctx, final Intent intent) {

			final LiveUpdateService liveUpdateService =
					getLiveUpdateService();

			// With the service gone, the command is dropped and a new service run is requested
			// instead.
			if (liveUpdateService == null) {
				/*
				 * We check if XOneLiveServices is running for every
				 * command received from the framework
				 * */
				LiveUtils.runLiveService(ctx, false, "LiveUpdateServiceCommandsReceiver.onReceive()");
				return;
			}

			final String sAction =
					intent.getAction();
			
			if (TextUtils.isEmpty(sAction))
				return;
			
			// The filter already limits the action; this check also drops intents with a different
			// or empty action.
			if (sAction.compareTo(ACTION_LIVE_MESSAGE) != 0)
				return;

			final Bundle bundle =
					intent.getExtras();

			if (bundle == null)
				return;

			final String command =
					bundle.getString(INTENT_EXTRA_COMMAND);
			
			if (TextUtils.isEmpty(command))
				return;

			try {
				if (command.compareTo(COMMAND_DO_PACKAGE_ADDED) == 0) {

					// The next package is downloaded off the main thread that delivers this broadcast
					new Thread(() -> {
						try {
							liveUpdateService.doPackageAdded();
						} catch (final Exception e) {
							liveUpdateService.handleError(e);
						}
					}).start();
				}
				else if (command.compareTo(COMMAND_HANDLE_ERROR) == 0) {

					// The error travels as a Serializable extra and is handled on the broadcast
					// thread; a null value makes handleError return.
					final Throwable throwable = (Throwable) intent
							.getSerializableExtra(INTENT_EXTRA_ERROR);

					liveUpdateService.handleError(throwable);
				}
			}
			catch (final Exception e) {

				liveUpdateService.handleError(e);
			}
		}
	}
}
