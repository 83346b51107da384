package com.pelvera.android.framework.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.asynctasks.UpdateDataObjectValueRunnable;
import com.pelvera.android.framework.data.RefreshMode;
import com.pelvera.android.framework.handlers.XoneBaseActivityHandler;
import com.pelvera.android.framework.runnables.EditViewExecuteNode;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.threading.UpdateFieldAsyncTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.IBindable;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.UUID;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.core.XoneApplication;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.runtime.viewmodel.DataObjectHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.Base64;
import xone.utils.StringUtils;

@ScriptAllowed
public abstract class XoneBaseActivity extends FragmentActivity implements IXoneActivity, View.OnClickListener, IRuntimeObject, IBindable , DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, Observer<DataObjectHolder> {

    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    /**
     * This cache is static, so every instance of every subclass shares it. The first manager built
     * for a name is reused from then on, keeping the activity and the parameters of that first
     * call. Keys are lowercased, so "Foo" and "foo" share one entry.
     */
    private static final Hashtable<String, IRuntimePropertyManager> lstPropManagers = new Hashtable<>();
    private UpdateFieldAsyncTask barcodeTask;

    private final XoneBaseActivityHandler handler = new XoneBaseActivityHandler(this);


    /**
     * Depth-first: nested groups are emptied before their parent, and each leaf's bitmap
     * background is removed. A null group does nothing.
     */
    public static void removeChilds(ViewGroup viewGroup) throws Exception {
        if (viewGroup!=null) {

            for (int i = 0; i< viewGroup.getChildCount(); i++) {

                View v = viewGroup.getChildAt(i);
                if (v instanceof ViewGroup)
                {
                    removeChilds((ViewGroup)v);
                }
                else
                {
                    removeBitmapBackground(v);
                }

            }

            // AdapterView throws UnsupportedOperationException from removeAllViews(), so its
            // children are only cleaned, never detached.
            if (!(viewGroup instanceof AdapterView)) {
                viewGroup.removeAllViews();
            }

            removeBitmapBackground(viewGroup);

        }
    }


    public void startGpsConfigActivity() {

        Intent gpsOptionsIntent = null;
        try {

            // The value read is discarded. The call only tests whether the setting exists;
            // SettingNotFoundException leaves the intent null so the generic security settings
            // screen is used.
            Settings.System.getInt(getContentResolver(), "android.settings.SECURITY_SETTINGS_SETUPWIZARD");

            String action;
            action = "android.settings.SECURITY_SETTINGS_SETUPWIZARD";

            gpsOptionsIntent = new Intent(action);

        }
        catch (Settings.SettingNotFoundException e){
            // Do Nothing.
        }


        if (gpsOptionsIntent==null)
            gpsOptionsIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);

        startActivity(gpsOptionsIntent);
    }

    /**
     * Execute a service type node method based on a message
     */
    public void doExecuteNodeFromMessage(Message msg) {

        // A message without data or without a "nodename" key is ignored silently.
        Bundle b =msg.getData();
        if (b == null) {
            return;
        }

        if (!b.containsKey("nodename")) {
            return;
        }

        String nodeName = b.getString("nodename");

        // Prepare Parameters, empty list
        ArrayList<Object> lstParams = new ArrayList<>();

        // Are there more arguments?
        if (b.keySet().size() > 1) {

            // When "params" is present, it lists the names of the other keys to pass, in that
            // order. A listed key that is missing adds null, and the "params" array itself is
            // never passed.
            if (b.containsKey("params")) {
                // Arguments as a string array param with key "params"
                String[] sArgs = b.getStringArray("params");
                if (sArgs != null) {
                    for (String paramKey : sArgs) {
                        // Skip the nodename key
                        if (paramKey.equals("nodename"))
                            continue;
                        lstParams.add(b.get(paramKey));
                    }
                }
            } else {
                // Arguments with keyname as params
                for (String paramKey : b.keySet()) {

                    // Skip the nodename key
                    if (paramKey.equals("nodename")) {
                        continue;
                    }

                    // Without "params", every key except "nodename" is passed, in the order
                    // keySet() yields them.
                    lstParams.add(b.get(paramKey));
                }
            }
        }

        // No node, do nothing
        if (TextUtils.isEmpty(nodeName)) {
            // Parameters are collected before this check, but nothing runs when the node name is
            // empty.
            Utils.DebugLog("XoneAndroidFramework", "doExecuteNodeFromMessage(): No node to execute");
            return;
        }

        IXoneObject dataObject = getDataObject();
        if (dataObject == null) {
            // A missing data object throws here rather than returning, unlike the missing bundle
            // or node name cases above.
            throw new NullPointerException("Error in doExecuteNodeFromMessage(), data object is null");
        }

        // The node runs on its own thread. This method returns right away and does not wait for
        // the result.
        final EditViewExecuteNode thNodeExecuter = EditViewExecuteNode.getThread(this, dataObject, handler, nodeName, 0,
                false, lstParams.toArray(new Object [0]), null);
        thNodeExecuter.start();

    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @SuppressWarnings("unused")
    public void captureImage(String iID, String sPictureView) {
        IXoneObject ixoObj = getDataObject();


        captureImage(ixoObj, iID, sPictureView);

    }

    @SuppressWarnings("unused")
    public void captureImage(IXoneObject ixoObj, String iID, String sPictureView) {
        // Verify Parent Object, it should not go on
        if (ixoObj == null)
            throw new NullPointerException("Cannot obtain data object");

        View rootView = findView(android.R.id.content);
        View captureView;
        if (TextUtils.isEmpty(sPictureView)) {
            captureView = rootView;
        } else {
            captureView = rootView.findViewWithTag(sPictureView);
        }

        if (captureView == null) {
            // This fallback is tried when no view carries the plain tag. For "photo" it looks for
            // the tag "##FRAME##photo".
            captureView = rootView.findViewWithTag("##FRAME##" + sPictureView);
        }

        if (captureView == null) {
            if (TextUtils.isEmpty(sPictureView))
                throw new NullPointerException("Cannot obtain root view");
            throw new NullPointerException("Cannot obtain view " + sPictureView);
        }

        // The original drawing-cache state is remembered so the finally block turns the cache off
        // only if this method turned it on.
        boolean drawingCacheEnabled = captureView.isDrawingCacheEnabled();
        try {
            if (!drawingCacheEnabled)
                captureView.setDrawingCacheEnabled(true);
            captureView.buildDrawingCache();

            // A random UUID in the name keeps repeated captures from overwriting each other.
            String sFilename = "capture_" + UUID.randomUUID().toString() + ".jpg";
            // Make  the temp file
            File tempFile = new File(xoneApp.get().getFilesPath(sFilename));

            // Create directory, if applies
            File parentDirectory = tempFile.getParentFile();
            if (parentDirectory != null && !parentDirectory.exists()) {
                if (!parentDirectory.mkdirs())
                    throw new IOException("captureImage(): Cannot create parent directory " + parentDirectory.getAbsolutePath());
            }

            FileOutputStream fout = null;
            Bitmap bmp = null;
            try {
                // Get the cached drawing
                bmp = captureView.getDrawingCache();

                fout = new FileOutputStream(tempFile);

                // Write data
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fout);
            } finally {
                // Recycle the drawing
                Utils.recycleBitmapSafely(bmp);
                Utils.closeSafely(fout);
            }

            // The field attribute "embed" chooses what gets stored. If true, the whole JPEG goes
            // into the property as Base64 text; otherwise only the file name, for example
            // "capture_<uuid>.jpg", is stored. It defaults to false.
            boolean boolEmbedAsBse64 = StringUtils.ParseBoolValue(ixoObj.FieldPropertyValue(iID, "embed"), false);

            String[] sValues = boolEmbedAsBse64 ? new String[]{Base64.encodeFromFile(tempFile.getAbsolutePath())} : new String[]{tempFile.getName()};

            // Set the values
            ixoObj.SetPropertyValue(iID, sValues[0]);
        } catch (Exception ex) {
            // Failures while capturing, writing or storing are reported through the handler and
            // not rethrown. The null-view exceptions above are thrown before this try block, so
            // they reach the caller.
            ErrorsJobs.ErrorMessage(handler, "", ex, xoneApp.getAppData());
        } finally {
            if (!drawingCacheEnabled)
                captureView.setDrawingCacheEnabled(false);
        }
    }


    public static String getPropertyWithBarcode(IXoneObject object) {
        try {
            // The property count is read once. The first property, in collection order, whose
            // barcode attribute parses as true wins.
            for (int i = 0, size = object.getOwnerCollection().getPropertyCount(); i < size; i++) {
                String barcode = object.FieldPropertyValue(object.getOwnerCollection().PropertyName(i), "barcode");
                if (StringUtils.ParseBoolValue(barcode, false)) {
                    return object.getOwnerCollection().PropertyName(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null object, or any error while reading attributes, ends up here as null, the same as
        // "no barcode property".
        return null;
    }

    public void updateBarcodePropertySerialTask(String value) {
        Utils.DebugLog("XoneAndroidFramework", "XoneBaseActivity.updateBarcodePropertySerialTask() invoked");
        if (TextUtils.isEmpty(value)) {
            Utils.DebugLog("XoneAndroidFramework", "XoneBaseActivity.updateBarcodePropertySerialTask(), empty value passed to barcode property");
            return;
        }

        // A null data object is handled further down: getPropertyWithBarcode returns null and the
        // method returns early.
        final IXoneObject dataObject = getDataObject();
        try {
            final String barcodeProperty = getPropertyWithBarcode(dataObject);
            if (TextUtils.isEmpty(barcodeProperty)) {
                Utils.DebugLog("XoneAndroidFramework", "XoneBaseActivity.updateBarcodePropertySerialTask(), could not find barcode property. Is attribute barcode=\"true\" present on the collection?");
                return;
            }

            if (barcodeTask != null) {
                // A new scan is dropped only when the property sets skip-if-running to true and
                // the previous task is still unfinished. Otherwise it is queued behind the earlier
                // one.
                if (StringUtils.ParseBoolValue(SafeFieldPropertyValue(dataObject, barcodeProperty, "skip-if-running"), false) && !barcodeTask.isFinished()) {
                    Utils.DebugLog("XoneAndroidFramework", "XoneBaseActivity.updateBarcodePropertySerialTask(), barcode property is currently being updated. Skipping.");
                    return;
                }
            }

            UpdateFieldAsyncTask.Callback callback = new UpdateFieldAsyncTask.Callback() {
                @Override
                public void update() {
                    new UpdateDataObjectValueRunnable(XoneBaseActivity.this, dataObject, barcodeProperty, new String[]{value}, false).run();


                }

                @Override
                public void onSuccessfulUpdate() {
                    // Only the barcode property is refreshed, not the whole view.
                    refresh(barcodeProperty);
                }

                @Override
                public void onError(Exception e) {
                    handleError(e);
                }
            };
            // Only the newest task is kept, so the skip-if-running check always looks at the most
            // recent scan.
            barcodeTask = new UpdateFieldAsyncTask(callback);
            if (Build.VERSION.SDK_INT >= 11) {
                // The serial executor runs barcode updates one at a time, in arrival order, so a
                // later scan cannot be overwritten by an earlier one finishing late.
                barcodeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                barcodeTask.execute();
            }
            Utils.DebugLog("XoneAndroidFramework", "XoneBaseActivity.updateBarcodePropertySerialTask(), updating barcode property");
        } catch (Exception e) {
            handleError(e);
        }

    }


    /**
     * Each key here must match a case label in Invoke(). Adding a script method needs an entry in
     * both places, or it either has no type info or throws "not implemented".
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {

        Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = new Hashtable<>();

        XoneVBSTypeInfoHolder typeHolder = new XoneVBSTypeInfoHolder("Refresh", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("PropName", 1, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(Locale.US), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("RefreshAll", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("PropName", 1, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(Locale.US), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("bind", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("PropName", 1, false);
        typeHolder.AddParam("EventName", 1, false);
        typeHolder.AddParam("FunctionName", 255, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(Locale.US), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("setFocus", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("PropName", 1, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(Locale.US), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("pickFile", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("PropName", 1, false);
        typeHolder.AddParam("Extension", 1, false);
        typeHolder.AddParam("PictureOnly", 1, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(Locale.US), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("InjectJavascript", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("WebPropName", 1, false);
        typeHolder.AddParam("Script", 1, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(Locale.US), typeHolder);


        typeHolder = new XoneVBSTypeInfoHolder("RefreshContentRow", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("ContentPropName", 1, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(Locale.US), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("RefreshContentSelectedRow", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("ContentPropName", 1, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(Locale.US), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("DrawMapRoute", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("sMapPropName", 1, false);
        typeHolder.AddParam("nDestinationLatitude", 5, false);
        typeHolder.AddParam("nDestinationLongitude", 5, false);
        typeHolder.AddParam("sSourceLatitude", 5, false);
        typeHolder.AddParam("sSourceLongitude", 5, false);
        typeHolder.AddParam("sMode", 1, true);
        typeHolder.AddParam("sStrokeColor", 1, true);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(Locale.US), typeHolder);


        typeHolder = new XoneVBSTypeInfoHolder("ShowGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("GroupId", 1, false);
        typeHolder.AddParam("InAnimation", 1, false);
        typeHolder.AddParam("InAnimationDuration", 2, false);
        typeHolder.AddParam("OutAnimation", 1, false);
        typeHolder.AddParam("OutAnimationDuration", 2, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("HideGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("GroupId", 1, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("ToggleGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("GroupId", 1, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("LockGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("GroupId", 1, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("UnlockGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("GroupId", 1, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("GetCurrentOrientation", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("SetOrientation", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("Orientation", 1, true);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("RefreshValue", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("propertiesandframes", 1, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(Locale.US), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("SetSelection", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("position", 2, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(Locale.US), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("SetBottomSheetState", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("state", 1, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(Locale.US), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("Relayout", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(Locale.US), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("GetControl", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("propertyName", 1, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(Locale.US), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("Exit", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(Locale.US), typeHolder);

        return lstTypeInfoList;
    }

    @Override
    public IRuntimeScope getScope() {
        IXoneObject dataObject = getDataObject();
        // The scope is null while no data object is bound.
        return dataObject == null ? null : ((XoneApplication)dataObject.getOwnerApp()).getScope();
    }

    @Override
    public Object Invoke(String methodName, int iInvokeType, Object[] parameters) throws Exception {

        // Dispatch ignores case. Unknown names throw a script exception carrying the current
        // script line.
        switch (methodName.toLowerCase(Locale.US)) {
            case "refresh": {
                return refresh(parameters);
            }
            case "refreshall": {
                return refreshAll(parameters);
            }
            case "bind": {
                return WrapBindFunction(parameters);
            }
            case "setfocus": {
                return setFocus(parameters);
            }
            case "pickfile": {
                return pickFile(parameters);
            }
            case "injectjavascript": {
                return injectJavascript(parameters);
            }
            case "refreshcontentrow": {
                return refreshContentRow(parameters);
            }
            case "refreshcontentselectedrow": {
                return refreshContentSelectedRow(parameters);
            }
            case "drawmaproute": {
                return drawMapRoute(parameters);
            }
            case "showgroup": {
                return showGroup(parameters);
            }
            case "hidegroup": {
                return hideGroup(parameters);
            }
            case "togglegroup": {
                return toggleGroup(parameters);
            }
            case "lockgroup": {
                return lockGroup(parameters);
            }
            case "unlockgroup": {
                return unlockGroup(parameters);
            }
            case "getcurrentorientation": {
                return getCurrentOrientation(parameters);
            }
            case "setorientation": {
                return setOrientation(parameters);
            }
            case "refreshvalue": {
                return refreshValue(parameters);
            }
            case "setselection": {
                return setSelection(parameters);
            }
            case "setbottomsheetstate": {
                return setBottomSheetState(parameters);
            }
            case "relayout": {
                return relayout();
            }
            case "getcontrol": {
                return getControl(parameters);
            }
            case "exit": {
                return exit();
            }
            default:
                throw new XoneScriptException("Function/Method/Property '" + methodName + "' not implemented.",
                        -1,
                        getScriptRuntime().getCurrentCodeLine());
        }
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String methodname) {
        String method = methodname.toLowerCase(Locale.US);
        if (lstTypeInfoList.containsKey(method)) {
            return lstTypeInfoList.get(method);
        }

        return null;

    }

    @Override
    public Object GetPropertyManager(String managerName, Object[] parameters) {

        if (lstPropManagers.containsKey(managerName.toLowerCase(Locale.US))) {
            return lstPropManagers.get(managerName.toLowerCase(Locale.US));
        }
        IXoneObject dataObject = getDataObject();

        // Without a data object nothing is created or cached, so a later call can still build the
        // manager.
        if (dataObject == null) {
            return null;
        }

        // GetTypeInfo returns null for names that are not in the type table. That null is passed
        // on as is.
        XoneVBSPropertyManager propertyManager = new XoneVBSPropertyManager(managerName, this, (XoneApplication) dataObject.getOwnerApp(), GetTypeInfo(managerName));
        propertyManager.setParameters(parameters);
        lstPropManagers.put(managerName.toLowerCase(Locale.US), propertyManager);
        return propertyManager;

    }

    @ScriptAllowed
    public int refresh(Object... propertiesandframes) {
        // In FullAuto mode the framework refreshes on its own, so script calls are ignored here.
        if (xoneApp.get().getRefreshMode() == RefreshMode.FullAuto) return 0;

        // With no arguments the whole view is refreshed. One argument is split on commas, so "a,
        // b" gives two names. With several arguments each one is taken whole. The LinkedHashSet
        // drops duplicates and keeps the first position. The result is always 0.
        if (propertiesandframes == null || propertiesandframes.length == 0) {
            Refresh((LinkedHashSet<String>) null);
            return 0;
        }
        LinkedHashSet<String> lstProperties = new LinkedHashSet<>();
        if (propertiesandframes.length == 1) {
            String sProperties = StringUtils.SafeToString(propertiesandframes[0]);
            String[] sParamProperties = sProperties.split(",");
            for (String sParamProperty : sParamProperties) {
                lstProperties.add(XoneGlobalUI.cleanScriptStringValue(sParamProperty));
            }
        } else {
            for (Object sProperty : propertiesandframes) {
                lstProperties.add(XoneGlobalUI.cleanScriptStringValue(StringUtils.SafeToString(sProperty)));
            }
        }
        Refresh(lstProperties);
        return 0;
    }

    @ScriptAllowed
    public int refreshAll(Object... propertiesandframes) {
        if (propertiesandframes == null || propertiesandframes.length == 0) {
            Refresh((LinkedHashSet<String>) null);
            return 0;
        }
        LinkedHashSet<String> lstProperties = new LinkedHashSet<>();
        if (propertiesandframes.length == 1) {
            String sProperties = StringUtils.SafeToString(propertiesandframes[0]);
            String[] sParamProperties = sProperties.split(",");
            for (String sParamProperty : sParamProperties) {
                lstProperties.add(XoneGlobalUI.cleanScriptStringValue(sParamProperty));
            }
        } else {
            for (Object sProperty : propertiesandframes) {
                lstProperties.add(XoneGlobalUI.cleanScriptStringValue(StringUtils.SafeToString(sProperty)));
            }
        }
        setRefreshChildren(true);
        Refresh(lstProperties);
        return 0;

    }


    private void CheckIncorrectParamCount(String methodName, Object[] Params, int iCount) {
        // The count must match exactly. Both too few and too many raise error -92119 with the
        // method name in the message.
        if (Params.length != iCount)
        {
            String sMsg = "Runtime Error. Incorrect number of parameters for '{0}'".replace("{0}", methodName);
            throw new XoneGenericException(-92119, sMsg);
        }
    }
}
