/*
 * Applies a stored LayoutParams object to a weakly held view when run, and does nothing if the
 * view has been collected by then.
 */
package com.pelvera.android.framework.runnables;

import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public class SetLayoutParamsRunnable implements Runnable {

    private final WeakReference<View> weakReferenceView;
    private final ViewGroup.LayoutParams lp;

    public SetLayoutParamsRunnable(View view, ViewGroup.LayoutParams lp) {
        // Null arguments are rejected here, so the failure surfaces where the runnable is built
        // rather than later when it runs.
        if(view == null) {
            throw new IllegalArgumentException("View argument cannot be null");
        }

        if(lp == null) {
            throw new IllegalArgumentException("Layout params argument cannot be null");
        }

        weakReferenceView = new WeakReference<>(view);
        this.lp = lp;
    }

    @Override
    public void run() {
        View view = weakReferenceView.get();
        if(view == null) return;

        view.setLayoutParams(lp);
    }
}
