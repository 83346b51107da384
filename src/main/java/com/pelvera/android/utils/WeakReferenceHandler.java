/*
 * Handler base that holds its target only weakly and passes each message, along with the
 * still-live target, to the subclass's two-argument handleMessage. Once the target has been
 * collected, messages are silently dropped.
 */
package com.pelvera.android.utils;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakReferenceHandler<T> extends Handler {

    private WeakReference<T> weakReference;

    public WeakReferenceHandler(T target) {
        this.weakReference = new WeakReference<>( target );
    }

    protected abstract void handleMessage(T reference, Message message);

    @Override
    public void handleMessage(Message msg) {
        final T reference = weakReference.get();
        if (reference == null)
            return;

        handleMessage(reference, msg);
    }
}
