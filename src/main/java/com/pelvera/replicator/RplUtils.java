/*
 * Answers network questions from the connectivity service's active network. It keeps per-app
 * integer settings in preference files named "<prefsName>.<appName>". It builds version texts from
 * the package's versionName.
 */
package com.pelvera.replicator;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Helpers of the replicator: network state, per-app preferences and version texts.
 */
public class RplUtils {
	public static final DateFormat DATE_FORMAT_SPAIN = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", new Locale("es", "ES"));

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service counts as no network, so both checks below return false.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/** True when some network (Wi-Fi, mobile data...) is connected. */
	public static boolean isRadioOn(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isOnMobileDataNetwork(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// Only a connected network of mobile type counts; Wi-Fi, another type or no network gives
		// false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	private static SharedPreferences getPreferences(Context context, String appName, String prefsName) {
		// For example, prefsName "com.pelvera.replicator.common" and app "demo" open the file
		// "com.pelvera.replicator.common.demo", so each app keeps its own values.
		return context.getSharedPreferences(prefsName + "." + appName, Context.MODE_PRIVATE);
	}

	public static int getPreferenceValue(Context context, String appName, String prefsName, String key, int defaultValue) {
		return getPreferences(context, appName, prefsName).getInt(key, defaultValue);
	}

	/** The number of cycles in a row that failed. */
	public static void saveErrorRepeat(Context context, AppDescriptor ap, int errorRepeat) {
		// Stored under error_repeat in the app's common file; getPreferenceValue reads it back
		// when given the same prefsName and key.
		getPreferences(context, ap.getAppName(), "com.pelvera.replicator.common").edit().putInt("error_repeat", errorRepeat).commit();
	}

	private static String getVersionName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			// Any lookup failure gives an empty version, so the text still reads "Framework " with
			// no number after it.
			return "";
		}
	}

	public static void addFrameworkVersion(Context context, StringBuilder sb) {
		sb.append("Framework ").append(getVersionName(context));
	}

	/** The live service ships in the framework's own package, with its version. */
	public static void addLiveVersion(Context context, StringBuilder sb) {
		sb.append(" Live ").append(getVersionName(context));
	}

	public static String getByteArrayRepresentation(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format(Locale.US, "%02X", b));
		return sb.toString();
	}
}
