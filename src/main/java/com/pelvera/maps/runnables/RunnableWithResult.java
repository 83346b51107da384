/*
 * Base for work posted to another thread whose result the caller waits for.
 */
package com.pelvera.maps.runnables;

import com.pelvera.android.utils.Utils;

public abstract class RunnableWithResult<T> implements Runnable {
    protected volatile T result;
    protected volatile boolean bFinished = false;

    public T getResult() {
        if (Utils.isUiThread()) {
            throw new IllegalStateException("getResult() cannot be called on main thread");
        }

        // Polls every 250 ms until run sets the flag; an interrupt ends the wait with an unchecked
        // exception.
        while (!bFinished) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        return result;
    }

}
