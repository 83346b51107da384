/*
 * Runs the login object's "login-ok" node on a background thread, then continues on the UI thread.
 * A failure in either step is passed to the activity's handleError instead of being thrown. When
 * the node succeeds, the task marks the login as finished and opens the entry point or the app
 * wizard.
 */
package com.pelvera.android.framework.asynctasks;

import android.os.AsyncTask;

import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;

/**
 * After a login through the login collection: runs its "login-ok" node on the login object, then
 * marks the login finished and shows the entry point or the menu.
 */
public class LoginOkAsyncTask extends AsyncTask<Void, Void, Exception> {

    /**
     * Held weakly so the task does not keep a closed mainEntry alive; onPostExecute drops the
     * result when the activity is gone or destroyed.
     */
    private final WeakReference<mainEntry> weakReferenceMainEntry;
    private final IXoneCollection loginCollection;
    private final int nObjectIndex;

    public LoginOkAsyncTask(mainEntry activity, IXoneCollection loginCollection, int nObjectIndex) {
        this.weakReferenceMainEntry = new WeakReference<>(activity);
        this.loginCollection = loginCollection;
        this.nObjectIndex = nObjectIndex;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        try {
            IXoneObject loginObject = loginCollection.get(nObjectIndex);
            // A null object at that index skips the node but still counts as success.
            if (loginObject != null)
                loginObject.ExecuteNode("login-ok");
            return null;
        } catch (Exception e) {
            // Returned rather than thrown, so onPostExecute can report it on the UI thread.
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception result) {
        mainEntry activity = weakReferenceMainEntry.get();
        if (activity == null || activity.isDestroyedCompat())
            return;
        if (result != null) {
            activity.handleError(result);
            return;
        }
        try {
            // Set before the menu is built, so it stays true even if the calls below throw.
            xoneApp.get().bLoginFinished = true;
            // A true result opens the entry point; a false one opens the app wizard.
            if (activity.doInitMainMenu())
                activity.doShowEntryPoint();
            else
                activity.doShowAppWizard();
        } catch (Exception e) {
            activity.handleError(e);
        }
    }
}
