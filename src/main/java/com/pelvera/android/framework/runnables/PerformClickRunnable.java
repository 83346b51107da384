/*
 * Performs a click on a button when run, provided the button still exists and its context is an
 * IXoneActivity that is not destroyed. Exceptions from the click go to that activity's
 * handleError.
 */
package com.pelvera.android.framework.runnables;

import android.content.Context;

import com.pelvera.android.framework.views.XOneButton;
import com.pelvera.interfaces.IXoneActivity;

import java.lang.ref.WeakReference;

public class PerformClickRunnable implements Runnable
{
    /**
     * A weak reference lets a posted click do nothing if the button has been collected meanwhile.
     */
    private final WeakReference<XOneButton> weakReferenceButton;

    public PerformClickRunnable(final XOneButton xOneButton)
    {
        this.weakReferenceButton = new WeakReference<>(xOneButton);
    }

    @Override
    public void run()
    {
        final XOneButton xOneButton = weakReferenceButton.get();

        if(xOneButton == null) return;

        final Context context = xOneButton.getContext();

        if (!(context instanceof IXoneActivity))return;

        final IXoneActivity xoneActivity = (IXoneActivity)context;

        // Clicking after the activity is destroyed is skipped, so click handlers never run against
        // a dead activity.
        if (xoneActivity.isDestroyedCompat())return;

        try
        {
            xOneButton.performClick();
        }
        catch(Exception e)
        {
        	xoneActivity.handleError(e);
        }
    }
}
