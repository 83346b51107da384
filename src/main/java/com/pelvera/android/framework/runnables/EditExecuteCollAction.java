/*
 * A Runnable that runs a collection action node for an edit screen, with optional save and quit
 * steps around it chosen by the nSave bit flags. It resolves the node name, possibly taken from an
 * executenode(...) wrapper, reads the node's refresh attribute, and saves first if asked. It then
 * waits for any running script, executes the action and pops its result: an object opens a new
 * edit view, and an app error goes to handleErrors. Afterwards it may save or quit, and it finally
 * refreshes the parent view through the Handler unless the screen was closed or refresh is off.
 */
package com.pelvera.android.framework.runnables;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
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

@SuppressWarnings("BooleanMethodIsAlwaysInverted")
public class EditExecuteCollAction implements Runnable {

    private final WeakReference<IXoneActivity> weakReferenceParent;

    private final IXoneCollection dataCollection;

    private final Handler handler;

    private final String sNodeName;

    /**
     * Set whenever the edit screen is finished, by the quit flags or by an exit marker in
     * handleErrors; the end of run checks it to skip the refresh.
     */
    private boolean bExit;

    /**
     * A combination of the EXECUTENODE_* bits; for example 0x1 | 0x40 = 0x41 saves first, runs the
     * node, then finishes the edit view.
     */
    private final int nSave;

    private final boolean bCustomRefresh;

    private final boolean bIsUiEvent;

    private final Object[] params;

    /**
     * Each flag is tested with & and > 0, so several can be set in nSave at once.
     */
    public static int EXECUTENODE_SAVE_BEFORE = 0x1;
    public static int EXECUTENODE_SAVE_AFTER = 0x2;
    public static int EXECUTENODE_QUIT_BEFORE = 0x8;
    public static int EXECUTENODE_QUIT_AFTER = 0x10;
    public static int EXECUTENODE_QUIT_EDITVIEW_BEFORE = 0x20;
    public static int EXECUTENODE_QUIT_EDITVIEW_AFTER = 0x40;

    public EditExecuteCollAction(IXoneActivity editView,
                                 IXoneCollection dataCollection,
                                 Handler handler,
                                 String sNodeName,
                                 int nSave,
                                 boolean bCustomRefresh,
                                 Object[] params) {
        weakReferenceParent = new WeakReference<>(editView);
        this.dataCollection = dataCollection;
        this.handler = handler;
        this.sNodeName = sNodeName;

        bExit = false;
        this.nSave = nSave;
        this.bCustomRefresh = bCustomRefresh;
        bIsUiEvent = false;
        this.params = params;
    }

    private IXoneActivity getActivity() {
        return weakReferenceParent.get();
    }

    private IXoneAndroidApp getApp() {
        return xoneApp.get();
    }

    /**
     * Example: "ExecuteNode(save)" finds "executenode" at 0, "(" at 11 and the last ")" at 16, and
     * returns "save". Names without the wrapper, and "executenode()" whose inner text is empty,
     * come back unchanged.
     */
    private String getNodeName(final String sOriginalNodeName) {
        String sNodeName = sOriginalNodeName;
        int i = sOriginalNodeName.toLowerCase().indexOf("executenode");

        final String SPACE_TOKEN = "(";
        final String END_TOKEN = ")";

        if (i >= 0) {
            int j = sOriginalNodeName.indexOf(SPACE_TOKEN, i);
            // Using lastIndexOf keeps nested parentheses, so "executenode(a(b))" yields "a(b)".
            int k = sOriginalNodeName.lastIndexOf(END_TOKEN);

            // j is compared with the absolute index 10, which the "(" right after an "executenode"
            // at index 0 just passes.
            if (j > 10 && j < k) {

                String sNodeNameTmp = sOriginalNodeName.substring(j + SPACE_TOKEN.length(), k);
                if (!StringUtils.IsEmptyString(sNodeNameTmp)) {
                    sNodeName = sNodeNameTmp;
                }
            }
        }

        return sNodeName;
    }

    // Refreshes the parent view through the handler
    private void refreshParentView() {
        String sNode = getNodeName(sNodeName);

        if (!TextUtils.isEmpty(sNode)) {

            IXmlNode node = dataCollection.GetNode(sNode);

            if (node != null) {

                String sProp = node.getAttrValue("refresh-prop");

                HashSet<String> setProp = Utils.getRefreshFields(sProp, false);

                if (setProp != null) {
                    if (setProp.size() > 0) {
                        try {
                            // Only the first field is checked: if it parses as an integer the
                            // targeted Refresh is skipped; otherwise the activity refreshes just
                            // the fields in setProp.
                            Integer.parseInt(setProp.iterator().next());
                        } catch (NumberFormatException ignored) {
                            IXoneActivity editView = getActivity();
                            if (editView != null) {
                                editView.Refresh(true, setProp);
                            }
                        }
                    }
                }
            }
        }

        // The REFRESH_VIEW message is sent whatever happened with refresh-prop.
        Message message = handler.obtainMessage(Utils.REFRESH_VIEW);
        message.what = Utils.REFRESH_VIEW;
        message.arg2 = 3;

        handler.sendMessage(message);
    }

    // Requests a custom refresh of the parent view through the handler
    private void refreshParentViewCustom() {
        Message message = handler.obtainMessage(Utils.REFRESH_VIEW_CUSTOM);
        message.what = Utils.REFRESH_VIEW_CUSTOM;
        message.arg2 = 3;

        handler.sendMessage(message);
    }

    /**
     * Returns false when there is no app data, no error, or any access throws, including when
     * getApp returns null.
     */
    private boolean checkAppDataErrorExist() {
        IXoneAndroidApp app = getApp();

        try {
            return app.appData() != null && app.appData().getError() != null;
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * e may be null when run calls this only because the app already holds an error. With no app
     * error, e is reported. With a description, markers decide whether to close the screen, exit
     * the app, start the login macro or show the stored error, and the error is then cleared. With
     * an empty description, e is reported and the error is left in place.
     */
    private void handleErrors(Exception e) {
        String sTmp;

        IXoneAndroidApp app = getApp();
        IXoneApp xoneAppData = xoneApp.getAppData();

        if (xoneAppData == null)
            return;

        IXoneError error = xoneAppData.getError();
        if (error == null) {
            ErrorsJobs.ErrorMessage(handler, "", e, app.appData());
            return;
        }

        sTmp = error.getDescription();
        if (!StringUtils.IsEmptyString(sTmp)) {
            IXoneActivity editView = getActivity();

            if (editView == null)
                return;

            if (sTmp.contains("##EXIT##") ||
                    sTmp.contains("##END##")) {
                bExit = true;
                editView.finishEditViewActivity(editView.getResultCode());
            } else if (sTmp.contains("##EXITAPP##")) {
                bExit = true;
                app.setExitApp(true);
                editView.finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_EXITAPP);
            } else if (sTmp.contains("##LOGIN_START##")) {
                bExit = true;

                MacroTools.handleLoginStartMacro(dataCollection, sTmp, editView);
            } else {
                bExit = false;
                ErrorsJobs.ErrorMessage(handler, "", null, app.appData());
            }

            // Cleared so later checks in run and elsewhere do not handle the same error again.
            app.appData().getError().Clear();
        } else {
            ErrorsJobs.ErrorMessage(handler, "", e, app.appData());
        }
    }

    /**
     * Blocks the calling thread, polling every 50 ms while a script runs, before saving every
     * object in the collection; does nothing when there is no app data.
     */
    private void saveObject() throws Exception {
        IXoneApp xoneAppData = xoneApp.getAppData();

        if (xoneAppData == null)
            return;

        while (xoneAppData.IsScriptExecute())
            Thread.sleep(50);

        dataCollection.SaveAll();
    }

    @Override
    public void run() {
        IXoneActivity editView = getActivity();

        if (editView == null)
            return;

        boolean bRefresh = false;

        IXoneAndroidApp app = getApp();
        IXoneApp xoneLavaData = xoneApp.getAppData();

        if (xoneLavaData == null)
            return;

        // Check dataCollection != null
        if (dataCollection == null)
            return;

        IXmlNode node = null;

        String sNode = getNodeName(sNodeName);

        if (!TextUtils.isEmpty(sNode))
            node = dataCollection.GetNode(sNode);

        if (node != null) {
            StringUtils.ParseBoolValue(node.getAttrValue("show-wait-dialog"), true);
            bRefresh = StringUtils.ParseBoolValue(node.getAttrValue("refresh"), true);
        } else
            bRefresh = true;

        try {
            // The order matters: QUIT_EDITVIEW_BEFORE finishes the screen before the action runs.
            // Returns inside this try, including for QUIT_BEFORE and an empty node name, also skip
            // the closing refresh.
            if ((nSave & EXECUTENODE_SAVE_BEFORE) > 0)
                saveObject();

            if ((nSave & EXECUTENODE_QUIT_EDITVIEW_BEFORE) > 0) {
                bExit = true;
                editView.finishEditViewActivity(editView.getResultCode());
                return;
            }

            if ((nSave & EXECUTENODE_QUIT_BEFORE) > 0)
                return;

            if (TextUtils.isEmpty(sNode))
                return;

            // La acción si viene desde la ui se llama con el parámetro diferente
            // hay que esperar y después ejecutar el código
            Object result;
            // The action must not start while another script is executing, so this polls every 50
            // ms.
            while (app.appData().IsScriptExecute())
                Thread.sleep(50);

            if (!bIsUiEvent) {
                if (params != null)
                    dataCollection.ExecuteCollAction(sNode, null, params);
                else
                    dataCollection.ExecuteCollAction(sNode, null);
            } else // ExecuteUIAction
                dataCollection.ExecuteCollAction(sNodeName, null);

            // A non-null result is opened through editCustomObject, which skips the save-after,
            // quit and refresh steps. A result that is not an IXoneObject throws
            // ClassCastException and is handled by the catch.
            result = dataCollection.getOwnerApp().PopValue();

            if (result != null) {
                // devolver un objeto es para crear nuevos editViews.
                editView.editCustomObject((IXoneObject) result);
                return;
            }

            if (dataCollection.getOwnerApp().getError() != null)
                handleErrors(null);

            if ((nSave & EXECUTENODE_SAVE_AFTER) > 0)
                saveObject();

            if ((nSave & EXECUTENODE_QUIT_EDITVIEW_AFTER) > 0) {
                bExit = true;
                editView.finishEditViewActivity(editView.getResultCode());
                return;
            }

            if ((nSave & EXECUTENODE_QUIT_AFTER) > 0)
                return;
        } catch (Exception e) {
            // This is checked before handleErrors because handleErrors may clear the error. With
            // number -666 and a node other than "selecteditem", the closing refresh is turned off.
            if (checkAppDataErrorExist()) {
                if (app.appData().getError().getNumber() == -666)
                    if (!sNodeName.equals("selecteditem"))
                        bRefresh = false;
            }

            handleErrors(e);
        }

        // The refresh is skipped once the screen has been finished; bCustomRefresh picks the
        // REFRESH_VIEW_CUSTOM message over the field refresh and REFRESH_VIEW message.
        if (!bExit) {
            if (bRefresh) {
                if (bCustomRefresh)
                    refreshParentViewCustom();
                else
                    refreshParentView();
            }
        }
    }
}
