/*
 * Exposes replicator controls and counters to scripts in two ways: through Invoke, a name-based
 * dispatch backed by a lowercase-keyed type-info table, and through Rhino function properties
 * built from every @ScriptAllowed method. Counters come from the replicator's shared preferences
 * and from SQL counts on master_replica_queue, and license values come from license.ini through a
 * cached IniFileHandler. The restriction methods reload that cache, edit it and write it back, so
 * the other license readers see their changes. processReplicatorQueue restarts the replicator and
 * polls the queue until it is empty or the time runs out. Every public script method is
 * synchronized on the instance, so calls on one console run one at a time.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IAppDescriptor;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.replicator.helpers.DatabaseFilesHelper;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSVariable;
import xone.utils.IniFileHandler;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneReplicaConsole extends BaseFunction implements IRuntimeObject {
    /**
     * populateDataFromFile starts a new block at each line containing this marker and returns only
     * the last block.
     */
    private final static String INIT_LOG_TAG = "##XONEREPLICATORTAG##";
    /**
     * Prefix that turns a restriction name into its license.ini key, so "Foo" is stored as
     * "RestrictionFoo"; clearAllRestrictions removes every key that starts with it, ignoring case.
     */
    private final static String RESTRICTION = "Restriction";
    /**
     * Built once at class load and keyed by lowercased function name, which makes GetTypeInfo
     * lookups case-insensitive.
     */
    private final static Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    /**
     * Also found once by reflection; it includes the deprecated upper-case aliases, since they
     * carry the annotation as well.
     */
    private final static ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(XoneReplicaConsole.class, ScriptAllowed.class);
    /**
     * Cast to an Android Context by getContext, so the object passed in must also be a Context.
     */
    private IXoneAndroidApp app = null;
    private IScriptRuntime scriptRuntime;
    /**
     * Lazily loaded copy of license.ini; null until loadLicenseIni runs, and set back to null by
     * reloadLicenseFile to force a fresh read.
     */
    private IniFileHandler ifhLicense;

    /**
     * Each instance gets its own JavaScript function properties at construction.
     */
    public XoneReplicaConsole(IXoneAndroidApp app, IScriptRuntime scriptRuntime) {
        this.app = app;
        this.scriptRuntime = scriptRuntime;
        addJavascriptFunctions();
    }

    /**
     * The scope belongs to the script runtime, not to this object.
     */
    @Override
    public IRuntimeScope getScope() {
        return this.scriptRuntime.getCurrentScope();
    }

    /**
     * Calling the object as a JavaScript function ignores the arguments and returns a fresh
     * console sharing the same app and runtime.
     */
    @Override
    public Object call(Context actxCx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new XoneReplicaConsole(this.app, this.scriptRuntime);
    }

    /**
     * Also used as the prefix of the error that Invoke throws for unknown names.
     */
    @Override
    public String getName() {
        return "Replica";
    }

    //<editor-fold desc="TypeInfoSection">
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        // Each entry is registered as a function; GetHostname and Start declare one parameter,
        // SetRestriction two, and ClearRestrictions, ProcessReplicatorQueue and
        // GetReplicaQueuePendingOperations one each.
        final Hashtable<String, IRuntimeTypeInfo> htData = new Hashtable<String, IRuntimeTypeInfo>();

        XoneVBSTypeInfoHolder objTypeInfoHolder = new XoneVBSTypeInfoHolder("RecordsRX", RuntimeTypeInfoType.RTTI_FUNCTION);
        htData.put(objTypeInfoHolder.getName().toLowerCase(), objTypeInfoHolder);

        objTypeInfoHolder = new XoneVBSTypeInfoHolder("RecordsTX", RuntimeTypeInfoType.RTTI_FUNCTION);
        htData.put(objTypeInfoHolder.getName().toLowerCase(), objTypeInfoHolder);

        objTypeInfoHolder = new XoneVBSTypeInfoHolder("TotalRecordsRX", RuntimeTypeInfoType.RTTI_FUNCTION);
        htData.put(objTypeInfoHolder.getName().toLowerCase(), objTypeInfoHolder);

        objTypeInfoHolder = new XoneVBSTypeInfoHolder("TotalRecordsTX", RuntimeTypeInfoType.RTTI_FUNCTION);
        htData.put(objTypeInfoHolder.getName().toLowerCase(), objTypeInfoHolder);

        objTypeInfoHolder = new XoneVBSTypeInfoHolder("RecordsPend", RuntimeTypeInfoType.RTTI_FUNCTION);
        htData.put(objTypeInfoHolder.getName().toLowerCase(), objTypeInfoHolder);

        objTypeInfoHolder = new XoneVBSTypeInfoHolder("LastError", RuntimeTypeInfoType.RTTI_FUNCTION);
        htData.put(objTypeInfoHolder.getName().toLowerCase(), objTypeInfoHolder);

        objTypeInfoHolder = new XoneVBSTypeInfoHolder("CurrentState", RuntimeTypeInfoType.RTTI_FUNCTION);
        htData.put(objTypeInfoHolder.getName().toLowerCase(), objTypeInfoHolder);

        objTypeInfoHolder = new XoneVBSTypeInfoHolder("Log", RuntimeTypeInfoType.RTTI_FUNCTION);
        htData.put(objTypeInfoHolder.getName().toLowerCase(), objTypeInfoHolder);

        objTypeInfoHolder = new XoneVBSTypeInfoHolder("GetHostname", RuntimeTypeInfoType.RTTI_FUNCTION);
        objTypeInfoHolder.AddParam("index",2,true);
        htData.put(objTypeInfoHolder.getName().toLowerCase(), objTypeInfoHolder);

        objTypeInfoHolder = new XoneVBSTypeInfoHolder("GetLicense", RuntimeTypeInfoType.RTTI_FUNCTION);
        htData.put(objTypeInfoHolder.getName().toLowerCase(), objTypeInfoHolder);

        objTypeInfoHolder = new XoneVBSTypeInfoHolder("GetMid", RuntimeTypeInfoType.RTTI_FUNCTION);
        htData.put(objTypeInfoHolder.getName().toLowerCase(), objTypeInfoHolder);

        objTypeInfoHolder = new XoneVBSTypeInfoHolder("GetDatabaseId", RuntimeTypeInfoType.RTTI_FUNCTION);
        htData.put(objTypeInfoHolder.getName().toLowerCase(), objTypeInfoHolder);

        objTypeInfoHolder = new XoneVBSTypeInfoHolder("GetFileDownloadUrl", RuntimeTypeInfoType.RTTI_FUNCTION);
        htData.put(objTypeInfoHolder.getName().toLowerCase(), objTypeInfoHolder);

        objTypeInfoHolder = new XoneVBSTypeInfoHolder("Start", RuntimeTypeInfoType.RTTI_FUNCTION);
        objTypeInfoHolder.AddParam("type", 1, true);
        htData.put(objTypeInfoHolder.getName().toLowerCase(), objTypeInfoHolder);

        objTypeInfoHolder = new XoneVBSTypeInfoHolder("Stop", RuntimeTypeInfoType.RTTI_FUNCTION);
        htData.put(objTypeInfoHolder.getName().toLowerCase(), objTypeInfoHolder);

        objTypeInfoHolder = new XoneVBSTypeInfoHolder("SetRestriction", RuntimeTypeInfoType.RTTI_FUNCTION);
        objTypeInfoHolder.AddParam("restriction", 1, false);
        objTypeInfoHolder.AddParam("options", 7, false);
        htData.put(objTypeInfoHolder.getName().toLowerCase(), objTypeInfoHolder);

        objTypeInfoHolder = new XoneVBSTypeInfoHolder("ClearRestrictions", RuntimeTypeInfoType.RTTI_FUNCTION);
        objTypeInfoHolder.AddParam("restriction", 1, false);
        htData.put(objTypeInfoHolder.getName().toLowerCase(), objTypeInfoHolder);

        objTypeInfoHolder = new XoneVBSTypeInfoHolder("ClearAllRestrictions", RuntimeTypeInfoType.RTTI_FUNCTION);
        htData.put(objTypeInfoHolder.getName().toLowerCase(), objTypeInfoHolder);

        objTypeInfoHolder = new XoneVBSTypeInfoHolder("ProcessReplicatorQueue", RuntimeTypeInfoType.RTTI_FUNCTION);
        objTypeInfoHolder.AddParam("object", 8, false);
        htData.put(objTypeInfoHolder.getName().toLowerCase(), objTypeInfoHolder);

        objTypeInfoHolder = new XoneVBSTypeInfoHolder("GetReplicaQueuePendingOperations", RuntimeTypeInfoType.RTTI_FUNCTION);
        objTypeInfoHolder.AddParam("appName", 1, false);
        htData.put(objTypeInfoHolder.getName().toLowerCase(), objTypeInfoHolder);

        objTypeInfoHolder = new XoneVBSTypeInfoHolder("TestConnection", RuntimeTypeInfoType.RTTI_FUNCTION);
        htData.put(objTypeInfoHolder.getName().toLowerCase(), objTypeInfoHolder);

        objTypeInfoHolder = new XoneVBSTypeInfoHolder("TestAuthentication", RuntimeTypeInfoType.RTTI_FUNCTION);
        htData.put(objTypeInfoHolder.getName().toLowerCase(), objTypeInfoHolder);

        objTypeInfoHolder = new XoneVBSTypeInfoHolder("CleanFilesDatabase", RuntimeTypeInfoType.RTTI_FUNCTION);
        htData.put(objTypeInfoHolder.getName().toLowerCase(), objTypeInfoHolder);

        return htData;
    }

    /**
     * Turns each annotated method into a BaseFunction property named exactly like the Java method,
     * such as getRecordsRx or getRecordsRX, which forwards the JavaScript arguments to
     * RuntimeObjectTools.invokeJsMethod on this instance.
     */
    private void addJavascriptFunctions() {
        if (XoneReplicaConsole.lstScriptAllowedMethods.size() <= 0)
            return;

        for (Method method : XoneReplicaConsole.lstScriptAllowedMethods) {
            // The enhanced-for variable is a fresh binding on each pass, so each anonymous
            // function keeps its own Method.
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(Context ctx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(XoneReplicaConsole.this, method, args);
                }
            });
        }
    }

    @Override
    public Object Invoke(String strFunction, int lcid, Object[] Parameters) throws IOException, JSONException {
        // Lowercasing the name lets scripts call "RecordsRX", "recordsrx" or any mix of case and
        // reach the same case.
        switch (strFunction.toLowerCase()) {
            case "recordsrx":
                return this.getRecordsRx();
            case "recordstx":
                return this.getRecordsTx();
            case "totalrecordsrx":
                return this.getTotalRecordsRx();
            case "totalrecordstx":
                return this.getTotalRecordsTx();
            case "recordspend":
                return this.getRecordsPend();

            case "log":
                return this.getLog();

            case "gethostname":
                return this.getHostname(Parameters);
            case "getlicense":
                return this.getLicense();
            case "getmid":
                return this.getMid();
            case "getdatabaseid":
                return this.getDatabaseId();
            case "getfiledownloadurl":
                return this.getFileDownloadUrl();

            case "start":
                return this.start(Parameters);
            case "stop":
                return this.stop();

            case "setrestriction":
                return this.setRestriction(Parameters);
            case "clearrestrictions":
                return this.clearRestrictions(Parameters);
            case "clearallrestrictions":
                return this.clearAllRestrictions();
            case "processreplicatorqueue":
                return this.processReplicatorQueue(Parameters);
            case "getreplicaqueuependingoperations":
                return this.getReplicaQueuePendingOperations(Parameters);

            case "testconnection":
                return this.testConnection();

            case "testauthentication":
                return this.testAuthentication();

            case "cleanfilesdatabase":
                return this.cleanFilesDatabase();

        }
        // Reached for any name without a case above, after the switch falls through.
        throw new IllegalArgumentException(this.getName() + "(): Function " + strFunction + " not implemented.");
    }

    /**
     * No properties are exposed through this path; every name yields null.
     */
    @Override
    public Object GetPropertyManager(String strProperty, Object[] lstParameters) {
        return null;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String strFunction) {
        // Lowercased to match the keys written by createTypeInfoData; unknown names give null.
        strFunction = strFunction.toLowerCase();
        if (XoneReplicaConsole.lstTypeInfoList.containsKey(strFunction))
            return XoneReplicaConsole.lstTypeInfoList.get(strFunction);
        return null;
    }

    /**
     * No default method, signalled by an empty string.
     */
    @Override
    public String getDefaultMethod() {
        return "";
    }
    //</editor-fold>

    @ScriptAllowed
    public synchronized int getRecordsRx() {
        // Session counter read from the replicator's per-app preferences; 0 when the key was never
        // written.
        final SharedPreferences prefs = getReplicatorPreferences();
        return prefs.getInt("rxsession", 0);
    }

    /**
     * Same source as getRecordsRx, under the "txsession" key.
     */
    @ScriptAllowed
    public synchronized int getRecordsTx() {
        final SharedPreferences prefs = getReplicatorPreferences();
        return prefs.getInt("txsession", 0);
    }

    /**
     * Cumulative counter under "rx", as opposed to the per-session "rxsession".
     */
    @ScriptAllowed
    public synchronized int getTotalRecordsRx() {
        final SharedPreferences prefs = getReplicatorPreferences();
        return prefs.getInt("rx", 0);
    }

    /**
     * Cumulative counter under "tx", with 0 when the replicator never stored it.
     */
    @ScriptAllowed
    public synchronized int getTotalRecordsTx() {
        final SharedPreferences prefs = getReplicatorPreferences();
        return prefs.getInt("tx", 0);
    }

    /**
     * Counts master_replica_queue rows over a new connection from the app's connection data;
     * returns 0 when app data is missing, the connection data is another type, no connection is
     * made, no row comes back, or any exception is thrown and printed.
     */
    @ScriptAllowed
    public synchronized  int getRecordsPend() {
        ResultSet rsPendingQueue = null;
        try {
            final IXoneApp objIXoneApp = this.app.appData();
            if (objIXoneApp == null) {
                return 0;
            }
            final Object oDatabaseConnectionData = objIXoneApp.GetConnection();
            if (oDatabaseConnectionData instanceof XoneConnectionData) {
                final Connection gestionDbConnection = ((XoneConnectionData) oDatabaseConnectionData).GetNewConnection(true);

                if (gestionDbConnection != null) {
                    // Assigned before next() so the finally block can close the result set even
                    // when reading it fails.
                    rsPendingQueue = gestionDbConnection.executeQuery("SELECT COUNT(id) AS N FROM master_replica_queue");
                    if (rsPendingQueue.next())
                        return rsPendingQueue.getInt("N");
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            closeResultSetSafely(rsPendingQueue);
        }
        return 0;
    }

    /**
     * Returns the last run's block from log_replicator.log in the app files directory, or null
     * when the file cannot be opened.
     */
    @ScriptAllowed
    public synchronized String getLog() {
        return populateLogData(this.app.getFilesDir().getPath());
    }

    /**
     * Takes zero or one parameter; with none the index is 0. Indexes 0 and 1 both read "hostname",
     * while 2 reads "hostname2", 3 "hostname3", and so on.
     */
    @ScriptAllowed
    public synchronized String getHostname(Object... Parameters) throws IOException {
        Utils.CheckIncorrectParamRange("GetHostname",Parameters, 0,1);
        final int index;
        if (Parameters != null)
            index = NumberUtils.SafeToInt(Parameters[0]);
        else
            index = 0;
        // Negative indexes are refused before the license is touched.
        if (index < 0) {
            throw new IllegalArgumentException("GetHostname" + "(): Incorrect parameter");
        }
        // Loads the license only on first use; later edits to the file are seen only after a
        // restriction method reloads it.
        loadLicenseIni();
        if (index == 0 || index == 1)
            return this.ifhLicense.getValue("hostname");
        return this.ifhLicense.getValue("hostname" + index);
    }

    /**
     * Returns the raw "license" value, which may be null or empty; only getMid and getDatabaseId
     * check it.
     */
    @ScriptAllowed
    public synchronized String getLicense() throws IOException {
        loadLicenseIni();
        return this.ifhLicense.getValue("license");
    }

    /**
     * After the empty check, characters 18 to 21 are parsed as an int: a license with "0123" there
     * yields 123. A shorter license throws StringIndexOutOfBoundsException, and non-digits throw
     * NumberFormatException.
     */
    @ScriptAllowed
    public synchronized int getMid() throws IOException {
        loadLicenseIni();
        final String license = this.ifhLicense.getValue("license");
        doLicenseNumberCheck("GetMid", license);
        return Integer.parseInt(license.substring(18, 22));
    }

    /**
     * Parses the two characters at 22 and 23, so "07" there gives 7; short or non-numeric licenses
     * throw like getMid.
     */
    @ScriptAllowed
    public synchronized int getDatabaseId() throws IOException {
        loadLicenseIni();
        final String license = this.ifhLicense.getValue("license");
        doLicenseNumberCheck("GetDatabaseId", license);
        return Integer.parseInt(license.substring(22, 24));
    }

    /**
     * Plain value of the "filedownloadurl" key, null-safe only as far as the ini handler is.
     */
    @ScriptAllowed
    public synchronized String getFileDownloadUrl() throws IOException {
        loadLicenseIni();
        return this.ifhLicense.getValue("filedownloadurl");
    }

    /**
     * With no parameters the replicator starts with a null bundle. One parameter must be "files"
     * or "data" in any case; it is lowercased and sent under "type", and any other value throws
     * before anything starts. The source passed is "Script".
     */
    @ScriptAllowed
    public synchronized boolean start(final Object... Parameters) {
        final Bundle objBundle;
        Utils.CheckIncorrectParamRange("Start",Parameters, 0,1);
        if (Parameters != null) {
            final String strType = StringUtils.SafeToString(Parameters[0]).toLowerCase();
            if (strType.compareTo("files") == 0 || strType.compareTo("data") == 0) {
                objBundle = new Bundle();
                objBundle.putString("type", strType);
            } else {
                throw new IllegalArgumentException("Unknown replica type " + strType);
            }
        } else {
            objBundle = null;
        }
        return Utils.startReplicator(this.getContext(), "Script", null, objBundle);
    }

    /**
     * Result comes straight from Utils.stopReplicator.
     */
    @ScriptAllowed
    public synchronized boolean stop() {
        return Utils.stopReplicator(this.getContext());
    }

    /**
     * Needs exactly two non-null parameters: a non-empty name and options that toJson accepts. The
     * options are stored as JSON under "Restriction" plus the name in a freshly reloaded license,
     * written to license_temp.ini beside it and then renamed onto license.ini. Returns this so
     * script calls can chain.
     */
    @ScriptAllowed
    public synchronized XoneReplicaConsole setRestriction(final Object... Parameters) throws JSONException, IOException {
        Utils.CheckNullParameters("SetRestriction",Parameters);
        Utils.CheckIncorrectParamCount("SetRestriction",Parameters,2);
        final String restriction = StringUtils.SafeToString(Parameters[0]);
        if (TextUtils.isEmpty(restriction))
            throw new IllegalArgumentException("SetRestriction" + "(): Restriction name is empty");
        final String fullRestrictionName = RESTRICTION + restriction;
        if (Parameters[1] == null)
            throw new IllegalArgumentException("SetRestriction" + "(): Empty options");
        //obtener el fichero, actualizar, guardar
        reloadLicenseFile();
        final String strJsonParameters = toJson(Parameters[1]);
        this.ifhLicense.setValue(fullRestrictionName, strJsonParameters);
        final File licenseFile = getLicenseFile();
        final File tempFile = new File(licenseFile.getParentFile(), "license_temp.ini");
        this.ifhLicense.save(tempFile);
        Utils.renameFile(tempFile, licenseFile);
        return this;
    }

    /**
     * One parameter holding comma-separated names, so "A,B" removes RestrictionA and RestrictionB.
     * Names are not trimmed, so "A, B" targets "Restriction B". The result is saved straight to
     * license.ini.
     */
    @ScriptAllowed
    public synchronized XoneReplicaConsole clearRestrictions(final Object... Parameters) throws IOException {
        Utils.CheckNullParameters("ClearRestrictions",Parameters);
        Utils.CheckIncorrectParamCount("ClearRestrictions",Parameters,1);
        final String[] strings = StringUtils.SafeToString(Parameters[0]).split(",");
        if (strings.length <= 0)
            throw new IllegalArgumentException("ClearRestrictions" + "(): Restriction name is empty");
        reloadLicenseFile();
        for (final String restrictionName : strings) {
            final String fullRestrictionName = RESTRICTION + restrictionName;
            this.ifhLicense.removeValue(fullRestrictionName);
        }
        saveLicenseFile();
        return this;
    }

    /**
     * Keys are gathered first and removed in a second loop, because removing while iterating the
     * key set would throw ConcurrentModificationException. The removals act on the map returned by
     * getFields before the handler is saved.
     */
    @ScriptAllowed
    public synchronized XoneReplicaConsole clearAllRestrictions() throws IOException {
        reloadLicenseFile();
        final LinkedHashMap<String, String> fields = this.ifhLicense.getFields();
        final Set<String> keys = fields.keySet();
        final ArrayList<String> restrictions = new ArrayList<>();
        for (final String key : keys) {
            if (StringUtils.StartsWithIgnoreCase(key, RESTRICTION)) {
                restrictions.add(key);
            }
        }
        for (final String key : restrictions) {
            fields.remove(key);
        }
        saveLicenseFile();
        return this;
    }

    /**
     * A LiveSecureProvisioningResponse gives its own database path and, once the queue drains
     * within 60 seconds, a broadcast to its live receiver. A CharSequence is resolved against the
     * execution path with "gestion.db" as the default name and only polled. Any other type throws.
     * Returns true when the queue emptied in time.
     */
    @ScriptAllowed
    public synchronized boolean processReplicatorQueue(final Object... Parameters) {
        Utils.CheckNullParameters("ProcessReplicatorQueue",Parameters);
        Utils.CheckIncorrectParamCount("ProcessReplicatorQueue",Parameters,1);
        if (Parameters[0] instanceof LiveSecureProvisioningResponse) {
            final LiveSecureProvisioningResponse secureProvisioningResponse = (LiveSecureProvisioningResponse) Parameters[0];
            final boolean result = processReplicatorQueue(getContext(), secureProvisioningResponse.getDatabasePath(), 60);
            if (result) {
                Utils.DebugLog("XoneAndroidFramework", "Replicator queue is empty. Notifiying live and finishing job.");
                notifyLive(getContext(), secureProvisioningResponse.getLivePackageName(), secureProvisioningResponse.getLiveReceiver(),
                        secureProvisioningResponse.getAppName(), secureProvisioningResponse.getIdTask());
            } else {
                Utils.DebugLog("XoneAndroidFramework", "Failure processing replicator queue!");
            }
            return result;
        } else if (Parameters[0] instanceof CharSequence) {
            final String strDatabasePath = Utils.getAbsolutePath(Parameters[0].toString(), this.app.getExecutionPath(), "gestion.db", 4);
            if (TextUtils.isEmpty(strDatabasePath))
                throw new IllegalArgumentException("ProcessReplicatorQueue" + "(): Empty database path");
            final boolean result = processReplicatorQueue(getContext(), strDatabasePath, 60);
            if (result) {
                Utils.DebugLog("XoneAndroidFramework", "Replicator queue is empty. Nothing to do here.");
            } else {
                Utils.DebugLog("XoneAndroidFramework", "Failure processing replicator queue!");
            }
            return result;
        } else {
            throw new IllegalArgumentException("ProcessReplicatorQueue" + "(): Invalid parameter");
        }
    }

    /**
     * Resolves the path the same way as processReplicatorQueue and returns 0 when the database
     * file does not exist. Otherwise it counts the rows of master_replica_queue through the
     * cursor's row count; the cursor and database are closed in finally even when the query
     * throws.
     */
    @ScriptAllowed
    public synchronized int getReplicaQueuePendingOperations(Object... Parameters) {
        Utils.CheckNullParameters("GetReplicaQueuePendingOperations", Parameters);
        Utils.CheckIncorrectParamCount("GetReplicaQueuePendingOperations", Parameters, 1);
        final String strDatabasePath = Utils.getAbsolutePath(Parameters[0].toString(), this.app.getExecutionPath(), "gestion.db", 4);
        if (TextUtils.isEmpty(strDatabasePath))
            throw new NullPointerException("GetReplicaQueuePendingOperations" + "(): Cannot obtain database path");
        final File fDataBase = new File(strDatabasePath);
        if (!fDataBase.exists()) {
            Utils.DebugLog("XoneAndroidFramework", "GetReplicaQueuePendingOperations" + "(): Database " + fDataBase.getAbsolutePath() + " doesn't  exist, returning " + 0);
            return 0;
        }
        SQLiteDatabase objSQLiteDatabase = null;
        Cursor c = null;
        try {
            objSQLiteDatabase = SQLiteDatabase.openDatabase(fDataBase.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            c = objSQLiteDatabase.rawQuery("SELECT ID FROM master_replica_queue", null);
            return c.getCount();
        } finally {
            Utils.closeCursorSafely(c);
            Utils.closeSQLiteDatabaseSafely(objSQLiteDatabase);
        }

    }


    /**
     * The replicator's descriptor of this app: the one its cycle holds, or else one read from the
     * app's license.ini; null when neither is found.
     */
    private Object getReplicaAppDescriptor() {
        // get is tried first with the context and app name; read on the license.ini directory is
        // tried only when that yields null. getLicenseFile throws a RuntimeException when the app
        // data or app path is missing.
        final Method methodGet = WrapReflection.SafeGetMethod("com.pelvera.replicator.AppDescriptor", "get", new Class[]{android.content.Context.class, String.class});
        final Object replicaAppDescriptor = WrapReflection.SafeStaticInvoke(methodGet, this.getContext(), this.app.getAppName());
        if (replicaAppDescriptor != null)
            return replicaAppDescriptor;
        final Method methodRead = WrapReflection.SafeGetMethod("com.pelvera.replicator.AppDescriptor", "read", new Class[]{File.class});
        return WrapReflection.SafeStaticInvoke(methodRead, getLicenseFile().getParentFile());
    }

    /**
     * Returns an object with "result" and "error". With no descriptor it reports "Application
     * descriptor not found"; a descriptor that is not an IAppDescriptor throws ClassCastException
     * at the cast.
     */
    @ScriptAllowed
    public synchronized NativeObject testConnection() {
        final NativeObject objReturn = new NativeObject();
        final Object replicaAppDescriptor = getReplicaAppDescriptor();
        if (replicaAppDescriptor == null) {
            ScriptableObject.putProperty(objReturn, "result", false);
            ScriptableObject.putProperty(objReturn, "error", "Application descriptor not found");
            return objReturn;
        }

        final IAppDescriptor ad = (IAppDescriptor) replicaAppDescriptor;
        // Try each replica address until one accepts the connection
        for (String ip : ad.getReplicaAddress()) {
            Socket s = null;
            try {
                s = new Socket();
                // The read timeout is 60000 ms, but nothing is read; the connect timeout comes
                // from the descriptor in seconds, so 15 becomes 15000 ms.
                s.setSoTimeout(1000 * 60);
                InetSocketAddress remoteAddress = new InetSocketAddress(ip, ad.getReplicaPort());
                s.connect(remoteAddress, ad.getTimeOut() * 1000);
                ScriptableObject.putProperty(objReturn, "result", true);
                ScriptableObject.putProperty(objReturn, "error", "");
                break;
            } catch (Exception ex) {
                ScriptableObject.putProperty(objReturn, "result", false);
                ScriptableObject.putProperty(objReturn, "error", Utils.getThrowableMessage(ex));
            } finally {
                Utils.closeSocketSafely(s);
            }
        }
        return objReturn;
    }


    /**
     * Reports doLogon's outcome in the same result/error shape as testConnection, with "Logon
     * failed" for a false result and the exception message when it throws.
     */
    @ScriptAllowed
    public synchronized NativeObject testAuthentication() {
        final NativeObject objReturn = new NativeObject();

        final Object replicaAppDescriptor = getReplicaAppDescriptor();

        if (replicaAppDescriptor == null) {
            ScriptableObject.putProperty(objReturn, "result", false);
            ScriptableObject.putProperty(objReturn, "error", "Application descriptor not found");
            return objReturn;
        }

        final IAppDescriptor ad = (IAppDescriptor) replicaAppDescriptor;
        try {
            final boolean logonResult = ad.doLogon();
            ScriptableObject.putProperty(objReturn, "result", logonResult);

            if (!logonResult) {
                ScriptableObject.putProperty(objReturn, "error", "Logon failed");
            } else {
                ScriptableObject.putProperty(objReturn, "error", "");
            }

        } catch (Exception e) {
            e.printStackTrace();
            ScriptableObject.putProperty(objReturn, "result", false);
            ScriptableObject.putProperty(objReturn, "error", Utils.getThrowableMessage(e));
        }

        return objReturn;
    }

    /**
     * Passes the license value to the helper and returns its count; getLicense may throw
     * IOException when license.ini cannot be read.
     */
    @ScriptAllowed
    public synchronized int cleanFilesDatabase() throws IOException {
        return DatabaseFilesHelper.cleanFilesDatabase(this.getContext(), this.getLicense());
    }

    //<editor-fold desc="Deprecated">

    @ScriptAllowed
    @Deprecated
    public synchronized int getRecordsRX() {
        // Kept as separate JavaScript properties whose names differ from the current ones only in
        // case; each delegates to its lower-case counterpart.
        return this.getRecordsRx();
    }

    @ScriptAllowed
    @Deprecated
    public synchronized int getRecordsTX() {
        return this.getRecordsTx();
    }

    @ScriptAllowed
    @Deprecated
    public synchronized int getTotalRecordsRX() {
        return this.getTotalRecordsRx();
    }

    @ScriptAllowed
    @Deprecated
    public synchronized int getTotalRecordsTX() {
        return this.getTotalRecordsTx();
    }
    //</editor-fold>

    private SharedPreferences getReplicatorPreferences() {
        // One preferences file per app, named from the app name; mode 0 is Context.MODE_PRIVATE.
        return this.app.getSharedPreferences("com.pelvera.replicator.shared." + this.app.getAppName(), 0);
    }

    /**
     * Null or empty licenses throw NullPointerException carrying the calling method's name.
     */
    private static void doLicenseNumberCheck(String method, String license) {
        if (TextUtils.isEmpty(license))
            throw new NullPointerException(method + "(): Empty license number");
    }

    /**
     * Sends an explicit broadcast to the given receiver class in the given package, with the app
     * name and task id as "app-name" and "id-task" extras, through the application context.
     */
    public static void notifyLive(android.content.Context context, String livePackageName, String liveReceiver, String packageName, String idTask) {
        final android.content.Context appContext = context.getApplicationContext();
        final Intent notifyIntent = new Intent();
        notifyIntent.setClassName(livePackageName, liveReceiver);
        notifyIntent.putExtra("app-name", packageName);
        notifyIntent.putExtra("id-task", idTask);
        appContext.sendBroadcast(notifyIntent);
    }

    /**
     * Starts the replicator and sleeps 10 seconds for as long as the queue is non-empty. The time
     * limit is checked only after each sleep, so with 60 seconds the call gives up roughly 60 to
     * 70 seconds in. A limit of 0 or less waits with no limit.
     */
    public static boolean processReplicatorQueue(android.content.Context context, String databasePath, int timeOutInSeconds) {
        final android.content.Context appContext = context.getApplicationContext();
        final long timeOutInMilliseconds = TimeUnit.SECONDS.toMillis(timeOutInSeconds);
        final long startTime = System.currentTimeMillis();
        while (!isReplicaQueueEmpty(databasePath)) {
            Utils.DebugLog("XoneAndroidFramework", "Replicator queue is not empty. Starting replicator and sleeping...");
            Utils.startReplicator(appContext, "replicator-source-secure-provisioning", null, null);
            try {
                TimeUnit.SECONDS.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                e.printStackTrace();
                return false;
            }
            if (timeOutInSeconds > 0) {
                final long currentTime = System.currentTimeMillis();
                if ((currentTime - startTime) > timeOutInMilliseconds)
                    return false;
            }
        }
        return true;
    }

    /**
     * Convenience overload that wraps the path in a File.
     */
    private static boolean isReplicaQueueEmpty(final String databasePath) {
        return isReplicaQueueEmpty(new File(databasePath));
    }

    /**
     * A missing database file counts as an empty queue, so polling a path that does not exist
     * returns true at once. A count query with no row also counts as empty.
     */
    private static boolean isReplicaQueueEmpty(final File dataBaseFile) {
        if (!dataBaseFile.exists()) {
            Utils.DebugLog("XoneAndroidFramework", "isReplicaQueueEmpty(): Database " + dataBaseFile.getAbsolutePath() + " doesn't  exist, returning true");
            return true;
        }
        SQLiteDatabase objSQLiteDatabase = null;
        Cursor cursor = null;
        try {
            objSQLiteDatabase = SQLiteDatabase.openDatabase(dataBaseFile.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            cursor = objSQLiteDatabase.rawQuery("Select count(id) AS N from master_replica_queue", null);
            if (cursor.moveToFirst()) {
                final int count = cursor.getInt(0);
                return (count <= 0);
            }
            return true;
        } finally {
            Utils.closeCursorSafely(cursor);
            Utils.closeSQLiteDatabaseSafely(objSQLiteDatabase);
        }
    }


    //region "License methods"
    private synchronized void saveLicenseFile() throws IOException {
        // Nothing is written when no license has been loaded; otherwise the cached content
        // overwrites license.ini directly.
        if (this.ifhLicense == null) return;
        final File fLicenseIni = getLicenseFile();
        this.ifhLicense.save(fLicenseIni);
    }

    /**
     * Clearing the cache makes loadLicenseIni read the file again.
     */
    private synchronized void reloadLicenseFile() throws IOException {
        this.ifhLicense = null;
        this.loadLicenseIni();
    }

    /**
     * Reads the file only while the cache is empty, which is why plain getters can miss later
     * changes to the file.
     */
    private synchronized void loadLicenseIni() throws IOException {
        if (this.ifhLicense == null) {
            final File fLicenseIni = getLicenseFile();
            this.ifhLicense = new IniFileHandler();
            this.ifhLicense.LoadFileUnsafe(fLicenseIni);
        }
    }

    /**
     * license.ini lives in the app path. Missing app data or an empty app path both throw a
     * RuntimeException, with the same message.
     */
    private synchronized File getLicenseFile() {
        final IXoneApp appHoster = this.app.appData();
        if (appHoster == null) {
            throw new RuntimeException("getLicenseFile(): appData == null");
        }
        final String appPath = appHoster.getAppPath();
        if (TextUtils.isEmpty(appPath)) {
            throw new RuntimeException("getLicenseFile(): appData == null");
        }
        return new File(appPath, "license.ini");
    }

    //endregion

    private static String populateLogData(String internalStoragePath) {
        // The log file name is fixed inside the given directory.
        return populateDataFromFile(new File(internalStoragePath, "log_replicator.log"));
    }

    /**
     * Returns the last block of lines, where a block starts at a line containing INIT_LOG_TAG. For
     * the lines "A", "TAG run1", "x", "TAG run2", "y" the result is " run2\ny": each tag line is
     * trimmed, stripped of " null" and of the tag, and keeps the space after the tag. The result
     * is "" for an open but empty file and null when the file cannot be opened.
     */
    private static String populateDataFromFile(File oFile) {
        BufferedReader br = null;
        FileReader fr = null;

        String strResult = null;

        try {
            fr = new FileReader(oFile);
            br = new BufferedReader(fr);

            String line;
            strResult = "";

            StringBuilder sbData = new StringBuilder();

            // TextUtils.isEmpty covers both end of file and blank lines, so reading also stops at
            // the first empty line.
            while (!TextUtils.isEmpty(line = br.readLine())) {
                if (line.contains(INIT_LOG_TAG)) {
                    //Send last data
                    if (sbData.length() > 0) {
                        strResult = sbData.toString();
                    }
                    // Trimming happens before the tag is removed, so the text after the tag keeps
                    // its leading space.
                    line = line.trim().replace(" null", "").replace(INIT_LOG_TAG, "");
                    sbData = new StringBuilder();
                }

                if (sbData.length() > 0)
                    sbData.append("\n");

                sbData.append(line);
            }

            //Send last data
            if (sbData.length() > 0) {
                strResult = sbData.toString();
            }

        } catch (EOFException eof) {
            //Do not do nothing
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Utils.closeSafely(br,fr);
        }

        return strResult;
    }

    /**
     * A NativeObject goes through RhinoUtils. A XoneVBSVariable is read as strings of the form
     * "key:values", split at the first colon. "days:1,2,true" becomes key "days" with the array
     * [1.0, 2.0, true], while "name:abc" gives the scalar "abc". Empty entries are skipped, an
     * entry without a colon makes substring throw, and any other type throws
     * IllegalArgumentException.
     */
    private static String toJson(Object objJson) throws JSONException {

        if (objJson instanceof NativeObject) {
            return RhinoUtils.toJson(objJson, false);
        }

        if (objJson instanceof XoneVBSVariable) {

            final Vector<Object> lstRawObjects = ((XoneVBSVariable) objJson).GetContents();

            final JSONObject objMainObject = new JSONObject();

            for (Object oField : lstRawObjects) {
                final String key = StringUtils.SafeToString(oField);

                if (TextUtils.isEmpty(key))
                    continue;

                final int indexOfSeparator = key.indexOf(":");

                final String keyPureValue = key.substring(0, indexOfSeparator);
                final String valuePureData = key.substring(indexOfSeparator + 1);


                final String[] rawValues = valuePureData.split(",");

                //Convert into their parse value
                final Object[] values = reconvertValues(rawValues);


                // A single value is stored as a scalar, and two or more become a JSONArray in
                // their original order.
                if (rawValues.length == 1) {
                    objMainObject.put(keyPureValue, values[0]);
                } else {
                    final JSONArray objValueArray = new JSONArray();
                    for (Object oValue : values) {
                        objValueArray.put(oValue);
                    }
                    objMainObject.put(keyPureValue, objValueArray);
                }
            }

            return objMainObject.toString();
        }

        throw new IllegalArgumentException("Incorrect parameter type");
    }

    /**
     * Each piece becomes a Boolean when it matches true or false in any case ("TRUE" gives true),
     * otherwise a Double when it parses ("1e3" gives 1000.0, and " 5" from "a, 5" gives 5.0), and
     * otherwise stays a String.
     */
    private static Object[] reconvertValues(String[] rawValues) {
        final Pattern regularExpressionBoolean = Pattern.compile("true|false", Pattern.CASE_INSENSITIVE);
        final Object[] values = new Object[rawValues.length];

        for (int i = 0; i < rawValues.length; i++) {
            String rawValue = rawValues[i];
            if (regularExpressionBoolean.matcher(rawValue).matches()) {
                values[i] = Boolean.parseBoolean(rawValue);
            } else if (isDouble(rawValue)) {
                values[i] = Double.parseDouble(rawValue);
            } else {
                values[i] = rawValue;
            }
        }
        return values;
    }

    /**
     * Ignores null and prints rather than rethrows close failures, so the finally block in
     * getRecordsPend cannot replace its result.
     */
    private static void closeResultSetSafely(final ResultSet dbRs) {
        try {
            if (dbRs == null)
                return;
            dbRs.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null and empty strings are rejected before parsing; any string that Double.parseDouble
     * accepts counts as a double.
     */
    private static boolean isDouble(String s) {

        if (TextUtils.isEmpty(s))
            return false;

        try {
            Double.parseDouble(s);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Relies on the app object also being an Android Context; any other object makes the cast
     * throw ClassCastException.
     */
    private android.content.Context getContext() {
        return (android.content.Context) this.app;
    }
}
