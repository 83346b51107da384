package com.pelvera.android.framework.activities;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelvera.android.browser.activities.XoneFileBrowser;
import com.pelvera.android.browser.activities.XoneFileBrowserLandscape;
import com.pelvera.android.browser.activities.XoneFileBrowserPortrait;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.views.EditGroupView;
import com.pelvera.android.framework.views.ExtendedWebView;
import com.pelvera.android.framework.views.XOneEditText;
import com.pelvera.android.framework.views.XOneWebView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.IBindable;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IMapScriptObject;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.json.JSONException;
import org.mozilla.javascript.NativeObject;

import xone.interfaces.IRuntimeObject;
import xone.runtime.viewmodel.DataObjectHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

import static xone.utils.StringUtils.SafeToString;

/**
 * Script-facing base activity. Script methods take loosely typed Object varargs, check the
 * argument count, and return 0 or true on success. Failures are thrown, not returned. The
 * IBindable methods forward to the current data object.
 */
@ScriptAllowed
public abstract class XoneBaseActivity extends FragmentActivity implements IXoneActivity, View.OnClickListener, IRuntimeObject, IBindable, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, Observer<DataObjectHolder> {
    /**
     * Data object that was current when PickFile was called. It is stored with sPickFilePropName
     * before either picker is launched.
     */
    private IXoneObject pickFileDataObject;
    private String sPickFilePropName;

    /**
     * Throws error code -92113 when the script passed no argument array at all.
     */
    private void CheckNullParameters(String method, Object[] l) {
        if (l == null) {
            String err = "Runtime Error. Expected parameters for '{0}'".replace("{0}", method);
            throw new XoneGenericException(-92113, err);
        }
    }

    /**
     * Bind VBScript object to JavaScript
     */
    @SuppressWarnings("unused")
    private boolean WrapBindFunction(Object[] l) {
        CheckNullParameters("bind", l);
        // Expects exactly three arguments: object name, event name and script code.
        CheckIncorrectParamCount("bind", l, 3);
        String sName = SafeToString(l[0], null);
        // The event name is lower-cased before it is bound.
        String sEventName = SafeToString(l[1], null).toLowerCase();
        String pScriptCode = SafeToString(l[2], null);
        bindVbscript(false, sName, sEventName, pScriptCode);
        return true;
    }

    @SuppressWarnings({"unused"})
    @ScriptAllowed
    public void bind(Object... arguments) {
        // Script calls always bind with bindCurrent set to false.
        bind(false, arguments);
    }

    @Override
    public final void bindVbscript(boolean bindCurrent, String objName, String eventName, String eventCode) {
        IBindable data = getDataObject();

        // Binding needs a data object. Without one this throws instead of silently dropping the
        // handler.
        if (data == null) {
            throw new NullPointerException("Error in bindVbscript(), data object is null");
        }
        data.bindVbscript(bindCurrent, objName, eventName, eventCode);
    }

    @Override
    public final void bind(boolean bindCurrent, Object... args) {
        IBindable data = getDataObject();

        if (data == null) {
            throw new NullPointerException("Error in bind(), data object is null");
        }
        data.bind(bindCurrent, args);
    }

    @Override
    public final EventHolderList getEventCallback(String objName, String eventName) {
        IBindable data = getDataObject();

        // Event lookup needs a data object and throws without one.
        if (data == null) {
            throw new NullPointerException("Error in getEventCallback(), data object is null");
        }

        return data.getEventCallback(objName, eventName);
    }

    @Override
    public final EventHolderList getEventCallback(String eventName) {
        IBindable data = getDataObject();

        if (data == null) {
            throw new NullPointerException("Error in getEventCallback(), data object is null");
        }
        return data.getEventCallback(eventName);
    }

    /**
     * Set focus on propName control
     *
     * @param args
     * @return true if success or false on error
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public boolean setFocus(Object... args) {
        CheckIncorrectParamCount("setFocus", args, 1);
        CheckNullParameters("setFocus", args);

        // The argument must already be a String. It is cast, not converted, unlike in the other
        // script methods.
        String propName = (String) args[0];

        return setControlFocus(propName);
    }

    @SuppressWarnings({"unused"})
    @ScriptAllowed
    public int injectJavascript(Object... args) {

        Utils.CheckNullParameters("InjectJavascript", args);
        Utils.CheckIncorrectParamCount("InjectJavascript", args, 2);

        String sWebViewPropName = SafeToString(args[0]);
        String sScriptText = SafeToString(args[1]);

        if (TextUtils.isEmpty(sWebViewPropName)) {
            throw new IllegalArgumentException(new StringBuilder()
                    .append("InjectJavascript").append("(): ").append("Error, ").append("sWebViewPropName == null").toString());
        }
        if (TextUtils.isEmpty(sScriptText)) {
            throw new IllegalArgumentException(new StringBuilder()
                    .append("InjectJavascript").append("(): ").append("Error, ").append("sScriptText == null").toString());
        }
        // The web view is found by its tag, which is the property name, anywhere under the content
        // root.
        View content = findView(android.R.id.content);
        XOneWebView WebView = (XOneWebView) content.findViewWithTag(sWebViewPropName);

        if (WebView == null) {
            throw new NullPointerException(new StringBuilder()
                    .append("InjectJavascript").append("(): ").append("Error, ").append("cannot find webview in view hierarchy").toString());
        }
        final ExtendedWebView webView = WebView.getInnerWebView();
        if (webView == null) {
            throw new NullPointerException(new StringBuilder()
                    .append("InjectJavascript").append("(): ").append("Error, ").append("cannot find inner webview in view hierarchy").toString());
        }

        // loadUrl must run on the UI thread, so it is posted. The method returns 0 before the
        // script has run.
        runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl("javascript:" + sScriptText);
            }
        });
        return 0;
    }


    /**
     * Refresh the currently selected row of a content
     *
     * @throws Exception
     */
    @SuppressWarnings({"unused"})
    @ScriptAllowed
    public int refreshContentSelectedRow(Object... args) throws Exception {
        Utils.CheckNullParameters("RefreshContentSelectedRow", args);
        Utils.CheckIncorrectParamCount("RefreshContentSelectedRow", args, 1);

        String contentPropName = SafeToString(args[0]);

        View content = findView(android.R.id.content);
        View control = content.findViewWithTag(contentPropName);
        View contentView = Utils.getViewFirstTag(control, contentPropName);

        if (contentView == null) {
            throw new NullPointerException(new StringBuilder()
                    .append("RefreshContentSelectedRow").append("(): ").append("content == null").toString());
        }

        // A control that is not an ICollectionListView is ignored, and the method still returns 0.
        if (contentView instanceof ICollectionListView) {
            final ICollectionListView ContentPropView = (ICollectionListView) contentView;
            // Runs inline on the UI thread. Otherwise it is posted, and errors from the posted
            // call go to handleError because the caller has already returned.
            if (Utils.isUiThread()) {
                ContentPropView.refreshCurrentItem();
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            ContentPropView.refreshCurrentItem();
                        } catch (Exception e) {
                            handleError(e);
                        }
                    }
                });
            }
        }
        return 0;
    }

    /**
     * Refresh nPos row
     *
     * @throws Exception
     */
    @SuppressWarnings({"unused"})
    @ScriptAllowed
    public int refreshContentRow(Object... args) throws Exception {
        Utils.CheckNullParameters("RefreshContentRow", args);
        Utils.CheckIncorrectParamCount("RefreshContentRow", args, 2);

        String contentName = SafeToString(args[0]);

        if (TextUtils.isEmpty(contentName))
            return -1;

        // The name is cut only when "->" comes after at least one character. "grid->col" becomes
        // "grid", while "->col" is left as it is.
        if (contentName.indexOf("->") > 0) {  // Keep only the content name before "->"
            String[] conColumn = contentName.split("->");
            contentName = conColumn[0];
        }

        int nPos = NumberUtils.SafeToInt(args[1]);

        View content = findView(android.R.id.content);
        View oView = content.findViewWithTag(contentName);
        if (oView == null) {
            throw new NullPointerException(new StringBuilder()
                    .append("RefreshContentRow").append("(): ").append("Content not found on view hierarchy").toString());
        }
        // A found view that is not an ICollectionListView is ignored, and the method still returns
        // 0.
        if (oView instanceof ICollectionListView) {
            final ICollectionListView Cont = (ICollectionListView) oView;

            final int finalPos = nPos;

            if (Utils.isUiThread()) {
                Cont.refreshItem(finalPos);
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            Cont.refreshItem(finalPos);
                        } catch (Exception e) {
                            handleError(e);
                        }
                    }
                });
            }
        }
        return 0;
    }

    @SuppressWarnings({"unused"})
    @ScriptAllowed
    public int drawMapRoute(Object... args) throws IOException, JSONException {

        Utils.CheckNullParameters("DrawMapRoute", args);

        String sMapPropName = SafeToString(args[0]);
        if (TextUtils.isEmpty(sMapPropName)) {
            throw new IllegalArgumentException(new StringBuilder().append("DrawMapRoute").append("(): ").append("Empty map control name").toString());
        }

        IMapScriptObject map = (IMapScriptObject) getControl(sMapPropName);
        if (map == null) {
            throw new NullPointerException("DrawMapRoute(): Cannot find map control " + sMapPropName);
        }

        // Everything after the map name is forwarded. DrawMapRoute("map", a, b) passes [a, b], and
        // a single argument passes an empty array.
        map.drawRoute(Arrays.copyOfRange(args, 1, args.length));
        return 0;
    }

    /**
     * Open file dialog
     * @param args
     * @return
     * @throws IOException
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    @Override
    public int pickFile(Object... args) throws IOException {
        Utils.CheckNullParameters("PickFile", args);
        Utils.CheckIncorrectParamRange("PickFile", args, 1, 5);

        // Captured before the branch, so both picker paths see the same data object.
        pickFileDataObject = getDataObject();

        // A script object literal opens the system content picker. Positional arguments open the
        // framework file browser instead.
        if (args[0] instanceof NativeObject) {
            doPickFileWithJavascriptObject("PickFile", (NativeObject) args[0]);
        } else {
            doPickFileWithMultipleParams(args);
        }
        return 0;
    }

    /**
     * Show a group by its id
     *
     * @param args args[0] group id
     * @throws Exception
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    @Override
    public int showGroup(Object... args) throws Exception {
        Utils.CheckNullParameters("ShowGroup", args);
        Utils.CheckIncorrectParamRange("ShowGroup", args, 1, 5);

        Object oSlot = args[0];

        // A script number arrives as a Double, so it is cut to an int first; 3.0 becomes "3", not
        // "3.0", before it is used as the group id.
        String sTree = SafeToString(oSlot instanceof Double ? NumberUtils.SafeToInt(oSlot) : oSlot);

        String sFilter = null;
        int lPivotFieldCaption = 0;
        int iFilter = 0;
        String sAlias = null;

        // Extra arguments are read from positions 1 to 4 in this order: alias, lPivotFieldCaption,
        // filter, iFilter.
        if (args.length > 1) {
            sAlias = SafeToString(args[1]);
            lPivotFieldCaption = NumberUtils.SafeToInt(args[2]);
            sFilter = SafeToString(args[3]);
            iFilter = NumberUtils.SafeToInt(args[4]);
        }
        ShowTabById(sTree, sAlias, lPivotFieldCaption, sFilter, iFilter);
        return 0;
    }

    /**
     * Toggle group of fields
     *
     * @param args
     * @return
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public int toggleGroup(Object... args) {
        Utils.CheckNullParameters("ToggleGroup", args);
        Utils.CheckIncorrectParamCount("ToggleGroup", args, 1);

        Object oSlot = args[0];
        String sGroupId = SafeToString(oSlot instanceof Double ? NumberUtils.SafeToInt(oSlot) : oSlot);

        toggleDrawerGroup(sGroupId);
        return 0;
    }

    /**
     * Hide group of fields
     * 
     * @param args
     * @return
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public int hideGroup(Object... args) {
        Utils.CheckNullParameters("HideGroup", args);
        Utils.CheckIncorrectParamCount("HideGroup", args, 1);

        Object oSlot = args[0];
        String sGroupId = SafeToString(oSlot instanceof Double ? NumberUtils.SafeToInt(oSlot) : oSlot);

        hideDrawerGroup(sGroupId);

        return 0;
    }

    /**
     * @param args Varargs
     * @return int code
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public int lockGroup(Object... args) {
        Utils.CheckNullParameters("LockGroup", args);
        Utils.CheckIncorrectParamRange("LockGroup", args, 1, 2);

        Object oSlot = args[0];

        String sGroupId = SafeToString(oSlot instanceof Double ? NumberUtils.SafeToInt(oSlot) : oSlot);
        // With one argument the lock value is passed as null. With two, the second argument is
        // parsed as a boolean.
        if (args.length == 1) {
            lockDrawerGroup(sGroupId, null);
        } else if (args.length == 2) {
            lockDrawerGroup(sGroupId, StringUtils.UnsafeParseBoolValue(args[1]));
        }

        return 0;
    }

    /**
     * @param args Varargs
     * @return int code
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public int unlockGroup(Object... args) {
        Utils.CheckNullParameters("UnlockGroup", args);
        Utils.CheckIncorrectParamCount("UnlockGroup", args, 1);

        Object oSlot = args[0];

        String sGroupId = SafeToString(oSlot instanceof Double ? NumberUtils.SafeToInt(oSlot) : oSlot);
        unlockDrawerGroup(sGroupId);

        return 0;
    }

    /**
     * @param args Varargs
     * @return "landscape" or "portrait"
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public String getCurrentOrientation(Object... args) {
        // The orientation comes from a boolean resource, not from the current Configuration.
        // Arguments are ignored.
        if (getResources().getBoolean(R.bool.is_landscape)) {
            return "landscape";
        } else {
            return "portrait";
        }
    }

    /**
     * @param args Varargs
     * @return true if success; false if not
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public boolean setOrientation(Object... args) {
        Utils.CheckIncorrectParamCount("SetOrientation", args, 1);

        int iOrientation;

        String sOrientation = SafeToString(args[0], null);

        // Matching is case-sensitive. "all" is an alias for "sensor"; any other value throws.
        switch (sOrientation) {
            case "landscape":
                iOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case "portrait":
                iOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case "sensor":
            case "all":
                iOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                break;
            default:
                throw new IllegalArgumentException("SetOrientation(): Unknown screen orientation " + sOrientation);
        }

        setRequestedOrientation(iOrientation);
        return true;
    }

    /**
     * Refresh control or given event value
     *
     * @param args from JS
     * @return int
     * @throws Exception
     */
    @SuppressWarnings({"unused"})
    @ScriptAllowed
    public int refreshValue(Object... args) throws Exception {
        Utils.CheckNullParameters("RefreshValue", args);

        // A LinkedHashSet keeps first-seen order and drops duplicates. A single argument is read
        // as a comma list, so "a,'b',a" refreshes a then b. Pieces are not trimmed. With no
        // arguments an empty set is passed on.
        LinkedHashSet<String> fieldNames = new LinkedHashSet<>();
        if (args.length > 0) {
            if (args.length == 1) {
                String sCommaSepArguments = SafeToString(args[0]);
                String[] parsedCommaSepArgs = sCommaSepArguments.split(",");
                for (String sFieldName : parsedCommaSepArgs) {
                    fieldNames.add(cleanScriptStringValue(sFieldName));
                }
            } else {
                for (Object arg : args) {
                    fieldNames.add(cleanScriptStringValue(SafeToString(arg)));
                }
            }
        }
        refreshValueInternal(fieldNames);

        return 0;
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    //Set the edittext selection to the given position
    public int setSelection(Object... args){
        Utils.CheckNullParameters("SetSelection", args);
        Utils.CheckIncorrectParamCount("SetSelection", args, 2);

        String propName = SafeToString(args[0]);
        final int position = NumberUtils.SafeToInt(args[1]);

        View content = findView(android.R.id.content);
        View control = content.findViewWithTag(propName);
        if(control == null) {
            throw new NullPointerException("SetSelection(): Error, cannot find property "+propName+" in view hierarchy");
        }
        if(!(control instanceof XOneEditText)) {
            throw new NullPointerException("SetSelection(): Error, property "+propName+" view is not an XoneEditText");
        }
        final TextView vTextView = ((XOneEditText) control).getEditableFieldView();

        // Only a real EditText supports a selection position. Other inner views are rejected here,
        // before anything is posted.
        if(!(vTextView instanceof EditText)) {
            throw new NullPointerException("SetSelection(): Error, property "+propName+" inner view is not an EditText");
        }

        Utils.runOnUiThread(new Runnable(){
            @Override
            public void run(){
                ((EditText)vTextView).setSelection(position);
                return;
            }
        }, vTextView);
        return 0;
    }

    /**
     * Set bottom sheet state
     * @param args from JS. Can be expanded, settling, dragging, hidden, collapsed
     * @return boolean
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public  boolean setBottomSheetState(Object... args){
        Utils.CheckNullParameters("SetBottomSheetState", args);
        Utils.CheckIncorrectParamCount("SetBottomSheetState", args, 2);

        String propName = SafeToString(args[0]);
        String state =  SafeToString(args[1]);
        if (TextUtils.isEmpty(propName)) {
            throw new IllegalArgumentException(new StringBuilder()
                    .append("SetBottomSheetState").append("(): ").append("Empty property name").toString());
        }
        if (TextUtils.isEmpty(state)) {
            throw new IllegalArgumentException(new StringBuilder()
                    .append("SetBottomSheetState").append("(): ").append("No state set").toString());
        }
        // The state name is checked before the view is looked up, so an unknown state fails with
        // IllegalArgumentException even if the control exists. BottomSheetBehavior.from throws if
        // the view has no bottom sheet behavior.
        int toState = resolveBottomSheetState(state);
        BottomSheetBehavior<? extends View> mBottomSheetBehavior = BottomSheetBehavior.from(findControlByName(propName));
        mBottomSheetBehavior.setState(toState);
        return true;
    }

    /**
     * @param state bottom sheet state name: collapsed, expanded, hidden, dragging or settling
     * @return the corresponding BottomSheetBehavior state
     */
    public static int resolveBottomSheetState(String state){
        // Names are case-sensitive. Any other value, including "Expanded", throws.
        switch(state){
            case "collapsed":
                return BottomSheetBehavior.STATE_COLLAPSED;
            case "expanded":
                return BottomSheetBehavior.STATE_EXPANDED;
            case "hidden":
                return BottomSheetBehavior.STATE_HIDDEN;
            case "dragging":
                return BottomSheetBehavior.STATE_DRAGGING;
            case "settling":
                return BottomSheetBehavior.STATE_SETTLING;
            default:
                throw new IllegalArgumentException("Invalid state "+state);
        }
    }

    /**
     * Returns a reference from a  control
     * @param args from JS
     * @return <T extends View>
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public <T extends View> T getControl(Object... args) {
        Utils.CheckNullParameters("GetControl", args);
        Utils.CheckIncorrectParamCount("GetControl", args, 1);

        String controlName = SafeToString(args[0]);
        // An empty control name is rejected before the view tree is searched.
        if (TextUtils.isEmpty(controlName)) {
            throw new IllegalArgumentException(new StringBuilder().append("GetControl").append("(): ").append("Empty control name").toString());
        }
        return findControlByName(controlName);
    }

    /**
     * Finishes activity
     * @return true for success
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public boolean exit(){
        // Ends the activity and returns true at once, without waiting for it to close.
        finish();
        return true;
    }

    /**
     * PickFile(<paramJSON>)
     *
     * @param functionName "pickfile" or other public function name
     * @param params NativeObject with params
     * @throws IOException
     */
    private void doPickFileWithJavascriptObject(String functionName, NativeObject params) throws IOException {
        // targetProperty is required. fileTypes and mimeTypes are optional comma-separated lists
        // that default to "".
        sPickFilePropName = RhinoUtils.SafeGetString(params, "targetProperty");
        String sFileTypes = RhinoUtils.SafeGetString(params, "fileTypes", "");
        String sMimeTypes = RhinoUtils.SafeGetString(params, "mimeTypes", "");

        if (TextUtils.isEmpty(sPickFilePropName)) {
            throw new IllegalArgumentException(functionName + "(): Empty targetProperty parameter");
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        if (TextUtils.isEmpty(sFileTypes) && TextUtils.isEmpty(sMimeTypes)) {
            launchAndroidPickFile(intent);
            return;
        }

        // This is a plain substring test on either list, so any list containing the text "all"
        // opens the picker with no type filter.
        if (sFileTypes.contains("all") || sMimeTypes.contains("all")) {
            launchAndroidPickFile(intent);
            return;
        }

        // When both lists are given, mimeTypes wins and fileTypes is ignored.
        if (!TextUtils.isEmpty(sMimeTypes)) {
            addExtraMimeTypes(intent, sMimeTypes);
            launchAndroidPickFile(intent);
            return;
        }

        if (Build.VERSION.SDK_INT < 19) {
            launchAndroidPickFile(intent);
            return;
        }

        if (TextUtils.isEmpty(sFileTypes)) {
            launchAndroidPickFile(intent);
            return;
        }

        String[] arrayFileTypes = sFileTypes.split(",");
        if (arrayFileTypes.length <= 0) {
            launchAndroidPickFile(intent);
            return;
        }

        // Extensions become MIME types by probing a made-up file name, e.g. "pdf" is probed as
        // "test.pdf". This needs java.nio.file, so on API 19 to 25 a fileTypes list launches the
        // picker with no type filter.
        if (Build.VERSION.SDK_INT >= 26) {
            ArrayList<String> mimeTypes = new ArrayList<>();
            for (String fileType : arrayFileTypes) {
                if (TextUtils.isEmpty(fileType)) {
                    continue;
                }
                fileType = fileType.trim();
                mimeTypes.add(Files.probeContentType(Paths.get(new File("test." + fileType).getPath())));
            }
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
        }
        launchAndroidPickFile(intent);
    }

    private void launchAndroidPickFile(Intent intent) {
        // Both pick paths use request code 517, so the result cannot be told apart by request code
        // alone.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_a_file)), 517);
    }

    private void addExtraMimeTypes(Intent intent, String sMimeTypeList) {
        if (Build.VERSION.SDK_INT <= 19) {
            return;
        }
        ArrayList<String> mimeTypes = new ArrayList<>();
        // Entries are split on commas and empty entries are skipped, e.g.
        // "image/png,,application/pdf" gives two types.
        for (String sMimeType : sMimeTypeList.split(",")) {
            if (!TextUtils.isEmpty(sMimeType)) {
                mimeTypes.add(sMimeType.trim());
            }
        }
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
    }

    /**
     * PickFile(sPickFilePropName, sFilter, bPictureOnly, sInitPath, iFlags)
     *
     * @param args (Object List)
     */
    private void doPickFileWithMultipleParams(Object[] args) {

        // Positional form: property name, extension filter, picture-only flag, initial path,
        // flags. Missing trailing arguments get null, false, "" and 0.
        sPickFilePropName = SafeToString(args[0]);
        String filter = args.length > 1 ? SafeToString(args[1]) : null;

        boolean bPictureOnlyFilter = args.length > 2 ? StringUtils.ParseBoolValue(SafeToString(args[2]), false) : false;

        String sInitPath = args.length > 3 ? SafeToString(args[3], "") : "";
        // A non-empty initial path is made absolute against the application. If there is no app
        // data, nothing is launched and PickFile still returns 0.
        if (!TextUtils.isEmpty(sInitPath)) {
            IXoneApp AppData = xoneApp.getAppData();
            if (AppData == null) {
                return;
            }
            sInitPath = Utils.getAbsolutePath(AppData.getApplicationName(), AppData.getAppPath(), sInitPath, false);
        }

        int iFlags = args.length > 4 ? NumberUtils.SafeToInt(args[4], 0) : 0;

        // The browser activity is chosen by orientation. Any value other than portrait or
        // landscape falls back to XoneFileBrowser.
        int orientation = getOrientation();
        Intent intent = new Intent();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            intent.setClass(xoneApp.getContext(), XoneFileBrowserPortrait.class);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            intent.setClass(xoneApp.getContext(), XoneFileBrowserLandscape.class);
        } else {
            intent.setClass(xoneApp.getContext(), XoneFileBrowser.class);
        }
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("extensions", filter);
        intent.putExtra("pictureonly", bPictureOnlyFilter);
        intent.putExtra("path", sInitPath);
        intent.putExtra("flags", iFlags);

        startActivityForResult(intent, 517);
    }

    /**
     * Strips one pair of matching outer quotes, either double or single, e.g. 'name' becomes name.
     * Mismatched quotes such as 'name" are returned unchanged. Null and empty input are returned
     * as given.
     */
    public static String cleanScriptStringValue(String scriptStringValue) {
        if (TextUtils.isEmpty(scriptStringValue)) {
            return scriptStringValue;
        }

        if ((scriptStringValue.startsWith("\"") && scriptStringValue.endsWith("\""))
                || (scriptStringValue.startsWith("'") && scriptStringValue.endsWith("'"))) {
            return scriptStringValue.substring(1, scriptStringValue.length() - 1);
        }
        return scriptStringValue;
    }

    public void openDrawerGroup(final String groupId) {
        final DrawerLayout vDrawerLayout = findView(R.id.group_drawer_layout);
        final int childCount = vDrawerLayout.getChildCount();
        // Only the first EditGroupView whose id matches is opened. The search runs on the calling
        // thread, while the open is posted to the UI thread.
        for (int i = 0; i < childCount; i++) {
            View vChild = vDrawerLayout.getChildAt(i);
            if (vChild instanceof EditGroupView &&
                    groupId.equals(((EditGroupView) vChild).getGroupId())
            ) {
                Utils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        vDrawerLayout.openDrawer(vChild);
                    }
                }, vDrawerLayout);
                break;
            }
        }
    }
}
