/*
 * Runs a named maintenance action on a collection as a scheduled background job and can reschedule
 * itself after each run. scheduleNew builds the tag "maintenanceJob##" plus the name, stores the
 * MaintenanceData settings in the job extras, and asks for a first run 100 to 500 ms later.
 * onRunJob copies those extras into fields and then runs runMaintenanceInternal, either directly
 * or through a runnable on AsyncTask's serial executor. After the collection action, an
 * IXoneObject left on the app's value stack is opened for editing. Exceptions from the action are
 * reported only when showErrors is set, and still yield success. success() reschedules the job
 * when the reschedule flag is set.
 */
package com.pelvera.android.framework.jobs;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.pelvera.android.framework.data.MaintenanceData;
import com.pelvera.android.framework.runnables.SerializedMaintenanceRunnable;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.threading.StateRunnable;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

public class MaintenanceJob extends Job {
    private static final String TAG = "MaintenanceJob";
    public static final String MAINTENANCE_JOB_TAG = "maintenanceJob";
    public static final String EXTRA_RESCHEDULE = "reschedule";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_MAINTENANCE_COLL_NAME = "maintenanceCollName";
    public static final String EXTRA_SHOW_ERRORS = "showErrors";
    public static final String EXTRA_SERIALIZE = "serialize";
    public static final String EXTRA_REFRESH = "refresh";
    public static final String EXTRA_START_MS = "startMs";
    public static final String EXTRA_END_MS = "endMs";

    private String sMaintenanceCollName;
    private boolean bShowErrors;
    private boolean bReschedule;
    private String sName;

    @Override
    protected Result onRunJob(Job.Params params) {
        // The thread is named so the job can be identified in logs; the name is extended with the
        // task name when one is given.
        Thread.currentThread().setName(TAG);

        PersistableBundleCompat extras = params.getExtras();
        // These fields must be set before either execution path runs, because the serialized
        // runnable receives this job instance and success() reads bReschedule.
        bReschedule = extras.getBoolean(EXTRA_RESCHEDULE, false);
        sName = extras.getString(EXTRA_NAME, "");
        if (!TextUtils.isEmpty(sName)) {
            Thread.currentThread().setName(TAG + "::" + sName);
        }
        sMaintenanceCollName = extras.getString(EXTRA_MAINTENANCE_COLL_NAME, null);
        bShowErrors = extras.getBoolean(EXTRA_SHOW_ERRORS, false);
        boolean bSerialize = extras.getBoolean(EXTRA_SERIALIZE, false);

        IXoneAndroidApp app = xoneApp.get();
        if (app.appData() == null) {
            return failure();
        }

        // An empty name returns FAILURE through failure(), which never reschedules, so this job
        // stops recurring.
        if (TextUtils.isEmpty(sName)) {
            return failure();
        }

        try {
            // Serialization applies only on Honeycomb or later; on older devices the task runs
            // directly on the job thread. blockThreadUntilFinished makes the job thread wait, so
            // the job result is the runnable's result.
            if (bSerialize && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                StateRunnable stateRunnable = new StateRunnable<>(new SerializedMaintenanceRunnable(this));
                AsyncTask.SERIAL_EXECUTOR.execute(stateRunnable);
                stateRunnable.blockThreadUntilFinished();
                return (Result) stateRunnable.getResult();
            }
            return runMaintenanceInternal();
        } catch (InterruptedException e) {
            // An interruption while waiting counts as success, so a job with the reschedule flag
            // is still scheduled again.
            return success();
        }
    }

    public Result runMaintenanceInternal() {
        try {
            IXoneAndroidApp app = xoneApp.get();
            IXoneApp oApp = app.appData();
            if (oApp == null) {
                return failure();
            }
            // The action name is fixed as "maintenance", and the task name is its argument. A null
            // collection name is passed through as it is.
            oApp.GetCollection(sMaintenanceCollName).ExecuteCollAction("maintenance", sName);

            // isCanceled only triggers a log entry here; the result of the run is not changed by
            // it.
            if (isCanceled()) {
                Utils.DebugLog("PerformanceTests", "Maintenance task " + sName + " from collection " + sMaintenanceCollName + " has finished OK, but it took too long to complete");
            }

            // Si NO hay nada, ok, no se ha producido ni error ni actualización
            if (oApp.checkStackValueClass(IXoneObject.class)){
                // The value is popped only after checkStackValueClass has confirmed its type,
                // which makes the cast safe to perform.
                IXoneObject oObj = (IXoneObject) oApp.PopValue();
                if (oObj != null) {
                    app.editCustomObject(oObj);
                }
            }
            return success();
        } catch (Exception ex) {
            handleMaintenanceErrors(ex);
            // Exceptions also end in success(), so a failing task with the reschedule flag keeps
            // being rescheduled.
            return success();
        }
    }

    private void handleMaintenanceErrors(Throwable ex) {
        if (!bShowErrors) {
            return;
        }

        xoneApp app = xoneApp.get();
        // Errors go to the last edit view, then to the main entry, and are only printed when
        // neither one exists.
        IErrorHandler edit = (IErrorHandler) app.getLastEditView();
        if (edit == null) {
            //Salta al menú principal
            edit = app.getMainEntry();
        }
        if (edit == null) {
            ex.printStackTrace();
            return;
        }
        edit.handleError(ex);
    }

    private Result success() {
        // The same extras are reused, and the tag is rebuilt the way scheduleNew builds it. For
        // example, a frequency of 60000 gives start = end = 60000, so the next run is about a
        // minute later.
        if (bReschedule) {
            PersistableBundleCompat extrasAux = this.getParams().getExtras();

            long nStart = extrasAux.getLong(MaintenanceJob.EXTRA_START_MS, 0);
            long nEnd = extrasAux.getLong(MaintenanceJob.EXTRA_END_MS, 0);
            String sTag = MaintenanceJob.MAINTENANCE_JOB_TAG + "##" + extrasAux.getString(MaintenanceJob.EXTRA_NAME, null);

            new JobRequest.Builder(sTag)
                    .setExecutionWindow(nStart, nEnd)
                    .setExtras(extrasAux)
                    .build()
                    .schedule();
        }

        return Result.SUCCESS;
    }

    private Result failure() {
        return Result.FAILURE;
    }

    public static String scheduleNew(MaintenanceData oData) {
        String tag = MAINTENANCE_JOB_TAG + "##" + oData.getName();

        PersistableBundleCompat extrasAux = new PersistableBundleCompat();
        extrasAux.putBoolean(MaintenanceJob.EXTRA_RESCHEDULE, oData.getExecuteAlways());
        extrasAux.putString(MaintenanceJob.EXTRA_NAME, oData.getName());
        extrasAux.putString(MaintenanceJob.EXTRA_MAINTENANCE_COLL_NAME, oData.getMaintenanceCollName());
        extrasAux.putBoolean(MaintenanceJob.EXTRA_SHOW_ERRORS, oData.getShowErrors());
        extrasAux.putBoolean(MaintenanceJob.EXTRA_SERIALIZE, oData.getSerialize());
        extrasAux.putBoolean(MaintenanceJob.EXTRA_REFRESH, oData.getRefresh());

        // Both window bounds hold the frequency, which success() later uses as an exact-length
        // window for each repeat.
        extrasAux.putLong(MaintenanceJob.EXTRA_START_MS, oData.getFrequency());
        extrasAux.putLong(MaintenanceJob.EXTRA_END_MS, oData.getFrequency());

        // android-job 1.4.3 has no setPersisted(): its jobs are kept until they run or are cancelled
        new JobRequest.Builder(tag)
                .setExecutionWindow(100, 500)
                .setExtras(extrasAux)
                .setUpdateCurrent(true)
                .build()
                .schedule();

        // The returned tag is the one under which this job is scheduled and rescheduled. Because
        // setUpdateCurrent(true) is used, scheduling the same name again replaces the pending job
        // with that tag.
        return tag;
    }
}
