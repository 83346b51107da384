/*
 * Runs a named collection action on a background thread, then on the UI thread either reports its
 * failure or refreshes the calling screen. The constructor reduces the node name to the bare
 * action name. doInBackground runs the action, passes any object it leaves on the app's value
 * stack to the activity for editing, and records whether a refresh is wanted. onPostExecute reads
 * the bExit and bRefresh flags set during the run, so handleErrors must run before it. The
 * activity is held weakly and is checked again through getActivity before each use.
 */
package com.pelvera.ui.controls;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.utils.MacroTools;

import java.lang.ref.WeakReference;
import java.util.HashSet;

import xone.utils.StringUtils;

public class EditExecuteCollActionAsyncTask extends AsyncTask<Void, Void, Exception>{

	private static final String TAG = "EditExecuteCollActionAsyncTask";

	private final Handler handler;

	private final IXoneAndroidApp app;

	private final IXoneCollection dataCollection;

	private final String sNodeName;
	private final String sOnlyNodeName;

	private final Object[] params;

    /**
     * Defaults to true and is replaced by the node's "refresh" attribute when that node exists.
     */
    private boolean bRefresh;

	/**
	 * Set by handleErrors when an error description carried an exit or login marker; it stops
	 * onPostExecute from refreshing.
	 */
	private boolean bExit;

	/**
	 * Weak so that a finished activity can be collected while the task is still running.
	 */
	private final WeakReference<IXoneActivity> weakReferenceBaseActivity;

	public EditExecuteCollActionAsyncTask(
			IXoneAndroidApp app,
			IXoneActivity xoneActivity,
			IXoneCollection dataCollection,
			Handler handler,
			String sNodeName,
			Object ... params
			) {
		this.weakReferenceBaseActivity = new WeakReference<IXoneActivity>(xoneActivity);	
		this.dataCollection = dataCollection;
		this.app = app;
		this.handler = handler;
		this.sNodeName = sNodeName;
		this.params = params;
		// Example: "executenode(save)" yields "save"; a name without that wrapper is kept whole.
		this.sOnlyNodeName = getNodeName(sNodeName);
		bRefresh = true;
    }

	@Override
	protected Exception doInBackground(Void... arg0) {

        if (TextUtils.isEmpty(sOnlyNodeName)) {
            Thread.currentThread().setName(TAG);
        } else {
            Thread.currentThread().setName(TAG + "::" + sOnlyNodeName);
        }
		
		// These early null returns count as success, so onPostExecute still goes on to refresh.
		if(app == null)
			return null;
		
		IXoneApp appData = app.appData();
		if(appData == null)
			return null;		

		if(dataCollection == null)
			return null;

        if (!TextUtils.isEmpty(sOnlyNodeName)) {
            IXmlNode node = dataCollection.GetNode(sOnlyNodeName);
            if (node != null) {
                // A missing or empty attribute keeps the default of true.
                bRefresh = StringUtils.ParseBoolValue(node.getAttrValue("refresh"), true);
            }
        }

        if (TextUtils.isEmpty(sOnlyNodeName))
            return (null);

            try {
		    	if (params != null)
			    	dataCollection.ExecuteCollAction(sOnlyNodeName, null, params);
		    	else
			    	dataCollection.ExecuteCollAction(sOnlyNodeName, null);
				    // The action's return value is taken from the app's value stack; only an
				    // object result opens an editor.
				    Object oRetVal = appData.PopValue();
				    if(oRetVal instanceof IXoneObject) {

						IXoneActivity xoneActivity =  getActivity();
						if(xoneActivity != null) {
                            IXoneObject data = (IXoneObject) oRetVal;

						    xoneActivity.editCustomObject(data);
                        }
					}
                    else {
					    // With no object result, a pending app error is handled here so that bExit
					    // is set before onPostExecute runs.
					    if(appData.getError() != null) {
						    handleErrors(null);
					    }
                    }
            } catch (Exception e) {
                // Returned rather than thrown so that onPostExecute can report it on the UI
                // thread.
                return (e);
            }

        return (null);
    }

	@Override
	protected void onPostExecute(Exception result) {

		if (result != null) {

			if(checkAppDataErrorExist()) {

				IXoneError error =  app.appData().getError();
				// An error numbered -666 goes unreported unless the full node name is
				// "selecteditem"; this compares sNodeName, not the reduced name.
				if(error != null && error.getNumber() == -666 && !sNodeName.equals("selecteditem")) {
					return;
				}
			}
			
			handleErrors(result);
		
		} else {

			// No refresh after an exit marker, because the activity is being finished.
			if (!bExit) {
				if (bRefresh)
					refreshParentView();
			}
		}
	}

	private IXoneActivity getActivity(){

        IXoneActivity xoneActivity = weakReferenceBaseActivity.get();
        if(xoneActivity == null) {
            return null;
        }

		// A destroyed activity is treated the same as a collected one.
		if(xoneActivity.isDestroyedCompat())
			return null;

		return xoneActivity;
	}


	private static String getNodeName(String sNodeName) {

        // The search ignores case, but the parentheses are located in the original string, whose
        // indexes are the same. Trace: "ExecuteNode(a(b))" gives i = 0, i1 = 11, i2 = 16 and the
        // result "a(b)", because the last closing parenthesis is used.
        int i = sNodeName.toLowerCase().indexOf("executenode");
        if (i >= 0) {
            int i1 = sNodeName.indexOf("(", i);
            int i2 = sNodeName.lastIndexOf(")");

            // i1 > 10 requires the parenthesis to follow the 11-character keyword when it starts
            // the name; empty brackets fall through and the whole input is returned.
            if ((i1 > 10) && (i1 < i2)) {
                String sName = sNodeName.substring(i1 + 1, i2);
                if (!StringUtils.IsEmptyString(sName))
                    return (sName);
            }
        }

        return (sNodeName);
    }

	private void refreshParentView() {

		IXoneActivity xoneActivity = getActivity();
		if(xoneActivity == null)
			return;

        if (!TextUtils.isEmpty(sOnlyNodeName)) {
            IXmlNode node = dataCollection.GetNode(sOnlyNodeName);
            if (node != null) {
                String sRefreshProp = node.getAttrValue("refresh-prop");
                // "refresh-prop" lists the fields to redraw; Refresh is called only for a
                // non-empty set whose first entry is not numeric.
                HashSet<String> hSetRet = Utils.getRefreshFields(sRefreshProp, false);
                if (hSetRet != null) {
                    if (hSetRet.size() > 0) {
                        // A numeric first entry means no field refresh is done here
                        try {
                            Integer.parseInt(hSetRet.iterator().next());
                        } catch (NumberFormatException nfe) {
                            xoneActivity.Refresh(true, hSetRet);
                        }
                    }
                }
            }
        }
		
		// The view refresh message is sent whether or not fields were refreshed above.
		Message message = handler.obtainMessage(Utils.REFRESH_VIEW);
        message.what = Utils.REFRESH_VIEW;
        message.arg2 = 14;
        handler.sendMessage(message);
	}
	
	private boolean checkAppDataErrorExist(){

		if(app == null)
			return false;
		
		IXoneApp appData = app.appData();
		if(appData == null)
			return false;
		
		return appData.getError() != null;
	}
	
	private void handleErrors(Throwable t){

		// With no live activity the exception is only logged, and the app error is left as it is.
		IXoneActivity xoneActivity =  getActivity();
		if(xoneActivity == null) {
            if (t != null) {
                t.printStackTrace();
            }
			return;
        }

		if(app == null)
			return;
		
		IXoneApp appData = app.appData();
		if(appData == null)
			return;

		IXoneError oError = appData.getError();
		if(oError == null) {
			// When there is no error description, the exception itself is shown.
			ErrorsJobs.ErrorMessage(handler,"", t, appData);
			return;
		}

		String sMessage = oError.getDescription();
		if(StringUtils.IsEmptyString(sMessage)) {
			ErrorsJobs.ErrorMessage(handler,"", t, appData);
			return;
		}		

		// Markers in the description decide the outcome; each marker branch sets bExit, which
		// onPostExecute reads to skip the refresh.
		if (sMessage.contains("##EXIT##")
				|| sMessage.contains("##END##")) {
			bExit = true;
			xoneActivity.finishEditViewActivity(xoneActivity.getResultCode());
		} else if (sMessage.contains("##EXITAPP##")) {
			bExit = true;
			// Flags the whole app to exit before closing this screen.
			app.setExitApp(true);
			xoneActivity.finishEditViewActivity(14);
		} else if (sMessage.contains("##LOGIN_START##")) {
			bExit = true;
            MacroTools.handleLoginStartMacro(dataCollection,
                    sMessage,
                    xoneActivity);
		} else {
			bExit = false;
			// Shows the app error's description; ErrorsJobs reads and clears the error itself.
			ErrorsJobs.ErrorMessage(handler, "", null, app.appData());
		}

		// Clears the error so it is not reported again; this is reached only when a description
		// was present.
		oError.Clear();
	}
}
