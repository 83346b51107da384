package com.pelvera.android.debug;

import android.content.Context;
import android.util.Log;

/**
 * Logs, in replica debug mode, what a data connection does with each sentence: queued for
 * replication, run locally only, or failed.
 */
public class ReplicaDebug {
    private static final String TAG = "ReplicaDebug";

    private ReplicaDebug() {
    }

    public static void LogReplicaRecord(Context context, String sAppName, String sSql) {
        Log.d(TAG, "[" + sAppName + "] queued: " + sSql);
    }

    public static void LogNonReplicaRecord(Context context, String sAppName, String sSql) {
        Log.d(TAG, "[" + sAppName + "] not queued: " + sSql);
    }

    public static void LogError(Context context, String sAppName, String sCode, String sMessage) {
        Log.e(TAG, "[" + sAppName + "] error " + sCode + ": " + sMessage);
    }

    public static void LogError(Context context, String sAppName, Throwable e) {
        Log.e(TAG, "[" + sAppName + "] error", e);
    }
}
