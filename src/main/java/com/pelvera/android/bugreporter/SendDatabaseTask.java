/*
 * Zips one app's database into a temporary folder, posts it as a single multipart form part to the
 * log server URL from the app resources, and reports the outcome in a notification. doInBackground
 * does the file and network work off the main thread and returns true only when the server answers
 * HTTP 200. onPostExecute then runs on the main thread with that result. The temporary zip is
 * deleted in the finally block whether the send succeeds or fails.
 */
package com.pelvera.android.bugreporter;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * Sends an app's database (app_NAME/bd/gestion.db, zipped) to the log server, as the bug report
 * sends its log, and tells the result in a notification.
 */
public class SendDatabaseTask extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = "SendDatabaseTask";
	private static final int SEND_DATABASE_NOTIFICATION_ID = 3001;
	private static final String LINE_END = "\r\n";
	/**
	 * Must match the boundary declared in the Content-Type header and the delimiters written into
	 * the body; the closing delimiter adds a trailing "--".
	 */
	private static final String BOUNDARY = "*****";

	private final Context appContext;
	private final String sAppName;

	public SendDatabaseTask(final IXoneAndroidApp app, final String sAppName) {
		// Keeps the application context rather than the app object for use while the task runs.
		this.appContext = ((Context) app).getApplicationContext();
		this.sAppName = sAppName;
	}

	@Override
	protected Boolean doInBackground(final Void... nothing) {
		Thread.currentThread().setName(TAG);
		HttpURLConnection serverConnection = null;
		File zippedFile = null;
		try {
			// For app "demo" this is dataDir/app_demo/bd/gestion.db; a missing file goes to the
			// catch and the task returns false.
			final File database = new File(appContext.getApplicationInfo().dataDir, "app_" + sAppName + "/bd/gestion.db");
			if (!database.isFile())
				throw new FileNotFoundException("No database for app " + sAppName + ": " + database.getAbsolutePath());
			final File tempDirectory = new File(appContext.getFilesDir(), "tempLogs");
			tempDirectory.mkdirs();
			// The millisecond timestamp keeps two sends for the same app from writing the same zip
			// file.
			zippedFile = new File(tempDirectory, "database_" + sAppName + "_" + System.currentTimeMillis() + ".zip");
			Utils.zipFiles(zippedFile, database);

			serverConnection = (HttpURLConnection) new URL(appContext.getString(R.string.default_log_server_url)).openConnection();
			serverConnection.setDoOutput(true);
			serverConnection.setUseCaches(false);
			serverConnection.setRequestMethod("POST");
			serverConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
			// The body stream is closed before getResponseCode, which completes the request and
			// reads the reply.
			try (DataOutputStream outputStream = new DataOutputStream(serverConnection.getOutputStream())) {
				outputStream.writeBytes("--" + BOUNDARY + LINE_END);
				outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"/" + zippedFile.getName() + "\"" + LINE_END);
				outputStream.writeBytes(LINE_END);
				outputStream.write(Files.readAllBytes(zippedFile.toPath()));
				outputStream.writeBytes(LINE_END + "--" + BOUNDARY + "--" + LINE_END);
			}
			final int nStatus = serverConnection.getResponseCode();
			zippedFile.delete();
			// Any status other than 200, even another 2xx, is reported as a failure.
			if (nStatus != HttpURLConnection.HTTP_OK) {
				Utils.DebugLog(TAG, "HTTP status code: " + nStatus);
				return false;
			}
			return true;
		} catch (final Exception ex) {
			Utils.DebugLog(TAG, "Cannot send the database of " + sAppName + ": " + Utils.getThrowableMessage(ex));
			return false;
		} finally {
			Utils.disconnectSafely(serverConnection);
			if (zippedFile != null)
				zippedFile.delete();
		}
	}

	@Override
	protected void onPostExecute(final Boolean bSuccess) {
		// bSuccess selects both the title and the text of the notification.
		Utils.showNotification(appContext, "XOneAndroidFrameworkLowPriority", SEND_DATABASE_NOTIFICATION_ID,
				appContext.getString(bSuccess ? R.string.message : R.string.error),
				appContext.getString(bSuccess ? R.string.database_successfully_sent : R.string.database_error_sending),
				R.drawable.iconfornotifications);
	}
}
