/*
 * Decides whether an incoming SMS is a configured command and, if so, runs its actions. The
 * command lists are stored in the "com.pelvera.sms.apps" shared preferences under per-app keys.
 * Each command string holds semicolon-separated steps. Step 0 is a condition (startwith, endwith,
 * equals, contains or sender, with an optional trailing "*" for a partial match), checked by
 * isCommandAction. The later steps are the actions insert, notify and execute, run in order by
 * doSteps. isCommand only reports the match kind, while decode performs the actions. An execute
 * step may first load the framework via loadApp and log in the last user read from
 * lastexecuted.ini.
 */
package com.pelvera.android.sms;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cgsoft.db.DriverManager;
import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.Connection;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.utils.LocalizationUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import xone.utils.IniFileHandler;
import xone.utils.StringUtils;

public class FrameworkSmsDecoder {
	/**
	 * Channel id used both when creating the channel and when building each notification, so the
	 * two must stay identical.
	 */
	private static final String NOTIFICATION_CHANNEL_SMS = "notification_channel_sms";

	/**
	 * Returns "" for a missing key as well as for an empty value, so callers can use one isEmpty
	 * check to end their key scans.
	 */
	public static String getPreferenceString(IXoneAndroidApp app, String sKey) {
		// Devuelve el valor de una determinada preferencia si existe, sino
		// devuelve vacio
		String sReturnValue;

		SharedPreferences sharedPreferences = app.getSharedPreferences("com.pelvera.sms.apps", Context.MODE_PRIVATE);

		if (sharedPreferences.contains(sKey))
			sReturnValue = sharedPreferences.getString(sKey, "");
		else
			sReturnValue = "";

		return sReturnValue;
	}

	/**
	 * Builds and posts the SMS notification under the fixed id 1015, so each new one replaces the
	 * previous one. A tap intent is attached only when sLaunch is non-empty; its text is otherwise
	 * unused.
	 */
	@SuppressWarnings("deprecation")
	private static void showNotification(IXoneAndroidApp app, String appName, CharSequence sTitle, CharSequence sText, int iSmallIcon, int iLargeIcon, String sLaunch) {

		// Creamos el intent al que se llamara cuando se pulse sobre la
		// notificacion
		PendingIntent contentIntent = null;

		if (!TextUtils.isEmpty(sLaunch)) {
			String sPackageName = app.getPackageName();
			Intent intent = new Intent();
			// Targets the activity whose name ends in ".mainEntry"; if none is declared,
			// getFrameworkEntryPointClass throws and no notification is shown.
			intent.setClassName(sPackageName, getFrameworkEntryPointClass(app));
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// Passes the configured application name so the launched activity knows which app the
			// SMS belonged to.
			intent.putExtra("appname", appName);

			contentIntent = PendingIntent.getActivity((Context) app, 0, intent, 0);
		}

		long iCurrentMillis = System.currentTimeMillis();

		NotificationManagerCompat nmc = getNotificationManagerCompat(app);

		 // On Android O and later a notification posted to a channel that does not exist is
		 // dropped, so the channel is ensured here before notify.
		 addNotificationChannels(app);

		NotificationCompat.Builder builder = new NotificationCompat.Builder((Context) app, NOTIFICATION_CHANNEL_SMS);
		Notification notification;

		// Only this branch adds the large icon; it is skipped whenever getLargeIconBitmap finds
		// neither a raster nor a vector resource.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Construimos el mensaje con el contentIntent previo
			builder.setContentTitle(sTitle);
			builder.setContentText(sText);
			builder.setWhen(iCurrentMillis);
			builder.setSmallIcon(iSmallIcon);
			builder.setAutoCancel(true);

			Bitmap largeIcon = getLargeIconBitmap(app, iLargeIcon);
			if (largeIcon != null)
				builder.setLargeIcon(largeIcon);

			if (contentIntent != null)
				builder.setContentIntent(contentIntent);

			notification = builder.build();
		} else {
			builder.setContentIntent(contentIntent);
			builder.setSmallIcon(iSmallIcon).setTicker(sText);
			builder.setWhen(iCurrentMillis);
			builder.setAutoCancel(true);
			builder.setContentTitle(sTitle);
			builder.setContentText(sText);

			notification = builder.build();

			// The flag is also set directly on the built notification in this older-platform path.
			notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
		}

		// Finalmente mostramos el mensaje
		nmc.notify(1015, notification);
	}

	/**
	 * Tries the resource as a raster image first; if that decodes to null, it tries it as a vector
	 * drawable. Either result is scaled to a 48-unit square converted to pixels by Utils.toPixels.
	 * Returns null when neither decoder produced a bitmap.
	 */
	private static Bitmap getLargeIconBitmap(IXoneAndroidApp app, int largeIcon) {
		int bitmapSize = (int) Utils.toPixels(app.getResources(), 48);

		Bitmap source = BitmapFactory.decodeResource(app.getResources(), largeIcon);
		if (source != null)
			return scaleBitmap(bitmapSize, source);

		source = PicturesUtils.getBitmapFromVectorDrawable((Context) app, largeIcon);
		if (source != null)
			return scaleBitmap(bitmapSize, source);

		return null;
	}

	/**
	 * Returns the source unchanged when it already has the target size. Otherwise it returns a
	 * scaled copy and recycles the source in finally, so the caller must not touch the source
	 * bitmap afterwards.
	 */
	private static Bitmap scaleBitmap(int bitmapSize, Bitmap source) {
		if ((source.getWidth() == bitmapSize) && (source.getHeight() == bitmapSize))
			return source;

		try {
			// A filter value of false means nearest-neighbour sampling is used rather than
			// bilinear filtering.
			return Bitmap.createScaledBitmap(source, bitmapSize, bitmapSize, false);
		} finally {
			PicturesUtils.recycleBitmapSafely(source);
		}
	}

	private static String getCurrentStringDate() {
		String sFormatDate = "yyyy-MM-dd HH:mm:ss";
		// Locale.US keeps the digits and separators in "yyyy-MM-dd HH:mm:ss" independent of the
		// device locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat(sFormatDate, Locale.US);

		Calendar cal = Calendar.getInstance();
		return dateFormat.format(cal.getTime());
	}

	/**
	 * Handles insert('table','textField','flagField','senderField','dateField') by position, and
	 * any missing position falls back to its default. For example, insert('msgs','body') writes to
	 * table msgs with body=message, ACTUALIZADO=1, REMITENTE=sender and FECHA=now. The database
	 * file must already exist, and a -1 result from executeOperation becomes an SQLException that
	 * also stops the remaining steps.
	 */
	private static void doInsert(String sMessage, String sNumber, String sConnString, String sCommand) throws Exception {
		// insert('table','field','field')

		String sTableName;

		ContentValues values = new ContentValues();

		String[] params = {};

		// Without a '(' the params array stays empty, so every default is used.
		if (sCommand.indexOf('(') >= 0)
			params = FrameworkSmsDecoder.getParams(sCommand);

		if (params.length >= 1)
			sTableName = params[0];
		else
			sTableName = "gen_recsms";

		if (params.length >= 2)
			values.put(params[1], sMessage);
		else
			values.put("TEXTO", sMessage);

		// The third parameter only names the column; its value is always the constant 1.
		if (params.length >= 3)
			values.put(params[2], 1);
		else
			values.put("ACTUALIZADO", 1);

		if (params.length >= 4)
			values.put(params[3], sNumber);
		else
			values.put("REMITENTE", sNumber);

		if (params.length >= 5)
			values.put(params[4], FrameworkSmsDecoder.getCurrentStringDate());
		else
			values.put("FECHA", FrameworkSmsDecoder.getCurrentStringDate());

		// ROWID is always a fresh random UUID, whatever parameters are given.
		values.put("ROWID", UUID.randomUUID().toString());

		File xoneDatabaseFile = new File(sConnString);

		if (!xoneDatabaseFile.exists())
			throw new FileNotFoundException("Database not found in path " + sConnString);

		Connection oConnection = DriverManager.getConnection(xoneDatabaseFile);
		if (oConnection == null)
			throw new SQLException("Cannot obtain database connection");

		// 1 = insert operation
		long iResult = oConnection.executeOperation(1, sTableName, values, null);
		if (iResult == -1)
			throw new SQLException("doInsert(): Error inserting row in table " + sTableName + ", values: " + values.toString());

	}

	/**
	 * Handles notify('title','text','launch'), using "SMS" and "DATA IN" when the title or text is
	 * missing. The third parameter only decides whether tapping opens the app.
	 */
	private static void doNotify(IXoneAndroidApp app, String appName, String sCommand) {
		// notify('titulo','texto','launch')

		String sTitle = "SMS";
		String sText = "DATA IN";
		String sLaunch = "";

		String[] params = FrameworkSmsDecoder.getParams(sCommand);

		if (params.length >= 1)
			sTitle = params[0];
		if (params.length >= 2)
			sText = params[1];
		if (params.length >= 3)
			sLaunch = params[2];

		showNotification(app, appName, sTitle, sText, R.drawable.ic_new_message, R.drawable.ic_new_message, sLaunch);
	}

	/**
	 * Handles execute('node'); a missing or empty node name falls back to "onsmsreceived".
	 */
	private static void doExecute(IXoneAndroidApp app, String appName, String sMessage, String sNumber, String sCommand) throws Exception {
		// execute('texto')
		String sNodeName = null;

		String[] params = FrameworkSmsDecoder.getParams(sCommand);

		if (params.length >= 1)
			sNodeName = params[0];

		if (TextUtils.isEmpty(sNodeName))
			sNodeName = "onsmsreceived";

		doLoginCheckInternal(app, sNodeName, sMessage, sNumber, appName);
	}

	/**
	 * Picks how to reach a running app before executing the node, based on getFrameworkStatus. Any
	 * status value other than the three handled cases does nothing.
	 */
	private static void doLoginCheckInternal(IXoneAndroidApp app, String sNodeName, String sMessage, String sNumber, String appName) throws Exception {
		int iResult = FrameworkSmsDecoder.getFrameworkStatus(app);

		switch (iResult) {
		case Utils.FRAMEWORK_STATUS_NOT_RUNNING:

			// No user logged to Xone, need to login in the app
			try {
				// This path may run on a thread without a Looper. Looper.prepare throws if the
				// thread already has one, so that exception is only printed.
				Looper.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
			IXoneObject xoneLogon = FrameworkSmsDecoder.doNotifyLogon(app, appName);
			if (xoneLogon == null) {
				FrameworkSmsUtils.DebugLog("Cannot create application scope, skipping sms received node execution");
			} else {
				FrameworkSmsDecoder.doExecuteInternal(app, sNodeName, sMessage, sNumber);
				// The application loaded just for this SMS is closed again once the node has run.
				app.closeApplication("FrameworkSmsDecoder.doLoginCheckInternal()", false);
			}
			break;

		case Utils.FRAMEWORK_STATUS_NOT_LOGGED_IN_YET:

			IXoneApp oAppData = app.appData();
			if (oAppData != null) {
				// App visible but no user logged yet, log in with the last user
				String sLastUserName = FrameworkSmsDecoder.getAppLastUserName(app);
				if (sLastUserName != null) {
					// Logs in with the last recorded user name; if that fails, the node is skipped
					// and only a debug line is written.
					IXoneObject user = oAppData.LogonUser(sLastUserName, "", "", true);
					if (user != null)
						FrameworkSmsDecoder.doExecuteInternal(app, sNodeName, sMessage, sNumber);
					else
						Utils.DebugLog("XoneDebug.log", "FrameworkSmsDecoder.doLoginCheckInternal(): FRAMEWORK_STATUS_NOT_LOGGED_IN_YET, cannot login");
				} else
					FrameworkSmsUtils.DebugLog("User has never loggued in the app before, skipping sms received node execution");
			} else
				Utils.DebugLog("XoneDebug.log", "FRAMEWORK_STATUS_NOT_LOGGED_IN_YET, inconsistent state, appData is null");

			break;

		case Utils.FRAMEWORK_STATUS_RUNNING:

			// Execute node directly
			FrameworkSmsDecoder.doExecuteInternal(app, sNodeName, sMessage, sNumber);

			break;
		}
	}

	/**
	 * Looks up the node on the company object and runs it with the parameters [sender, message],
	 * with nulls replaced by "". Checked exceptions from the node are rethrown unchecked, so they
	 * still reach decode's caller.
	 */
	private static void doExecuteInternal(IXoneAndroidApp app, String sNodeName, String sMessage, String sNumber) {
		IXoneApp appData = app.appData();
		if (appData != null) {
			IXoneObject oCompany = appData.getCompany();
			if (oCompany != null) {
				IXmlNode oNodeToExecute;

				oNodeToExecute = oCompany.GetNode(sNodeName);
				if (oNodeToExecute != null) {
					String[] nodeParamsArray = new String[2];

					nodeParamsArray[0] = sNumber != null ? sNumber : "";
					nodeParamsArray[1] = sMessage != null ? sMessage : "";

					try {
						oCompany.ExecuteNode(oNodeToExecute, nodeParamsArray);
					} catch (Exception e) {
						throw ExceptionUtils.throwUnchecked(e);
					}
				} else
					FrameworkSmsUtils.DebugLog("FrameworkSmsDecoder(): Node " + sNodeName + " not found in data object " + oCompany.toString());
			} else
				FrameworkSmsUtils.DebugLog("FrameworkSmsDecoder(): Company not found");
		} else
			FrameworkSmsUtils.DebugLog("FrameworkSmsDecoder(): AppData not found");
	}

	/**
	 * Starts at index 1 because step 0 is the match condition already evaluated by
	 * isCommandAction. Steps run in order, and a step name other than insert, notify or execute is
	 * ignored silently.
	 */
	private static void doSteps(IXoneAndroidApp app, String appName, String sMessage, String sNumber, String sConnString, String[] pasos) throws Exception {
		if ((pasos == null) || (pasos.length <= 0))
			return;

		// Cada elemento del array, se realizara una operacion
		for (int x = 1; x < pasos.length; x++) {
			String sCommand;
			int index = pasos[x].indexOf('(');
			if (index < 0)
				index = pasos[x].length();

			// The step name is the text before the first '(' (or the whole step), lowercased, so
			// "NOTIFY('a')" also matches.
			sCommand = pasos[x].substring(0, index).toLowerCase();

			switch (sCommand) {
			case "insert":
				FrameworkSmsDecoder.doInsert(sMessage, sNumber, sConnString, pasos[x]);
				break;

			case "notify":
				FrameworkSmsDecoder.doNotify(app, appName, pasos[x]);
				break;

			case "execute":
				FrameworkSmsDecoder.doExecute(app, appName, sMessage, sNumber, pasos[x]);
				break;
			}
		}
	}

	/**
	 * Returns the end of the next quoted token at or after iStartPosition. It returns 0 for an
	 * empty string, -1 when the start is past the end, and the string length when no complete
	 * quote pair follows. For example, "'abc','d')" from 0 returns 4, the closing quote of 'abc'.
	 */
	private static int getNextStringPosition(String sStringToAnalyze, int iStartPosition) {
		if (TextUtils.isEmpty(sStringToAnalyze))
			return 0;

		int nQuotePos = sStringToAnalyze.indexOf('\'', iStartPosition);
		if (nQuotePos < 0) {

			if (iStartPosition >= sStringToAnalyze.length())
				return -1;

			return sStringToAnalyze.length();
		}

		int iNextPosition = nQuotePos + 1;

		nQuotePos = sStringToAnalyze.indexOf('\'', iNextPosition);
		if (nQuotePos < iNextPosition) {

			if (iStartPosition >= sStringToAnalyze.length())
				return -1;

			return sStringToAnalyze.length();
		}

		// A closing quote preceded by another quote is treated as part of the token, and the
		// search resumes from it. An empty '' therefore resolves to the string length.
		if ((nQuotePos > iNextPosition) && (sStringToAnalyze.getBytes()[nQuotePos - 1] != '\''))
			return nQuotePos;

		return getNextStringPosition(sStringToAnalyze, nQuotePos);
	}

	/**
	 * Splits the text after the first '(' into quote-trimmed parameters. For example, from
	 * "'abc','d')" the first token is "'abc" → "abc". Scanning resumes after the next comma at
	 * "'d')" → "d", and since no further comma is found the result is ["abc","d"].
	 */
	private static String[] getParams(String sStep) {
		int index = sStep.indexOf('(');
		if (index < 0)
			index = 0;

		ArrayList<String> resultado = new ArrayList<>();

		String sStringToAnalyze = sStep.substring(index + 1);

		int finalposition = getNextStringPosition(sStringToAnalyze, 0);
		// A position of 0 means the remaining text is empty, which ends the loop; -1 also ends it.
		while (finalposition > 0) {
			String sParam = sStringToAnalyze.substring(0, finalposition);

			resultado.add(trimQuotes(sParam));

			// Parameters are separated by the first comma after the token end, so text between the
			// closing quote and the comma is discarded.
			index = sStringToAnalyze.indexOf(',', finalposition);
			if (index < 0)
				break;

			sStringToAnalyze = sStringToAnalyze.substring(index + 1);

			finalposition = getNextStringPosition(sStringToAnalyze, 0);
		}

		return resultado.toArray(new String[0]);
	}

	private static void doCommandActions(IXoneAndroidApp app, String appName, String sMessage, String sNumber, String sConnString, String sCommands) throws Exception {
		// Fill a string array with the steps to do
		final String[] steps = Pattern.compile(";").split(sCommands);

		FrameworkSmsDecoder.doSteps(app, appName, sMessage, sNumber, sConnString, steps);
	}

	/**
	 * Returns 0 for no match, 1 when the condition name ends in "*" and 2 otherwise. For example,
	 * "contains*('PIN')" against a message containing "PIN" yields 1, and "contains('PIN')" yields
	 * 2. Only the command name is lowercased; the text comparisons themselves are case-sensitive.
	 */
	private static int isCommandAction(String sMessage, String sNumber, String sCommands) {
		final String[] steps = Pattern.compile(";").split(sCommands);

		if ((steps == null) || (steps.length == 0))
			return 0;

		// Solo nos interesa el primer paso
		String sStep = steps[0];
		int index = sStep.indexOf('(');
		// The condition must have a name before '(': a step with no '(' or one that starts with
		// '(' never matches.
		if (index <= 0)
			return 0;

		String sCommandName = sStep.substring(0, index).toLowerCase();
		boolean bReturnPartialAction = sCommandName.endsWith("*");
		sCommandName = sCommandName.replace("*", "");

		// Rejects a condition with nothing after '(' before the parameters are parsed.
		if (FrameworkSmsDecoder.getNextStringPosition(sStep, index) <= index)
			return 0;

		String[] params = FrameworkSmsDecoder.getParams(sStep);

		// 1 = partial command, 2 = full command
		switch (sCommandName) {
		case "startwith":

			if ((params.length > 0) && sMessage.startsWith(params[0]))
				return bReturnPartialAction ? 1 : 2;

			break;

		case "endwith":

			if ((params.length > 0) && sMessage.endsWith(params[0]))
				return bReturnPartialAction ? 1 : 2;

			break;

		case "equals":

			if ((params.length > 0) && sMessage.equals(params[0]))
				return bReturnPartialAction ? 1 : 2;

			break;

		case "contains":

			if ((params.length > 0) && sMessage.contains(params[0]))
				return bReturnPartialAction ? 1 : 2;

			break;

		case "sender":

			// Compares the sender number exactly as received against the first parameter.
			if (!TextUtils.isEmpty(sNumber) && sNumber.equals(params[0]))
				return bReturnPartialAction ? 1 : 2;

			break;
		}

		return 0;
	}

	/**
	 * The "appname" preference lists application names separated by ';'. For each name, the
	 * command keys are read with indices 0, 1, 2 and so on until the first empty one. Only the
	 * first matching command per application runs, so several applications can each act on the
	 * same SMS. Partial and full matches both trigger the actions.
	 */
	public static void decode(IXoneAndroidApp app, String sNumber, String sMessage) throws Exception {
		// We need at least one application defined
		String sAppNames = FrameworkSmsDecoder.getPreferenceString(app, "appname");
		if (TextUtils.isEmpty(sAppNames))
			return;

		String appname;
		String[] aAppNames;
		aAppNames = Pattern.compile(";").split(sAppNames);
		if (aAppNames.length <= 0)
			return;

		for (int i = 0; i < aAppNames.length; i++) {
			appname = aAppNames[i];

			String sConnString;
			// The connection string is read once per application and is used only by insert steps.
			sConnString = FrameworkSmsDecoder.getPreferenceString(app, FrameworkSmsUtils.createArrayPatternFromPreferences("appname", appname, "connstring", -1));

			String sCommands;
			int index = 0;
			sCommands = FrameworkSmsDecoder.getPreferenceString(app, FrameworkSmsUtils.createArrayPatternFromPreferences("appname", appname, "command", index));

			while (!TextUtils.isEmpty(sCommands)) {
				if (FrameworkSmsDecoder.isCommandAction(sMessage, sNumber, sCommands) > 0) {
					FrameworkSmsDecoder.doCommandActions(app, appname, sMessage, sNumber, sConnString, sCommands);
					break;
				}

				index++;

				sCommands = FrameworkSmsDecoder.getPreferenceString(app, FrameworkSmsUtils.createArrayPatternFromPreferences("appname", appname, "command", index));
			}
		}
	}

	/**
	 * Uses the same scan as decode but runs no actions. It returns the first non-zero match kind
	 * in application order, or 0 when nothing matches.
	 */
	public static int isCommand(IXoneAndroidApp app, String sNumber, String sMessage) {
		// We need at least one application defined
		String sAppNames = FrameworkSmsDecoder.getPreferenceString(app, "appname");
		if (TextUtils.isEmpty(sAppNames))
			return 0;

		String appname;
		String[] aAppNames;
		aAppNames = Pattern.compile(";").split(sAppNames);

		String sCommands;

		for (int i = 0; i < aAppNames.length; i++) {
			appname = aAppNames[i];

			int index = 0;
			sCommands = FrameworkSmsDecoder.getPreferenceString(app, FrameworkSmsUtils.createArrayPatternFromPreferences("appname", appname, "command", index));

			while (!TextUtils.isEmpty(sCommands)) {
				int command = isCommandAction(sMessage, sNumber, sCommands);
				if (command > 0)
					return command;

				index++;

				sCommands = FrameworkSmsDecoder.getPreferenceString(app, FrameworkSmsUtils.createArrayPatternFromPreferences("appname", appname, "command", index));
			}
		}

		return 0;
	}

	private static NotificationManagerCompat getNotificationManagerCompat(IXoneAndroidApp app) {
		return NotificationManagerCompat.from((Context) app);
	}

	private static NotificationManager getNotificationManager(IXoneAndroidApp app) {
		Object notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A missing or unexpected service is reported as a NullPointerException rather than by
		// returning null.
		if (!(notificationManager instanceof NotificationManager))
			throw new NullPointerException("Cannot obtain NotificationManager");

		return (NotificationManager) notificationManager;
	}

	/**
	 * Scans the package's declared activities for the first name ending in ".mainEntry". A package
	 * lookup failure is rethrown unchecked, and finding no such activity throws a
	 * NullPointerException.
	 */
	private static String getFrameworkEntryPointClass(IXoneAndroidApp app) {
		try {
			PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES);

			ActivityInfo[] activities = packageInfo.activities;

			if (activities.length > 0) {
				for (ActivityInfo activity : activities)
					if (activity.name.endsWith(".mainEntry"))
						return activity.name;
			}

			throw new NullPointerException("Cannot find framework entry point activity!");
		} catch (PackageManager.NameNotFoundException e) {
			throw ExceptionUtils.throwUnchecked(e);
		}
	}

	/**
	 * Strips every leading and trailing single quote and turns null or empty input into "", so
	 * "''x''" becomes "x".
	 */
	private static String trimQuotes(String sResult) {
		if (!TextUtils.isEmpty(sResult)) {
			while (sResult.startsWith("'"))
				sResult = sResult.substring(1);
			while (sResult.endsWith("'"))
				sResult = sResult.substring(0, sResult.length() - 1);

			if ("'".equals(sResult))
				sResult = "";
		} else
			sResult = "";

		return sResult;
	}

	/**
	 * The channel is created only when absent; once it exists, the settings below are not applied
	 * again to it.
	 */
	private static void addNotificationChannels(IXoneAndroidApp app) {
		NotificationManager notificationManager = getNotificationManager(app);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_SMS) == null) {
				// If channel not exists create the channel
				NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_SMS, "CloudStudio", NotificationManager.IMPORTANCE_HIGH);
				// Configure the notification channel and create sound
				channel.enableLights(true);
				channel.enableVibration(true);
				channel.setLightColor(Color.RED);

				AudioAttributes.Builder builder = new AudioAttributes.Builder();

				builder.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN);
				builder.setUsage(AudioAttributes.USAGE_NOTIFICATION);

				channel.setSound(RingtoneManager
								.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
						builder.build());

				// Generates channel
				notificationManager.createNotificationChannel(channel);
			}
		}
	}

	/**
	 * Loads the framework first if it has no app data, then logs in the last recorded user.
	 * Returns the logged-in user object, or null when loading fails, no user was ever recorded, or
	 * the login throws.
	 */
	private static IXoneObject doNotifyLogon(IXoneAndroidApp app, String appName) {
		if (app.appData() == null)
			if (!loadApp(app, appName))
				return null;

		IXoneApp xoneApplication = app.appData();
		if (xoneApplication == null)
			return null;

		try {
			String sLastUserName = FrameworkSmsDecoder.getAppLastUserName(app);
			if (sLastUserName != null)
				return xoneApplication.LogonUser(sLastUserName, "", "", true);
			else
				FrameworkSmsUtils.DebugLog("User has never loggued in the app before");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Brings the framework up outside its normal UI. When app data is missing, it first creates
	 * the app data, a user interface and the translation setting from app.ini. It then loads
	 * master data from license.ini and then the configuration from the optional app.xml and a
	 * mappings file. Finally it initialises the database as "sqlite:" plus the absolute path. Any
	 * missing file, a -1 or -2 master-data result, or an exception yields false. The master-data
	 * and configuration steps run even when app data already existed.
	 */
	public static boolean loadApp(IXoneAndroidApp app, String appName) {
		try {
			IXoneApp xoneApplication = app.appData();
			if (xoneApplication == null) {
				app.initAllApp();

				// Create the appData
				app.setAppName(appName);

				xoneApplication = app.appData();
				app.addNewUserInterface();
				app.setUseTranslation(StringUtils.ParseBoolValue(Utils.getFieldFromFile(app.getExecutionPath(), "app.ini", "UseTranslation"), true));
			}

			InputStream licStream = null;
			InputStream configStream = null;
			InputStream mappingsStream = null;

			try {
				// The date mask is set before the master data and configuration are loaded.
				xoneApplication.setDatemask("ymd");

				// Initialize IXoneApplication master data
				licStream = app.LoadFileThrowsFileNotFoundException((Context) app, "license.ini");
				if (licStream != null) {
					int initializeMasterResult = xoneApplication.InitMasterData(licStream);
					if (initializeMasterResult == -1) {
						return false;
					} else if (initializeMasterResult == -2) {
						return false;
					}

					Utils.closeSafely(licStream);

					String sExecutionPath;
					boolean bEncryptFiles;
					String sMappingsFile;
					int iMappingsResourceType;

					// The existence check uses the locale-specific mappings.xml name; if it is
					// absent the whole load fails, even when a mappings.xne would be used.
					if (new File(LocalizationUtils.getLocaleFileName((Context) app, app.getFormatPathFile("mappings.xml"), app.useTranslation())).exists()) {
						sExecutionPath = app.getExecutionPath();

						bEncryptFiles = xoneApplication.isEncryptFiles();

						// An encrypted configuration is looked for as app.xml.sec. If it is not
						// found, configStream stays null and is passed to LoadConfigFile as null.
						if (new File(LocalizationUtils.getLocaleFileName((Context) app, app.getFormatPathFile("app.xml" + (bEncryptFiles ? ".sec" : "")), app.useTranslation())).exists())
							configStream = app.LoadFile("app.xml", bEncryptFiles);

						try {
							// 2 = xne mappings file, 1 = xml mappings file
							if (app.FileExist("mappings.xne", bEncryptFiles)) {
								sMappingsFile = "mappings.xne";
								iMappingsResourceType = 2;
							} else {
								sMappingsFile = "mappings.xml";
								iMappingsResourceType = 1;
							}

							mappingsStream = app.LoadFile(sMappingsFile, xoneApplication.isEncryptFiles());

							// Initialize IXoneApplication configuration
							xoneApplication.LoadConfigFile(sExecutionPath, configStream, mappingsStream, app.useTranslation(), iMappingsResourceType);
						} finally {
							Utils.closeSafely(mappingsStream);
							Utils.closeSafely(configStream);
						}
					} else
						return false;

					// Initialize connection
					xoneApplication.setObjectPrefix("gen");
					StringBuilder sb = new StringBuilder();
					sb.append("sqlite:");
					File databasePathFile = new File(app.getFormatPathFile(xoneApplication.getDataBasePath()));
					// The database file must already exist; this method never creates it.
					if (!databasePathFile.exists())
						return false;
					String databasePathFileString = sb.append(databasePathFile.getAbsolutePath()).toString();
					xoneApplication.Initialize(databasePathFileString);
				} else {
					return false;
				}
			} catch (Exception ie) {
				ie.printStackTrace();
				return false;
			} finally {
				Utils.closeSafely(licStream);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Reads the "<appName>##user" entry from lastexecuted.ini in the app's files directory.
	 * Returns null when the file, the key or the value is missing, or when reading throws.
	 */
	private static String getAppLastUserName(IXoneAndroidApp app) {
		try {
			// Get model from preferences
			IniFileHandler lastAppExecuted = getLastAppExecutedIni(app);
			if (lastAppExecuted == null)
				return null;

			String sUserNameKey = app.getAppName() + "##user";
			if (!lastAppExecuted.hasValue(sUserNameKey))
				return null;

			String sLastUserName = lastAppExecuted.getValue(sUserNameKey);
			if (TextUtils.isEmpty(sLastUserName))
				return null;

			return sLastUserName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	private static IniFileHandler getLastAppExecutedIni(IXoneAndroidApp app) throws IOException {
		File lastAppExecutedFile = new File(app.getFilesDir(), "lastexecuted.ini");
		if (!lastAppExecutedFile.exists())
			return null;

		return new IniFileHandler(lastAppExecutedFile);
	}

	// 0 = error, 1 = not logged in yet, 2 = ok
	private static int getFrameworkStatus(IXoneAndroidApp app) {
		// With no app data the framework counts as not running, and a logged-in user means
		// running. Otherwise the package of the top task decides. An empty result means not
		// running, and the app's own package on top means not logged in yet. Any other package is
		// treated as running.
		IXoneApp appData = app.appData();
		if (appData == null)
			return Utils.FRAMEWORK_STATUS_NOT_RUNNING;

		IXoneObject oUser = appData.getUser();
		if (oUser != null)
			return Utils.FRAMEWORK_STATUS_RUNNING;

		String sPackageName = getVisibleActivityPackageName(app);
		if (TextUtils.isEmpty(sPackageName))
			return Utils.FRAMEWORK_STATUS_NOT_RUNNING;

		if (sPackageName.compareTo(app.getPackageName()) == 0)
			return Utils.FRAMEWORK_STATUS_NOT_LOGGED_IN_YET;

		return Utils.FRAMEWORK_STATUS_RUNNING;
	}

	/**
	 * Returns the package of the top activity in the most recent task, or "" on a null component
	 * or any exception. From API 21 getRunningTasks is deprecated and returns only limited
	 * information for other apps' tasks.
	 */
	public static String getVisibleActivityPackageName(IXoneAndroidApp app) {
		String sPackageName;

		try {
			// An empty task list throws IndexOutOfBoundsException here, which the catch turns into
			// "".
			ActivityManager.RunningTaskInfo runningtaskinfo = getActivityManager(app).getRunningTasks(1).get(0);

			ComponentName componentname = runningtaskinfo.topActivity;
			if (componentname != null) {
				sPackageName = componentname.getPackageName();
				return sPackageName;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	private static ActivityManager getActivityManager(IXoneAndroidApp app) {
		ActivityManager activityManagerService = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);

		// A null service is reported as a NullPointerException, so callers never receive null.
		if (activityManagerService == null)
			throw new NullPointerException("Cannot obtain ActivityManager service");

		return activityManagerService;
	}
}
