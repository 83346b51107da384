package com.pelvera.android.threading;

import java.util.concurrent.ThreadFactory;

/**
 * Thread factory for executing actions after a delay
 *
 */
public class ExecuteActionAfterDelayThreadFactory implements ThreadFactory {

    /**
     * Every thread gets the same name. The delayed-action pool only ever uses one thread.
     */
    @Override
    public Thread newThread(final Runnable runnable) {
        return new Thread(runnable, "ExecuteActionAfterDelayNode");
    }
}
