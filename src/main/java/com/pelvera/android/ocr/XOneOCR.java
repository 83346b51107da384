/*
 * Gives scripts optical character recognition: reading a licence plate from an image file or from
 * a camera activity, reading text from an image file with a character whitelist, and matching
 * named regular expressions in a camera activity. Each method marked ScriptAllowed is exposed as a
 * property on this Rhino function object, and Invoke dispatches the same operations by name for
 * the runtime that uses GetTypeInfo. Camera flows register ResultsReceiver on a fresh handler
 * thread and start an activity. Without an onResult function the caller sleeps until the receiver
 * sets bFinished; with one, the call returns at once and the receiver later runs the callback and
 * unregisters itself. jsOnResult, selfObject, oResult and bFinished are shared between the calling
 * thread and the receiver thread.
 */
package com.pelvera.android.ocr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvera.android.firebase.OcrPluginUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;
import org.openalpr.OpenALPR;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;

@ScriptAllowed
public class XOneOCR extends BaseFunction implements IRuntimeObject {
    /**
     * Broadcast action that ResultsReceiver listens for during the licence plate camera flows;
     * startScan listens for the next action instead.
     */
    private static final String INTENT_ACTION_LICENSE = "com.pelvera.android.ocr.LicensePlateFound";
    private static final String INTENT_ACTION_PATTERNS = "com.pelvera.android.ocr.PatternsFound";
    /**
     * Package and activity names used to launch the activities by name when they are not embedded
     * in the host app.
     */
    private static final String OCR_PACKAGE_NAME = "com.pelvera.android.ocr";
    private static final String OCR_ACTIVITY_NAME = "com.pelvera.android.ocr.OcrCameraActivity";
    private static final String OCRV2_ACTIVITY_NAME = "com.pelvera.android.ocr.OcrV2CameraActivity";
    private static final String OCRV3_ACTIVITY_NAME = "com.pelvera.android.ocr.OcrV3Activity";
    private static final String OCRV_REGEX_ACTIVITY_NAME = "com.pelvera.android.ocr.OcrRegexActivity";

    /**
     * Used by scanText when the caller supplies no characterWhitelist.
     */
    private static final String DEFAULT_CHARACTER_WHITELIST = "0123456789()qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM,.\u00bf?\u00A1!'";

    /**
     * Always the application context, so the object holds no activity; later code casts it to
     * IXoneAndroidApp, so the application must implement that interface.
     */
    private final Context appContext;
    private final IXoneApp appData;
    /**
     * Replaced with a new thread on every registration; the one created in the constructor is
     * never started.
     */
    private OcrHandlerThread ocrHandlerThread;
    private ResultsReceiver resultsReceiver;

    /**
     * Keyed by the lower-cased function name so that GetTypeInfo lookups ignore case.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    /**
     * Built once when the class loads and read by every constructor call to create the script
     * properties.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = SafeGetAnnotatedMethods(XOneOCR.class, ScriptAllowed.class);

    /**
     * Script callback taken from the options object; while it is non-null, scan calls return
     * without waiting and the receiver delivers the result.
     */
    private Function jsOnResult;
    /**
     * The script's "self" value captured when a scan starts, put back into the global scope while
     * the callback runs.
     */
    private IXoneObject selfObject;

    /**
     * Both fields are volatile because the receiver's handler thread writes them while the
     * scanning thread polls and reads them.
     */
    private volatile boolean bFinished;
    private volatile Object oResult;

    /**
     * Calling the object as a script function creates a new instance with the same context and app
     * data.
     */
    @Override
    public Object call(org.mozilla.javascript.Context arg0, Scriptable arg1, Scriptable arg2, Object[] arg3) {
        return new XOneOCR(appContext, appData);
    }

    public XOneOCR(Context appContext, IXoneApp appData) {
        this.appContext = appContext.getApplicationContext();
        this.appData = appData;
        // One receiver instance is reused across every registration and unregistration.
        resultsReceiver = new ResultsReceiver();
        ocrHandlerThread = new OcrHandlerThread();

        addJavascriptFunctions();
    }

    /**
     * Describes the three functions and their parameters, in order, for the name-based runtime.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData()
    {
        Hashtable<String, IRuntimeTypeInfo> typeInfoList = new Hashtable<String, IRuntimeTypeInfo>();

        XoneVBSTypeInfoHolder rttiData = new XoneVBSTypeInfoHolder("ScanLicensePlate", RuntimeTypeInfoType.RTTI_FUNCTION);
        rttiData.AddParam("ImageFile", 1, false);
        rttiData.AddParam("Region", 1, true);
        rttiData.AddParam("LicensePlateWidth", 1, true);
        rttiData.AddParam("LicensePlateHeight", 1, true);
        // Stored under the lower-case name, e.g. "scanlicenseplate", which matches what
        // GetTypeInfo and Invoke compare against.
        typeInfoList.put(rttiData.getName().toLowerCase(Locale.US), rttiData);

        rttiData = new XoneVBSTypeInfoHolder("ScanText", RuntimeTypeInfoType.RTTI_FUNCTION);
        rttiData.AddParam("ImagePath", 1, false);
        rttiData.AddParam("Params", 8, false);
        typeInfoList.put(rttiData.getName().toLowerCase(Locale.US), rttiData);

        rttiData = new XoneVBSTypeInfoHolder("StartScan", RuntimeTypeInfoType.RTTI_FUNCTION);
        rttiData.AddParam("ImageFile", 1, false);
        rttiData.AddParam("CharacterWhitelist", 1, true);
        typeInfoList.put(rttiData.getName().toLowerCase(Locale.US), rttiData);
        
        return typeInfoList;
    }

    /**
     * Only startScan, scanLicensePlate and scanText carry the annotation, so those three become
     * script properties.
     */
    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        for (Method method : lstScriptAllowedMethods) {
            // Each wrapper is bound to this instance and forwards the raw script arguments through
            // JavaInvoker.
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope,
                        Scriptable thisObj, Object[] args) {
                    return JavaInvoker.invokeJsMethod(XOneOCR.this, method, args);
                }
            });
        }
    }

    private static class JavaInvoker
    {
        /**
         * An empty argument array is turned into null, and any throwable is wrapped so that it
         * reaches the script engine as a script error.
         */
        static <T> T invokeJsMethod(Object instance, Method method, Object[] args) {
                try {
                        return unsafeInvoke(instance, method, (args != null && args.length <= 0 ? null : args));
                }
                catch(Throwable exception) {
                        throw new WrappedException(exception);
                }
        }
        
        @SuppressWarnings("unchecked")
        private static <T> T unsafeInvoke(Object instance, Method method, Object... args) throws Throwable {
                try {
                        // Varargs methods receive the whole array as one argument, because
                        // Method.invoke would otherwise spread it; e.g. script startScan({...})
                        // gives args [obj], which is invoked as new Object[]{[obj]}, so the method
                        // sees args.length 1.
                        return (T)(method.isVarArgs() ? method.invoke(instance, new Object[]{args}) : (args == null ? method.invoke(instance) : method.invoke(instance, args)));
                }
                catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                }
                catch (InvocationTargetException e) {
                        // Rethrows the method's own exception instead of the reflective wrapper,
                        // so scripts see the real error.
                        Throwable cause = e.getCause();
    
                        if (cause != null)
                                throw cause;
                        else
                                throw e;
                }
        }
    }

    /**
     * Returns an empty list for null inputs; getDeclaredMethods covers only this class, not
     * inherited methods.
     */
    public static ArrayList<Method> SafeGetAnnotatedMethods(Class<?> c, Class<? extends Annotation> annotation)
    {
        ArrayList<Method> methods = new ArrayList<Method>();

        if (c != null && annotation != null)
        {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(annotation))
                    methods.add(method);
            }
        }
        
        return methods;
    }

    public IXoneAndroidApp getApp()
    {
        // The cast requires the application object to implement IXoneAndroidApp.
        return (IXoneAndroidApp) appContext.getApplicationContext();
    }

    /**
     * Lookup ignores case and returns null for unknown names.
     */
    public IRuntimeTypeInfo GetTypeInfo(String name) {
        name = name.toLowerCase(Locale.US);

        if (lstTypeInfoList.containsKey(name))
            return lstTypeInfoList.get(name);

        return null;
    }

    public Object GetPropertyManager(String name, Object[] pars) {
        return null;
    }

    /**
     * Name-based entry point; the name is compared in lower case, and anything other than the
     * three functions throws IllegalArgumentException.
     */
    public Object Invoke(String name, int id, Object[] pars) throws Exception {
        String nameLower = name.toLowerCase(Locale.US);

        if (nameLower.equals("scanlicenseplate"))
            return scanLicensePlate(pars);
        else if (nameLower.equals("scantext"))
            return scanText(pars);
        else if (nameLower.equals("startscan"))
            return startScan(pars);

        throw new IllegalArgumentException("Method/Function/Property '" + name + "' not implemented");
    }

    public String getDefaultMethod() {
        return null;
    }

    public String getName() {
        return "XOneOCR";
    }

    public IRuntimeScope getScope() {
        return null;
    }

    /**
     * Requires exactly one argument: an options object with an optional onResult function and a
     * "regex" object whose entries map pattern names to expressions.
     */
    @ScriptAllowed
    public Object startScan(Object... args) {
        OcrPluginUtils.CheckNullParameters("StartScan", args);
        OcrPluginUtils.CheckIncorrectParamRange("StartScan", args, 1, 1);

        selfObject = getSelfObject();

        if (args.length == 1 && args[0] instanceof NativeObject) {
            NativeObject options = (NativeObject) args[0];
            jsOnResult = (Function) options.get("onResult");

            // The receiver is registered before the activity starts, so a result broadcast cannot
            // arrive unheard.
            registerResultsReceiver(INTENT_ACTION_PATTERNS);

            // A random UUID such as "1b4e28ba-2fa1-11d2-883f-0016d3cca427" becomes
            // "1b4e28ba_2fa1_11d2_883f_0016d3cca427", and ".jpg" is appended for the image path.
            String fileName = UUID.randomUUID().toString().replaceAll("-", "_");
            Bundle bundle = new Bundle();
            NativeObject optionsRegex = (NativeObject) options.get("regex");
            Set<Entry<Object, Object>> entrySet = optionsRegex.entrySet();

            // Each pattern becomes a string extra named after the pattern inside the "options"
            // bundle.
            for (Entry<Object, Object> currentEntry : entrySet) {
                String patternName = currentEntry.getKey().toString();
                String patternRegex = currentEntry.getValue().toString();
                bundle.putString(patternName, patternRegex);
            }

            Intent intent = new Intent();
            intent.putExtra("filepath", OcrPluginUtils.getAbsolutePath(getApp().getAppName(), getApp().getExecutionPath(), fileName + ".jpg", 1));
            intent.putExtra("options", bundle);

            // An embedded plugin is launched as a class in the host app; otherwise the activity in
            // the separate package is launched by name.
            if (OcrPluginUtils.isOcrPluginEmbedded((Context) getApp()))
                intent.setClass((Context) getApp(), OcrRegexActivity.class);
            else {
                intent.setClassName(OCR_PACKAGE_NAME, OCRV_REGEX_ACTIVITY_NAME);
            }

            ((IXoneAndroidApp) appContext).getLastEditView().startActivity(intent);
        } else
            throw new IllegalArgumentException("StartScan(): Options object expected");

        try {
            // Blocking mode polls once a second until the receiver, running on the handler thread,
            // sets bFinished; it then unregisters here because the receiver only unregisters in
            // callback mode.
            if (jsOnResult == null)
            {
                this.bFinished = false;
                while (!this.bFinished) {
                    Thread.sleep(1000);
                }

                unregisterResultsReceiver();
            }
        } catch (InterruptedException e) {
            // On interruption the receiver is unregistered, the interrupt flag is restored, and
            // the exception is rethrown to the script.
            unregisterResultsReceiver();
            Thread.currentThread().interrupt();
            throw new WrappedException(e);
        }

        return oResult;
    }

    @ScriptAllowed
    public String scanLicensePlate(Object... args) throws Exception {
        OcrPluginUtils.CheckNullParameters("ScanLicensePlate", args);
        OcrPluginUtils.CheckIncorrectParamRange("ScanLicensePlate", args, 1, 4);

        // Mode comes from options.mode and defaults to -1; any value other than 1 or 2, including
        // the default, selects V3.
        int mode = -1;

        if (args.length > 1 && args[1] instanceof NativeObject)
            mode = OcrPluginUtils.SafeToInt(((NativeObject) args[1]).get("mode"), -1);

        switch (mode) {
        case 1:
            return scanLicensePlateV1(args);
        case 2:
            return scanLicensePlateV2(args);
        case 3:
            return scanLicensePlateV3(args);
        default:
            return scanLicensePlateV3(args);
        }
    }

    @SuppressWarnings("deprecation")
    public String scanLicensePlateV1(Object... args) throws Exception {
        ArrayList<String> openAlprKeys = new ArrayList<String>();
        ArrayList<Object> openAlprValues = new ArrayList<Object>();

        getFunctionParameters(args, openAlprKeys, openAlprValues);

        boolean withCamera = getWithCamera(args);
        String paramValues = getZone(args);

        selfObject = getSelfObject();
        // Native libraries are loaded before the recogniser instance is created for the region.
        OcrPluginUtils.loadNativeLibraries(appContext);

        OpenALPR alpr = OcrWrapper.getOpenAlprInstance(appContext, paramValues);
        // The config file is restored before this call's keys are written into it, and both steps
        // run before either the camera or the file path.
        OcrWrapper.restoreConfigFile(appContext, paramValues);
        OcrWrapper.editParametersInConfigFile(appContext, openAlprKeys, openAlprValues, paramValues);

        if (withCamera) {
            registerResultsReceiver(INTENT_ACTION_LICENSE);

            Intent intent = new Intent();
            intent.setClassName(OCR_PACKAGE_NAME, OCR_ACTIVITY_NAME);
            ((IXoneAndroidApp) appContext).getLastEditView().startActivity(intent);

            // The finally block unregisters the receiver even when the sleep is interrupted and
            // the exception propagates.
            if (jsOnResult == null)
            {
                this.bFinished = false;
                try {
                    while (!this.bFinished) 
                        Thread.sleep(1000);
                } finally {
                    unregisterResultsReceiver();
                }
            }

            return OcrPluginUtils.SafeToString(oResult);
        }

        // args[0] is resolved against the application's name and path before the file checks.
        String imagePath = OcrPluginUtils.getAbsolutePath(appData.getApplicationName(), appData.getAppPath(),
                OcrPluginUtils.SafeToString(args[0]), 1);

        if (TextUtils.isEmpty(imagePath))
            throw new NullPointerException("ScanLicensePlate" + "(): Empty image parameter");

        File file = new File(imagePath);

        if (!file.exists())
            throw new FileNotFoundException("ScanLicensePlate" + "(): File " + imagePath + " does not exist");

        if (!file.isFile())
            throw new FileNotFoundException("ScanLicensePlate" + "(): Path " + imagePath + " is not a file");

        // Match Image
        String jsonResult = alpr.recognize(file);

        // An empty recogniser output means no match and yields "".
        if (TextUtils.isEmpty(jsonResult))
            return "";

        JSONObject jsonObject = new JSONObject(jsonResult);

        // Get results array
        JSONArray results = jsonObject.getJSONArray("results");

        if (results.length() == 0)
            return "";

        // Return the first plate
        return results.getJSONObject(0).getString("plate");
    }

    /**
     * Always uses the camera activity; the collected config keys are discarded, so the options
     * only supply onResult.
     */
    public String scanLicensePlateV2(Object... args) throws Exception {
        getFunctionParameters(args, new ArrayList<String>(), new ArrayList<Object>());

        selfObject = getSelfObject();

        registerResultsReceiver(INTENT_ACTION_LICENSE);

        Intent intent = new Intent();
        intent.setClassName(OCR_PACKAGE_NAME, OCRV2_ACTIVITY_NAME);
        ((IXoneAndroidApp) appContext).getLastEditView().startActivity(intent);

        if (jsOnResult == null) {
            this.bFinished = false;
            try {
                while (!this.bFinished) {
                    Thread.sleep(1000);
                }
            } finally {
                unregisterResultsReceiver();
            }
        }
        return OcrPluginUtils.SafeToString(oResult);
    }

    /**
     * Same flow as V2, except that an embedded plugin's activity class is preferred over the
     * external package.
     */
    public String scanLicensePlateV3(Object... args) throws Exception {
        getFunctionParameters(args, new ArrayList<String>(), new ArrayList<Object>());

        selfObject = getSelfObject();

        registerResultsReceiver(INTENT_ACTION_LICENSE);

        Intent intent = new Intent();

        if (OcrPluginUtils.isOcrPluginEmbedded((Context) getApp()))
            intent.setClass((Context) getApp(), OcrV3Activity.class);
        else {
            intent.setClassName(OCR_PACKAGE_NAME, OCRV3_ACTIVITY_NAME);
        }

        ((IXoneAndroidApp) appContext).getLastEditView().startActivity(intent);

        if (jsOnResult == null) {
            this.bFinished = false;
            try {
                while (!this.bFinished) {
                    Thread.sleep(1000);
                }
            } finally {
                unregisterResultsReceiver();
            }
        }
        return OcrPluginUtils.SafeToString(oResult);
    }

    /**
     * With a script options object, onResult is captured, width and height are copied under
     * recogniser key names, and every other key except the control keys is copied as a string. For
     * example, {region:"us", licensePlateWidth:50} yields keys [max_plate_width_percent,
     * licensePlateWidth] and values [50, "50"]. Otherwise jsOnResult is left unchanged.
     */
    private void getFunctionParameters(Object[] args, ArrayList<String> openAlprKeys, ArrayList<Object> openAlprValues) {
        if (args.length > 1) {
            if (args[1] instanceof NativeObject) {
                NativeObject options = ((NativeObject) args[1]);
                jsOnResult = (Function) options.get("onResult");

                checkParameter(options, "licensePlateWidth", "max_plate_width_percent", openAlprKeys, openAlprValues);
                checkParameter(options, "licensePlateHeight", "max_plate_height_percent", openAlprKeys, openAlprValues);

                Set<Entry<Object, Object>> entrySet = options.entrySet();
                for (Entry<Object, Object> currentEntry : entrySet) {
                    String key = currentEntry.getKey().toString();
                    String value = currentEntry.getValue().toString();

                    if (isOpenAlprConfigKey(key)) {
                        openAlprKeys.add(key);
                        openAlprValues.add(value);
                    }
                }
            } else {
                // Positional form: args[2] is the width and args[3] the height, and a missing or
                // null one is skipped.
                checkParameterVbscript(args.length > 2 ? args[2] : null, "max_plate_width_percent", openAlprKeys, openAlprValues);
                checkParameterVbscript(args.length > 3 ? args[3] : null, "max_plate_height_percent", openAlprKeys, openAlprValues);
            }
        }
    }

    /**
     * withCamera, region and onResult control this class rather than the recogniser, so they are
     * never written to its config.
     */
    private boolean isOpenAlprConfigKey(String key) {
        switch (key) {
        case "withCamera":
        case "region":
        case "onResult":
            return false;

        default:
            return true;
        }
    }

    /**
     * The region comes from options.region or from a positional second argument, and defaults to
     * "eu".
     */
    public String getZone(Object[] args) {
        if (args.length > 1) {
            return args[1] instanceof NativeObject ? OcrPluginUtils.SafeToString(((NativeObject) args[1]).get("region"),
                    "eu") : OcrPluginUtils.SafeToString(args[1], "eu");
        } else {
            return "eu";
        }
    }

    /**
     * Only a script options object can request the camera, so positional calls always scan a file.
     */
    public boolean getWithCamera(Object[] args) {
        return args.length > 1 && args[1] instanceof NativeObject
                && OcrPluginUtils.SafeToBool(((NativeObject) args[1]).get("withCamera"), false);
    }

    // Deliver results on the handler thread.
    private void registerResultsReceiver(String action) {
        // A thread that has quit cannot be started again, so each registration creates and starts
        // a new one.
        ocrHandlerThread = new OcrHandlerThread();
        ocrHandlerThread.start();
        IntentFilter intentFilter = new IntentFilter(action);
        // Passing the handler keeps onReceive off the main thread, so a caller sleeping on the
        // main thread does not block delivery of its own result.
        appContext.registerReceiver(resultsReceiver, intentFilter, null, ocrHandlerThread.getThreadHandler());
    }

    /**
     * Called from the waiting thread in blocking mode and from the receiver in callback mode, once
     * per registration.
     */
    private void unregisterResultsReceiver() {
        ocrHandlerThread.quit();
        appContext.unregisterReceiver(resultsReceiver);
    }

    @ScriptAllowed
    public String scanText(Object... args) throws Exception {
        OcrPluginUtils.CheckNullParameters("ScanText", args);
        OcrPluginUtils.CheckIncorrectParamRange("ScanText", args, 1, 2);

        String imagePath = OcrPluginUtils.getAbsolutePath(appData.getApplicationName(), appData.getAppPath(),
                OcrPluginUtils.SafeToString(args[0]), 1);

        if (TextUtils.isEmpty(imagePath))
            throw new NullPointerException("ScanText" + "(): Empty image parameter");

        String characterWhitelist = DEFAULT_CHARACTER_WHITELIST;

        if (args.length > 1) {
            characterWhitelist = args[1] instanceof NativeObject
                    ? OcrPluginUtils.SafeToString(((NativeObject) args[1]).get("characterWhitelist"),
                            DEFAULT_CHARACTER_WHITELIST)
                    : OcrPluginUtils.SafeToString(args[1], DEFAULT_CHARACTER_WHITELIST);
        }

        File file = new File(imagePath);

        if (!file.exists())
            throw new FileNotFoundException("ScanText" + "(): File " + imagePath + " does not exist");

        if (!file.isFile())
            throw new FileNotFoundException("ScanText" + "(): Path " + imagePath + " is not a file");

        return TesseractWrapper.recognize(appContext, file, characterWhitelist, "100");
    }

    private void checkParameterVbscript(Object param, String jsName, ArrayList<String> openAlprKeys,
            ArrayList<Object> openAlprValues) {
        // Null values are skipped, and the jsName passed in is never one of the control keys, so
        // non-null values are always added.
        if (param == null || !isOpenAlprConfigKey(jsName))
            return;

        openAlprKeys.add(jsName);
        openAlprValues.add(param);
    }

    private void checkParameter(NativeObject options, String paramName, String jsName, ArrayList<String> openAlprKeys,
            ArrayList<Object> openAlprValues) {
        Object param = options.get(paramName);

        // A missing option adds nothing; a present one is added as its raw object, not as a
        // string.
        if (param == null)
            return;

        openAlprKeys.add(jsName);
        openAlprValues.add(param);
    }

    /**
     * Returns null when the application is not an IXoneAndroidApp, there is no last edit view, or
     * it has been destroyed; used only for error reporting.
     */
    private IXoneActivity getLastEditView() {
        if (!(appContext instanceof IXoneAndroidApp))
            return null;

        IXoneActivity currentActivity = (IXoneActivity) ((IXoneAndroidApp) appContext).getLastEditView();

        if (currentActivity == null)
            return null;

        if (currentActivity.isDestroyedCompat())
            return null;

        return currentActivity;
    }

    private IXoneObject getSelfObject() {
        Object retVal = XOneJavascript.getGlobalScope().get("self");
        // Any "self" value that is not an IXoneObject is treated as null.
        return retVal instanceof IXoneObject ? (IXoneObject) retVal : null;
    }

    /**
     * Turns the activity's "result" extra into the scan result and either wakes the waiting caller
     * or runs the script callback.
     */
    private class ResultsReceiver extends BroadcastReceiver {
        /**
         * Bundle.getString returns null for non-string values, so such entries map to null.
         */
        public HashMap<String, String> fromBundle(Bundle bundle) {
            HashMap<String, String> map = new HashMap<String, String>();

            for (String key : bundle.keySet()) {
                map.put(key, bundle.getString(key));
            }

            return map;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();

                if (bundle == null)
                    return;

                Object objResult = bundle.get("result");

                // Text results are stored as they are; a Bundle becomes a script object of string
                // properties; any other type leaves oResult unchanged.
                if (objResult instanceof CharSequence)
                    oResult = objResult;
                else if (objResult instanceof Bundle) {
                    Bundle results = (Bundle) objResult;

                    HashMap<String, String> map = fromBundle(results);
                    NativeObject nativeObject = new NativeObject();

                    for (Entry<String, String> currentEntry : map.entrySet()) {
                        ScriptableObject.putProperty(nativeObject, currentEntry.getKey(), currentEntry.getValue());
                    }

                    oResult = nativeObject;
                }

                // In callback mode, jsOnResult is cleared and the receiver unregistered even if
                // the callback throws.
                if (jsOnResult == null)
                    bFinished = true;
                else {
                    try {
                        invokeCallback(jsOnResult, selfObject, oResult);
                    } finally {
                        jsOnResult = null;
                        unregisterResultsReceiver();
                    }
                }

            } catch (Exception e) {
                // Errors go to the current activity's error handler when one is alive, otherwise
                // to the stack trace.
                IXoneActivity currentActivity = getLastEditView();

                if (currentActivity != null)
                    currentActivity.handleError(e);
                else
                    e.printStackTrace();
            }
        }
    }

    /**
     * Sets "self" to the object captured at scan start while the callback runs and restores the
     * previous value afterwards; without a global scope the callback runs directly.
     */
    private void invokeCallback(Function jsCallback, IXoneObject iSelf, Object... args) {
        ScriptableObject globalScope = XOneJavascript.getGlobalScope();

        if (globalScope == null)
            XOneJavascript.run(jsCallback, args);
        else {
            Object property = ScriptableObject.getProperty(globalScope, "self");

            ScriptableObject.putProperty(globalScope, "self", iSelf);

            try {
                XOneJavascript.run(jsCallback, args);
            } finally {
                ScriptableObject.putProperty(globalScope, "self", property);
            }
        }
    }
}
