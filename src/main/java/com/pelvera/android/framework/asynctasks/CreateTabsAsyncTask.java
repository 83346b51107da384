/*
 * Prepares an edit view's layout off the UI thread and hands it to the activity. doInBackground
 * fetches the collection's view layout, rebuilds it unless the view has a fixed orientation, gives
 * the activity a clone and binds that clone to the data object. Any failure becomes a returned
 * exception, and onPostExecute either reports it with a listener that finishes the view or calls
 * doLoadTabItemsFinish. run chooses a dedicated executor on API 11 and later.
 */
package com.pelvera.android.framework.asynctasks;

import android.os.AsyncTask;
import android.os.Build;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.listeners.FinishEditViewListener;
import com.pelvera.android.threading.XOneExecutor;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.layout.XoneViewLayoutV2;

import java.lang.ref.WeakReference;

public class CreateTabsAsyncTask extends AsyncTask<Void, Void, Exception> {
    /**
     * Held weakly so the task does not keep the activity reachable while it runs.
     */
    private final WeakReference<EditViewHyper> weakReferenceEditViewHyper;

    private static final String TAG = "CreateTabsAsyncTask";

    public CreateTabsAsyncTask(EditViewHyper editViewHyper) {
        weakReferenceEditViewHyper = new WeakReference<EditViewHyper>(editViewHyper);
    }

    /**
     * Logs whether the activity was collected or destroyed before returning null.
     */
    private EditViewHyper getEditViewHyper() {
        EditViewHyper editViewHyper = weakReferenceEditViewHyper.get();
        if (editViewHyper == null) {
            Utils.DebugLog("XoneUI.log", TAG + " error, no EditViewHyper found");
            return null;
        } else if (editViewHyper.isDestroyedCompat()) {
            Utils.DebugLog("XoneUI.log", TAG + " error, EditViewHyper is destroyed");
            return null;
        }

        return editViewHyper;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        Thread.currentThread().setName(TAG);

        final EditViewHyper editViewHyper = getEditViewHyper();
        // Returned rather than thrown so onPostExecute logs it, since there is no activity to
        // report to.
        if (editViewHyper == null)
            return new IllegalStateException(TAG + " error, no EditViewHyper found");

        try {
            final IXoneCollection xoneData = editViewHyper.getDataCollection();
            if (xoneData == null)
                throw new NullPointerException(TAG + " error, no data collection found");
            // The handler is checked up front even though this method does not use it.
            if (editViewHyper.getHandler() == null)
                throw new NullPointerException(TAG + " error, no handler found");

            final XoneViewLayoutV2 xoneLayout = xoneData.getViewLayout();

            if (xoneLayout != null) {
                if (!editViewHyper.isFixedOrientationEditView())
                    xoneLayout.rebuild();

                // The activity receives the result of clone(1), not the collection's own layout
                // object.
                XoneViewLayoutV2 xoneLayoutV2 = xoneLayout.clone(1);
                editViewHyper.setXoneViewLayout(xoneLayoutV2);
                xoneLayoutV2.setHost(editViewHyper.getDataObject());

                return null;
            }

            throw new NullPointerException("View layout data not found for collection " + xoneData.getName());
        } catch (Exception exception) {
            return exception;
        }
    }

    @Override
    protected void onPostExecute(Exception exception) {
        final EditViewHyper editViewHyper = getEditViewHyper();
        if (exception != null && editViewHyper != null)
            editViewHyper.handleError(exception, new FinishEditViewListener(editViewHyper));
        else if (exception != null) {
            Utils.DebugLog("XoneAndroidFramework", "Error in " + TAG + ", exception happened and EditViewHyper is null");
            exception.printStackTrace();
        } else if (editViewHyper != null) {
            editViewHyper.doLoadTabItemsFinish();
        } else
            Utils.DebugLog("XoneAndroidFramework", "Error in " + TAG + ", EditViewHyper is null");
    }

    /**
     * executeOnExecutor exists only from Honeycomb on; earlier versions fall back to execute().
     */
    public void run() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            executeOnExecutor(XOneExecutor.getCreateTabsExecutor());
        else
            execute();
    }
}
