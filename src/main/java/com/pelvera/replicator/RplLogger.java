/*
 * Writes each message to Android's log under one tag and, once setLogFile has named the file,
 * appends it as one time-stamped line to that file. The widget methods store the widget's text and
 * status in preferences, then broadcast an update to any placed widgets. Until setLogFile runs,
 * messages reach only Android's log.
 */
package com.pelvera.replicator;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The replicator's log (Android's log and the file log_replicator.log in the program's files,
 * which the replica console reads; each cycle starts a block with ##XONEREPLICATORTAG##) and the
 * text and state that its widget shows (preferences com.pelvera.replicator.shared, keys data and
 * status: 1 running, 2 stopped, 3 paused by an error).
 */
public class RplLogger {
	private static final String TAG = "XOneReplicator";
	private static final String INIT_LOG_TAG = "##XONEREPLICATORTAG##";
	public static final int STATUS_RUNNING = 1, STATUS_STOPPED = 2, STATUS_ERROR = 3;
	/**
	 * Null until setLogFile is called; write then skips the file.
	 */
	private static File logFile;

	public static void setLogFile(Context context) {
		logFile = new File(context.getFilesDir(), "log_replicator.log");
	}

	/**
	 * Synchronized so that lines from different threads are appended whole, one after another. The
	 * file is opened in append mode and closed for each line. An IOException goes only to
	 * Android's log, so logging never throws to the caller.
	 */
	private static synchronized void write(String level, String message) {
		if (logFile == null)
			return;
		try (FileWriter writer = new FileWriter(logFile, true)) {
			String line = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date()) + " " + level + " " + message;
			// Any message that contains the cycle-start text gets the tag at the very front of its
			// line, which marks where each cycle's block begins.
			if (message.contains("Starting replica cycle."))
				line = INIT_LOG_TAG + " " + line;
			// Newlines inside the message become spaces so each entry stays on one line; for
			// example, "a\nb" is written as "... D a b".
			writer.write(line.replace("\n", " ") + "\n");
		} catch (IOException e) {
			Log.e(TAG, "Cannot write the replicator log", e);
		}
	}

	public static void LogDebug(String message) {
		// String.valueOf turns a null message into the text "null" instead of throwing.
		Log.d(TAG, String.valueOf(message));
		write("D", String.valueOf(message));
	}

	public static void LogVerbose(String message) {
		Log.v(TAG, String.valueOf(message));
		write("V", String.valueOf(message));
	}

	public static void LogError(String message) {
		Log.e(TAG, String.valueOf(message));
		write("E", String.valueOf(message));
	}

	public static void LogError(Throwable e) {
		LogError(Utils.getThrowableMessage(e));
	}

	public static void LogError(String message, Throwable e) {
		LogError(message + " " + Utils.getThrowableMessage(e));
	}

	/** Shows one of the replicator's texts on the widget. */
	public static void updateWidget(Context context, int resId) {
		// Only the finished, finished-with-error and no-server-URL texts mark the replicator as
		// stopped; any other text counts as running.
		int status = resId == R.string.replica_cycle_finished || resId == R.string.replica_cycle_finished_with_error
				|| resId == R.string.noserverurl ? STATUS_STOPPED : STATUS_RUNNING;
		setWidgetState(context, context.getString(resId), status);
	}

	public static void updateWidgetWithError(Context context, Throwable e) {
		setWidgetState(context, Utils.getThrowableMessage(e), STATUS_ERROR);
	}

	private static void setWidgetState(Context context, String data, int status) {
		if (context == null)
			return;
		context = context.getApplicationContext();
		// commit writes synchronously, so the values are already stored when the update broadcast
		// below makes the widget read them.
		context.getSharedPreferences(Utils.REPLICATOR_SHARED_NAME, Context.MODE_PRIVATE).edit().putString("data", data).putInt("status", status).commit();
		ComponentName provider = new ComponentName(context, ReplicatorWidgetProvider.class);
		int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(provider);
		// With no widget placed, the state is still saved and only the broadcast is skipped.
		if (ids == null || ids.length == 0)
			return;
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider);
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		context.sendBroadcast(update);
	}
}
