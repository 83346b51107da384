package com.pelvera.android.threading;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Factoría para threads pools a usar para ViewDispatcher. Usa un contador para identificar los hilos por nombre
 */

public class ViewDispatcherThreadFactory implements ThreadFactory {
    /**
     * The counter is atomic and starts at 1, so concurrent calls name their threads
     * ViewDispatcherTask#1, #2 and so on without repeats.
     */
    private final AtomicInteger nCount = new AtomicInteger(1);

    @Override
    public Thread newThread(final Runnable r) {
        return new Thread(r, "ViewDispatcherTask#" + nCount.getAndIncrement());
    }

}
