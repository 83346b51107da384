/*
 * Sets a stored visibility constant on a view when run; PlayVideoRunnable posts it through
 * runOnUiThread.
 */
package com.pelvera.android.framework.runnables;

import android.view.View;

public class SetVisibilityRunnable implements Runnable {

    private final View view;
    private final int nVisibility;

    public SetVisibilityRunnable(View view, int nVisibility) {
        this.view = view;
        this.nVisibility = nVisibility;
    }

    @Override
    public void run() {
        view.setVisibility(nVisibility);
    }
}
