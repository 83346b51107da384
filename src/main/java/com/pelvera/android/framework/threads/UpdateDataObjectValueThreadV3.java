/*
 * Runs one UpdateDataObjectValueRunnableV3 on a thread of its own once start() is called; the name
 * "UpdateDataObjectValueThreadV3" tells it apart in debuggers and dumps.
 */
package com.pelvera.android.framework.threads;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.asynctasks.UpdateDataObjectValueRunnableV3;

public class UpdateDataObjectValueThreadV3 extends Thread {

    public UpdateDataObjectValueThreadV3(@NonNull UpdateDataObjectValueRunnableV3 runnable) {
        super(runnable, "UpdateDataObjectValueThreadV3");
    }

}
