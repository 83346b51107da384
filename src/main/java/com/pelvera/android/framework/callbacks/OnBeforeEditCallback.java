/*
 * Runs when the node task reports completion: on success it flags the edit screen as having passed
 * its before-edit step and then builds its tabs, unless the screen was collected or destroyed.
 */
package com.pelvera.android.framework.callbacks;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.asynctasks.CreateTabsAsyncTask;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;

import java.lang.ref.WeakReference;

public class OnBeforeEditCallback implements ExecuteNodeAsyncTask.OnFinishedCallback {

    private final WeakReference<EditViewHyper> weakReferenceEditViewHyper;

    public OnBeforeEditCallback(EditViewHyper editViewHyper) {
        this.weakReferenceEditViewHyper = new WeakReference<>(editViewHyper);
    }

    /**
     * Null when the screen is collected or destroyed, so a late callback does nothing.
     */
    private EditViewHyper getEditViewHyper() {

        EditViewHyper editViewHyper = weakReferenceEditViewHyper.get();

        if (editViewHyper == null) return null;
        if (editViewHyper.isDestroyedCompat()) return null;

        return editViewHyper;
    }

    @Override
    public void onSuccess() {

        EditViewHyper editViewHyper = getEditViewHyper();

        if (editViewHyper == null) return;

        editViewHyper.setBeforeEditOk(true);

        final CreateTabsAsyncTask createTabs = new CreateTabsAsyncTask(editViewHyper);

        createTabs.run();
    }

    @Override
    public void onFailure(Exception er) {
    }
}
