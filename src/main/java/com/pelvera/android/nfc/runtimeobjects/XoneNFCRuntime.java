/*
 * Exposes NFC tag reading and writing, provisioning-tag and QR output, and a reflectively loaded
 * Dnie reader to the app's scripts. Scripts reach it in two ways: by name through Invoke, or
 * through Rhino function properties built from the methods marked ScriptAllowed. Each tag request
 * checks its arguments. It then either starts reader mode on the app's last edit view, with a
 * callback object that does the tag I/O, or records the request in a private preferences file. The
 * provisioning methods validate a script object and read the device-admin receiver from an APK on
 * disk. They serialize the provisioning extras either as Properties-format bytes for an NDEF
 * record or as JSON text for a QR image. Foreground dispatch is switched on in onResume and off in
 * onPause, and only for an instance built with an activity.
 */
package com.pelvera.android.nfc.runtimeobjects;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.URLUtil;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.nfc.XoneNFCDriverActivity;
import com.pelvera.android.nfc.callbacks.ReadMifareClassicCallback;
import com.pelvera.android.nfc.callbacks.ReadMifareUltralightCallback;
import com.pelvera.android.nfc.callbacks.ReadNdefMessageCallback;
import com.pelvera.android.nfc.callbacks.WriteMdmTagCallback;
import com.pelvera.android.nfc.callbacks.WriteMifareClassicCallback;
import com.pelvera.android.nfc.callbacks.WriteMifareUltralightCallback;
import com.pelvera.android.nfc.callbacks.WriteNdefMessageCallback;
import com.pelvera.android.nfc.data.MifareKeyMap;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.data.EnableDnieReaderParams;
import com.pelvera.interfaces.IActivityLifecycleListener;
import com.pelvera.interfaces.IDnieManager;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IVariable;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneObjectFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.JsonUtils;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Script-facing NFC runtime object. On API 19 and up, each read or write puts the last edit view
 * into reader mode with a callback that performs the operation. On older versions the request is
 * only recorded in the "com.pelvera.nfc.ViewTag" preferences (NFC_TYPE, BLOCKS_TAG, DATA_TAG,
 * CALLBACK_NODE_TAG, NFC_WRITE_CHECK, MIFARE_KEYS). It stays there until it is overwritten or
 * clearAllPendingOperations runs.
 */
@ScriptAllowed
public class XoneNFCRuntime extends BaseFunction
        implements IRuntimeObject, IActivityLifecycleListener {
    /**
     * These keys are public so that code outside this class can read the same entries through
     * getValue. BLOCKS_TAG holds the block or page list as text.
     */
    public static final String BLOCKS_TAG = "com.pelvera.nfc.ViewTag.blocks";
    public static final String CALLBACK_NODE_TAG = "com.pelvera.nfc.ViewTag.CallBackNode";
    /**
     * Holds the class name of the requested operation: MifareClassic, MifareUltralight or Ndef for
     * reads, and MifareClassic, MifareUltralight, NdefMessage or NdefFormatable for writes.
     */
    public static final String NFC_TYPE = "com.pelvera.nfc.type";
    public static final String DATA_TAG = "com.pelvera.nfc.ViewTag.data";
    /**
     * Every read request stores "0" here and every write request stores "1".
     */
    public static final String NFC_WRITE_CHECK = "com.pelvera.nfc.ViewTag.check";
    /**
     * Holds MifareKeyMap.toJsonString output. It is written only when a keys file was passed, so
     * an entry from an earlier request survives a request without one.
     */
    public static final String MIFARE_KEYS = "com.pelvera.nfc.mifare.keys";

    /**
     * Name of the private preferences file behind setValue and getValue. clearAllPendingOperations
     * empties this whole file.
     */
    private static final String PREFERENCES_TAG = "com.pelvera.nfc.ViewTag";
    /**
     * Collected once when the class loads. Static initialisation finishes before any constructor
     * runs, so addJavascriptFunctions always sees the complete list.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods =
            WrapReflection.SafeGetAnnotatedMethods(XoneNFCRuntime.class,
                    ScriptAllowed.class);
    /**
     * Keyed by the lower-cased method name, which matches the lookup in GetTypeInfo.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList =
            createTypeInfoData();
    public static final String TAG_ID_FIELD = "id";
    public static final int STRING_FORMAT = 0;
    public static final int HEX_FORMAT = 1;
    public static final int BYTEARRAY_FORMAT = 2;
    /**
     * Upper-case digits for the &#92;u escapes written by saveConvert.
     */
    @SuppressWarnings({"squid:00115"})
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3',
            '4', '5', '6', '7',
            '8', '9', 'A', 'B',
            'C', 'D', 'E', 'F'};
    /**
     * Resolved once when the class loads. store writes it after each header line and each
     * key=value line.
     */
    private static final String LINE_SEPARATOR = getLineSeparator();

    /**
     * The Context passed by the caller. The preferences, the callbacks and the NFC driver intent
     * all use it, while getApp goes through its application context.
     */
    private final Context context;
    /**
     * Used only by getScope, call and the tag-discovered wrapper. getAppData reads the app data
     * from the application object instead.
     */
    private final IXoneApp appData;
    /**
     * Created lazily by initDnieManager on the first Dnie call and then reused for the life of
     * this instance.
     */
    private IDnieManager dnieManager;
    /**
     * Set only by the three-argument constructor. While it is null, onResume and onPause do
     * nothing.
     */
    private Activity activity;

    /**
     * Registers one Rhino function property per annotated method, so script code can call the
     * methods directly on this object.
     */
    public XoneNFCRuntime(Context context, IXoneApp appData) {
        this.context = context;
        this.appData = appData;

        addJavascriptFunctions();
    }

    /**
     * Delegates first so the function properties exist before the activity is stored.
     */
    public XoneNFCRuntime(Context context, IXoneApp appData, Activity activity) {
        this(context, appData);
        this.activity = activity;
    }

    /**
     * Reads the app data from the application object, not from the appData field given to the
     * constructor.
     */
    private IXoneApp getAppData() {
        return getApp().appData();
    }

    private IXoneAndroidApp getApp() {
        // The cast requires the application object to implement IXoneAndroidApp; any other
        // Application class fails here with ClassCastException.
        return (IXoneAndroidApp) getApplicationContext();
    }

    private Context getApplicationContext() {
        return getContext().getApplicationContext();
    }

    private Context getContext() {
        return context;
    }

    /**
     * Fails fast with a different exception per cause, each message prefixed with the script
     * method name. A missing NFC feature gives UnsupportedOperationException, a null adapter gives
     * NullPointerException and a disabled adapter gives IllegalStateException.
     */
    private NfcAdapter getUnsafeNfcAdapter(final String sMethodName) {
        IXoneAndroidApp xoneApp = getApp();
        PackageManager packageManager = xoneApp.getPackageManager();
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)) {
            throw new UnsupportedOperationException(sMethodName + "(): Device does not have an NFC adapter");
        }
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter((Context) xoneApp);
        if (nfcAdapter == null) {
            throw new NullPointerException(sMethodName + "(): Cannot obtain NFC adapter");
        }
        if (!nfcAdapter.isEnabled()) {
            throw new IllegalStateException(sMethodName + "(): NFC adapter must be enabled to use this method");
        }
        return nfcAdapter;
    }

    /**
     * Unlike getUnsafeNfcAdapter this never throws. It returns null below API 10, or whatever
     * getDefaultAdapter returns, so the lifecycle callbacks can run on devices without NFC.
     */
    private NfcAdapter getSafeNfcAdapter() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
            return null;
        }

        return NfcAdapter.getDefaultAdapter((Context) getApp());
    }

    @Override
    public void onResume() {
        NfcAdapter adapter = getSafeNfcAdapter();
        // Both an adapter and an owning activity are needed, because foreground dispatch is bound
        // to a specific activity.
        if ((adapter != null) &&
                (activity != null)) {
            Intent intent = new Intent(getContext(), XoneNFCDriverActivity.class);
            // With SINGLE_TOP, a driver activity already at the top of the stack receives the tag
            // intent instead of a new copy being started.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 0 and no flags. The pending intent targets the driver activity, not the
            // activity that enables dispatch.
            PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent, 0);
            // Filter 0 catches NDEF-formatted tags, and filter 1 catches any discovered tag.
            IntentFilter[] intentFilter = new IntentFilter[]{new IntentFilter(), new IntentFilter()};
            // One inner array means one tech entry. The platform matches an entry only when the
            // tag supports every tech listed in it, here NfcA, MifareUltralight and Ndef together.
            String[][] techList = new String[][]{new String[]{
                    NfcA.class.getName(),
                    MifareUltralight.class.getName(),
                    Ndef.class.getName()
            }
            };

            intentFilter[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
            intentFilter[0].addCategory("android.intent.category.DEFAULT");
            try {
                // The wildcard type lets NDEF messages of any MIME type match. The checked
                // exception is rethrown unchecked because onResume cannot declare it.
                intentFilter[0].addDataType("*/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new RuntimeException("Check your mime type.");
            }

            // This filter has no data type, so it matches tags whatever their content.
            intentFilter[1].addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
            intentFilter[1].addCategory("android.intent.category.DEFAULT");
            // From here on, tags scanned while the activity is resumed go to the pending intent
            // ahead of other apps.
            adapter.enableForegroundDispatch(activity, pendingIntent, intentFilter, techList);
        }
    }

    @Override
    public void onPause() {
        NfcAdapter adapter = getSafeNfcAdapter();

        if (adapter != null &&
                activity != null) {
            // Mirrors onResume. The platform requires foreground dispatch to be turned off before
            // the activity leaves the foreground, so this must run from the activity's pause.
            adapter.disableForegroundDispatch(activity);
        }
    }

    /**
     * commit() writes synchronously, so the value is stored before this returns. The indexed
     * variant stores under "textId.i", so DATA_TAG with i = 2 becomes
     * "com.pelvera.nfc.ViewTag.data.2".
     */
    public static void setValue(Context context, String textId, String value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
        // A null preferences object makes the write a silent no-op.
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(textId, value);
        editor.commit();
    }

    public static void setValue(Context context, String textId, String value, int i) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        // The index is appended after a dot. For example, DATA_TAG with i = 0 is stored under
        // "com.pelvera.nfc.ViewTag.data.0".
        editor.putString(textId + "." + String.valueOf(i), value);
        editor.commit();
    }

    /**
     * Returns "" both for a missing key and for a missing preferences object, so callers cannot
     * tell an absent entry from an empty value.
     */
    public static String getValue(Context context, String textId) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
        if (sp == null) {
            return "";
        }
        return sp.getString(textId, "");
    }

    /**
     * Reads the same "textId.i" key that the indexed setValue writes; a missing index yields "".
     */
    public static String getValue(Context context, String textId, int i) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
        if (sp == null) {
            return "";
        }
        return sp.getString(textId + "." + String.valueOf(i), "");
    }

    /**
     * Builds the parameter descriptions returned by GetTypeInfo, one entry per script-visible
     * name, stored under its lower-cased name.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        var typeInfoList = new Hashtable<String, IRuntimeTypeInfo>();

        var typeInfo = new XoneVBSTypeInfoHolder("ReadMifareClassicAsync", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("ReadBlocks", 7, false);
        typeInfo.AddParam("CallBackNode", 1, false);
        // KeysFile is the only parameter registered with true, and it is also the optional last
        // argument of readMifareClassicAsync.
        typeInfo.AddParam("KeysFile", 1, true);
        typeInfoList.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("ReadMifareUltralightAsync", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("Page", 1, false);
        typeInfo.AddParam("CallBackNode", 1, false);
        typeInfoList.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("WriteMifareClassicAsync", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("WriteBlocks", 7, false);
        typeInfo.AddParam("WriteData", 7, false);
        typeInfo.AddParam("CallBackNode", 1, false);
        typeInfo.AddParam("KeysFile", 1, true);
        typeInfoList.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("WriteMifareUltralightAsync", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("WriteData", 7, false);
        typeInfo.AddParam("CallBackNode", 1, false);
        typeInfoList.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("WriteNdefMessageAsync", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("Message", 1, false);
        typeInfo.AddParam("CallBackNode", 1, false);
        typeInfoList.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("WriteNdefFormatableAsync", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("Message", 1, false);
        typeInfo.AddParam("CallBackNode", 1, false);
        typeInfoList.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("SetOnTagDiscoveredCallback", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("CallBackNode", 1, false);
        typeInfoList.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("ReadNdefMessageAsync", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("CallBackNode", 1, false);
        typeInfoList.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("InstallMdm", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("DownloadUrl", 1, false);
        typeInfo.AddParam("ApkPath", 1, false);
        typeInfoList.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("WriteMdmTag", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("DownloadUrl", 1, false);
        typeInfo.AddParam("ApkPath", 1, false);
        typeInfoList.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("EnableDnieReader", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("Params", 8, false);
        typeInfoList.put(typeInfo.getName().toLowerCase(), typeInfo);

        // The entries below take no parameters. IsAvailable and GenerateMdmQrCode get no entry at
        // all, so GetTypeInfo returns null for them.
        typeInfo = new XoneVBSTypeInfoHolder("DisableDnieReader", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfoList.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("ClearAllPendingOperations", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfoList.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("IsEnabled", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfoList.put(typeInfo.getName().toLowerCase(), typeInfo);

        return typeInfoList;
    }

    private void addJavascriptFunctions() {
        // With no annotated methods, no properties are added.
        if (lstScriptAllowedMethods.size() <= 0) {
            return;
        }

        for (Method method : lstScriptAllowedMethods) {
            // The property name is the Java method name as written, for example
            // readMifareClassicAsync. Each anonymous function keeps its own Method and this
            // instance.
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    // Script arguments are handed over untouched;
                    // RuntimeObjectTools.invokeJsMethod reflects the call onto the captured method
                    // of this instance.
                    return RuntimeObjectTools.invokeJsMethod(XoneNFCRuntime.this, method, args);
                }
            });
        }
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Calling the object as a function from script yields a fresh runtime with the same
        // context and app data but no activity, so the lifecycle callbacks do nothing on the copy.
        return new XoneNFCRuntime(context, appData);
    }

    @Override
    public IRuntimeScope getScope() {
        if (appData == null) {
            return null;
        }

        // The cast requires appData to implement IScriptRuntime as well as IXoneApp.
        return ((IScriptRuntime) appData).getCurrentScope();
    }

    @Override
    public Object GetPropertyManager(String sGetSetName, Object[] aParams) {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public String getName() {
        // Used as the prefix of the error Invoke throws for unknown names.
        return "NFCRuntime";
    }

    @Override
    public Object Invoke(String sMethodName, int category, Object[] aParams) throws IOException, XoneScriptException, JSONException {
        // Matching ignores case, so "ReadNdefMessageAsync" and "readndefmessageasync" reach the
        // same method. generateMdmQrCode has no case here and is reachable only through the script
        // function properties.
        switch (sMethodName.toLowerCase()) {
            case "readmifareclassicasync":
                return readMifareClassicAsync(aParams);
            case "readmifareultralightasync":
                return readMifareUltralightAsync(aParams);
            case "readndefmessageasync":
                return readNdefMessageAsync(aParams);
            case "writemifareclassicasync":
                return writeMifareClassicAsync(aParams);
            case "writemifareultralightasync":
                return writeMifareUltralightAsync(aParams);
            case "writendefmessageasync":
                return writeNdefMessageAsync(aParams);
            case "writendefformatableasync":
                return writeNdefFormatableAsync(aParams);
            case "setontagdiscoveredcallback":
                return setOnTagDiscoveredCallback(aParams);
            case "installmdm":
                return installMdm(aParams);
            case "writemdmtag":
                return writeMdmTag(aParams);
            case "enabledniereader":
                return enableDnieReader(aParams);
            case "disabledniereader":
                return disableDnieReader(aParams);
            case "clearallpendingoperations":
                return clearAllPendingOperations();
            case "isavailable":
                return isAvailable();
            case "isenabled":
                return isEnabled();
        }

        // Any name not handled above ends here, including valid Java methods such as
        // generateMdmQrCode.
        throw new IllegalArgumentException(getName() + ": Function/method/property " + sMethodName +
                " not implemented.");
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String sMethodName) {
        // Lower-casing mirrors the keys used in createTypeInfoData; unknown names return null
        // rather than throwing.
        String foundKey = sMethodName.toLowerCase();
        if (lstTypeInfoList.containsKey(foundKey)) {
            return lstTypeInfoList.get(foundKey);
        }

        return null;
    }

    @ScriptAllowed
    public XoneNFCRuntime readMifareClassicAsync(Object... aParams) throws XoneScriptException, FileNotFoundException, JSONException {
        final String sMethodName = "ReadMifareClassicAsync";

        // Arguments: a block list, a callback node name and an optional keys file. The range check
        // is given 2 and 3.
        Utils.CheckNullParameters(sMethodName, aParams);
        Utils.CheckIncorrectParamRange(sMethodName, aParams, 2, 3);
        MifareKeyMap keysMap = null;
        // Accepts either an IVariable or a Rhino array. Any other value becomes an empty list, so
        // no blocks are requested.
        ArrayList<?> aReadBlocks = fromScriptArray(aParams[0]);
        String sCallbackNode = StringUtils.SafeToString(aParams[1]);
        // The keys file is read and parsed before the API branch, so a missing or malformed file
        // throws before reader mode starts or anything is stored.
        if (aParams.length > 2) {
            keysMap = getMifareKeys(sMethodName, StringUtils.SafeToString(aParams[2], null));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The app's last edit view must be an Activity that also implements IXoneActivity,
            // because it is cast both ways.
            IXoneActivity xoneActivity = (IXoneActivity) getApp().getLastEditView();
            // Reader mode is limited to NFC-A and NFC-B tags. The callback receives the blocks and
            // keys and reports to the named callback node.
            getUnsafeNfcAdapter(sMethodName).enableReaderMode((Activity) xoneActivity,
                    new ReadMifareClassicCallback(context, sCallbackNode, aReadBlocks, keysMap),
                    NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B, null);
        } else {
            // The blocks are joined with semicolons. For example, the list [4, 5, 6] is stored as
            // "4;5;6".
            StringBuilder sb = new StringBuilder();
            for (int x = 0; x < aReadBlocks.size(); x++) {
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(StringUtils.SafeToString(aReadBlocks.get(x)));
            }
            setValue(getContext(), NFC_TYPE, MifareClassic.class.getName());
            setValue(getContext(), BLOCKS_TAG, sb.toString());
            setValue(getContext(), CALLBACK_NODE_TAG, sCallbackNode);
            // "0" marks this stored request as a read.
            setValue(getContext(), NFC_WRITE_CHECK, "0");
            // Without a keys file the MIFARE_KEYS entry is left as it was, not cleared.
            if (keysMap != null) {
                setValue(getContext(), MIFARE_KEYS, keysMap.toJsonString());
            }
        }

        return this;
    }

    @ScriptAllowed
    public XoneNFCRuntime readMifareUltralightAsync(Object... aParams) {
        final String sMethodName = "ReadMifareUltralightAsync";

        Utils.CheckNullParameters(sMethodName, aParams);
        // Exactly two arguments: a page number and a callback node name.
        Utils.CheckIncorrectParamCount(sMethodName, aParams, 2);
        // The page is converted to an int here, before either branch.
        int nPage = NumberUtils.SafeToInt(aParams[0]);
        String sCallbackNode = StringUtils.SafeToString(aParams[1]);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            IXoneActivity xoneActivity = (IXoneActivity) getApp().getLastEditView();
            getUnsafeNfcAdapter(sMethodName).enableReaderMode((Activity) xoneActivity,
                    new ReadMifareUltralightCallback(context, sCallbackNode, nPage),
                    NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B, null);
        } else {
            setValue(getContext(), NFC_TYPE, MifareUltralight.class.getName());
            // Stored as decimal text in BLOCKS_TAG; page 4 becomes "4".
            setValue(getContext(), BLOCKS_TAG, String.valueOf(nPage));
            setValue(getContext(), CALLBACK_NODE_TAG, sCallbackNode);
            setValue(getContext(), NFC_WRITE_CHECK, "0");
        }

        return this;
    }

    @ScriptAllowed
    public XoneNFCRuntime readNdefMessageAsync(Object... aParams) {
        final String sMethodName = "ReadNdefMessageAsync";
        // The version check comes before the argument checks, so old devices fail whatever the
        // arguments are.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
            throw new UnsupportedOperationException(sMethodName + "(): Unsupported method on Android API levels below " +
                    String.valueOf(Build.VERSION_CODES.GINGERBREAD_MR1));
        }

        Utils.CheckNullParameters(sMethodName, aParams);
        // The only argument is the callback node name.
        Utils.CheckIncorrectParamCount(sMethodName, aParams, 1);
        String sCallbackNode = StringUtils.SafeToString(aParams[0]);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            IXoneActivity xoneActivity = (IXoneActivity) getApp().getLastEditView();
            getUnsafeNfcAdapter(sMethodName).enableReaderMode((Activity) xoneActivity,
                    new ReadNdefMessageCallback(context, sCallbackNode),
                    NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B, null);
        } else {
            // Ndef marks a read; the NDEF write below stores the NdefMessage class name instead.
            setValue(getContext(), NFC_TYPE, Ndef.class.getName());
            setValue(getContext(), CALLBACK_NODE_TAG, sCallbackNode);
            setValue(getContext(), NFC_WRITE_CHECK, "0");
        }

        return this;
    }

    @ScriptAllowed
    public XoneNFCRuntime writeMifareClassicAsync(Object... aParams) throws FileNotFoundException, XoneScriptException, JSONException {
        final String sMethodName = "WriteMifareClassicAsync";
        // All four write methods reject API levels below 10 before touching their arguments.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
            throw new UnsupportedOperationException(sMethodName + "(): Unsupported method on Android API levels below " +
                    String.valueOf(Build.VERSION_CODES.GINGERBREAD_MR1));
        }

        Utils.CheckNullParameters(sMethodName, aParams);
        // Arguments: blocks, data, callback node and an optional keys file. The range check is
        // given 3 and 4.
        Utils.CheckIncorrectParamRange(sMethodName, aParams, 3, 4);
        MifareKeyMap keysMap = null;
        ArrayList<?> aWriteBlocks = fromScriptArray(aParams[0]);
        ArrayList<?> aWriteData = fromScriptArray(aParams[1]);
        String sCallbackNode = StringUtils.SafeToString(aParams[2]);
        if (aParams.length > 3) {
            keysMap = getMifareKeys(sMethodName, StringUtils.SafeToString(aParams[3], null));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            IXoneActivity xoneActivity = (IXoneActivity) getApp().getLastEditView();
            getUnsafeNfcAdapter(sMethodName).enableReaderMode((Activity) xoneActivity,
                    new WriteMifareClassicCallback(xoneActivity, sCallbackNode, aWriteBlocks, aWriteData, keysMap),
                    NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B, null);
        } else {
            StringBuilder sb = new StringBuilder();
            for (int x = 0; x < aWriteBlocks.size(); x++) {
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(StringUtils.SafeToString(aWriteBlocks.get(x)));
            }
            // One data entry is written per block, indexed by position. Blocks [4, 5] with data
            // ["A"] give data.0 = "A" and data.1 = "", and data items beyond the block count are
            // not stored.
            for (int x = 0; x < aWriteBlocks.size(); x++) {
                if (aWriteData.size() > x) {
                    setValue(getContext(), DATA_TAG, StringUtils.SafeToString(aWriteData.get(x)), x);
                } else {
                    setValue(getContext(), DATA_TAG, "", x);
                }
            }
            setValue(getContext(), NFC_TYPE, MifareClassic.class.getName());
            setValue(getContext(), BLOCKS_TAG, sb.toString());
            setValue(getContext(), CALLBACK_NODE_TAG, sCallbackNode);
            // "1" marks this stored request as a write.
            setValue(getContext(), NFC_WRITE_CHECK, "1");

            if (keysMap != null) {
                setValue(getContext(), MIFARE_KEYS, keysMap.toJsonString());
            }
        }

        return this;
    }

    @ScriptAllowed
    public XoneNFCRuntime writeMifareUltralightAsync(Object... aParams) throws XoneScriptException {
        final String sMethodName = "WriteMifareUltralightAsync";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
            throw new UnsupportedOperationException(sMethodName + "(): Unsupported method on Android API levels below " +
                    String.valueOf(Build.VERSION_CODES.GINGERBREAD_MR1));
        }

        Utils.CheckNullParameters(sMethodName, aParams);
        // Exactly two arguments: the list of page data and a callback node name.
        Utils.CheckIncorrectParamCount(sMethodName, aParams, 2);
        ArrayList<?> aWriteData = fromScriptArray(aParams[0]);
        String sCallbackNode = StringUtils.SafeToString(aParams[1]);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            IXoneActivity xoneActivity = (IXoneActivity) getApp().getLastEditView();
            getUnsafeNfcAdapter(sMethodName).enableReaderMode((Activity) xoneActivity,
                    new WriteMifareUltralightCallback(xoneActivity, sCallbackNode, aWriteData),
                    NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B, null);
        } else {
            // One indexed DATA_TAG entry is written per data item; no BLOCKS_TAG entry is written
            // for this operation.
            for (int x = 0; x < aWriteData.size(); x++) {
                String sData = StringUtils.SafeToString(aWriteData.get(x));
                // A null element is normalised to "" so the stored value is never null.
                if (TextUtils.isEmpty(sData)) {
                    sData = "";
                }

                setValue(getContext(), DATA_TAG, sData, x);
            }

            setValue(getContext(), NFC_TYPE, MifareUltralight.class.getName());
            setValue(getContext(), CALLBACK_NODE_TAG, sCallbackNode);
            setValue(getContext(), NFC_WRITE_CHECK, "1");
        }

        return this;
    }

    @ScriptAllowed
    public XoneNFCRuntime writeNdefMessageAsync(Object... aParams) {
        final String sMethodName = "WriteNdefMessageAsync";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
            throw new UnsupportedOperationException(sMethodName + "(): Unsupported method on Android API levels below " +
                    String.valueOf(Build.VERSION_CODES.GINGERBREAD_MR1));
        }

        Utils.CheckNullParameters(sMethodName, aParams);
        Utils.CheckIncorrectParamCount(sMethodName, aParams, 2);
        String message = StringUtils.SafeToString(aParams[0]);
        String sCallbackNode = StringUtils.SafeToString(aParams[1]);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            IXoneActivity xoneActivity = (IXoneActivity) getApp().getLastEditView();
            getUnsafeNfcAdapter(sMethodName).enableReaderMode((Activity) xoneActivity,
                    new WriteNdefMessageCallback(xoneActivity, sCallbackNode, message),
                    NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B, null);
        } else {
            // NdefMessage rather than Ndef tells this write apart from an NDEF read in the stored
            // type.
            setValue(getContext(), NFC_TYPE, NdefMessage.class.getName());
            // The message text goes under the plain DATA_TAG key, not an indexed one.
            setValue(getContext(), DATA_TAG, message);
            setValue(getContext(), CALLBACK_NODE_TAG, sCallbackNode);
            setValue(getContext(), NFC_WRITE_CHECK, "1");
        }

        return this;
    }

    @ScriptAllowed
    public XoneNFCRuntime writeNdefFormatableAsync(Object... aParams) {
        final String sMethodName = "WriteNdefFormatableAsync";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
            throw new UnsupportedOperationException(sMethodName + "(): Unsupported method on Android API levels below " +
                    String.valueOf(Build.VERSION_CODES.GINGERBREAD_MR1));
        }

        Utils.CheckNullParameters(sMethodName, aParams);
        Utils.CheckIncorrectParamCount(sMethodName, aParams, 2);

        // This method has no reader-mode branch. On every level it accepts, it only stores the
        // message and callback node in the preferences.
        setValue(getContext(), NFC_TYPE, NdefFormatable.class.getName());
        setValue(getContext(), DATA_TAG, StringUtils.SafeToString(aParams[0]));
        setValue(getContext(), CALLBACK_NODE_TAG, StringUtils.SafeToString(aParams[1]));
        setValue(getContext(), NFC_WRITE_CHECK, "1");

        return this;
    }

    @ScriptAllowed
    public XoneNFCRuntime setOnTagDiscoveredCallback(Object... aParams) {
        final String sMethodName = "SetOnTagDiscoveredCallback";
        // Reader mode exists only from API 19 on, so this method refuses older levels outright.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            throw new UnsupportedOperationException(sMethodName + "(): Unsupported method on Android API levels below " +
                    String.valueOf(Build.VERSION_CODES.KITKAT));
        }

        Utils.CheckNullParameters(sMethodName, aParams);
        Utils.CheckIncorrectParamCount(sMethodName, aParams, 1);
        // The argument is cast to a Rhino Function; a value of another type fails here with
        // ClassCastException.
        final Function jsCallback = (Function) aParams[0];
        final IXoneActivity xoneActivity = (IXoneActivity) getApp().getLastEditView();

        // Both checks guard enableReaderMode, which needs a live activity to attach to.
        if (xoneActivity == null) {
            throw new IllegalStateException(sMethodName + "(): An edit view must be visible in order to use this method");
        }
        if (xoneActivity.isDestroyedCompat()) {
            throw new IllegalStateException(sMethodName + "(): An edit view must be visible in order to use this method, but the last edit view is destroyed");
        }

        // The current global "self" is captured now, and every later tag callback runs with this
        // object as self.
        IXoneObject self = getSelfObject();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
        Bundle options = new Bundle();

        // A null callback turns reader mode off for the edit view instead of registering anything.
        if (jsCallback != null) {
            adapter.enableReaderMode((Activity) xoneActivity, new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(Tag tag) {
                    try {
                        // Each discovered tag is wrapped for script use and passed as the single
                        // callback argument.
                        invokeCallback(jsCallback, self, new NfcTagScriptWrapper(context, appData, tag));
                    } catch (Exception e) {
                        // Exceptions from the script callback are handed to the edit view instead
                        // of escaping the NFC callback thread.
                        xoneActivity.handleError(e);
                    }
                }
            }, NfcAdapter.FLAG_READER_NFC_A |
                    NfcAdapter.FLAG_READER_NFC_B |
                    NfcAdapter.FLAG_READER_NFC_F |
                    NfcAdapter.FLAG_READER_NFC_V |
                    NfcAdapter.FLAG_READER_NFC_BARCODE, options);
        } else {
            adapter.disableReaderMode((Activity) xoneActivity);
        }

        return this;
    }

    @ScriptAllowed
    public XoneNFCRuntime installMdm(Object... aParams) throws IOException, JSONException {
        final String sMethodName = "InstallMdm";
        Utils.CheckNullParameters(sMethodName, aParams);
        Utils.CheckIncorrectParamCount(sMethodName, aParams, 1);

        // The argument type is checked before the API level, so a wrong argument is reported even
        // on unsupported versions.
        if (!(aParams[0] instanceof NativeObject)) {
            throw new IllegalArgumentException(sMethodName +
                    "(): First parameter must be a javascript object containing MDM NFC provisioning properties");
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            throw new UnsupportedOperationException(sMethodName + "(): Unsupported Android version");
        }

        NativeObject mdmParams = (NativeObject) aParams[0];
        // The adapter checks run before the message is built, so a missing or disabled adapter is
        // reported before any parameter error. getMdmNdefMessage rejects API 14 and below on its
        // own.
        FragmentActivity foregroundActivity = getApp().getLastEditView();
        NfcAdapter adapter = getUnsafeNfcAdapter(sMethodName);
        NdefMessage ndefMessage = getMdmNdefMessage(sMethodName, mdmParams);

        // Registers the provisioning message as the push payload for the foreground edit view.
        adapter.setNdefPushMessage(ndefMessage, foregroundActivity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 the push is started at once, and a false result becomes an IOException.
            if (!adapter.invokeBeam(foregroundActivity)) {
                throw new IOException(sMethodName + "(): Cannot invoke Android Beam!");
            }
        } else {
            // Before API 21 the same message is also supplied through a callback that returns it
            // for each push.
            adapter.setNdefPushMessageCallback(new SimpleNdefCallback(ndefMessage), foregroundActivity);
        }

        return this;
    }

    @ScriptAllowed
    public XoneNFCRuntime generateMdmQrCode(Object... aParams) throws Exception {
        final String sMethodName = "GenerateMdmQrCode";
        Utils.CheckNullParameters(sMethodName, aParams);
        Utils.CheckIncorrectParamCount(sMethodName, aParams, 1);

        if (!(aParams[0] instanceof NativeObject)) {
            throw new IllegalArgumentException(sMethodName +
                    "(): First parameter must be a javascript object containing MDM NFC provisioning properties");
        }

        NativeObject mdmParams = (NativeObject) aParams[0];
        // targetFile is required and names the image file to write; the other properties are read
        // by getMdmJson.
        String sTargetFile = RhinoUtils.SafeGetString(mdmParams, "targetFile", null);
        if (TextUtils.isEmpty(sTargetFile)) {
            throw new IllegalArgumentException(sMethodName + "(): Empty target file");
        }

        IXoneAndroidApp xoneApp = getApp();
        // The name is resolved against the app's name and execution path, the same way
        // getMifareKeys resolves its keys file.
        File targetFile = Utils.getFile(xoneApp.getAppName(), xoneApp.getExecutionPath(),
                sTargetFile, false, 1);
        IXoneObjectFactory objectFactory = (IXoneObjectFactory) xoneApp;
        // getMdmJson does the same validation as the NDEF path. Escaped slashes are then turned
        // back into plain ones so URLs in the QR text read normally.
        String sJsonParams = unescapeSlashes(getMdmJson(sMethodName, mdmParams));
        // The barcode generator is another runtime object created by name through the
        // application's object factory.
        IRuntimeObject barcodeGenerator = objectFactory.CreateObject("BarcodeGenerator");

        // The type, resolution and destination are set before Generate, which receives the JSON
        // text as the content to encode.
        barcodeGenerator.Invoke("SetType", 0, new Object[]{"qrcode"});
        barcodeGenerator.Invoke("SetResolution", 0, new Object[]{"640", "480"});
        barcodeGenerator.Invoke("SetDestinationFile", 0, new Object[]{targetFile.getAbsolutePath()});
        barcodeGenerator.Invoke("Generate", 0, new Object[]{sJsonParams});

        return this;
    }

    @ScriptAllowed
    public XoneNFCRuntime writeMdmTag(Object... aParams) throws IOException, JSONException {
        final String sMethodName = "WriteMdmTag";
        Utils.CheckNullParameters(sMethodName, aParams);
        Utils.CheckIncorrectParamCount(sMethodName, aParams, 1);

        if (!(aParams[0] instanceof NativeObject)) {
            throw new IllegalArgumentException(sMethodName +
                    "(): First parameter must be a javascript object containing MDM NFC provisioning properties");
        }

        NativeObject mdmParams = (NativeObject) aParams[0];
        FragmentActivity foregroundActivity = getApp().getLastEditView();
        NfcAdapter adapter = getUnsafeNfcAdapter(sMethodName);
        NdefMessage ndefMessage = getMdmNdefMessage(sMethodName, mdmParams);

        // Reader mode here covers only NFC-A and turns off the platform sounds. The callback
        // writes the provisioning message to the tag that is presented.
        adapter.enableReaderMode(foregroundActivity, new WriteMdmTagCallback(foregroundActivity,
                        ndefMessage),
                NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null);

        return this;
    }

    @ScriptAllowed
    public XoneNFCRuntime enableDnieReader(Object... aParams) {
        final String sMethodName = "EnableDnieReader";
        Utils.CheckNullParameters(sMethodName, aParams);
        Utils.CheckIncorrectParamCount(sMethodName, aParams, 1);

        // The argument checks come first here, and the API check follows.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            throw new UnsupportedOperationException(sMethodName + "(): Method not available on Android versions lower than 4.4.X (KitKat)");
        }

        // The Dnie module is loaded before the parameters are read, so a missing module is
        // reported even when the parameters are bad.
        initDnieManager();
        // The parameter must be a Rhino object; any other type fails with ClassCastException.
        NativeObject jsParams = (NativeObject) aParams[0];
        Function onDnieRead = RhinoUtils.SafeGetFunction(jsParams, "onDnieRead");
        Function onDnieReadError = RhinoUtils.SafeGetFunction(jsParams, "onDnieReadError");
        Function onProgressUpdated = RhinoUtils.SafeGetFunction(jsParams, "onProgressUpdated");
        String sCanNum = RhinoUtils.SafeGetString(jsParams, "canNumber", null);
        // The read flags default to false when absent, and pin defaults to null.
        boolean readProfileData = RhinoUtils.SafeGetBoolean(jsParams, "readProfileData", false);
        boolean readUserImage = RhinoUtils.SafeGetBoolean(jsParams, "readUserImage", false);
        boolean readSignatureImage = RhinoUtils.SafeGetBoolean(jsParams, "readSignatureImage", false);
        boolean readAuthenticationCertificate = RhinoUtils.SafeGetBoolean(jsParams, "readAuthenticationCertificate", false);
        boolean readSignatureCertificate = RhinoUtils.SafeGetBoolean(jsParams, "readSignatureCertificate", false);
        String pin = RhinoUtils.SafeGetString(jsParams, "pin", null);

        // onDnieRead, onDnieReadError and canNumber are required; onProgressUpdated and pin may be
        // missing.
        if (onDnieRead == null) {
            throw new IllegalArgumentException(sMethodName + "(): onDnieRead callback function not set");
        }
        if (onDnieReadError == null) {
            throw new IllegalArgumentException(sMethodName + "(): onDnieReadError callback function not set");
        }
        if (TextUtils.isEmpty(sCanNum)) {
            throw new IllegalArgumentException(sMethodName + "(): canNumber not set");
        }

        // The parameters carry the foreground activity, so there must be a last edit view.
        FragmentActivity foregroundActivity = getApp().getLastEditView();
        if (foregroundActivity == null) {
            throw new IllegalStateException(sMethodName + "(): Application must be in foreground to use this method");
        }

        // Called only for its checks; the adapter itself is not used here.
        getUnsafeNfcAdapter(sMethodName);

        // The current global "self" is bundled with the callbacks so the module can run them in
        // that context.
        EnableDnieReaderParams nfcReaderParams = new EnableDnieReaderParams(
                foregroundActivity, getSelfObject(), onDnieRead, onDnieReadError,
                onProgressUpdated, sCanNum, readProfileData, readUserImage, readSignatureImage,
                readAuthenticationCertificate, readSignatureCertificate, pin
        );
        dnieManager.enableDnieReader(nfcReaderParams);

        return this;
    }

    @ScriptAllowed
    public XoneNFCRuntime disableDnieReader(Object... aParams) {
        final String sMethodName = "DisableDnieReader";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            throw new UnsupportedOperationException(sMethodName + "(): Method not available on Android versions lower than 4.4.X (KitKat)");
        }

        // Any arguments are ignored; the module is still loaded, so disabling fails the same way
        // as enabling when the module is absent.
        initDnieManager();
        dnieManager.disableDnieReader();

        return this;
    }

    @ScriptAllowed
    public boolean clearAllPendingOperations() {
        SharedPreferences preferences = getContext().getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
        if (preferences == null) {
            return true;
        }

        SharedPreferences.Editor editor = preferences.edit();
        // clear() removes every entry in the file, including all indexed DATA_TAG values, and
        // commit() applies it before returning.
        editor.clear();
        editor.commit();

        // Returns true in every case, including when the preferences object is null.
        return true;
    }

    @ScriptAllowed
    public boolean isAvailable() {
        // Unlike getUnsafeNfcAdapter, these two checks never throw; they return false below API 9.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return false;
        }

        // Only tells whether an adapter exists; a disabled adapter still counts as available.
        return NfcAdapter.getDefaultAdapter((Context) getApp()) != null;
    }

    @ScriptAllowed
    public boolean isEnabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return false;
        }

        NfcAdapter adapter = NfcAdapter.getDefaultAdapter((Context) getApp());
        if (adapter == null) {
            return false;
        }

        // True only when an adapter exists and is switched on.
        return adapter.isEnabled();
    }

    private NdefMessage getMdmNdefMessage(String sMethodName, NativeObject jsParams) throws JSONException, IOException {
        // API 14 and below are rejected here, even though installMdm only rejects levels below 14.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            throw new UnsupportedOperationException(sMethodName + "(): Unsupported Android version");
        }

        IXoneApp xoneApp = getAppData();
        // The script object is converted to JSON first, so every property below is read with a
        // default when it is absent.
        JSONObject jsonParams = RhinoUtils.toJsonObject(jsParams);
        String downloadUrl = JsonUtils.SafeGetString(jsonParams, "downloadUrl", null);
        // The APK path is resolved against the application name and app path before being checked.
        String apkOnDisk = Utils.getAbsolutePath(xoneApp.getApplicationName(),
                xoneApp.getAppPath(),
                JsonUtils.SafeGetString(jsonParams, "mdmExecutablePath", null),
                false,
                1
        );
        String fileChecksum = JsonUtils.SafeGetString(jsonParams, "fileChecksum", null);
        String wifiSsid = JsonUtils.SafeGetString(jsonParams, "wifiSsid", null);
        String wifiPassword = JsonUtils.SafeGetString(jsonParams, "wifiPassword", null);
        String wifiSecurityType = JsonUtils.SafeGetString(jsonParams, "wifiSecurityType", null);
        boolean isWifiSsidHidden = JsonUtils.SafeGetBoolean(jsonParams, "isWifiSsidHidden", false);
        boolean skipEncryption = JsonUtils.SafeGetBoolean(jsonParams, "skipEncryption", false);
        String serverSource = JsonUtils.SafeGetString(jsonParams, "serverSource", null);
        String wsTransportUrl = JsonUtils.SafeGetString(jsonParams, "wsTransportUrl", null);
        boolean kioskMode = JsonUtils.SafeGetBoolean(jsonParams, "kioskMode", false);
        String kioskUrl = JsonUtils.SafeGetString(jsonParams, "kioskUrl", null);

        // The checks run in a fixed order and the first failing one throws. A missing URL is
        // therefore reported before a missing APK, checksum or WiFi setting.
        if (TextUtils.isEmpty(downloadUrl)) {
            throw new IllegalArgumentException(sMethodName + "(): Download URL is empty");
        }
        // Only network URLs pass; a local file path is rejected.
        if (!URLUtil.isNetworkUrl(downloadUrl)) {
            throw new IllegalArgumentException(sMethodName + "(): Invalid URL");
        }
        if (TextUtils.isEmpty(apkOnDisk)) {
            throw new IllegalArgumentException(sMethodName + "(): MDM executable path is empty");
        }

        File apkFile = new File(apkOnDisk);
        // The path must name an existing regular file, because its package info is read below.
        if (!apkFile.exists() || !apkFile.isFile()) {
            throw new FileNotFoundException(sMethodName + "(): MDM executable not found on path " +
                    apkFile.getAbsolutePath());
        }

        if (TextUtils.isEmpty(fileChecksum)) {
            throw new IllegalArgumentException(sMethodName + "(): File checksum is empty");
        }
        if (TextUtils.isEmpty(wifiSsid)) {
            throw new IllegalArgumentException(sMethodName + "(): WiFi SSID is empty");
        }

        // The SSID is wrapped in double quotes after the empty check, for example Office becomes
        // "Office".
        wifiSsid = prepareSsid(wifiSsid);
        if (TextUtils.isEmpty(wifiPassword)) {
            throw new IllegalArgumentException(sMethodName + "(): WiFi password is empty");
        }
        if (TextUtils.isEmpty(wifiSecurityType)) {
            throw new IllegalArgumentException(sMethodName + "(): WiFi security type is empty");
        }

        // The type is upper-cased before the comparison, so "wpa" is accepted and stored as "WPA".
        // NONE, WEP and WPA are the only values that pass.
        wifiSecurityType = wifiSecurityType.toUpperCase();
        if (wifiSecurityType.compareTo("NONE") != 0 &&
                wifiSecurityType.compareTo("WEP") != 0 &&
                wifiSecurityType.compareTo("WPA") != 0) {
            throw new IllegalArgumentException(sMethodName + "(): Unknown WiFi security " +
                    wifiSecurityType);
        }
        // Kiosk mode needs only the kiosk URL; otherwise both the server source and the websocket
        // transport URL are required.
        if (kioskMode) {
            if (TextUtils.isEmpty(kioskUrl)) {
                throw new IllegalArgumentException(sMethodName + "(): Kiosk URL is empty");
            }
        } else {
            if (TextUtils.isEmpty(serverSource)) {
                throw new IllegalArgumentException(sMethodName + "(): Server source is empty");
            }
            if (TextUtils.isEmpty(wsTransportUrl)) {
                throw new IllegalArgumentException(sMethodName + "(): Websocket transport URL is empty");
            }
        }

        PackageManager packageManager = getContext().getPackageManager();
        // GET_RECEIVERS is requested so that packageInfo.receivers is filled in for
        // findDeviceAdminReceiver.
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkOnDisk,
                PackageManager.GET_RECEIVERS);
        if (packageInfo == null) {
            throw new IllegalStateException(sMethodName + "(): Cannot obtain info from APK file " +
                    apkOnDisk);
        }

        String packageName = packageInfo.packageName;
        String qualifiedClassName = findDeviceAdminReceiver(packageInfo);

        // The provisioning values are collected as Properties and serialized by store into the
        // record payload.
        Properties ndefProperties = new Properties();
        ndefProperties.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME, packageName);
        ndefProperties.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                new ComponentName(packageName, qualifiedClassName).flattenToShortString());
        // Carries this device's current clock in milliseconds as text.
        ndefProperties.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_LOCAL_TIME,
                String.valueOf(System.currentTimeMillis()));
        ndefProperties.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION,
                downloadUrl);
        ndefProperties.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM,
                fileChecksum);
        ndefProperties.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SSID, wifiSsid);
        ndefProperties.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PASSWORD,
                wifiPassword);
        ndefProperties.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SECURITY_TYPE,
                wifiSecurityType);
        ndefProperties.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_HIDDEN,
                String.valueOf(isWifiSsidHidden));
        ndefProperties.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION,
                String.valueOf(skipEncryption));

        // Each flavour of extra is Base64-encoded, and the kioskMode flag is stored next to them.
        HashMap<String, Object> adminExtrasBundle = new HashMap<>();
        adminExtrasBundle.put("kioskMode", kioskMode);

        if (kioskMode) {
            adminExtrasBundle.put("kioskUrl", toBase64(kioskUrl));
        } else {
            adminExtrasBundle.put("source", toBase64(serverSource));
            adminExtrasBundle.put("wsTransportUrl", toBase64(wsTransportUrl));
        }

        // The admin extras become a single Properties text stored under one key. store later
        // escapes its line breaks as backslash-n.
        addAdminExtras(ndefProperties, adminExtrasBundle);
        byte[] data = store(ndefProperties);

        // Wraps the bytes in one MIME record of the platform's managed-provisioning type.
        return new NdefMessage(NdefRecord.createMime("application/com.android.managedprovisioning", data));
    }

    /**
     * Runs the same validation and collects the same values as getMdmNdefMessage, but returns JSON
     * with the admin extras as a nested object. Unlike that method it has no API level check.
     */
    private JSONObject getMdmJson(String sMethodName, NativeObject jsParams) throws JSONException, IOException {
        IXoneApp xoneApp = getAppData();
        JSONObject jsonParams = RhinoUtils.toJsonObject(jsParams);
        String downloadUrl = JsonUtils.SafeGetString(jsonParams, "downloadUrl", null);
        String apkOnDisk = Utils.getAbsolutePath(xoneApp.getApplicationName(),
                xoneApp.getAppPath(),
                JsonUtils.SafeGetString(jsonParams, "mdmExecutablePath", null),
                false,
                1
        );
        String fileChecksum = JsonUtils.SafeGetString(jsonParams, "fileChecksum", null);
        String wifiSsid = JsonUtils.SafeGetString(jsonParams, "wifiSsid", null);
        String wifiPassword = JsonUtils.SafeGetString(jsonParams, "wifiPassword", null);
        String wifiSecurityType = JsonUtils.SafeGetString(jsonParams, "wifiSecurityType", null);
        boolean isWifiSsidHidden = JsonUtils.SafeGetBoolean(jsonParams, "isWifiSsidHidden", false);
        boolean skipEncryption = JsonUtils.SafeGetBoolean(jsonParams, "skipEncryption", false);
        String serverSource = JsonUtils.SafeGetString(jsonParams, "serverSource", null);
        String wsTransportUrl = JsonUtils.SafeGetString(jsonParams, "wsTransportUrl", null);

        boolean kioskMode = JsonUtils.SafeGetBoolean(jsonParams, "kioskMode", false);
        String kioskUrl = JsonUtils.SafeGetString(jsonParams, "kioskUrl", null);

        if (TextUtils.isEmpty(downloadUrl)) {
            throw new IllegalArgumentException(sMethodName + "(): Download URL is empty");
        }
        if (!URLUtil.isNetworkUrl(downloadUrl)) {
            throw new IllegalArgumentException(sMethodName + "(): Invalid URL");
        }
        if (TextUtils.isEmpty(apkOnDisk)) {
            throw new IllegalArgumentException(sMethodName + "(): MDM executable path is empty");
        }

        File apkFile = new File(apkOnDisk);
        if (!apkFile.exists() || !apkFile.isFile()) {
            throw new FileNotFoundException(sMethodName + "(): MDM executable not found on path " +
                    apkFile.getAbsolutePath());
        }

        if (TextUtils.isEmpty(fileChecksum)) {
            throw new IllegalArgumentException(sMethodName + "(): File checksum is empty");
        }
        if (TextUtils.isEmpty(wifiSsid)) {
            throw new IllegalArgumentException(sMethodName + "(): WiFi SSID is empty");
        }

        wifiSsid = prepareSsid(wifiSsid);
        if (TextUtils.isEmpty(wifiPassword)) {
            throw new IllegalArgumentException(sMethodName + "(): WiFi password is empty");
        }
        if (TextUtils.isEmpty(wifiSecurityType)) {
            throw new IllegalArgumentException(sMethodName + "(): WiFi security type is empty");
        }

        wifiSecurityType = wifiSecurityType.toUpperCase();
        if (wifiSecurityType.compareTo("NONE") != 0 &&
                wifiSecurityType.compareTo("WEP") != 0 &&
                wifiSecurityType.compareTo("WPA") != 0) {
            throw new IllegalArgumentException(sMethodName + "(): Unknown WiFi security " +
                    wifiSecurityType);
        }
        if (kioskMode) {
            if (TextUtils.isEmpty(kioskUrl)) {
                throw new IllegalArgumentException(sMethodName + "(): Kiosk URL is empty");
            }
        } else {
            if (TextUtils.isEmpty(serverSource)) {
                throw new IllegalArgumentException(sMethodName + "(): Server source is empty");
            }
            if (TextUtils.isEmpty(wsTransportUrl)) {
                throw new IllegalArgumentException(sMethodName + "(): Websocket transport URL is empty");
            }
        }

        PackageManager packageManager = getContext().getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkOnDisk,
                PackageManager.GET_RECEIVERS);
        if (packageInfo == null) {
            throw new IllegalStateException(sMethodName + "(): Cannot obtain info from APK file " +
                    apkOnDisk);
        }

        String packageName = packageInfo.packageName;
        String qualifiedClassName = findDeviceAdminReceiver(packageInfo);

        // SafePutString sets each key, and the object is returned without being serialized.
        JSONObject ndefProperties = new JSONObject();
        JsonUtils.SafePutString(ndefProperties, DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME, packageName);
        JsonUtils.SafePutString(ndefProperties, DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                new ComponentName(packageName, qualifiedClassName).flattenToShortString());
        JsonUtils.SafePutString(ndefProperties, DevicePolicyManager.EXTRA_PROVISIONING_LOCAL_TIME,
                String.valueOf(System.currentTimeMillis()));
        JsonUtils.SafePutString(ndefProperties, DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION,
                downloadUrl);
        JsonUtils.SafePutString(ndefProperties, DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM,
                fileChecksum);
        JsonUtils.SafePutString(ndefProperties, DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SSID, wifiSsid);
        JsonUtils.SafePutString(ndefProperties, DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PASSWORD,
                wifiPassword);
        JsonUtils.SafePutString(ndefProperties, DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SECURITY_TYPE,
                wifiSecurityType);
        JsonUtils.SafePutString(ndefProperties, DevicePolicyManager.EXTRA_PROVISIONING_WIFI_HIDDEN,
                String.valueOf(isWifiSsidHidden));
        JsonUtils.SafePutString(ndefProperties, DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION,
                String.valueOf(skipEncryption));

        HashMap<String, Object> adminExtrasBundle = new HashMap<>();
        adminExtrasBundle.put("kioskMode", kioskMode);

        if (kioskMode) {
            adminExtrasBundle.put("kioskUrl", toBase64(kioskUrl));
        } else {
            adminExtrasBundle.put("source", toBase64(serverSource));
            adminExtrasBundle.put("wsTransportUrl", toBase64(wsTransportUrl));
        }

        // The JSON overload nests the extras as an object rather than as Properties text.
        addAdminExtras(ndefProperties, adminExtrasBundle);

        return ndefProperties;
    }

    /**
     * Returns the name of the first receiver protected by BIND_DEVICE_ADMIN. A package with no
     * receivers, or with none protected that way, is rejected with the same message.
     */
    private String findDeviceAdminReceiver(PackageInfo packageInfo) {
        if (packageInfo.receivers == null) {
            throw new IllegalArgumentException("findDeviceAdminReceiver(): Error, application is not a DPC");
        }

        if (packageInfo.receivers.length <= 0) {
            throw new IllegalArgumentException("findDeviceAdminReceiver(): Error, application is not a DPC");
        }

        // Receivers are scanned in array order and the first match wins.
        for (ActivityInfo receiverInfo : packageInfo.receivers) {
            if (!TextUtils.isEmpty(receiverInfo.permission) &&
                    receiverInfo.permission.compareTo("android.permission.BIND_DEVICE_ADMIN") == 0) {
                return receiverInfo.name;
            }
        }

        throw new IllegalArgumentException("findDeviceAdminReceiver(): Error, application is not a DPC");
    }

    /**
     * Strips one leading and one trailing quote of either kind, then wraps the result in double
     * quotes. 'Office' and "Office' both become "Office", and a bare Office is only wrapped.
     */
    private String prepareSsid(String ssid) {
        if (ssid.startsWith("\"") || ssid.startsWith("'")) {
            ssid = ssid.substring(1);
        }
        if (ssid.endsWith("\"") || ssid.endsWith("'")) {
            ssid = ssid.substring(0, ssid.length() - 1);
        }

        return "\"" + ssid + "\"";
    }

    private void addAdminExtras(Properties ndefProperties, HashMap<String, Object> adminExtrasBundle) throws IOException {
        // The key order comes from the HashMap and is not sorted, despite the variable name.
        Set<String> sortedKeys = adminExtrasBundle.keySet();
        Properties adminExtras = new Properties();
        for (String sKey : sortedKeys) {
            adminExtras.put(sKey, StringUtils.SafeToString(adminExtrasBundle.get(sKey), null));
        }

        StringWriter stringWriter = new StringWriter();
        // Properties.store adds its own comment line and date line to the nested text.
        adminExtras.store(stringWriter, "admin extras bundle");
        ndefProperties.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
                stringWriter.toString());
    }

    /**
     * Same extras as the Properties overload, stored as a nested JSON object under the same key.
     */
    private void addAdminExtras(JSONObject ndefProperties, HashMap<String, Object> adminExtrasBundle) {
        Set<String> sortedKeys = adminExtrasBundle.keySet();
        JSONObject adminExtras = new JSONObject();

        for (String sKey : sortedKeys) {
            JsonUtils.SafePutString(adminExtras, sKey, StringUtils.SafeToString(adminExtrasBundle.get(sKey), null));
        }
        JsonUtils.SafePutJsonObject(ndefProperties, DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
                adminExtras);
    }

    /**
     * Encodes the UTF-8 bytes without line breaks, using the URL-safe alphabet with '-' and '_' in
     * place of '+' and '/'. Padding is kept, so "ab" becomes "YWI=".
     */
    private String toBase64(String data) throws UnsupportedEncodingException {
        // Below API 19 the charset is named as a string, which is why the method declares
        // UnsupportedEncodingException.
        byte[] bUrl = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                data.getBytes(StandardCharsets.UTF_8) :
                data.getBytes("UTF-8");
        return Base64.encodeToString(bUrl, Base64.NO_WRAP | Base64.URL_SAFE);
    }

    private static String getLineSeparator() {
        // Falls back to a single line feed when the property is missing or empty.
        String ls = System.getProperty("line.separator");
        if (!TextUtils.isEmpty(ls)) {
            return ls;
        }

        // Unix system
        return "\n";
    }

    private static char toHex(int nibble) {
        // Masking keeps only the low four bits, so any int maps to one of the sixteen digits.
        return HEX_DIGITS[(nibble & 0xF)];
    }

    /**
     * Unboxes the collected bytes into a plain array of the same length and order.
     */
    private static byte[] toByteArray(ArrayList<Byte> values) {
        byte[] bResult = new byte[values.size()];

        for (int x = 0; x < values.size(); x++) {
            bResult[x] = values.get(x);
        }

        return bResult;
    }

    @SuppressWarnings("squid:S4790")
    private static synchronized byte[] store(Properties properties) throws UnsupportedEncodingException {
        ArrayList<Byte> arr = new ArrayList<>();

        addAll(arr, "#");
        addAll(arr, LINE_SEPARATOR);
        addAll(arr, "#" + new Date().toString());
        addAll(arr, LINE_SEPARATOR);
        // Entries come out in the Hashtable enumeration order of Properties, not in insertion
        // order.
        Enumeration<?> e = properties.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String val = (String) properties.get(key);
            if (val == null) {
                throw new NullPointerException("Value cannot be null");
            }
            // Keys escape every space and values escape only a leading space. The key "a b" is
            // written as "a" backslash-space "b".
            addAll(arr, saveConvert(key, true) + "=" + saveConvert(val, false));
            addAll(arr, LINE_SEPARATOR);
        }

        return toByteArray(arr);
    }

    /**
     * Appends the UTF-8 bytes of the string one at a time as boxed Byte values.
     */
    private static void addAll(ArrayList<Byte> arr, String s) throws UnsupportedEncodingException {
        byte[] b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? s.getBytes(StandardCharsets.UTF_8) : s.getBytes("UTF-8");
        int i = 0;
        for (int x = b.length; i < x; i++) {
            arr.add(b[i]);
        }
    }

    /*
     * Converts unicodes to encoded &#92;uxxxx and escapes
     * special characters with a preceding slash
     */
    private static String saveConvert(String theString, boolean escapeSpace) {
        // Escapes one key or value for the Properties text format. Every char outside 0x20..0x7E
        // is written as a &#92;u escape with four upper-case hex digits, so the result is plain
        // ASCII.
        int len = theString.length();
        // The common escapes at most double a char, so twice the length is the starting capacity.
        // Longer &#92;uXXXX escapes simply grow the builder past it.
        int bufLen = len * 2;
        // A length above half of Integer.MAX_VALUE makes the doubled capacity overflow to a
        // negative number, so it is clamped to the maximum.
        if (bufLen < 0) {
            bufLen = Integer.MAX_VALUE;
        }
        StringBuilder outBuffer = new StringBuilder(bufLen);

        for (int x = 0; x < len; x++) {
            char aChar = theString.charAt(x);
            // Handle common case first, selecting largest block that
            // avoids the specials below
            if ((aChar > 61) && (aChar < 127)) {
                if (aChar == '\\') {
                    outBuffer.append('\\');
                    outBuffer.append('\\');
                    continue;
                }
                outBuffer.append(aChar);
                continue;
            }
            switch (aChar) {
                case ' ': {
                    // A space is escaped when escapeSpace is set, and also in first position so
                    // that a leading space survives loading.
                    if (x == 0 || escapeSpace)
                        outBuffer.append('\\');
                    outBuffer.append(' ');
                    break;
                }
                case '\t': {
                    outBuffer.append('\\');
                    outBuffer.append('t');
                    break;
                }
                case '\n': {
                    outBuffer.append('\\');
                    outBuffer.append('n');
                    break;
                }
                case '\r': {
                    outBuffer.append('\\');
                    outBuffer.append('r');
                    break;
                }
                case '\f': {
                    outBuffer.append('\\');
                    outBuffer.append('f');
                    break;
                }
                // These four chars would otherwise be read as a separator or as the start of a
                // comment, so each gets a backslash prefix.
                case '=': // Fall through
                case ':': // Fall through
                case '#': // Fall through
                case '!': {
                    outBuffer.append('\\');
                    outBuffer.append(aChar);
                    break;
                }
                default: {
                    // Example: 0xE9 becomes &#92;u00E9 and the control char 0x01 becomes
                    // &#92;u0001.
                    if (((aChar < 0x0020) || (aChar > 0x007e))) {
                        outBuffer.append('\\');
                        outBuffer.append('u');
                        outBuffer.append(toHex((aChar >> 12) & 0xF));
                        outBuffer.append(toHex((aChar >> 8) & 0xF));
                        outBuffer.append(toHex((aChar >> 4) & 0xF));
                        outBuffer.append(toHex(aChar & 0xF));
                    } else {
                        // Digits and other printable chars below '>' that have no special meaning
                        // land here unchanged, for example '5' or '/'.
                        outBuffer.append(aChar);
                    }
                }
            }
        }
        return outBuffer.toString();
    }

    private MifareKeyMap getMifareKeys(String sMethodName, String sKeysFile) throws FileNotFoundException, JSONException {
        // Rejects both null and "" with the same message.
        if (TextUtils.isEmpty(sKeysFile)) {
            throw new IllegalArgumentException(sMethodName + "(): sKeysFile == null");
        }

        IXoneAndroidApp xoneApp = getApp();
        // The file name is resolved against the app's name and execution path before the existence
        // check.
        File keysFile = Utils.getFile(xoneApp.getAppName(), xoneApp.getExecutionPath(),
                sKeysFile, false, 1);

        // A missing path or a directory both give FileNotFoundException with the resolved absolute
        // path.
        if (!keysFile.exists() || !keysFile.isFile()) {
            throw new FileNotFoundException(sMethodName + "(): Keys file " +
                    keysFile.getAbsolutePath() + " not found");
        }

        String json = readFile(keysFile);
        // The whole file is read as UTF-8 text and handed to MifareKeyMap, which parses it as
        // JSON.
        return new MifareKeyMap(json);
    }

    /**
     * Reads the whole file in a single read sized by available(), then confirms the count and that
     * the end of the file was reached. An empty file gives a zero-length array, a zero read and
     * then -1, so it returns "".
     */
    public static String readFile(File file) {
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            int iAvlSize = is.available();
            byte[] arr = new byte[iAvlSize];
            // A short read is treated as an error instead of being retried.
            if (is.read(arr) != iAvlSize) {
                throw new IOException("Error, unexpected number of bytes read");
            }
            // Any byte still left after the sized read means available() was too small, so that is
            // rejected too.
            if (is.read() != -1) {
                throw new IOException("Error, end of file not reached");
            }
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? new String(arr, StandardCharsets.UTF_8) : new String(arr, "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // The stream is closed on both the success and the failure path.
            Utils.closeSafely(is);
        }
    }

    private static IXoneObject getSelfObject() {
        // Returns the global "self" only when it is an IXoneObject; any other value, or none,
        // gives null.
        Object object = XOneJavascript.getGlobalScope().get("self");
        if (object instanceof IXoneObject) {
            return (IXoneObject) object;
        }

        return null;
    }

    private static void invokeCallback(Function jsCallback, IXoneObject self, Object... params) {
        ScriptableObject globalScope = XOneJavascript.getGlobalScope();
        // Without a global scope the callback runs as is, with no swap of "self".
        if (globalScope == null) {
            XOneJavascript.run(jsCallback, params);
            return;
        }

        // The current "self" is saved, replaced by the captured object for the run, and restored
        // in finally, even if the callback throws.
        Object originalSelf = ScriptableObject.getProperty(globalScope, "self");
        ScriptableObject.putProperty(globalScope, "self", self);

        try {
            XOneJavascript.run(jsCallback, params);
        } finally {
            ScriptableObject.putProperty(globalScope, "self", originalSelf);
        }
    }

    private void initDnieManager() {
        if (dnieManager == null) {
            // The class is looked up by name so that the app works without the Dnie module
            // compiled in. Its absence becomes UnsupportedOperationException.
            Class<?> dnieManagerImpl = WrapReflection.SafeGetClass("com.pelvera.android.dniemanager.DnieManagerImplementation");
            if (dnieManagerImpl == null) {
                throw new UnsupportedOperationException("DnieManager module is not present");
            }

            // The instance comes from the class's static getInstance and is cached, so later calls
            // skip the reflection.
            dnieManager = (IDnieManager) WrapReflection.SafeStaticInvoke(dnieManagerImpl, "getInstance");
            if (dnieManager == null) {
                throw new IllegalStateException("Could not instance DnieManager implementation");
            }
        }
    }

    private static String unescapeSlashes(JSONObject jsonObject) {
        // A null object gives "".
        return jsonObject == null ? "" : unescapeSlashes(jsonObject.toString());
    }

    private static String unescapeSlashes(CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }

        // Replaces every backslash-slash pair with a slash, so the JSON text a\/b becomes a/b.
        return text.toString().replace("\\/", "/");
    }

    /**
     * Copies the elements of an IVariable or a Rhino array into a new list. Any other value,
     * including null, gives an empty list.
     */
    private ArrayList<?> fromScriptArray(Object oVariant) throws XoneScriptException {
        ArrayList list = new ArrayList<>();

        if (oVariant instanceof IVariable) {
            Vector<Object> aVars = ((IVariable) oVariant).GetContents();
            if (aVars != null) {
                list.addAll(aVars);
            }
        } else if (oVariant instanceof NativeArray) {
            // NativeArray implements java.util.List, so its elements can be added in order
            // directly.
            list.addAll((NativeArray) oVariant);
        }

        return list;
    }

    /**
     * Hands back the same prebuilt message for every push event; the event itself is ignored.
     */
    private static class SimpleNdefCallback implements NfcAdapter.CreateNdefMessageCallback {
        private final NdefMessage ndefMessage;

        public SimpleNdefCallback(NdefMessage ndefMessage) {
            this.ndefMessage = ndefMessage;
        }

        @Override
        public NdefMessage createNdefMessage(NfcEvent event) {
            return ndefMessage;
        }
    }

    /**
     * Builds a single text record with language "en" and an empty record id.
     */
    public static NdefMessage getTextNdefMessage(String content) throws UnsupportedEncodingException {
        // The text is encoded with the platform default charset, not a fixed one.
        byte[] textBytes = content.getBytes();
        byte[] lang = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? "en".getBytes(StandardCharsets.US_ASCII) : "en".getBytes("US-ASCII");

        int langLength = lang.length;
        int textLength = textBytes.length;
        // The payload is one status byte, then the language code, then the text. For "hi" the
        // payload is 2, 'e', 'n', 'h', 'i', five bytes in all.
        byte[] payload = new byte[1 + langLength + textLength];

        // The status byte holds only the language length, here 2, so its upper bits are zero.
        payload[0] = (byte) langLength;

        System.arraycopy(lang, 0, payload, 1, langLength);
        System.arraycopy(textBytes, 0, payload, 1 + langLength, textLength);

        NdefRecord record = new NdefRecord(
                NdefRecord.TNF_WELL_KNOWN,
                NdefRecord.RTD_TEXT,
                new byte[0],
                payload);

        return new NdefMessage(new NdefRecord[]{record});
    }
}
