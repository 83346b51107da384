package com.pelvera.android.framework.asynctasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;

import xone.utils.StringUtils;

/**
 * After a failed login through the login collection: runs its "login-fail" node, if any, on the
 * login object, then shows the error. mainEntry is in its login process (set by the caller), so
 * the error dialog's OK starts the login again.
 */
public class LoginFailAsyncTask extends AsyncTask<Void, Void, Exception> {

    private final WeakReference<mainEntry> weakReferenceMainEntry;
    private final IXoneCollection loginCollection;
    private final int nObjectIndex;
    private final String sErrorMessage;
    private String sDescription;

    public LoginFailAsyncTask(mainEntry activity, IXoneCollection loginCollection, int nObjectIndex, String sErrorMessage) {
        this.weakReferenceMainEntry = new WeakReference<>(activity);
        this.loginCollection = loginCollection;
        this.nObjectIndex = nObjectIndex;
        this.sErrorMessage = sErrorMessage;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        try {
            IXoneObject loginObject = loginCollection.get(nObjectIndex);
            if (loginObject == null)
                return null;
            sDescription = StringUtils.SafeToString(loginObject.getVariables("##LOGIN_ERRORDESCRIPTION##"));
            if (loginObject.GetNode("login-fail") != null)
                loginObject.ExecuteNode("login-fail");
            return null;
        } catch (Exception e) {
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
        activity.HandleErrors(-1, activity.getString(R.string.usererror_title),
                TextUtils.isEmpty(sDescription) ? sErrorMessage : sDescription);
    }
}
