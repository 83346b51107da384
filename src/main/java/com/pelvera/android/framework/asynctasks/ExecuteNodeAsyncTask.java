/*
 * Runs a named script node of a data object on a background thread and registers the task in the
 * application's running-thread list until dispose removes it. The constructor strips an
 * executenode(...) wrapper from the call text, looks up the node, shows its loading dialogs and
 * reads its refresh attributes. doInBackground applies the nSave bit flags around the node run,
 * opens any object the script leaves on the app stack, passes app errors through marker checks,
 * and queues a view refresh on the handler. onPostExecute and onCancelled both run
 * doFinishingTouch, which refreshes listed fields, hides the dialogs, re-enables the button and
 * disposes the task. The bExit flag, set by quit flags and error handling, stops the handler
 * refresh.
 */
package com.pelvera.android.framework.asynctasks;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Button;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.callbacks.OnBeforeEditCallback;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.data.LoadingDialogStatus;
import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.utils.MacroTools;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import xone.runtime.core.XoneApplication;
import xone.utils.StringUtils;

/**
 * Ejecuta un nodo de script multihilo
 *
 */
public class ExecuteNodeAsyncTask extends AsyncTask<Void, Void, Exception> implements IDisposable {
    private final static String TAG = "ExecuteNodeAsyncTask";

    /**
     * Held weakly so a running task does not keep the activity alive; getActivity can return null,
     * and every use checks for it.
     */
    private final WeakReference<IXoneActivity> activityWeakReference;
    private IXoneObject dataObject;
    private Handler handler;
    /**
     * Call text with any executenode wrapper removed, e.g. "calc(1,2)"; sNodeName below keeps only
     * the part before the first '(', e.g. "calc".
     */
    private String sNodeWithParams;
    private String sNodeName;
    private LoadingDialogStatus loadingDialogStatus;
    private Object[] params;
    /**
     * Comes from the node's "refresh" attribute, defaulting to true; together with bExit it
     * decides whether doInBackground queues a refresh message.
     */
    private boolean bRefresh;
    private HashSet<String> sRefreshFields;
    /**
     * Set whenever a quit flag or a handled error marker ends the activity; while true no refresh
     * message is sent.
     */
    private boolean bExit;
    /**
     * Bit mask of the EXECUTENODE_* constants, tested with bitwise AND; for example 33 (1 | 32)
     * saves the object and then leaves the edit view without running the node.
     */
    private int nSave;
    private boolean bCustomRefresh;
    private boolean bIsUiEvent;
    private static final int EXECUTENODE_SAVE_BEFORE = 1;
    private static final int EXECUTENODE_SAVE_AFTER = 2;
    private static final int EXECUTENODE_QUIT_BEFORE = 8;
    private static final int EXECUTENODE_QUIT_AFTER = 16;
    private static final int EXECUTENODE_QUIT_EDITVIEW_BEFORE = 32;
    private static final int EXECUTENODE_QUIT_EDITVIEW_AFTER = 64;

    /**
     * May be null; it is only called from onPostExecute, never from onCancelled.
     */
    private final OnFinishedCallback onFinishedCallback;

    /**
     * Set only by the Button constructor; the button is made clickable again in doFinishingTouch.
     */
    private WeakReference<Button> buttonWeakReference;

    /**
     * Constructor
     */
    public ExecuteNodeAsyncTask(IXoneActivity parentActivity, IXoneObject dataObject, Handler handler, String nodeCall) {
        // Like the other short constructors, delegates to the full one with nSave 0 and no custom
        // refresh.
        this(parentActivity, dataObject, handler, nodeCall, 0, false,

                null, null);
    }

    /**
     * Constructor
     */
    public ExecuteNodeAsyncTask(IXoneActivity parentActivity, IXoneObject dataObject, Handler handler, String nodeCall,
                                Button button) {
        this(parentActivity, dataObject, handler, nodeCall, 0, false,

                null, null);
        // Assigned after delegation because the full constructor does not take a button.
        this.buttonWeakReference = new WeakReference<>(button);
    }

    public ExecuteNodeAsyncTask(IXoneActivity parentActivity, IXoneObject dataObject, Handler handler, String nodeCall,
                                Object[] params) {
        this(parentActivity, dataObject, handler, nodeCall, 0, false,

                params, null);
    }

    public ExecuteNodeAsyncTask(IXoneActivity parentActivity, IXoneObject dataObject, Handler handler, String nodeCall,
                                boolean bIsUiEvent) {
        this(parentActivity, dataObject, handler, nodeCall, 0, false,

                null, null);
        // Must come after delegation, because the full constructor resets bIsUiEvent to false.
        this.bIsUiEvent = bIsUiEvent;
    }

    public ExecuteNodeAsyncTask(IXoneActivity parentActivity, IXoneObject dataObject, Handler handler, String nodeCall,
                                boolean bIsUiEvent, Object[] params) {
        this(parentActivity, dataObject, handler, nodeCall, 0, false,

                params, null);
        this.bIsUiEvent = bIsUiEvent;
    }

    public ExecuteNodeAsyncTask(IXoneActivity parentActivity, IXoneObject dataObject, Handler handler, String nodeCall,
                                int nSave, Object[] params) {
        this(parentActivity, dataObject, handler, nodeCall, nSave, false, params, null);
    }

    public ExecuteNodeAsyncTask(IXoneActivity parentActivity, IXoneObject dataObject, Handler handler, String nodeCall,
                                int nSave, boolean bCustomRefresh, Object[] params) {
        this(parentActivity, dataObject, handler, nodeCall, nSave, bCustomRefresh, params, null);
    }

    /**
     * Does all validation and reads the node's attributes, so it throws IllegalArgumentException
     * for an empty call or node name and NullPointerException when the data object has no node
     * with that name. The loading dialogs are shown here, before execute is called.
     */
    public ExecuteNodeAsyncTask(IXoneActivity parentActivity, IXoneObject dataObject, Handler handler, String nodeCall,
                                int nSave, boolean bCustomRefresh, Object[] params, OnFinishedCallback callback) {
        this.activityWeakReference = new WeakReference<>(parentActivity);
        this.dataObject = dataObject;
        this.handler = handler;
        // For example "ExecuteNode(calc(1))" becomes "calc(1)"; text without the prefix is only
        // trimmed.
        this.sNodeWithParams = removeExecuteNode(nodeCall);
        this.bExit = false;
        this.nSave = nSave;
        this.bCustomRefresh = bCustomRefresh;
        this.bIsUiEvent = false;
        this.params = getParams(params);
        this.onFinishedCallback = callback;
        if (TextUtils.isEmpty(this.sNodeWithParams)) {
            throw new IllegalArgumentException("ExecuteNode error, method not found");
        }
        sNodeName = getOnlyNodeName(sNodeWithParams);

        if (TextUtils.isEmpty(sNodeName)) {
            throw new IllegalArgumentException("ExecuteNode error, node name not found");
        }
        IXmlNode node = dataObject.GetNode(sNodeName);
        if (node == null) {
            throw new NullPointerException("ExecuteNode error, node " + sNodeName + " not found");
        }

        this.loadingDialogStatus = new LoadingDialogStatus(node);
        parentActivity.showScriptDialogs(this.loadingDialogStatus);

        // refresh-children is passed to the activity only when refresh-prop lists at least one
        // field.
        bRefresh = StringUtils.ParseBoolValue(node.getAttrValue("refresh"), true);
        boolean bRefreshChildren = StringUtils.ParseBoolValue(node.getAttrValue("refresh-children"), false);
        // The resulting set, possibly null, is read later by refreshParentActivity.
        sRefreshFields = Utils.getRefreshFields(node.getAttrValue("refresh-prop"), false);
        if (sRefreshFields != null && sRefreshFields.size() > 0) {
            parentActivity.setRefreshChildren(bRefreshChildren);
        }
    }

    /**
     * Copies the argument array so the background run works on its own snapshot: each List element
     * is copied into a new Vector, so later additions or removals in the caller's list do not
     * reach the script. The copy is shallow, so the list elements themselves are shared. A null
     * array stays null, which makes doInBackground take the path that passes the whole call text.
     */
    private Object[] getParams(Object[] params) {

        if (params == null) {
            return null;
        }

        List<Object> lst = new ArrayList<>();

        for (Object param : params) {
            if (param instanceof List) {
                List refParams = (List) param;
                // Clonar la lista
                Vector vecParams = new Vector(refParams);
                lst.add(vecParams);
            } else {
                lst.add(param);
            }
        }

        return lst.toArray();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Registers the task with the application so it can be tracked while it runs; dispose
        // removes it again.
        final XoneApplication app = (XoneApplication) xoneApp.getAppData();
        if (app != null) {
            app.addToRunningThreads(this);
        }
    }

    @Override
    protected Exception doInBackground(Void... params) {

        // Names the worker thread after the node, e.g. "ExecuteNodeAsyncTask::calc", to help
        // debugging.
        if (!TextUtils.isEmpty(this.sNodeName)) {
            Thread.currentThread().setName(TAG + "::" + this.sNodeName);
        } else {
            Thread.currentThread().setName(TAG);
        }

        // dataObject is null once dispose has run, so a disposed task does nothing and reports
        // success.
        if (xoneApp.getAppData() == null || dataObject == null) {
            return null;
        }

        // The steps run in a fixed order: save before, quit before, run the node, pushed object,
        // app error, save after, quit after, refresh. An early return skips all later steps but
        // still passes through finally.
        try {
            // Guardar el objeto original antes si está definido en NSAVE
            if ((nSave & EXECUTENODE_SAVE_BEFORE) > 0) {
                saveObject();
            }

            // Salir del activity original antes si está definido en NSAVE
            if ((nSave & EXECUTENODE_QUIT_EDITVIEW_BEFORE) > 0) {
                this.bExit = true;
                IXoneActivity parentActivity = getActivity();
                if (parentActivity != null) {
                    parentActivity.finishEditViewActivity(parentActivity.getResultCode());
                }
                return null;
            }

            // En este punto si está definido quitar antes, no ejecutar
            // el nodo
            if ((nSave & EXECUTENODE_QUIT_BEFORE) > 0) {
                return null;
            }

            if (TextUtils.isEmpty(this.sNodeWithParams)) {
                return null;
            }

            IXoneApp appData = xoneApp.getAppData();
            if (appData != null) {
                // The busy flag is reset in finally, so it is cleared on every exit from the try
                // block, including exceptions.
                appData.setisbusy(true);
            }

            // There are three ways to run the node: with params, the node is looked up by name and
            // given the copied array; without params, the whole call text is passed so ExecuteNode
            // receives its inline arguments; for a UI event, the ui/events/event entry whose name
            // matches the call text is used, and getUiEvent may return null.
            if (!this.bIsUiEvent) {
                if (this.params != null) {
                    IXmlNode node = this.dataObject.GetNode(this.sNodeName);
                    this.dataObject.ExecuteNode(node, this.params);
                } else {
                    this.dataObject.ExecuteNode(this.sNodeWithParams);
                }
            } else {
                IXmlNode uiEvent = getUiEvent(sNodeWithParams);
                this.dataObject.ExecuteNode(uiEvent, this.params);
            }

            // If the script pushed an IXoneObject on the owner app's stack, it is popped and
            // opened for editing. With pushExit it is opened with mode 1, the flag is reset and
            // the current edit view closes. Returning here skips error handling, save-after and
            // refresh.
            if (this.dataObject.getOwnerApp().checkStackValueClass(IXoneObject.class)) {
                IXoneObject newObject = (IXoneObject) this.dataObject.getOwnerApp().PopValue();

                if (newObject != null) {
                    IXoneActivity parentActivity = getActivity();
                    if (parentActivity != null) {

                        if (this.dataObject.getOwnerApp().getPushExit()) {
                            parentActivity.editCustomObject(newObject, 1);
                            this.dataObject.getOwnerApp().setPushExit(false);
                            parentActivity.finishEditViewActivity(parentActivity.getResultCode());
                        } else {
                            parentActivity.editCustomObject(newObject);
                        }
                    }
                    return null;
                }
            }

            // Gestionar el error de la aplicación si lo hay
            IXoneApp ownerApp = this.dataObject.getOwnerApp();
            if (ownerApp.ContainsError()) {
                IXoneError err = ownerApp.getError();
                if (err != null) {
                    String message = err.getDescription();
                    this.handleAppDataError(message, err, null);
                }
            }

            // Guardar el objeto original después si está definido en NSAVE
            if ((this.nSave & EXECUTENODE_SAVE_AFTER) > 0) {
                this.saveObject();
            }

            // Salir del activity original después si está definido en NSAVE
            if ((this.nSave & EXECUTENODE_QUIT_EDITVIEW_AFTER) > 0) {
                this.bExit = true;
                IXoneActivity parentActivity = getActivity();
                if (parentActivity != null) {
                    parentActivity.finishEditViewActivity(parentActivity.getResultCode());
                }
                return null;
            }

            // En este punto si está definido quitar despues, no refrescar el
            // grid
            if ((this.nSave & EXECUTENODE_QUIT_AFTER) > 0) {
                return null;
            }

            // The hasMessages check keeps repeated runs from queuing duplicate refreshes; custom
            // refresh sends REFRESH_VIEW_CUSTOM instead of REFRESH_VIEW, and both use arg2 = 2.
            if (!this.bExit && this.bRefresh) {
                // Si el handler ya tiene el mensaje de refresco encolado, no volverlo a encolar
                if (this.bCustomRefresh) {
                    if (!this.handler.hasMessages(Utils.REFRESH_VIEW_CUSTOM)) {
                        Message msg = handler.obtainMessage(Utils.REFRESH_VIEW_CUSTOM);
                        msg.what = Utils.REFRESH_VIEW_CUSTOM;
                        msg.arg2 = 2;
                        this.handler.sendMessage(msg);
                    }
                } else {
                    if (!this.handler.hasMessages(Utils.REFRESH_VIEW)) {
                        Message msg = handler.obtainMessage(Utils.REFRESH_VIEW);
                        msg.what = Utils.REFRESH_VIEW;
                        msg.arg2 = 2;
                        this.handler.sendMessage(msg);
                    }
                }
            }

        } catch (InterruptedException e) {
            // Manejar interrupción quando la aplicación se mata o cerra
            // activity
            Utils.DebugLog("XoneAndroidFramework", "ExecuteNodeAsyncTask interrupted before completion. " +
                    "The app was probably killed or closed normally.");
            // Returning null makes onPostExecute report success to the callback.
            return null;
        } catch (Exception e) {
            // When the app error number is -666, bRefresh is cleared unless the call text is
            // exactly "selecteditem". The exception is then handled and returned, so onPostExecute
            // calls onFailure.
            IXoneError appError = SafeGetAppDataError();
            // No refrescar si el error es -666, salvo en selecteditem
            if (appError != null && appError.getNumber() == -666 && !sNodeWithParams.equals("selecteditem")) {
                bRefresh = false;
            }

            this.handleError(e);
            return e;
        } finally {
            // Clears the busy flag set before the node ran; on early exits before that point it
            // clears a flag this task never set.
            IXoneApp appData = xoneApp.getAppData();
            if (appData != null) {
                appData.setisbusy(false);
            }
        }
        return null;
    }

    /**
     * Returns the app's current error, or null when there is no app data or no error is recorded.
     */
    private IXoneError SafeGetAppDataError() {
        IXoneApp oApp = xoneApp.getAppData();
        if (oApp == null) {
            return null;
        }
        if (!oApp.ContainsError()) {
            return null;
        } else {
            return oApp.getError();
        }
    }

    /**
     * Runs on the UI thread. Cleanup happens before the callback. A null result, including every
     * early return in doInBackground, counts as success.
     */
    @Override
    protected void onPostExecute(Exception ex) {
        doFinishingTouch();
        if (onFinishedCallback != null) {
            if (ex == null) {
                onFinishedCallback.onSuccess();
            } else {
                onFinishedCallback.onFailure(ex);
            }
        }
    }

    /**
     * Cleans up the same way as onPostExecute but does not notify onFinishedCallback.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        doFinishingTouch();
    }

    /**
     * refreshParentActivity must run before dispose, which nulls fields; the activity is cast to
     * XoneBaseActivity to reach hideScriptDialogs.
     */
    private void doFinishingTouch() {
        // Callback que trata el hilo una vez finalizado su cometido
        refreshParentActivity();
        final XoneBaseActivity parentActivity = (XoneBaseActivity) this.getActivity();
        if (parentActivity != null) {
            parentActivity.hideScriptDialogs(loadingDialogStatus);
        }
        Button button = getButton();
        if (button != null) {
            button.setClickable(true);
        }
        this.dispose();

    }

    private Button getButton() {
        return this.buttonWeakReference != null ? this.buttonWeakReference.get() : null;
    }

    /**
     * Refrescar el activity original
     */
    private void refreshParentActivity() {

        // Refreshes only the fields named in refresh-prop; a null or empty set does nothing here,
        // and the full-view refresh goes through the handler message instead.
        IXoneActivity parentActivity = getActivity();
        if (parentActivity == null) {
            return;
        }

        if (sRefreshFields != null) {
            if (sRefreshFields.size() == 0) {
                return;
            }
            parentActivity.Refresh(true, sRefreshFields);
        }
    }

    /**
     * Case-insensitive: after the "executenode" prefix it keeps the text between the first '(' and
     * the last ')', so nested calls survive: "ExecuteNode(calc(f(1)))" gives "calc(f(1))". Without
     * parentheses the remainder after the prefix is returned; input without the prefix comes back
     * trimmed.
     */
    private static String removeExecuteNode(String nodeCall) {
        String s = nodeCall.trim();

        if (s.toLowerCase().startsWith("executenode")) {
            s = s.substring("executenode".length());
            int nStart = s.toLowerCase().indexOf('(');
            if (nStart != -1) {
                int nEnd = s.toLowerCase().lastIndexOf(')');
                if (nEnd != -1) {
                    s = s.substring(nStart + 1, nEnd);
                }
            }
        }
        return s;
    }

    /**
     * "calc(1,2)" gives "calc"; nStart > 0 means text that starts with '(' or has no '(' is
     * returned trimmed and otherwise unchanged.
     */
    private static String getOnlyNodeName(String nodeCall) {
        String s = nodeCall.trim();
        int nStart = s.indexOf('(');
        if (nStart > 0) {
            s = s.substring(0, nStart);
        }
        return s;
    }

    /**
     * Guardar el objeto que se esta editando
     *
     * @throws Exception
     */
    private void saveObject() throws Exception {
        // Saves the object and then sets its NEW variable to 0; skipped when app data is gone.
        if (xoneApp.getAppData() == null) {
            return;
        }

        this.dataObject.Save();
        this.dataObject.setVariables("NEW", 0);

    }

    /**
     * Looks for ui > events > event with a name attribute equal to the full call text, returning
     * null when any level is missing.
     */
    private IXmlNode getUiEvent(String sNodeWithParams) {
        IXmlNode root = dataObject.GetNode("ui");
        if (root == null) {
            return null;
        }

        IXmlNode events = root.SelectSingleNode("events");
        if (events == null) {
            return null;
        }

        return events.SelectSingleNode("event", "name", sNodeWithParams);
    }

    /**
     * Maneja los errores
     *
     * @param ex
     */
    private void handleError(Exception ex) {
        // With app data gone, the error is dropped without being shown.
        if (xoneApp.getAppData() == null) {
            return;
        }

        IXoneError err = SafeGetAppDataError();

        // A fail-with-message exception uses its own message for the marker checks; other
        // exceptions use the recorded app error's description; anything not handled is shown by
        // the activity.
        if (ex instanceof XoneFailWithMessageException) {
            if (!this.handleAppDataError(ex.getMessage(), err, ex)) {
                activityHandleError(ex);
            }
        } else if (err != null) {
            // Es error de la aplicación
            String message = err.getDescription();

            if (!this.handleAppDataError(message, err, null)) {
                activityHandleError(ex);
            }
        } else {
            activityHandleError(ex);
        }
    }

    /**
     * When the callback is an OnBeforeEditCallback, closing the error dialog also closes the edit
     * view; without an activity only the stack trace is printed.
     */
    private void activityHandleError(Exception ex) {
        IXoneActivity parentActivity = getActivity();
        if (parentActivity != null) {
            if (onFinishedCallback instanceof OnBeforeEditCallback) {
                // Cerrar la ventana al aceptar el error
                parentActivity.handleError(ex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        parentActivity.finishEditViewActivity();
                    }
                });
            } else {
                parentActivity.handleError(ex);
            }
        } else {
            ex.printStackTrace();
        }
    }

    /**
     * Looks for control markers in the message and returns true when it handled the case. The
     * ##EXIT##/##END## and ##EXITAPP## branches can also start replication, set bExit, close
     * screens and clear the error so later ContainsError checks see none.
     */
    private boolean handleAppDataError(String message, IXoneError er, Exception parentEx) {
        if (message == null) {
            message = "";
        }

        final IXoneActivity parentActivity = this.getActivity();
        if (message.contains("##EXIT##") || message.contains("##END##")) {

            if (message.contains("##STARTREPLICA##") && parentActivity != null) {
                parentActivity.startReplicator();
            }
            this.bExit = true;
            if (parentActivity != null) {
                // Request codes 511 and 502 quit the whole application through the main entry; any
                // other code only finishes the edit view with its result code.
                int requestCode = parentActivity.getIntent().getIntExtra("requestCode", -1);
                if (requestCode == 511 || requestCode == 502) {
                    // Salir de la aplicación
                    xoneApp.get().setExitApp(true);
                    IMainEntry mainEntity = xoneApp.get().getMainEntry();
                    if (mainEntity != null) {
                        mainEntity.quitApp();
                    }
                } else {
                    parentActivity.finishEditViewActivity(parentActivity.getResultCode());
                }
            }

            if (er != null) {
                // Borrar el error
                er.Clear();
            }
            return true;
        }

        if (message.contains("##EXITAPP##")) { // Salir de la
            // aplicación

            if (message.contains("##STARTREPLICA##")
                    && parentActivity != null) {
                parentActivity.startReplicator();
            }

            this.bExit = true;
            xoneApp.get().setExitApp(true);
            if (parentActivity != null) {
                // ACTIVITY_RESULT_CODE_EXITAPP tells the calling screen to exit the app as well;
                // setExitApp is set first even with no activity.
                parentActivity.finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_EXITAPP);// senyalar que se salga de la app
            }
            if (er != null) {
                // Borrar el error
                er.Clear();
            }
            return true;
        }

        if (message.contains("##LOGIN_START##")) {
            this.bExit = true;
            // bExit is set before the macro runs, so no refresh follows the login start.
            MacroTools.handleLoginStartMacro(dataObject, message, parentActivity);
            if (er != null) {
                // Borrar el error
                er.Clear();
            }
            return true;
        }

        // Reached only when none of the markers matched.
        if (parentEx instanceof XoneFailWithMessageException) {
            return handleFailWithMessageException(parentActivity, er, parentEx);
        }

        if (er != null) {
            int nError = er.getNumber();
            String sMsg = er.getDescription();

            // These error numbers are wrapped as fail-with-message exceptions and shown; -666 is
            // counted as handled silently, with bExit false so the refresh still runs.
            if (nError == -11888
                    || nError == -11822
                    || nError == -11811
                    || nError == -8100) {
                return handleFailWithMessageException(parentActivity, er, new XoneFailWithMessageException(nError, sMsg));
            } else if (nError == -666) {
                this.bExit = false;
                return true;
            }
        }

        // No gestionado
        this.bExit = false;


        // Unhandled: bExit is reset to false, and handleError shows the exception through the
        // activity.
        return false;
    }

    /**
     * Shows the error through the activity if there is one, clears it, and sets bExit so the view
     * is not refreshed.
     */
    private boolean handleFailWithMessageException(IXoneActivity parentActivity, IXoneError er, Exception parentEx) {
        if (parentActivity != null) {
            parentActivity.handleError(parentEx);
        }

        if (er != null) {
            // Borrar el error
            er.Clear();
        }

        this.bExit = true; // No refrescar...
        return true;
    }

    public IXoneActivity getActivity() {
        return this.activityWeakReference != null ? this.activityWeakReference.get() : null;
    }

    /**
     * Removes the task from the running-thread list and drops its references; after this,
     * doInBackground returns at once. Returns false only if that cleanup threw.
     */
    @Override
    public boolean dispose() {
        try {
            final XoneApplication app = (XoneApplication) xoneApp.getAppData();
            if (app != null) {
                app.removeFromRunningThreads(this);
            }
            this.sNodeWithParams = null;
            this.sNodeName = null;
            this.dataObject = null;
            this.handler = null;
            this.params = null;
            this.buttonWeakReference = null;
        } catch (Exception exc) {
            exc.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * onSuccess is called for a null result and onFailure with the exception returned by
     * doInBackground; neither is called on cancellation.
     */
    public interface OnFinishedCallback {
        void onSuccess();

        void onFailure(Exception e);
    }

}
