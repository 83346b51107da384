/*
 * Runs one UpdateDataObjectValueRunnable off the caller's thread once start() is called, under the
 * name "UpdateDataObjectValueThread" for debuggers and thread dumps.
 */
package com.pelvera.android.framework.threads;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.asynctasks.UpdateDataObjectValueRunnable;

public class UpdateDataObjectValueThread extends Thread {

    public UpdateDataObjectValueThread(@NonNull UpdateDataObjectValueRunnable runnable) {
        super(runnable, "UpdateDataObjectValueThread");
    }

}
