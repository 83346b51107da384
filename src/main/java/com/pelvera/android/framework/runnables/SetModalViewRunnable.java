/*
 * Sets an EditFramePage's modal state when run, skipping the call if the page has been collected
 * and passing any exception to the page's handleError.
 */
package com.pelvera.android.framework.runnables;

import com.pelvera.android.framework.views.EditFramePage;

import java.lang.ref.WeakReference;

public class SetModalViewRunnable implements Runnable {

    /**
     * Weak, so a pending runnable does not keep the page alive.
     */
    private final WeakReference<EditFramePage> weakReferenceCurrentEditFramePage;
    private final boolean bIsModal;

    public SetModalViewRunnable(EditFramePage editFramePage, boolean bIsModal) {
        weakReferenceCurrentEditFramePage = new WeakReference<>(editFramePage);
        this.bIsModal = bIsModal;
    }

    @Override
    public void run() {
        EditFramePage editFramePage = weakReferenceCurrentEditFramePage.get();
        if (editFramePage == null) {
            return;
        }

        try{
            editFramePage.setModalView(bIsModal);
        } catch (Exception oEx){
            editFramePage.handleError(oEx);
        }
    }
}
