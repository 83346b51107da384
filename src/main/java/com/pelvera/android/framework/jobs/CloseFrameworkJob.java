/*
 * Background job that closes the running app, processes the replicator queue for a given database
 * path, and notifies a live receiver only when that processing succeeds. scheduleNew writes its
 * arguments into the job extras under the same keys onRunJob reads them from. onRunJob then quits
 * the app through exitFramework before replicating. The job reports SUCCESS or FAILURE depending
 * on the replication result.
 */
package com.pelvera.android.framework.jobs;

import android.content.Context;
import android.text.TextUtils;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.runtimeobjects.XoneReplicaConsole;
import com.pelvera.android.utils.Utils;

public class CloseFrameworkJob extends Job {
    public static final String CLOSE_FRAMEWORK_JOB_TAG = "CloseFrameworkJob";

    private Context context;

    public CloseFrameworkJob(Context context) {
        // The application context is kept instead of the caller's context, so the job does not
        // hold on to a shorter-lived component.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Result onRunJob(Params params) {
        PersistableBundleCompat extras = params.getExtras();

        // Any extra that was not stored comes back as null, and these values are passed unchanged
        // to replication and notifyLive.
        String db_path = extras.getString("database-path", null);

        /* Live mode */
        String messagePackage = extras.getString("live-package-name", null);
        String receiver = extras.getString("live-receiver", null);
        String appName = extras.getString("app-name", null);
        String idTask = extras.getString("id-task", null);

        /* Finish application */
        exitFramework(true);

        /* Execute replication */
        boolean result = XoneReplicaConsole.processReplicatorQueue(xoneApp.get(), db_path, -1);

        /* Notify live only on success */
        if (result) {
            // Live is notified only after processReplicatorQueue returns true. A false result
            // skips notification and ends the job with FAILURE.
            DebugLog("Replicator queue is empty. Notifiying live and finishing job.");
            XoneReplicaConsole.notifyLive(context, messagePackage, receiver, appName, idTask);

            return success();
        }

        DebugLog("Failure processing replicator queue!");
        return failure();
    }

    private static Result success() {
        return Result.SUCCESS;
    }

    private static Result failure() {
        return Result.FAILURE;
    }

    /**
     * In android-job, startMs is the delay from now in milliseconds. setUpdateCurrent(false) means
     * a pending job with this tag is not replaced, so several close jobs can be queued at once.
     */
    public static void scheduleNew(long startMs, String db_path, String messagePackage, String receiver, String appName, String idTask) {
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putString("database-path", db_path);
        extras.putString("live-package-name", messagePackage);
        extras.putString("live-receiver", receiver);
        extras.putString("app-name", appName);
        extras.putString("id-task", idTask);

        new JobRequest.Builder(CloseFrameworkJob.CLOSE_FRAMEWORK_JOB_TAG)
                .setExact(startMs)
                .setExtras(extras)
                .setBackoffCriteria(10000, JobRequest.BackoffPolicy.LINEAR)
                .setUpdateCurrent(false)
                .build().schedule();
    }

    public static void exitFramework(boolean bReplicate) {
        mainEntry entry = xoneApp.get().getMainEntry();
        // With no main entry activity, the app is treated as already closed and quitApp is not
        // called.
        if (entry == null) {
            DebugLog("No mainEntry activity found. App is already closed.");
            return;
        }

        entry.quitApp(bReplicate);
    }

    private static void DebugLog(CharSequence message) {
        // Empty or null messages are dropped without logging.
        if (TextUtils.isEmpty(message))
            return;

        Utils.DebugLog(CLOSE_FRAMEWORK_JOB_TAG, message);

    }
}
