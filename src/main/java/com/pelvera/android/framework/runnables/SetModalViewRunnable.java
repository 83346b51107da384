package com.pelvera.android.framework.runnables;

import com.pelvera.android.framework.views.EditFramePage;

import java.lang.ref.WeakReference;

/**
 * Holds the page weakly and does nothing once it has been collected. Exceptions from setModalView
 * go to the page's own handleError.
 */
public class SetModalViewRunnable implements Runnable {

    private final WeakReference<EditFramePage> weakReferenceCurrentEditFramePage;
    private final boolean bIsModal;

    public SetModalViewRunnable(EditFramePage currentActivity, boolean bIsModal) {
        weakReferenceCurrentEditFramePage = new WeakReference<>(currentActivity);
        this.bIsModal = bIsModal;
    }

    @Override
    public void run() {
        EditFramePage currentActivity = weakReferenceCurrentEditFramePage.get();
        if (currentActivity == null) {
            return;
        }

        try{
            currentActivity.setModalView(bIsModal);
        } catch (Exception oEx){
            currentActivity.handleError(oEx);
        }
    }
}
