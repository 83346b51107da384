/*
 * Thread factory that wraps each task in a plain new Thread and gives every thread the same name,
 * "HttpThread".
 */
package com.pelvera.android.script.other;

import java.util.concurrent.ThreadFactory;

public class HttpThreadFactory implements ThreadFactory {
    private static final String TAG = "HttpThread";

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setName(TAG);
        return thread;
    }
}
