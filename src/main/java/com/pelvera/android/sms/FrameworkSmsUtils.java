package com.pelvera.android.sms;

import com.pelvera.android.utils.Utils;

/**
 * Helpers of the SMS commands that apps register (preferences "com.pelvera.sms.apps"): key
 * "appname" lists the apps, ";"-separated, and each app's values sit under keys made by
 * createArrayPatternFromPreferences.
 */
public class FrameworkSmsUtils {

	private FrameworkSmsUtils() {
	}

	/**
	 * Key of an app's value: "appname[demo].connstring" (index below 0) or
	 * "appname[demo].command[0]".
	 */
	public static String createArrayPatternFromPreferences(String sArrayName, String sAppName, String sKey, int nIndex) {
		String sPattern = sArrayName + "[" + sAppName + "]." + sKey;
		if (nIndex < 0)
			return sPattern;
		return sPattern + "[" + nIndex + "]";
	}

	public static void DebugLog(String sMessage) {
		Utils.DebugLog("XoneAndroidFramework", sMessage);
	}
}
