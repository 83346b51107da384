/*
 * Static logging front end that sends verbose, debug and error messages either to android.util.Log
 * or, when bOverrideAndroidUtilLog is set, to standard output or standard error with the tag
 * wrapped in asterisks. Both switches are public static fields shared by the whole process and
 * read on every call. A null tag becomes a fixed default tag.
 */
package com.pelvera.android.utils;

import android.text.TextUtils;
import android.util.Log;

import xone.utils.ByteArrayBuffer;

public class CustomLog {

	/**
	 * Any value above zero enables every method at every severity, because the value is never
	 * compared with a message's level. Zero or below silences all output.
	 */
	public static int nLogLevel = Log.ERROR;
	public static boolean bOverrideAndroidUtilLog = false;
	
	private CustomLog() {}
	
	public static void v (CharSequence tag, ByteArrayBuffer message) {
		if (message == null) return;
		v (tag, message.toByteArray());
	}
	
	public static void v (CharSequence tag, byte[] message) {
		if (message == null) return;
		if (message.length == 0) return;
		// Decodes with the platform default charset. Null and empty arrays are dropped without
		// logging.
		v (tag, new String (message));
	}

	public static void v (CharSequence tag, CharSequence message) {
		
		if (tag == null)
			tag = "XoneAndroidFramework";
		
		if (message == null)
			message = "";
		
		if (CustomLog.nLogLevel > 0) {
			if (bOverrideAndroidUtilLog) {
				System.out.println ("***" + tag + "*** " + message);
			} else {
				Log.v(tag.toString(), message.toString());
			}
		}
	}

	public static void d (CharSequence tag, CharSequence message) {
		
		if (tag == null)
			tag = "XoneAndroidFramework";

		if (message == null)
			message = "";
				
		if (CustomLog.nLogLevel > 0) {
			if (bOverrideAndroidUtilLog) {
				System.out.println ("***" + tag + "*** " + message);
			} else {
				Log.d(tag.toString(), message.toString());
			}
		}
	}

	/**
	 * bForceConsoleMessage sends this one message to standard output even when the Android log is
	 * selected.
	 */
	public static void v (CharSequence tag, CharSequence message, boolean bForceConsoleMessage) {
		
		if (tag == null)
			tag = "XoneAndroidFramework";

		if (message == null)
			message = "";
				
		if (CustomLog.nLogLevel > 0) {
			if (bForceConsoleMessage) {
				System.out.println ("***" + tag + "*** " + message);
			} else if (bOverrideAndroidUtilLog) {
				System.out.println ("***" + tag + "*** " + message);
			} else {
				Log.v(tag.toString(), message.toString());
			}
		}
	}
	
	/**
	 * When tr is given, its stack trace is printed to standard error and its message replaces the
	 * passed message entirely.
	 */
	public static void e (CharSequence tag, CharSequence message, Throwable tr) {
		if (CustomLog.nLogLevel > 0) {
			if (tag == null) tag = "XoneAndroidFramework";
			if (TextUtils.isEmpty(message)) message = "";

			if (tr != null) {
				tr.printStackTrace();
				message = Utils.getThrowableMessage(tr);
			}

			if (bOverrideAndroidUtilLog) {
				System.err .println ("***" + tag + "*** " + message);
			} else {
				Log.e (tag.toString(), message.toString());
			}
		}
	}

	/**
	 * A null throwable logs nothing.
	 */
	public static void e (CharSequence tag, Throwable tr) {
		if (CustomLog.nLogLevel > 0) {
			if (tr == null) return;
			
			tr.printStackTrace();
			
			if (tag == null) {
				tag = "XoneAndroidFramework";
			}
			
			String message = Utils.getThrowableMessage(tr);
			
			if (bOverrideAndroidUtilLog) {
				System.err.println("***" + tag + "*** " + message);
			} else {
				Log.e(tag.toString(), message);
			}
		}
	}
	
	public static void e (CharSequence tag, CharSequence message) {
		if (CustomLog.nLogLevel > 0) {
			// Unlike v, an empty or null message here is skipped rather than logged as empty text.
			if (TextUtils.isEmpty (message)) return;

			if (tag == null) {
				tag = "XoneAndroidFramework";
			}
			
			if (bOverrideAndroidUtilLog) {
				System.err.println ("***" + tag + "*** " + message);
			} else {
				Log.e(tag.toString(), message.toString());
			}
		}
	}
	
}
