package com.pelvera.android.framework.asynctasks;

import android.os.Bundle;
import android.text.TextUtils;

import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * Loads the app without LoadAppActivity, when mainEntry was started by a push notification click
 * (executeOnRecovery) or by a message to the app (executeOnMessage) while the app was not loaded.
 * As the receivers do when the app is alive, the last user is logged on without interaction
 * (as FrameworkSmsDecoder does) and the forwarded bundle goes to the company's node
 * "onpushnotificationclick" or "onmessage"; then the menu or the entry point is shown. Without a
 * last user, or when that logon fails, the normal login follows.
 */
public class SilentLoadAppAsyncTask extends LoadAppAsyncTask {

    private static final String TAG = "SilentLoadAppAsyncTask";

    private final boolean bExecuteOnRecovery;
    private final boolean bExecuteOnMessage;
    private final Bundle intentBundle;
    private boolean bLoggedOn;

    public SilentLoadAppAsyncTask(boolean bExecuteOnRecovery, boolean bExecuteOnMessage, Bundle intentBundle) {
        this.bExecuteOnRecovery = bExecuteOnRecovery;
        this.bExecuteOnMessage = bExecuteOnMessage;
        this.intentBundle = intentBundle;
    }

    @Override
    protected Throwable doInBackground(Void... params) {
        Thread.currentThread().setName(TAG);
        try {
            NormalLoadAppAsyncTask.loadApp(this);
            getApp().bLoadAppFinished = true;

            IXoneApp appData = getAppData();
            String sUser = Utils.getLastAppExecutedField(getApp(), getApp().getAppName() + "##user", null);
            IXoneObject company = TextUtils.isEmpty(sUser) ? null : appData.LogonUser(sUser, "", "", true);
            if (company == null)
                return null;

            bLoggedOn = true;
            getApp().bLoginFinished = true;
            String sNode = bExecuteOnRecovery ? "onpushnotificationclick" : (bExecuteOnMessage ? "onmessage" : null);
            IXoneObject currentCompany = appData.getCurrentCompany();
            if (sNode != null && currentCompany != null && currentCompany.GetNode(sNode) != null)
                currentCompany.ExecuteNode(sNode, new Object[] { new ScriptBundleWrapper(intentBundle == null ? new Bundle() : intentBundle) });
            return null;
        } catch (Throwable t) {
            return t;
        }
    }

    @Override
    protected void onPostExecute(Throwable result) {
        mainEntry main = getApp().getMainEntry();
        if (main == null) {
            if (result != null)
                result.printStackTrace();
            return;
        }
        if (result != null) {
            main.handleError(result);
            return;
        }
        try {
            if (!bLoggedOn)
                main.doLoginProcess();
            else if (main.doInitMainMenu())
                main.doShowEntryPoint();
            else
                main.doShowAppWizard();
        } catch (Exception e) {
            main.handleError(e);
        }
    }
}
