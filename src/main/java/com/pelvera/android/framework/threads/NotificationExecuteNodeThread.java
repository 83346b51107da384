/*
 * Thread that runs a given NotificationExecuteNodeRunnable under the fixed name
 * "NotificationExecuteNodeThread". Apart from the name, it adds no behaviour of its own.
 */
package com.pelvera.android.framework.threads;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.runnables.NotificationExecuteNodeRunnable;

public class NotificationExecuteNodeThread extends Thread {

    private static final String TAG = NotificationExecuteNodeThread.class.getSimpleName();

    public NotificationExecuteNodeThread(@NonNull NotificationExecuteNodeRunnable notificationExecuteNodeRunnable) {
        super(notificationExecuteNodeRunnable, "NotificationExecuteNodeThread");
    }

}
