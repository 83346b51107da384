package com.pelvera.host;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The program's AsyncTasks on the host's tracked threads while a host is up: a task queued on
 * AsyncTask.SERIAL_EXECUTOR (execute() too) waits for the one before it, as on Android.
 */
@Implements(AsyncTask.class)
public class ShadowTrackedAsyncTask<Params, Progress, Result> extends ShadowPausedAsyncTask<Params, Progress, Result> {
    static volatile Executor pool;
    static volatile Executor serial;

    @Implementation
    @Override
    @SuppressWarnings("unchecked")
    protected AsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
        Executor tracked = exec == AsyncTask.SERIAL_EXECUTOR ? serial : pool;
        return super.executeOnExecutor(tracked == null ? exec : tracked, params);
    }

    @Resetter
    public static void resetTracking() {
        pool = null;
        serial = null;
    }
}
