/*
 * Routes trace lines from two script sources, tagged js and vbs, either to the platform debug log
 * or, once a listener is registered, to each registered LoggerCallback as a JSON record. Public
 * entry points build a JSONObject with msg, code, line and filename. The create helpers stamp
 * type, source and tag and echo msg to the debug log, and the internal dispatchers add an id and a
 * timestamp before calling the callbacks. The only shared state is the static tag-to-callback map,
 * created lazily on first registration.
 */
package com.pelvera.android.utils;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import xone.utils.JsonUtils;

public class LoggerManager {
    public interface LoggerCallback {
        void onLogMessage(JSONObject joRawData) throws Exception;
    }

    private static final String CODE_TAG = "code";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String FILENAME_TAG = "filename";
    private static final String ID_TAG = "id";
    private static final String JS_TAG = "js";
    private static final String LINE_TAG = "line";
    private static final String LOGGER_TAG = "logger";
    private static final String MESSAGE_TAG = "msg";
    private static final String SOURCE_TAG = "source";
    private static final String TAG_TAG = "tag";
    private static final String TIMESTAMP_TAG = "timestamp";
    private static final String TYPE_TAG = "type";
    private static final String VBS_TAG = "vbs";

    /**
     * Keyed by listener tag and null until the first non-null callback is added. It is never reset
     * to null, so removing every listener leaves an empty map, which isNotAnyoneListening treats
     * the same as null.
     */
    private static ConcurrentHashMap<String, LoggerCallback> loggerCallbacks;

    /**
     * A second registration under the same tag replaces the earlier callback. A null callback is
     * ignored, while a null tag makes ConcurrentHashMap.put throw NullPointerException.
     */
    public static void addLoggerListener(String tag, LoggerCallback loggerCallback) {
        if (loggerCallback == null)
            return;

        if (loggerCallbacks == null)
            loggerCallbacks = new ConcurrentHashMap<>();

        loggerCallbacks.put(tag, loggerCallback);
    }

    /**
     * Unknown tags are a no-op; once the map exists, a null tag throws from
     * ConcurrentHashMap.remove.
     */
    public static void removeLoggerListener (String tag) {
        if (loggerCallbacks == null)
            return;

        loggerCallbacks.remove(tag);
    }

    /**
     * Without listeners the raw line goes to the debug log, even when empty. With listeners an
     * empty line is dropped, and any other line becomes a record whose msg and code both hold the
     * line and whose line is -1.
     */
    public static void DebugLogJs (String sLine) {
        if (isNotAnyoneListening()) {
            Utils.DebugLog("XoneJavaScript", TextUtils.isEmpty(sLine) ? "" : sLine);
            return;
        }

        if (TextUtils.isEmpty(sLine))
            return;

        debugLogJsInternal(createDebugLogJs(sLine));
    }

    public static void DebugLogJs(String sFileName, String sCode, int iLine) {
        if (isNotAnyoneListening()) {
            Utils.DebugLog("XoneJavaScript", "Executing line (" + iLine + "): " + (TextUtils.isEmpty(sCode) ? "" : sCode));
            return;
        }

        if (sFileName == null)
            sFileName = "";

        if (sCode == null)
            sCode = "";

        final JSONObject joJSON = new JSONObject();
        final StringBuilder sbDebugMessage = new StringBuilder();

        if (!TextUtils.isEmpty(sFileName)) {
            sbDebugMessage.append(sFileName);
            sbDebugMessage.append(": ");

            JsonUtils.SafePutString(joJSON, FILENAME_TAG, sFileName);
        } else {
            JsonUtils.SafePutString(joJSON, FILENAME_TAG, "");
        }

        sbDebugMessage
                .append("Executing line (")
                .append(String.valueOf(iLine))
                .append("): ")
                .append(sCode);

        JsonUtils.SafePutInt(joJSON, LINE_TAG, iLine);
        JsonUtils.SafePutString(joJSON, CODE_TAG, sCode.trim());
        JsonUtils.SafePutString(joJSON, MESSAGE_TAG, sbDebugMessage.toString());

        DebugLogJs(joJSON);
    }

    /**
     * The listener check is repeated because this overload is also the last step of the
     * three-argument form; without listeners only the code field reaches the debug log.
     */
    private static void DebugLogJs(JSONObject joJSON) {
        if (isNotAnyoneListening()) {
            Utils.DebugLog("XoneJavaScript", JsonUtils.SafeGetString(joJSON, CODE_TAG, ""));
            return;
        }

        if (joJSON == null)
            return;
        debugLogJsInternal(createDebugLogJs(joJSON));
    }

    public static void DebugLogVbs (String sLine) {
        if (isNotAnyoneListening()) {
            Utils.DebugLog("XoneScript", TextUtils.isEmpty(sLine) ? "" : sLine);
            return;
        }

        if (TextUtils.isEmpty(sLine))
            return;

        debugLogVbsInternal(createDebugLogVbs(sLine));
    }

    /**
     * Unlike the JS form, the file name never appears in msg, and the listener check happens only
     * in the overload called at the end, so the record is built even when nobody listens. A null
     * code yields a record holding only an error text such as "No debug info for line number : 7",
     * with no msg, code or line keys.
     */
    public static void DebugLogVbs (String sFileName, String sCode, int iLine) {
        if (sCode == null) {
            final JSONObject joJSON = new JSONObject();

            JsonUtils.SafePutString(
                joJSON,
                "error", "No debug info for line number : " + String.valueOf(iLine)
            );

            DebugLogVbs(joJSON);
            return;
        }

        final JSONObject joJSON = new JSONObject();
        final StringBuilder sbDebugMessage = new StringBuilder();

        if (!TextUtils.isEmpty(sFileName))
            JsonUtils.SafePutString(joJSON, FILENAME_TAG, sFileName);
        else
            JsonUtils.SafePutString(joJSON, FILENAME_TAG, "");

        sbDebugMessage
           .append("Executing line (")
           .append(String.valueOf(iLine))
           .append("): ")
           .append(sCode);

        JsonUtils.SafePutInt(joJSON, LINE_TAG, iLine);
        JsonUtils.SafePutString(joJSON, CODE_TAG, sCode.trim());
        JsonUtils.SafePutString(joJSON, MESSAGE_TAG, sbDebugMessage.toString());

        DebugLogVbs(joJSON);

    }

    private static void DebugLogVbs(JSONObject joJSON) {
        if (isNotAnyoneListening()) {
            Utils.DebugLog(
                "XoneScript",
                JsonUtils.SafeGetString(joJSON, CODE_TAG, "")
            );
            return;
        }

        if (joJSON == null)
            return;

        debugLogVbsInternal(createDebugLogVbs(joJSON));
    }

    /**
     * Base record for a bare text line: msg and code carry the same text, line is -1 because no
     * line number is known, and filename is empty.
     */
    private static JSONObject getDebugLogInfo(final CharSequence sbDebugMessage) {
        final JSONObject joJSON = new JSONObject();

        JsonUtils.SafePutString(joJSON, MESSAGE_TAG, sbDebugMessage);
        JsonUtils.SafePutInt(joJSON, LINE_TAG, -1);
        JsonUtils.SafePutString(joJSON, CODE_TAG, sbDebugMessage);
        JsonUtils.SafePutString(joJSON, FILENAME_TAG, "");
        return joJSON;
    }

    /**
     * Echoes msg to the debug log before dispatch, then marks the record as a logger entry from
     * the js source; these keys overwrite any values already present.
     */
    private static JSONObject createDebugLogJs(final CharSequence sbDebugMessage) {
        final JSONObject joJSON = getDebugLogInfo(sbDebugMessage);
        Utils.DebugLog ("XoneJavaScript", JsonUtils.SafeGetString(joJSON, MESSAGE_TAG, "Unknown javascript error"));
        JsonUtils.SafePutString(joJSON, TYPE_TAG, LOGGER_TAG);
        JsonUtils.SafePutString(joJSON, SOURCE_TAG, JS_TAG);
        JsonUtils.SafePutString(joJSON, TAG_TAG, "XoneJavaScript");
        return joJSON;
    }

    /**
     * A null record is replaced by one holding only a fixed error msg, so the dispatcher always
     * gets an object.
     */
    private static JSONObject createDebugLogJs(JSONObject joJSON) {
        if (joJSON == null) {
            joJSON = new JSONObject();
            JsonUtils.SafePutString(joJSON, MESSAGE_TAG, "Unknown error. JSON object is empty.");
        }

        Utils.DebugLog ("XoneJavaScript", JsonUtils.SafeGetString(joJSON, MESSAGE_TAG, "Unknown javascript error"));
        JsonUtils.SafePutString(joJSON, TYPE_TAG, LOGGER_TAG);
        JsonUtils.SafePutString(joJSON, SOURCE_TAG, JS_TAG);
        JsonUtils.SafePutString(joJSON, TAG_TAG, "XoneJavaScript");
        return joJSON;
    }

    private static JSONObject createDebugLogVbs(final String sDebugMessage) {
        final JSONObject joJSON = getDebugLogInfo(sDebugMessage);
        Utils.DebugLog("XoneScript", JsonUtils.SafeGetString(joJSON, MESSAGE_TAG));
        JsonUtils.SafePutString(joJSON, TYPE_TAG, LOGGER_TAG);
        JsonUtils.SafePutString(joJSON, SOURCE_TAG, VBS_TAG);
        JsonUtils.SafePutString(joJSON, TAG_TAG, "XoneScript");
        return joJSON;
    }

    private static JSONObject createDebugLogVbs(JSONObject joJSON) {
        if (joJSON == null) {
            joJSON = new JSONObject();
            JsonUtils.SafePutString(joJSON, MESSAGE_TAG, "Unknown error. JSON object is empty.");
        }

        Utils.DebugLog("XoneScript", JsonUtils.SafeGetString(joJSON, MESSAGE_TAG, "Unknown vbscript error"));
        JsonUtils.SafePutString(joJSON, TYPE_TAG, LOGGER_TAG);
        JsonUtils.SafePutString(joJSON, SOURCE_TAG, VBS_TAG);
        JsonUtils.SafePutString(joJSON, TAG_TAG, "XoneScript");
        return joJSON;
    }

    /**
     * Shared last step of both JS paths. It passes the same JSONObject to each callback in turn,
     * so any change one callback makes to it is seen by the later ones.
     */
    private static void debugLogJsInternal(JSONObject joJSON) {
        // Thread.interrupted() clears the flag, so the flag is set again before throwing; an
        // interrupted caller stops here without notifying anyone.
        if (Thread.interrupted()) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(new InterruptedException());
        }

        if (isNotAnyoneListening()) {
            Utils.DebugLog("XoneJavaScript", JsonUtils.SafeGetString(joJSON, CODE_TAG, ""));
            return;
        }

        if (joJSON == null) {
            joJSON = new JSONObject();
            JsonUtils.SafePutString(joJSON, MESSAGE_TAG, "Unknown error. JSON object is empty.");
        }

        // The id is the first 20 characters of a random UUID string: three hyphen-separated groups
        // of 8, 4 and 4 hex digits, their hyphens, and one more digit.
        final UUID debugLogUUID = UUID.randomUUID();
        JsonUtils.SafePutString(joJSON, ID_TAG, debugLogUUID.toString().substring(0, 20));

        // SimpleDateFormat is not thread-safe, so a new instance is made per call; Locale.US keeps
        // the digits ASCII whatever the device locale.
        final String sDateTime =
            new SimpleDateFormat(DATE_FORMAT, Locale.US)
                .format(Calendar.getInstance().getTime());
        
        JsonUtils.SafePutString(joJSON, TIMESTAMP_TAG, sDateTime);

        // Iterating the concurrent map does not throw if listeners change meanwhile. An
        // InterruptedException re-sets the flag and aborts the remaining callbacks; any other
        // Exception is printed and the loop goes on.
        for (LoggerCallback loggerCallback : loggerCallbacks.values()) {
            try {
                loggerCallback.onLogMessage(joJSON);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirrors the JS dispatcher, except that with no listeners it returns silently; the create
     * step has already echoed msg to the debug log.
     */
    private static void debugLogVbsInternal(JSONObject joJSON) {
        if (Thread.interrupted()) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(new InterruptedException());
        }

        if (isNotAnyoneListening())
            return;

        if (joJSON == null) {
            joJSON = new JSONObject();
            JsonUtils.SafePutString(joJSON, MESSAGE_TAG, "Unknown error. JSON object is empty.");
        }

        final UUID debugLogUUID = UUID.randomUUID();
        JsonUtils.SafePutString(joJSON, ID_TAG, debugLogUUID.toString().substring(0, 20));

        final String sDateTime =
            new SimpleDateFormat(DATE_FORMAT, Locale.US)
                .format(Calendar.getInstance().getTime());

        JsonUtils.SafePutString(joJSON, TIMESTAMP_TAG, sDateTime);

        for (LoggerCallback loggerCallback : loggerCallbacks.values()) {
            try {
                loggerCallback.onLogMessage(joJSON);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True when no map exists yet or the map is empty; the entry points use it to choose between
     * the debug log and the callbacks.
     */
    private static boolean isNotAnyoneListening() {
        if (loggerCallbacks == null)
            return true;

        final int iCallbackCount = loggerCallbacks.size();

        return iCallbackCount <= 0;
    }
}
