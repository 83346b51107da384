/*
 * Runs a script against a data object on a background thread, passing the bundle's values as
 * arguments. The task registers itself with the app data as a running thread before starting and
 * unregisters in dispose, which runs after the result is delivered. A thrown exception is returned
 * instead of propagated, then handed to the last edit view on the UI thread or printed. Only the
 * application context is held, weakly, and it must implement IXoneAndroidApp for the cast in
 * getApp.
 */
package com.pelvera.android.tensorflowlite;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;

public class ExecuteScriptActionAsyncTask extends AsyncTask<Void, Void, Exception> implements IDisposable {
  private final WeakReference<Context> weakReferenceContext;
  private final IXoneObject dataObject;
  private final String sScriptText;
  protected final Object[] params;

  private Context getContext() {
    final Context context = weakReferenceContext.get();
    return context == null ? null : context.getApplicationContext();
  }

  private IXoneApp getAppData() {
    final IXoneAndroidApp app = getApp();
    return app == null ? null : app.appData();
  }

  private IXoneAndroidApp getApp() {
    return ((IXoneAndroidApp) getContext());
  }

  private IXoneActivity getLastEditView() {
    final IXoneAndroidApp app = getApp();
    return app == null ? null : (IXoneActivity) app.getLastEditView();
  }
  public ExecuteScriptActionAsyncTask(final Context context, final IXoneObject dataObject, final String sText,
                                      final Bundle bundle) {
    weakReferenceContext = new WeakReference<>(context.getApplicationContext());
    this.dataObject = dataObject;
    this.sScriptText = sText;
    // Arguments follow the bundle's key-set order, each read with getString.
    params = new Object[bundle.size()];
    int nIndex = 0;
    for (String sKey : bundle.keySet()) {
      params[nIndex++] = bundle.getString(sKey);
    }
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();

    final IXoneApp appData = getAppData();
    if (appData != null)
      appData.addToRunningThreads(this);
  }

  @Override
  protected Exception doInBackground(Void... params) {
    // With no app data or no data object the task skips the script and reports success.
    if (getAppData() == null)
      return null;

    IXoneObject data = dataObject;
    if (data == null)
      return null;

    try {
      executeScript();
      final IXoneObject resultObject = (IXoneObject) data.getOwnerApp().PopValue();
      return null;
    } catch (Exception e) {
      return e;
    }
  }

  @Override
  protected void onPostExecute(Exception e) {
    // A null result means success, so only failures are routed.
    if (e != null) {
      final IXoneActivity antecessor = getLastEditView();
      if (antecessor != null)
        antecessor.handleError(e);
      else
        e.printStackTrace();
    }
    // Called on both success and failure, undoing the registration made in onPreExecute.
    dispose();
  }

  @Override
  public boolean dispose() {

    // Unregistering must come before the context reference is cleared, since getAppData reaches
    // the app through that reference.
    final IXoneApp appData = getAppData();
    if (appData != null)
      appData.removeFromRunningThreads(this);

    if (weakReferenceContext != null)
      weakReferenceContext.clear();

    return true;
  }

  protected void executeScript() throws Exception {
    // A null or empty script is a no-op and counts as success.
    if (TextUtils.isEmpty(sScriptText))
      return;

    dataObject.DoRunScriptFunction("javascript", "Anonymous function", sScriptText, params);
  }
}
