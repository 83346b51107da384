/*
 * Builds a bug report from optional device details, an error message, a stack trace and a logcat
 * dump, and writes it to a text file. It zips that file with an optional screenshot of a view
 * inside an app-private temp folder and uploads the zip as a multipart POST. As an AsyncTask,
 * doInBackground runs sendBugReportSync and onPostExecute shows a notification with the outcome;
 * sendBugReportSync can also be called directly. When it runs on the UI thread it relaxes
 * StrictMode to allow network access and restores the saved policy afterwards. All instances share
 * one cached flag that decides whether device details are included.
 */
package com.pelvera.android.bugreporter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.os.StrictMode.ThreadPolicy;
import android.security.NetworkSecurityPolicy;
import android.text.TextUtils;
import android.view.View;

import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import xone.utils.ByteArrayBuffer;

/**
 * The Boolean result is true only when the upload got an HTTP 200 reply.
 */
public class SendBugReportTask extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = "SendBugReportTask";
	/**
	 * Success and failure notifications both use this same id.
	 */
	private static final int SEND_BUG_REPORT_NOTIFICATION_ID = 3000;
	private final static String LINE_END = "\r\n";
	private final static String TWO_HYPHENS = "--";
	/**
	 * Must match the boundary sent in the Content-Type header; each part opens with "--" plus this
	 * value, and the body closes with an extra trailing "--".
	 */
	private final static String BOUNDARY = "*****";
	/**
	 * 64 KiB: the chunk size for reading logcat output; the upload copy buffer is twice this.
	 */
	private static final int MAX_BUFFER_SIZE = 64 * 1024;
	/**
	 * Only the app declaring this among its requested manifest permissions enables device details;
	 * no runtime grant is checked.
	 */
	private static final String MANIFEST_PERMISSION_LOG_INCLUDE_DEVICE_INFO = "com.pelvera.android.permission.LOG_INCLUDE_DEVICE_INFO";

	/**
	 * Null until the first check, then fixed for the life of the process and shared by every
	 * instance.
	 */
	private static Boolean bIncludeDeviceInfo;

	/**
	 * Held weakly so a pending report does not keep the view alive; if the view has been
	 * collected, no screenshot is taken.
	 */
	private final WeakReference<View> rootViewReference;
	private final Context appContext;
	private final BasicInfo basicInfo;
	private final CharSequence sErrorMessage;
	private final CharSequence sStackTrace;
	private final String sLogServerUrl;

	/**
	 * Set only when the upload runs on the UI thread; finally uses it to put the thread's
	 * StrictMode policy back.
	 */
	private Object oldThreadPolicy;

	/**
	 * Every constructor except the two taking an explicit URL reads the server URL from the
	 * default_log_server_url string resource.
	 */
	public SendBugReportTask(final Context context, final String sStackTrace) {
		this(context, null, null, sStackTrace, context.getString(R.string.default_log_server_url));
	}

	public SendBugReportTask(final Context context, final Throwable ex) {
		this(context, null, Utils.getThrowableMessage(ex), Utils.getThrowableStackTrace(ex), context.getString(R.string.default_log_server_url));
	}

	/**
	 * The IXoneAndroidApp argument must also be a Context, or the cast throws ClassCastException.
	 */
	public SendBugReportTask(final IXoneAndroidApp activityXoneAndroidApp, final String sErrorMessage, final String sStackTrace) {
		this((Context) activityXoneAndroidApp, null, sErrorMessage, sStackTrace, activityXoneAndroidApp.getString(R.string.default_log_server_url));
	}

	public SendBugReportTask(final IXoneAndroidApp context, final View rootView, final CharSequence sErrorMessage, final CharSequence sStackTrace) {
		this((Context) context, new WeakReference<View>(rootView), sErrorMessage, sStackTrace, context.getString(R.string.default_log_server_url));
	}

	public SendBugReportTask(final Context context, final WeakReference<View> rootView, final CharSequence sErrorMessage, final CharSequence sStackTrace) {
		this(context, rootView, sErrorMessage, sStackTrace, context.getString(R.string.default_log_server_url));
	}

	public SendBugReportTask(final IXoneAndroidApp context, final CharSequence sErrorMessage, final CharSequence sStackTrace,
							 final String sLogServerUrl) {
		this((Context) context, null, sErrorMessage, sStackTrace, sLogServerUrl);
	}

	public SendBugReportTask(final Context context, final WeakReference<View> rootView, final CharSequence sErrorMessage, final CharSequence sStackTrace,
							 final String sLogServerUrl) {

		// Must be assigned before the permission check below, because that check reads the context
		// through getContext().
		this.appContext = context.getApplicationContext();
		this.rootViewReference = rootView;
		this.sErrorMessage = sErrorMessage;
		this.sStackTrace = sStackTrace;

		if (isIncludeDeviceInfoPermissionGranted())
			this.basicInfo = new BasicInfo(context);
		else
			this.basicInfo = null;

		this.sLogServerUrl = sLogServerUrl;
	}

	@Override
	protected Boolean doInBackground(final Void... nothing) {
		// Renames the worker thread so it can be identified while the upload runs.
		Thread.currentThread().setName(TAG);
		return sendBugReportSync();
	}

	@Override
	protected void onPostExecute(final Boolean bSuccess) {
		// Runs on the UI thread once the background upload returns.
		doShowResultNotification(bSuccess);
	}

	/**
	 * Upload steps in order: resolve the URL, write log.txt, take an optional screenshot, zip
	 * both, POST the zip, then check the status. Any exception, including failure to create the
	 * temp folder, is printed and yields false.
	 */
	public boolean sendBugReportSync() {

		HttpURLConnection serverConnection = null;
		DataOutputStream outputStream = null;
		BufferedInputStream inputStream = null;
		FileInputStream inputStreamLocal = null;
		URL url;

		try {

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) { // StrictMode was introduced in API 9
				// Only on the UI thread: the current policy is copied with network access added,
				// so the request is not blocked there.
				if (Utils.isUiThread()) { // Working with network in UiThread
					oldThreadPolicy = StrictMode.getThreadPolicy(); // Save current thread policy
					final ThreadPolicy.Builder policyBuilder;
					if (oldThreadPolicy instanceof ThreadPolicy) // We can reuse the old policy
						policyBuilder = new ThreadPolicy.Builder((ThreadPolicy) oldThreadPolicy);
					else
						policyBuilder = new ThreadPolicy.Builder();

					policyBuilder.permitNetwork(); // Permit network in the UI thread
					StrictMode.setThreadPolicy(policyBuilder.build());
				}
			}

			url = getLogServerUrl();

			// FileWriter below truncates this file, so each report holds only the current log.
			final File logFile = new File(getTempDirectory(), "log.txt"); // We add the file to the zip "as is" so it needs an uniform name
			final File screenshotFile = new File(getTempDirectory(), "screenshot.png");
			// Clears a screenshot left by an earlier report, so it is not zipped when there is no
			// view or capture fails.
			screenshotFile.delete();
			final File zippedFile = getZippedFilePath();


			final View rootView = getRootView();
			if (rootView != null) {
				try {
					// A failed capture is only printed; the report is still sent without the
					// image.
					Utils.takeScreenshotFromView(rootView, screenshotFile);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// generate the log with all the information

			StringBuilder sbLog = getLog();
			final FileWriter fwLog = new FileWriter(logFile);
			try {
				fwLog.write(sbLog.toString());
				fwLog.flush();
			}
			finally {
				Utils.closeSafely(fwLog);
			}

			ArrayList<File> filesToZip = new ArrayList<File>();

			// Only files that really exist are zipped.
			if (logFile.exists())
				filesToZip.add(logFile);

			if (screenshotFile.exists())
				filesToZip.add(screenshotFile);

			Utils.zipFiles(zippedFile, filesToZip);

			// Establish connection in post version to server



			serverConnection = (HttpURLConnection) url.openConnection();
			serverConnection.setDoInput(true);
			serverConnection.setDoOutput(true);
			serverConnection.setUseCaches(false);
			serverConnection.setRequestMethod("POST");
			serverConnection.setRequestProperty("Connection", "Keep-Alive");

			// No accept encoding
			serverConnection.setRequestProperty("Accept-Encoding", "");

			serverConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

			// Open dos
			outputStream = new DataOutputStream(serverConnection.getOutputStream());

			// Add zip file
			outputStream.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);
			// The server receives the zip under the form field "uploadedfile", with its name
			// prefixed by "/".
			outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\""
					+ "/" + zippedFile.getName() + "\"" + LINE_END);
			outputStream.writeBytes(LINE_END);

			inputStreamLocal = new FileInputStream(zippedFile);
			inputStream = new BufferedInputStream(inputStreamLocal);

			// Write stream on zip file
			int iReadSize;
			// Each read fills the buffer's backing array and that chunk is copied straight into
			// the request body, so the zip is streamed rather than loaded whole.
			ByteArrayBuffer bufferData = new ByteArrayBuffer(MAX_BUFFER_SIZE * 2);

			while((iReadSize = inputStream.read(bufferData.buffer())) > 0) {
				outputStream.write(bufferData.buffer(), 0, iReadSize);
			}

			Thread.sleep(100);
			// This line break ends the file part before the closing boundary.
			outputStream.writeBytes(LINE_END);

			// End record
			outputStream.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END);

			// Force stream write
			outputStream.flush();

			// Reading the status code completes the request if it has not been sent yet.
			int nResponseCode = serverConnection.getResponseCode();

			String sResponseMessage = serverConnection.getResponseMessage();

			// Only 200 counts as success; a server answering 201, for example, makes this method
			// return false.
			if (nResponseCode == HttpURLConnection.HTTP_OK) {

				// Read stream from server's response
				InputStream serverResponseStream = serverConnection.getInputStream();
				try {
					// The reply body is read only to log it; it does not change the result.
					ByteArrayBuffer inStreamBuffer = new ByteArrayBuffer(0); // Grows automatically

					byte[] buffer = new byte[255];
					int bytesRead;
					while((bytesRead = serverResponseStream.read(buffer)) != -1) {
						inStreamBuffer.append(buffer, 0, bytesRead);
					}

					String sResponse = inStreamBuffer.toString();
					if (!TextUtils.isEmpty(sResponse))
						DebugLog("Response: " + sResponse);
				}
				finally {
					Utils.closeSafely(serverResponseStream);
				}
			}
			else {

				// For non-200 replies, the status code, the status text and the error body (each
				// added only when present) are joined into one log message.
				String sServerError = getErrorMessage(serverConnection);

				StringBuilder sbMsg = new StringBuilder();

				sbMsg.append("HTTP status code: ").append(nResponseCode);

				if (!TextUtils.isEmpty(sResponseMessage))
					sbMsg.append("\nServer response: ").append(sResponseMessage);

				if (!TextUtils.isEmpty(sServerError))
					sbMsg.append("\nServer error message: ").append(sServerError);

				DebugLog(sbMsg);

				return false;
			}

			return true;
		}
		catch(final Exception ex) {
			ex.printStackTrace();
		}
		finally {

			// Runs on every path, including early returns and exceptions, so streams and the
			// connection are released and the StrictMode policy is restored.
			Utils.closeSafely(outputStream, inputStream, inputStreamLocal);
			Utils.disconnectSafely(serverConnection);

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				if (oldThreadPolicy instanceof ThreadPolicy) {
					StrictMode.setThreadPolicy((ThreadPolicy)oldThreadPolicy); // Restore old thread policy
				}
			}
		}

		return false;
	}

	/**
	 * Returns the configured URL unchanged unless it is http on API 23+ and cleartext is not
	 * allowed. API 24+ checks the policy for the URL's host; API 23 checks the app-wide setting.
	 */
	private URL getLogServerUrl() throws MalformedURLException {

		URL url = new URL(sLogServerUrl);

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
			return url;

		// In API 23+ switch to https when cleartext traffic is not permitted

		final String sProtocol = url.getProtocol();
		if (TextUtils.isEmpty(sProtocol))
			return url;

		// Case-insensitive compare, so "HTTP" is also upgraded.
		if (sProtocol.compareToIgnoreCase("http") != 0)
			return url;

		NetworkSecurityPolicy networkSecurityPolicy = NetworkSecurityPolicy.getInstance();
		if (networkSecurityPolicy == null)
			return url;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			if (networkSecurityPolicy.isCleartextTrafficPermitted(url.getHost()))
				return url;

			return toSsl(url);
		}

		if (networkSecurityPolicy.isCleartextTrafficPermitted())
			return url;

		return toSsl(url);
	}

	private URL toSsl(URL url) throws MalformedURLException {
		final String sUrl = url.toString();
		url = new URL(sUrl.replaceFirst("http", "https"));
		return url;
	}

	@SuppressWarnings("deprecation")
	private void doShowResultNotification(final boolean bSuccess) {
		// The title and text come from string resources and differ for success and failure.
		if (bSuccess)
			Utils.showNotification(getContext(), "XOneAndroidFrameworkLowPriority",
					SEND_BUG_REPORT_NOTIFICATION_ID, getString(R.string.message),
					getString(R.string.bug_report_successfully_sent), R.drawable.iconfornotifications);
		else
			Utils.showNotification(getContext(), "XOneAndroidFrameworkLowPriority",
					SEND_BUG_REPORT_NOTIFICATION_ID, getString(R.string.error),
					getString(R.string.bug_report_error_sending), R.drawable.iconfornotifications);
	}

	/**
	 * Logs the outcome instead of showing a notification; nothing in this class calls it.
	 */
	public void doLogResult(final boolean bSuccess) {
		if (bSuccess)
			Utils.DebugLog("XoneAndroidFramework", getString(R.string.bug_report_successfully_sent));
		else
			Utils.DebugLog("XoneAndroidFramework", getString(R.string.bug_report_error_sending));
	}

	/**
	 * Name is "framework_", then the device id if READ_PHONE_STATE is granted, then the app name
	 * if the context implements IXoneAndroidApp, then the current millis and ".zip". Because
	 * getContext() returns the application context, the app name appears only if the Application
	 * object implements that interface.
	 */
	private File getZippedFilePath() throws IOException {
		final Context context = getContext();

		StringBuilder sbFileName = new StringBuilder("framework_");

		if (PermissionManager.isPermissionGrantedFullCheck(context, Manifest.permission.READ_PHONE_STATE))
			sbFileName.append(Utils.getDeviceId(getContext())).append('_');

		if (context instanceof IXoneAndroidApp) {
			final IXoneAndroidApp iContext = (IXoneAndroidApp)context;
			final String sName = iContext.getAppName();
			if (!TextUtils.isEmpty(sName))
				sbFileName.append(sName).append('_');
		}

		sbFileName.append(System.currentTimeMillis()).append(".zip");

		return new File(getTempDirectory(), sbFileName.toString());
	}

	private Context getContext() {
		return appContext;
	}

	/**
	 * Null when no reference was given or the view has been collected.
	 */
	private View getRootView() {

		final WeakReference<View> rootViewReference = this.rootViewReference;
		if (rootViewReference == null)
			return null;

		return rootViewReference.get();
	}

	private String getString(int iResId) {
		return getContext().getString(iResId);
	}

	/**
	 * "tempLogs" under the app's files directory, created on first use; an IOException here makes
	 * the whole upload fail.
	 */
	private File getTempDirectory() throws IOException {
		File tempDirectory = new File(getContext().getFilesDir(), "tempLogs");

		if (tempDirectory.exists())
			return tempDirectory;

		if (!tempDirectory.mkdirs())
			throw new IOException("Cannot create temporary directory" + tempDirectory.getAbsolutePath());

		return tempDirectory;
	}

	/**
	 * Retrieves the error message from server
	 * @param serverConnection connection to read the error stream from
	 * @return the error message, or an empty string if it cannot be read
	 */
	private String getErrorMessage(final HttpURLConnection serverConnection) {

		if (serverConnection == null)
			return "";

		InputStream stream = null;

		try {
			// getErrorStream returns null when the server sent no error body; the read then
			// throws, the exception is caught and "" is returned.
			stream = serverConnection.getErrorStream();
			ByteArrayBuffer inStreamBuffer = new ByteArrayBuffer(0); // Grow automatically

			byte[] buffer = new byte[255];
			int bytesRead;
			while((bytesRead = stream.read(buffer)) != -1) {
				inStreamBuffer.append(buffer, 0, bytesRead);
			}

			String sResponse = inStreamBuffer.toString();
			if (!TextUtils.isEmpty(sResponse))
				DebugLog("Response: " + sResponse);

			return inStreamBuffer.toString();
		}
		catch (final Exception ex) {
			ex.printStackTrace();
		}
		finally {
			Utils.closeSafely(stream);
		}

		return "";
	}

	/**
	 * Starts "logcat -d -v time", which dumps the current log with timestamps and exits. The
	 * report text from getLogNoConsole comes first, followed by the logcat output.
	 */
	public StringBuilder getLog() throws IOException {

		final String[] args = new String[] { "logcat", "-d", "-v", "time" };

		final java.lang.Process proc = Runtime.getRuntime().exec(args);
		final InputStream procInputStream = proc.getInputStream();

		try {
			int iLogLen;

			iLogLen = Math.min(procInputStream.available(), MAX_BUFFER_SIZE);

			final String fullLog = getLogNoConsole().toString();

			StringBuilder totalLog = new StringBuilder(fullLog);

			if (iLogLen >= 0) {
				byte[] buf = new byte[MAX_BUFFER_SIZE];
				iLogLen = procInputStream.read(buf, 0, MAX_BUFFER_SIZE);


				// Appends each chunk of up to 64 KiB, waits 100 ms, and stops as soon as no bytes
				// are available, so it keeps whatever logcat has produced by then.
				while (iLogLen > 0) {
					totalLog.append(new String(buf, 0, iLogLen));

					buf = new byte[MAX_BUFFER_SIZE];

					try {
						Thread.sleep(100);
					}
					catch (final Exception ex) {
						ex.printStackTrace();
					}

					if (procInputStream.available() == 0)
						break;

					iLogLen = procInputStream.read(buf, 0, MAX_BUFFER_SIZE);
				}
			}

			return totalLog;
		}
		finally {
			// Closes all three process streams and ends the process, even if reading failed.
			Utils.closeSafely(procInputStream, proc.getErrorStream(), proc.getOutputStream());
			proc.destroy();
		}
	}

	/**
	 * Each section is skipped when its value is null or empty, and sections are separated by a
	 * blank CRLF line. The result is empty when none are set.
	 */
	public StringBuilder getLogNoConsole() {

		final String sNewLine = "\r\n";

		StringBuilder sbException = new StringBuilder();

		if (basicInfo != null) {
			sbException.append(basicInfo.toString());
			sbException.append(sNewLine);
			sbException.append(sNewLine);
		}

		if (!TextUtils.isEmpty(sErrorMessage)) {
			sbException.append("----------- EXCEPTION MESSAGE -----------");
			sbException.append(sNewLine);
			sbException.append(sErrorMessage);
			sbException.append(sNewLine);
			sbException.append(sNewLine);
		}

		if (!TextUtils.isEmpty(sStackTrace)) {
			sbException.append("----------- FULL STACK TRACE -----------");
			sbException.append(sNewLine);
			sbException.append(sStackTrace);
			sbException.append(sNewLine);
			sbException.append(sNewLine);
		}

		return sbException;
	}

	/**
	 * The first call reads the app's requested permissions and caches the answer; later calls
	 * return the cached value without querying PackageManager.
	 */
	public boolean isIncludeDeviceInfoPermissionGranted() {

		if (bIncludeDeviceInfo != null)
			return bIncludeDeviceInfo;

		try {
			final Context ctx = getContext();
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
			// A package with no requested permissions caches false.
			if (pi == null || pi.requestedPermissions == null) {
				bIncludeDeviceInfo = false;
				return false;
			}

			for(String sPermission : pi.requestedPermissions) {
				if (TextUtils.equals(MANIFEST_PERMISSION_LOG_INCLUDE_DEVICE_INFO, sPermission)) {
					bIncludeDeviceInfo = true;
					return true;
				}
			}
		}
		catch (Exception ex) {
			// A lookup failure is printed and false is cached, so it is not retried in this
			// process.
			ex.printStackTrace();
		}

		bIncludeDeviceInfo = false;
		return false;
	}

	/**
	 * Sends every message from this class under one fixed log tag.
	 */
	private static void DebugLog(final CharSequence sMsg) {
		Utils.DebugLog("XoneAndroidFramework", sMsg);
	}
}
