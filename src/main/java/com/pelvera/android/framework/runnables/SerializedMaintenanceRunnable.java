/*
 * Runs MaintenanceJob.runMaintenanceInternal when run and stores its Job.Result through setResult,
 * so code holding this RunnableWithException can read the outcome afterwards.
 */
package com.pelvera.android.framework.runnables;

import com.evernote.android.job.Job;
import com.pelvera.android.framework.jobs.MaintenanceJob;
import com.pelvera.android.threading.RunnableWithException;

public class SerializedMaintenanceRunnable extends RunnableWithException<Job.Result> {

    private final MaintenanceJob maintenanceJob;

    public SerializedMaintenanceRunnable(MaintenanceJob maintenanceJob) {
        this.maintenanceJob = maintenanceJob;
    }

    @Override
    public void run() {
        setResult(maintenanceJob.runMaintenanceInternal());
    }
}
