/*
 * Turns app errors, exceptions and plain texts into error or information messages posted to an
 * Android Handler, whose receiver displays them. The broad ErrorMessage overload takes the text,
 * code and criticality first from the app's current error, then from the exception, then from the
 * given text. It passes them to the six-argument overload, which strips control markers and posts
 * a HANDLE_ERRORS message carrying a Bundle. Error numbers listed in ERROR_MESSAGE_CODES are shown
 * as non-critical. A false result means the handler was missing or posting threw; true also covers
 * errors that were deliberately not shown.
 */
package com.pelvera.ui.errors;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;

import java.util.Arrays;
import java.util.List;

import xone.utils.BundleUtils;

public class ErrorsJobs {

	private ErrorsJobs() {
	}

	public static boolean isKnownErrorCode(int iCode) {

		// Exact match against -11888, -8100, -666 and 100; the int is boxed for the lookup.
		return (ERROR_MESSAGE_CODES.contains(iCode));
	}

	public static boolean ErrorMessage(
			Handler handler,
			String message, 
			Exception exception, 
			IXoneApp appData) {

		// The casts select the CharSequence and Throwable overload; without them this call would
		// resolve to itself.
		return ErrorMessage(handler,
				(CharSequence)message, 
				(Throwable)exception, 
				appData);
	}
	
	public static boolean ErrorMessage(
			Handler handler,CharSequence message, 
			Throwable exception,
			IXoneApp appData)
	{

		try {

			String sExceptionMessage = null;

			if (exception != null) {
				// The stack trace is logged even when no handler is available.
				exception.printStackTrace();
				sExceptionMessage = exception.getMessage();
            }

			if (handler == null) {
				return false;
            }

			if ((appData != null) && (appData.getError() != null)) {
				int iRetError = appData.getError().getNumber();

				// -666 returns at once, with no message and without clearing the error.
				if (iRetError == -666)
					return true;
				// -8100 stays silent only when its description is empty; otherwise it is shown
				// like any other code.
				if (iRetError == -8100) {
                    String sTempError = appData.getError().getDescription();

                    if (TextUtils.isEmpty(sTempError)) {
                        return true;
                    }

                }

				if (iRetError != 0) // not ok
				{
					String sError = appData.getError().getDescription();

					StringBuilder sb = new StringBuilder();

					// The text falls back to the exception: a fixed hint for NullPointerException,
					// else its message, else a single space. With no exception the text stays
					// empty and becomes " " further on.
					if (TextUtils.isEmpty(sError)) {

						if(exception != null) {

							if(exception instanceof NullPointerException) {
								sb.append("Null pointer exception. Check logcat output for details.");
                            }
							else if (!TextUtils.isEmpty(sExceptionMessage)) {
								sb.append(sExceptionMessage);
                            }
							else
								sb.append(" ");
                        }
                    } else {
						sb.append(sError);
                    }

					// Cleared before posting so the same error is not shown twice.
					appData.getError().Clear();

					// Known codes go out as non-critical and without the failed SQL.
					if (isKnownErrorCode(iRetError))
						return ErrorMessage(
								handler,
								iRetError, message,
								sb.toString(), false);

					// For other codes the failed SQL statement is added on a new line and the
					// message is critical.
					String cSQL = appData.getError().getFailedSql();
					if (!TextUtils.isEmpty(cSQL)) {

						sb.append("\r\n");
						sb.append(cSQL);
					}

					return ErrorMessage(
                            handler,
                            iRetError, message,
                            sb.toString(), true);
				}
            }

			// Reached when there is no app error or its number is 0.
			if(exception != null) {

				String sTitle = "Error";
				String cmessage = "No extra message";

				if (sExceptionMessage != null) {
					cmessage = sExceptionMessage;
				}

				return ErrorMessage(
                        handler,
                        -1, exception,
                        sTitle, cmessage, true);
			}

			if (!TextUtils.isEmpty(message)) {
				return ErrorMessage(
                        handler,
                        -1, "", message, true);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		// Also true when nothing was posted: no error, no exception and empty text.
		return true;
	}

	public static boolean ErrorMessage(
            Handler handler,
            int code,
            CharSequence ctitle,
            CharSequence cmessage) {

		// Non-critical by default.
		return ErrorMessage(handler,
                code, ctitle, cmessage, false);
	}


	public static void startReplicator(Handler handler) {

		Message message = handler.obtainMessage();

		message.what = Utils.START_REPLICATOR;
		handler.sendMessage(message);

	}

	public static boolean ErrorMessage(
            Handler handler,
            int code,
            CharSequence ctitle,
            CharSequence cmessage,
            boolean bAlert) {

		// Shorthand for the same call with no exception attached.
		return ErrorMessage(handler, code, null, ctitle, cmessage, bAlert);
	}
	
	public static boolean ErrorMessage(
			Handler handler,
			int code,
			Throwable exception,
			CharSequence ctitle,
			CharSequence cmessage,
			boolean bAlert)
	{

		try {

			String title = null;
			String message = null;

			if (ctitle != null)
				title = ctitle.toString();
			if (cmessage != null)
				message = cmessage.toString();

			// Empty or null text becomes a single space, so the contains checks below never see
			// null.
			if ( TextUtils.isEmpty(message)) {
				message = " ";
            }

			// The replication start is posted before the error message, so the handler receives it
			// first.
			if (message.contains("##STARTREPLICA##")) {
				message = message.replace("##STARTREPLICA##", "");

				startReplicator(handler);

			}

			// These markers are only removed from the displayed text here.
			if (message.contains("##SOUND##")) {
				message = message.replace("##SOUND##", "");

			}

			if (message.contains("##WIFION##")) {
				message = message.replace("##WIFION##", "");

			}

			if (message.contains("##WIFIOFF##")) {
				message = message.replace("##WIFIOFF##", "");
			}

			Message msg = handler.obtainMessage();

			Bundle b = new Bundle();

			b.putInt("code", code);
			b.putString("title", title);
			b.putString("message", message);

			// The throwable is attached only when one is present.
			if(exception != null)
				BundleUtils.SafePutSerializable(b, "throwable", exception);

			// "critical" carries bAlert to the receiver.
			b.putBoolean("critical", bAlert);

			msg.setData(b);
			msg.what = Utils.HANDLE_ERRORS;

			handler.sendMessage(msg);

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Posts an information message with the same code, title and message keys, but with no marker
	 * stripping, no critical flag and no throwable; null text stays null.
	 */
	public static void NotifyErrorMessage(Handler handler, int code, CharSequence ctitle, CharSequence cmessage) {
		try {

			String title = null;
			String message = null;

			if (ctitle != null)
				title = ctitle.toString();
			if (cmessage != null)
				message = cmessage.toString();

			Message msg = handler.obtainMessage();

			Bundle b = new Bundle();

			b.putInt("code", code);
			b.putString("title", title);
			b.putString("message", message);

			msg.setData(b);
			msg.what = Utils.SHOW_INFO_MESSAGE;

			handler.sendMessage(msg);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Initialised when the class loads, so it is ready before any static method uses it even
     * though it is declared last.
     */
    private static final List<Integer> ERROR_MESSAGE_CODES = Arrays.asList(
            -11888,
            -8100,
            -666, 100
    );
}
