/*
 * Runs one EditViewExecuteNode on its own thread once start() is called, named
 * "EditViewExecuteNodeThread" in debuggers and thread dumps.
 */
package com.pelvera.android.framework.threads;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.runnables.EditViewExecuteNode;

public class EditViewExecuteNodeThread extends Thread {

    public EditViewExecuteNodeThread(@NonNull EditViewExecuteNode runnable) {
        super(runnable, "EditViewExecuteNodeThread");
    }

}
