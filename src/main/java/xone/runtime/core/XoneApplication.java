/*
 * Holds the runtime of one loaded app and ties its pieces together in order. InitMasterData turns
 * license.ini into the database path and the licence ids, LoadConfigFile parses the mappings and
 * optional app.xml, and Initialize builds the connections from both, so the no-argument Initialize
 * throws until master data is loaded. GetCollection then builds collections lazily from the
 * collprops node, one instance per name. LogonUser validates against the users collection and sets
 * the user, the company and the ##USERNAME## macro. Scripts share the error object, the global
 * macros, a synchronized value stack and a counter of running scripts.
 */
package xone.runtime.core;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.data.AppMachineLearningData;
import com.pelvera.data.VoiceDataAction;
import com.pelvera.data.VoiceDataIntent;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IDebugger;
import com.pelvera.interfaces.IMessageHolder;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXmlDocument;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneDebugContext;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.XoneCssParser;
import com.pelvera.interfaces.XoneCssRule;
import com.pelvera.security.SecurityConfig;
import com.pelvera.xml.XmlDocument;
import com.pelvera.xml.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IXoneFileLoader;
import xone.localization.utils.XoneMessageHolder;
import xone.utils.IniFileHandler;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Runtime of one loaded application: the master data of its license.ini, the definition read from
 * mappings.xml (and app.xml), its data connections and collections, the logged user and company,
 * the global macros and visual conditions, and the state its scripts share (error, value stack).
 */
@ScriptAllowed
public class XoneApplication implements IXoneApp, IScriptRuntime {
    /** Collection of companies; the code names it literally (mainEntry, maintenance data). */
    public static final String COMPANIES_COLLECTION = "Empresas";
    /** Collection of users that LogonUser validates against. */
    public static final String USERS_COLLECTION = "Usuarios";
    /**
     * getByConditions falls back to this key when the condition is empty or has no entry of its
     * own.
     */
    public static final String DEFAULT_KEY = "##DEFAULT##";

    private final IXoneAndroidApp m_androidApp;
    private final Context m_context;
    private final IXoneFileLoader m_fileLoader;
    /**
     * Fixed to "EN"; the holder returns each caller's default text.
     */
    private final XoneMessageHolder m_messages = new XoneMessageHolder("EN");
    /**
     * One error object shared by scripts and LogonUser; it is replaced only through Clear and its
     * setters.
     */
    private final XoneError m_error = new XoneError();

    // Master data (license.ini)
    private String m_strLicense;
    private String m_strLicenseName;
    private String m_strDataBasePath;
    private String m_strDownloadFileURL;
    /**
     * Both licence ids are filled by InitMasterData and handed to every connection in Initialize,
     * so master data must be loaded before the connections are built.
     */
    private int m_nMid;
    private int m_nDbId;

    // Environment
    private String m_strAppPath;
    private String m_strAppName;
    private String m_strFilesPath;
    private String m_strSDCardPath;
    private String m_strDatemask;
    private String m_strObjectPrefix;
    private boolean m_bEncrypt;

    // Definition
    private IXmlDocument m_mappings;
    private IXmlNode m_configRoot;
    private IXmlNode m_appConfigRoot;
    private IXmlNode m_appNode;
    private int m_nMappingVersion;
    /**
     * Kept until LoadConfigFile reads the app node's script-language attribute.
     */
    private String m_strDefaultScriptLanguage = "javascript";
    private int m_nScriptOptimizationLevel = 9;
    private int m_nMaxDexFiles = 0;
    /**
     * Both maps are keyed by visual condition or DEFAULT_KEY, and are cleared and refilled on each
     * LoadConfigFile.
     */
    private final HashMap<String, String> m_mapEntryPoints = new HashMap<String, String>();
    private final HashMap<String, String> m_mapLoginCollections = new HashMap<String, String>();
    /**
     * When non-empty, this is returned as the entry point for every condition; the login
     * collection is unaffected.
     */
    private String m_strOverridenEntryPoint;

    // Data
    private final LinkedHashMap<String, XoneConnectionData> m_connections = new LinkedHashMap<String, XoneConnectionData>();
    private XoneConnectionData m_defaultConnection;
    /**
     * A concurrent map so that putIfAbsent in GetCollection keeps one instance per name when two
     * threads ask at once.
     */
    private final ConcurrentHashMap<String, XoneDataCollection> m_collections = new ConcurrentHashMap<String, XoneDataCollection>();
    private IXoneObject m_user;
    private IXoneObject m_company;

    // Shared runtime state
    private final ConcurrentHashMap<String, String> m_globalMacros = new ConcurrentHashMap<String, String>();
    private String m_strCurrentVisualConditions;
    private String m_strCurrentOrientation;
    private final Hashtable<String, XoneCssParser> m_cssParsers = new Hashtable<String, XoneCssParser>();
    /**
     * Every access in this class synchronizes on the stack itself.
     */
    private final Stack<Object> m_valueStack = new Stack<Object>();
    /**
     * A set backed by a concurrent map, so tasks can add or remove themselves while TerminateApp
     * iterates and cancels them.
     */
    private final Set<AsyncTask<?, ?, ?>> m_runningThreads = Collections.newSetFromMap(new ConcurrentHashMap<AsyncTask<?, ?, ?>, Boolean>());
    /**
     * Incremented by beginScript and decremented by endScript; IsScriptExecute is true while it is
     * above 0.
     */
    private final AtomicInteger m_nRunningScripts = new AtomicInteger(0);
    private final HashMap<String, Object> m_cryptoData = new HashMap<String, Object>();
    private final SecurityConfig m_securityConfig = new SecurityConfig();
    private Object m_userInterface;
    private boolean m_bPushExit;
    private boolean m_bBusy;
    private boolean m_bReplicaDebugMode;
    private AppMachineLearningData m_machineLearningData;
    private boolean m_bMachineLearningDataRead;
    private boolean m_bCharWidthCompatibility;
    private int m_nTabsMode;
    private String m_strUserIdColl;
    private String m_strEntIdColl;
    private String m_strEntIdLevel;
    private String m_strEntIdOwner;

    /**
     * Only stores the collaborators; InitMasterData, LoadConfigFile and Initialize must still run
     * before the app is usable.
     */
    public XoneApplication(IXoneAndroidApp androidApp, Context context, IXoneFileLoader fileLoader) {
        m_androidApp = androidApp;
        m_context = context;
        m_fileLoader = fileLoader;
    }

    // region Master data

    @Override
    public int InitMasterData(File apkFile) {
        IniFileHandler ini = new IniFileHandler();
        // A null file or one the ini handler cannot load yields -1.
        if (apkFile == null || !ini.LoadFile(apkFile))
            return -1;
        return InitMasterData(ini);
    }

    /**
     * Returns -1 when the stream cannot be read as an ini file; 0 once the master data is filled.
     */
    @Override
    public int InitMasterData(InputStream inputStream) {
        if (inputStream == null)
            return -1;
        IniFileHandler ini = new IniFileHandler();
        if (!ini.LoadFile(inputStream))
            return -1;
        return InitMasterData(ini);
    }

    @Override
    public int InitMasterData(final IniFileHandler _iniFile) {
        // -1 only when no ini is given; otherwise the result is always 0, whatever keys the file
        // holds.
        if (_iniFile == null)
            return -1;

        m_strLicense = _iniFile.getValue("License");
        m_strLicenseName = _iniFile.getValue("name");
        m_strDownloadFileURL = _iniFile.getValue("filedownloadurl");

        // The database file of the app, relative to its folder (as LiveUpdateService reads it)
        String sConnString = _iniFile.getValue("ConnString");
        // With no ConnString, the default path is used; otherwise backslashes become slashes, so
        // "bd\gestion.db" gives "bd/gestion.db".
        if (TextUtils.isEmpty(sConnString))
            m_strDataBasePath = "bd/gestion.db";
        else
            m_strDataBasePath = sConnString.replace("\\", "/");

        // Machine and database ids are digits 18-21 and 22-23 of the licence number, as
        // XoneReplicaConsole reads them. Without such digits they stay 0.
        m_nMid = 0;
        m_nDbId = 0;
        // For a licence with "0042" at indices 18-21 and "07" at 22-23, m_nMid is 42 and m_nDbId
        // is 7; shorter licences leave both at 0.
        if (m_strLicense != null && m_strLicense.length() >= 24) {
            m_nMid = NumberUtils.SafeToInt(m_strLicense.substring(18, 22), 0);
            m_nDbId = NumberUtils.SafeToInt(m_strLicense.substring(22, 24), 0);
        }
        return 0;
    }

    @Override
    public String getDataBasePath() {
        return m_strDataBasePath;
    }

    @Override
    public String getDownloadFileURL() {
        return m_strDownloadFileURL;
    }

    @Override
    public String GetApplicationId() {
        // The licence name wins; the app name is used only when the licence has no name.
        return TextUtils.isEmpty(m_strLicenseName) ? m_strAppName : m_strLicenseName;
    }

    // endregion

    // region Definition

    /**
     * Reads app.xml (optional, the configuration node) and the mappings (collections, connections,
     * app node). ext-file includes are resolved against xmlPath by the XML handler.
     */
    @Override
    public IXmlDocument LoadConfigFile(String xmlPath, InputStream configStream, InputStream mappingsStream, boolean bUseTranslation, int version) throws Exception {
        if (mappingsStream == null)
            throw new IllegalArgumentException("LoadConfigFile(): empty mappings stream");

        // app.xml is optional: without it, the configuration node becomes null instead of keeping
        // a previous one.
        if (configStream != null) {
            XmlDocument appConfig = new XmlDocument();
            appConfig.Deserialize(m_context, xmlPath, configStream, bUseTranslation);
            m_appConfigRoot = appConfig.getRootNode();
        } else {
            m_appConfigRoot = null;
        }

        XmlDocument mappings = new XmlDocument();
        mappings.Deserialize(m_context, xmlPath, mappingsStream, bUseTranslation);
        // The app.xml root is already replaced by this point, while the mappings fields change
        // only after this check passes.
        if (mappings.getRootNode() == null)
            throw new IllegalStateException("LoadConfigFile(): mappings file has no root node");

        m_mappings = mappings;
        m_configRoot = mappings.getRootNode();
        m_nMappingVersion = version;
        // Collections were built from the old collprops nodes, so they are dropped and rebuilt on
        // demand from the new definition.
        m_collections.clear();

        IXmlNode appNode = m_configRoot.SelectSingleNode("app");
        // Without an <app> child, the root itself carries the app attributes.
        m_appNode = appNode != null ? appNode : m_configRoot;

        // Script settings that XOneJavascript reads
        m_strDefaultScriptLanguage = XmlUtils.GetNodeAttr(m_appNode, "script-language", "javascript");
        // A missing or non-numeric attribute leaves the default of 9, and 0 for max-dex-files.
        m_nScriptOptimizationLevel = NumberUtils.SafeToInt(XmlUtils.GetNodeAttr(m_appNode, "script-optimization-level"), 9);
        m_nMaxDexFiles = NumberUtils.SafeToInt(XmlUtils.GetNodeAttr(m_appNode, "max-dex-files"), 0);

        // Entry point and login collection for each visual condition
        m_mapEntryPoints.clear();
        m_mapLoginCollections.clear();
        // Each call passes the condition node together with the name of the collection flagged
        // "true" for that attribute in collprops; XmlUtils fills the map from both.
        addEntryPointCollection(m_appNode.SelectSingleNode("entry-point"), findCollectionWithAttr("entry-point"));
        addLoginCollection(m_appNode.SelectSingleNode("login-coll"), findCollectionWithAttr(com.pelvera.android.utils.Utils.COLL_LOGIN_COLL));

        return mappings;
    }

    private IXmlNode getCollPropsNode() {
        if (m_configRoot == null)
            return null;
        return m_configRoot.SelectSingleNode("collprops");
    }

    private String findCollectionWithAttr(String sAttr) {
        IXmlNode collProps = getCollPropsNode();
        if (collProps == null)
            return null;
        // Only the first coll node with the attribute set to "true" counts; the result is null
        // when there is none or no definition is loaded.
        IXmlNode coll = collProps.SelectSingleNode("coll", sAttr, "true");
        return coll == null ? null : coll.getAttrValue("name");
    }

    @Override
    public boolean IniciarApp(String filePath) throws Exception {
        File file = new File(filePath);
        // The stream is closed in the finally even if parsing fails, and Initialize() then needs
        // master data already loaded.
        InputStream is = new FileInputStream(file);
        try {
            String sParent = file.getParent();
            // "/data/app/mappings.xml" gives the include base "/data/app/"; a bare file name has
            // no parent and gives "". The file is loaded as version 1, with no app.xml and no
            // translation.
            LoadConfigFile(sParent == null ? "" : sParent + "/", null, is, false, 1);
        } finally {
            is.close();
        }
        return Initialize();
    }

    @Override
    public IXmlNode getConfigFile() {
        return m_configRoot;
    }

    @Override
    public IXmlNode GetConfigurationNode() {
        return m_appConfigRoot;
    }

    @Override
    public IXmlNode getAppNode() {
        return m_appNode;
    }

    @Override
    public int getMappingVersion() {
        return m_nMappingVersion;
    }

    @Override
    public Object GetDbmsNode(String dbmsName) {
        if (m_configRoot == null)
            return null;
        // The first dbms node whose name attribute matches is returned, or null before a
        // definition is loaded.
        return m_configRoot.SelectSingleNode("dbms", "name", dbmsName);
    }

    // endregion

    // region Connections

    @Override
    public boolean Initialize() throws Exception {
        if (TextUtils.isEmpty(m_strDataBasePath))
            throw new IllegalStateException("Initialize(): no master data loaded");
        // The app path is concatenated directly, so it must end with a separator: "/data/app/"
        // plus "bd/gestion.db" gives "sqlite:/data/app/bd/gestion.db".
        return Initialize("sqlite:" + (m_strAppPath == null ? "" : m_strAppPath) + m_strDataBasePath);
    }

    /**
     * Makes the data connections: the default one over the given connection string, and one per
     * <connection> node of the mappings (a node naming a class gets a connector created by
     * reflection).
     */
    @Override
    public boolean Initialize(String configFile) throws Exception {
        // Old connections are closed and removed first, so initializing again does not keep stale
        // connectors.
        TerminateConnections();

        IXmlNodeList connNodes = m_configRoot == null ? null : m_configRoot.SelectNodes("connection");
        IXmlNode defaultNode = null;
        if (connNodes != null) {
            for (int i = 0; i < connNodes.count(); i++) {
                IXmlNode node = connNodes.get(i);
                String sClass = node.getAttrValue("class");
                // A connection node without a class configures the local database; only the first
                // such node is used, and later ones are skipped.
                if (TextUtils.isEmpty(sClass)) {
                    if (defaultNode == null)
                        defaultNode = node;
                    continue;
                }
                CXoneReflectionConnectionData conn = new CXoneReflectionConnectionData(sClass, node.getAttrValue("connstring"), this, m_context);
                conn.setNodeData(node);
                // Reflection connectors get the replica flag false; only the local database queues
                // writes for replication.
                conn.setReplicaData(false, m_nDbId, m_nMid);
                conn.setDatemask(m_strDatemask);
                m_connections.put(StringUtils.SafeToString(node.getAttrValue("name")), conn);
            }
        }

        // The local connection is registered after the loop, so its put replaces any reflection
        // connector stored under the same name.
        XoneDbConnectionData local = new XoneDbConnectionData(m_context, configFile, this);
        // The local database gets the datemask only when one is set, while reflection connectors
        // receive it even when null.
        if (!TextUtils.isEmpty(m_strDatemask))
            local.setDatemask(m_strDatemask);
        // The local database queues its writes in master_replica_queue, with the ids of the
        // licence as row id prefix.
        local.setReplicaData(true, m_nDbId, m_nMid);
        // defaultNode is null when every connection node names a class.
        local.setNodeData(defaultNode);
        m_defaultConnection = local;
        m_connections.put(local.getName(), local);
        return true;
    }

    /**
     * A failing Terminate is printed and the loop goes on, so the remaining connections are still
     * closed before the map is cleared.
     */
    private void TerminateConnections() {
        for (XoneConnectionData conn : m_connections.values()) {
            try {
                conn.Terminate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        m_connections.clear();
        m_defaultConnection = null;
    }

    @Override
    public Object GetConnection() {
        return m_defaultConnection;
    }

    /**
     * The connection a collection names, or the default one.
     */
    public XoneConnectionData getConnection(String sName) {
        // An empty or unknown name falls back to the default connection, which is null before
        // Initialize.
        if (!TextUtils.isEmpty(sName)) {
            XoneConnectionData conn = m_connections.get(sName);
            if (conn != null)
                return conn;
        }
        return m_defaultConnection;
    }

    // endregion

    // region Collections

    @Override
    @ScriptAllowed
    public IXoneCollection GetCollection(String collectionName) throws Exception {
        // An empty name returns null without needing a loaded definition; an unknown name also
        // returns null, but only once the definition is loaded.
        if (TextUtils.isEmpty(collectionName))
            return null;
        XoneDataCollection coll = m_collections.get(collectionName);
        if (coll != null)
            return coll;

        IXmlNode collProps = getCollPropsNode();
        if (collProps == null)
            throw new IllegalStateException("GetCollection(): application definition not loaded");
        IXmlNode node = collProps.SelectSingleNode("coll", "name", collectionName);
        if (node == null)
            return null;

        coll = new XoneDataCollection(this, node);
        // When two threads build the same collection at once, the losing one returns the stored
        // instance and its own is dropped, so callers share one per name.
        XoneDataCollection previous = m_collections.putIfAbsent(collectionName, coll);
        return previous != null ? previous : coll;
    }

    @Override
    public void ClearCollPropValueCache(String collectionName) {
        // Collection properties are read from the definition on every call: nothing is cached.
    }

    @Override
    public void ClearCollPropValueCaches() {
        // Nothing cached, see ClearCollPropValueCache.
    }

    @Override
    public void ClearCollPropValueCaches(String tableName, String recordLabel, String fieldName) {
        // Nothing cached, see ClearCollPropValueCache.
    }

    // endregion

    // region Login

    @Override
    public IXoneObject LogonUser(String userName, String domain, String pass) throws Exception {
        return LogonUser(userName, domain, pass, true);
    }

    /**
     * Validates the user against the users collection (XoneUser hashes the password as its PWD
     * property says). On success the user becomes the current one and the company is returned;
     * otherwise the error is set and null returned. The callers pass the user, the password and
     * the message shown when the user is not valid.
     */
    @Override
    public IXoneObject LogonUser(String userName, String domain, String pass, boolean toInteract) throws Exception {
        // The parameters are remapped by position: LogonUser("user1", "secret", "Wrong login")
        // checks the password "secret" and reports "Wrong login" on failure.
        final String sPassword = domain;
        final String sErrorMessage = pass;
        // Clearing first means that a successful logon leaves no error from an earlier call.
        m_error.Clear();

        IXoneCollection users = GetCollection(USERS_COLLECTION);
        if (users == null)
            throw new IllegalStateException("LogonUser(): no " + USERS_COLLECTION + " collection defined");

        // All users are reloaded on every logon, so users added since the last call are found;
        // lookup is by the NAME field.
        users.LoadAll();
        IXoneObject user = users.get("NAME", StringUtils.SafeToString(userName));

        // A missing user and an object that is not a XoneUser both fail the same way as a wrong
        // password.
        boolean bValid = user instanceof XoneUser
                && ((XoneUser) user).ValidateUserCredentials(new Object[]{StringUtils.SafeToString(sPassword)});
        if (!bValid) {
            m_error.setNumber(-1);
            m_error.setDescription(TextUtils.isEmpty(sErrorMessage) ? "Invalid user or password" : sErrorMessage);
            return null;
        }

        m_user = user;
        // The company is reset so an earlier one does not survive; it is the first object of the
        // companies collection, or null when that collection is undefined or empty.
        m_company = null;
        IXoneCollection companies = GetCollection(COMPANIES_COLLECTION);
        if (companies != null) {
            companies.LoadAll();
            if (companies.getCount() > 0)
                m_company = companies.get(0);
        }
        // Set only after a successful logon, so EvaluateGlobalMacros replaces ##USERNAME## from
        // this point on.
        setGlobalMacro("##USERNAME##", StringUtils.SafeToString(user.get("NAME")));
        return m_company;
    }

    @Override
    @ScriptAllowed
    public IXoneObject getUser() {
        return m_user;
    }

    @Override
    @ScriptAllowed
    public IXoneObject getCompany() {
        return m_company;
    }

    @Override
    public IXoneObject getCurrentCompany() {
        return m_company;
    }

    // endregion

    // region Macros and visual conditions

    @Override
    public void setGlobalMacro(String macro, String value) {
        // An empty macro name is ignored; a null value removes the macro.
        if (TextUtils.isEmpty(macro))
            return;
        if (value == null)
            m_globalMacros.remove(macro);
        else
            m_globalMacros.put(macro, value);
    }

    /**
     * Replaces every global macro (##NAME##) found in the text.
     */
    public String EvaluateGlobalMacros(String sText) {
        // Text without "##" is returned untouched. Each macro replaces all its occurrences, so
        // with ##USERNAME## set to "user1", "Hi ##USERNAME##" becomes "Hi user1". The map's
        // iteration order is unspecified, so a macro inside another macro's value may or may not
        // be replaced.
        if (TextUtils.isEmpty(sText) || !sText.contains("##"))
            return sText;
        for (Map.Entry<String, String> entry : m_globalMacros.entrySet()) {
            if (sText.contains(entry.getKey()))
                sText = sText.replace(entry.getKey(), entry.getValue());
        }
        return sText;
    }

    /**
     * selected marks the device condition (android:phone, android:tablet...) that picks the entry
     * point and the login collection; the others (vertical, horizontal) only describe the screen.
     */
    @Override
    public void SetVisualConditions(String name, boolean selected) {
        // Each call replaces only its own slot: ("android:tablet", true) followed by ("vertical",
        // false) gives the descriptors ["android:tablet", "vertical"].
        if (selected)
            m_strCurrentVisualConditions = name;
        else
            m_strCurrentOrientation = name;
    }

    @Override
    public String GetCurrentVisualConditions() {
        return m_strCurrentVisualConditions;
    }

    @Override
    public List<String> GetCurrentVisualConditionsDescriptors() {
        // The device condition comes first and the orientation second; empty slots are left out.
        List<String> lst = new ArrayList<String>();
        if (!TextUtils.isEmpty(m_strCurrentVisualConditions))
            lst.add(m_strCurrentVisualConditions);
        if (!TextUtils.isEmpty(m_strCurrentOrientation))
            lst.add(m_strCurrentOrientation);
        return lst;
    }

    @Override
    public Hashtable<String, List<String>> GetVisualConditionsDescriptors() {
        // The table holds at most one entry, the current condition mapped to the current
        // descriptors, and is empty when no condition is selected.
        Hashtable<String, List<String>> table = new Hashtable<String, List<String>>();
        if (!TextUtils.isEmpty(m_strCurrentVisualConditions))
            table.put(m_strCurrentVisualConditions, GetCurrentVisualConditionsDescriptors());
        return table;
    }

    @Override
    public void addEntryPointCollection(IXmlNode entryPoint, String loginCollection) {
        XmlUtils.GetValuesByConditions(m_mapEntryPoints, entryPoint, loginCollection);
    }

    @Override
    public void addLoginCollection(IXmlNode entryPoint, String loginCollection) {
        XmlUtils.GetValuesByConditions(m_mapLoginCollections, entryPoint, loginCollection);
    }

    @Override
    public String getEntryPointCollection(String entryPoint) {
        // The override wins for any argument, including null.
        if (!TextUtils.isEmpty(m_strOverridenEntryPoint))
            return m_strOverridenEntryPoint;
        return getByConditions(m_mapEntryPoints, entryPoint);
    }

    @Override
    public String getLoginCollectionName(String entryPoint) {
        return getByConditions(m_mapLoginCollections, entryPoint);
    }

    private static String getByConditions(HashMap<String, String> map, String sConditions) {
        // With {"android:phone" to "Main", DEFAULT_KEY to "Home"}, "android:phone" gives "Main",
        // while "android:tablet" or null gives "Home"; the result is null when neither key exists.
        if (!TextUtils.isEmpty(sConditions) && map.containsKey(sConditions))
            return map.get(sConditions);
        return map.get(DEFAULT_KEY);
    }

    @Override
    public void setOverridenEntryPoint(String entryPointName) {
        m_strOverridenEntryPoint = entryPointName;
    }

    // endregion

    // region Errors, values and scripts

    @Override
    @ScriptAllowed
    public IXoneError getError() {
        return m_error;
    }

    @Override
    public boolean ContainsError() {
        // Either a non-zero number or a non-empty description counts as an error.
        return m_error.getNumber() != 0 || !TextUtils.isEmpty(m_error.getDescription());
    }

    @Override
    public IMessageHolder getMessageHolder() {
        return m_messages;
    }

    /**
     * Leaves a value for the code that started a script (an object returned by a node, to edit).
     */
    @ScriptAllowed
    public void PushValue(Object value) {
        synchronized (m_valueStack) {
            m_valueStack.push(value);
        }
    }

    @Override
    public Object PopValue() throws Exception {
        // An empty stack yields null instead of throwing, so a pushed null cannot be told apart
        // from an empty stack.
        synchronized (m_valueStack) {
            if (m_valueStack.isEmpty())
                return null;
            return m_valueStack.pop();
        }
    }

    @Override
    public boolean checkStackValueClass(Class<?> clazz) {
        synchronized (m_valueStack) {
            // Only peeks, so the value stays for PopValue; an empty stack gives false.
            return !m_valueStack.isEmpty() && clazz.isInstance(m_valueStack.peek());
        }
    }

    @Override
    public boolean IsScriptExecute() {
        return m_nRunningScripts.get() > 0;
    }

    /**
     * Each beginScript must be paired with endScript, even when the script throws, or
     * IsScriptExecute stays true.
     */
    void beginScript() {
        m_nRunningScripts.incrementAndGet();
    }

    void endScript() {
        m_nRunningScripts.decrementAndGet();
    }

    @Override
    public String getDefaultScriptLanguage() {
        return m_strDefaultScriptLanguage;
    }

    @Override
    public int getScriptOptimizationLevel() {
        return m_nScriptOptimizationLevel;
    }

    @Override
    public int getMaxDexFiles() {
        return m_nMaxDexFiles;
    }

    @Override
    public boolean WrapLoadIncludeFile(Object[] args) throws Exception {
        // args[0] names the include file. Without a file loader the result is false; otherwise it
        // is true when the loader resolves a path, using the app's encrypt flag.
        if (args == null || args.length < 1)
            throw new IllegalArgumentException("LoadIncludeFile(): expected the file name");
        if (m_fileLoader == null)
            return false;
        return m_fileLoader.getIncludeFilePath(StringUtils.SafeToString(args[0]), m_bEncrypt) != null;
    }

    @Override
    public IRuntimeScope getCurrentScope() {
        // Scripts run as JavaScript: their scopes live in XOneJavascript, none here.
        return null;
    }

    @Override
    public int getCurrentCodeLine() {
        return 0;
    }

    public IRuntimeScope getScope() {
        return getCurrentScope();
    }

    @Override
    public void addToRunningThreads(AsyncTask<?, ?, ?> task) {
        // Null tasks are ignored, both here and in removeFromRunningThreads.
        if (task != null)
            m_runningThreads.add(task);
    }

    @Override
    public void removeFromRunningThreads(AsyncTask<?, ?, ?> task) {
        if (task != null)
            m_runningThreads.remove(task);
    }

    @Override
    public void StartDebugging() {
        // No script debugger is attached to this runtime.
    }

    @Override
    public IXoneDebugContext getDebugContext() {
        return null;
    }

    @Override
    public IDebugger getDebugger() {
        return null;
    }

    @Override
    public boolean isDebugMode() {
        return false;
    }

    // endregion

    // region Environment

    @Override
    public IXoneAndroidApp getAndroidApp() {
        return m_androidApp;
    }

    @Override
    public String getAppPath() {
        return m_strAppPath;
    }

    @Override
    public void setAppPath(String appPath) {
        m_strAppPath = appPath;
    }

    @Override
    public String getApplicationName() {
        return m_strAppName;
    }

    @Override
    public void setApplicationName(String appName) {
        m_strAppName = appName;
    }

    @Override
    public void setFilesPath(String filesPath) {
        m_strFilesPath = filesPath;
    }

    @Override
    public void setSDCardPath(String SDPath) {
        m_strSDCardPath = SDPath;
    }

    @Override
    public String CompeteFilename(String fileName) {
        // Absolute paths are kept as they are: "img/a.png" with the app path "/data/app/" gives
        // "/data/app/img/a.png".
        if (TextUtils.isEmpty(fileName) || fileName.startsWith("/"))
            return fileName;
        return (m_strAppPath == null ? "" : m_strAppPath) + fileName;
    }

    @Override
    public String getDatemask() {
        return m_strDatemask;
    }

    @Override
    public void setDatemask(String datemask) {
        m_strDatemask = datemask;
        // The datemask is pushed to every current connection; connections built later by
        // Initialize read it from the field.
        for (XoneConnectionData conn : m_connections.values())
            conn.setDatemask(datemask);
    }

    @Override
    public void setObjectPrefix(String objName) {
        m_strObjectPrefix = objName;
    }

    @Override
    public boolean isEncryptFiles() {
        return m_bEncrypt;
    }

    @Override
    public void setIsEncrypt(boolean isEncrypt) {
        m_bEncrypt = isEncrypt;
    }

    @Override
    public String DevelopObjectValue(Object defaultValue, String fieldName) {
        // Before Initialize there is no connection, and the default value is only converted to a
        // string.
        if (m_defaultConnection == null)
            return StringUtils.SafeToString(defaultValue);
        return m_defaultConnection.DevelopObjectValue(defaultValue, false);
    }

    @Override
    public IRuntimeObject getUserInterface() {
        // setUserInterface accepts any object, but only an IRuntimeObject is returned here;
        // anything else yields null.
        return m_userInterface instanceof IRuntimeObject ? (IRuntimeObject) m_userInterface : null;
    }

    @Override
    public void setUserInterface(Object userInterface) {
        m_userInterface = userInterface;
    }

    @Override
    public void AddNewCssParserByFileName(XoneCssParser cssParser) {
        // Parsers are keyed by name, so a parser with the same name replaces the earlier one; a
        // parser without a name is ignored.
        if (cssParser != null && cssParser.getName() != null)
            m_cssParsers.put(cssParser.getName(), cssParser);
    }

    @Override
    public XoneCssParser FindCssParserByFileName(String fileName) {
        return fileName == null ? null : m_cssParsers.get(fileName);
    }

    @Override
    public XoneCssRule FindStylesheetByFileAndClassName(String fileName, String className) {
        XoneCssParser parser = FindCssParserByFileName(fileName);
        return parser == null ? null : parser.getRuleBySelector(className);
    }

    @Override
    public XoneCssRule FindStylesheetByClassName(String fileName, String className) {
        XoneCssRule rule = FindStylesheetByFileAndClassName(fileName, className);
        if (rule != null)
            return rule;
        // When the named file has no rule for the class, the other parsers are tried in Hashtable
        // order, which is unspecified, so with duplicate selectors the result can be any match.
        for (XoneCssParser parser : m_cssParsers.values()) {
            rule = parser.getRuleBySelector(className);
            if (rule != null)
                return rule;
        }
        return null;
    }

    @Override
    public HashMap<String, Object> getCryptoData() {
        // The live map is returned, so changes made by one caller are seen by every other.
        return m_cryptoData;
    }

    @Override
    public SecurityConfig getSecurityConfig() {
        return m_securityConfig;
    }

    /**
     * The app's machine-learning data, read once from its ml.json: the tokenizer (index to word), the model
     * file under files/, the tags in the model's output order, each tag's intent and the default one, each
     * intent a list of actions {action, value, extras}. Null when the app has no such file.
     */
    @Override
    public synchronized AppMachineLearningData getAppMachineLearningData() {
        // The result is cached even when it is null, but the flag is set only after reading
        // succeeds, so a file that failed to parse is read again on the next call.
        if (m_bMachineLearningDataRead)
            return m_machineLearningData;
        File file = new File(m_strAppPath, "ml.json");
        if (file.isFile()) {
            try {
                // The whole file is read as UTF-8 before parsing.
                JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                HashMap<String, VoiceDataIntent> mapIntents = new HashMap<String, VoiceDataIntent>();
                JSONObject jsonIntents = json.getJSONObject("intents");
                // Each key of "intents" is a tag, and its array of actions becomes that tag's
                // VoiceDataIntent.
                for (Iterator<String> tags = jsonIntents.keys(); tags.hasNext(); ) {
                    String sTag = tags.next();
                    mapIntents.put(sTag, toVoiceDataIntent(jsonIntents.getJSONArray(sTag)));
                }
                m_machineLearningData = new AppMachineLearningData(json.getJSONObject("tokenizer"),
                        new File(new File(m_strAppPath, "files"), json.getString("model")), json.getJSONArray("tags"),
                        mapIntents, toVoiceDataIntent(json.getJSONArray("default")));
            } catch (Exception e) {
                // Missing keys or malformed JSON are wrapped together with the file path; the flag
                // stays false in that case.
                throw new IllegalStateException("Cannot read the machine learning data of " + file, e);
            }
        }
        m_bMachineLearningDataRead = true;
        return m_machineLearningData;
    }

    private static VoiceDataIntent toVoiceDataIntent(JSONArray jsonActions) throws JSONException {
        // Each action needs "action", while "value" and "extras" are optional:
        // {"action":"open","extras":{"coll":"Orders"}} gives action "open", value null and the
        // extra coll = "Orders".
        List<VoiceDataAction> lstActions = new ArrayList<VoiceDataAction>();
        for (int i = 0; i < jsonActions.length(); i++) {
            JSONObject jsonAction = jsonActions.getJSONObject(i);
            Bundle extras = new Bundle();
            JSONObject jsonExtras = jsonAction.optJSONObject("extras");
            if (jsonExtras != null) {
                for (Iterator<String> keys = jsonExtras.keys(); keys.hasNext(); ) {
                    String sKey = keys.next();
                    extras.putString(sKey, jsonExtras.getString(sKey));
                }
            }
            lstActions.add(new VoiceDataAction(jsonAction.getString("action"), jsonAction.optString("value", null), extras));
        }
        return new VoiceDataIntent(lstActions);
    }

    @Override
    public Object getCurrency() {
        return null;
    }

    @Override
    public boolean getPushExit() {
        return m_bPushExit;
    }

    @Override
    public void setPushExit(boolean state) {
        m_bPushExit = state;
    }

    @Override
    public boolean isbusy() {
        return m_bBusy;
    }

    @Override
    public void setisbusy(boolean busy) {
        m_bBusy = busy;
    }

    @Override
    public boolean isReplicaDebugMode() {
        return m_bReplicaDebugMode;
    }

    @Override
    public void setReplicaDebugMode(boolean mode) {
        m_bReplicaDebugMode = mode;
    }

    @Override
    public boolean isSqlProfilerMode() {
        return false;
    }

    @Override
    public boolean isCharWidthCompatiblity() {
        return m_bCharWidthCompatibility;
    }

    @Override
    public void setCharWidthCompatiblity(boolean set) {
        m_bCharWidthCompatibility = set;
    }

    @Override
    public int getTabsMode() {
        return m_nTabsMode;
    }

    @Override
    public void setTabsMode(int mode) {
        m_nTabsMode = mode;
    }

    @Override
    public String getUserIdColl() {
        return m_strUserIdColl;
    }

    @Override
    public void setUserIdColl(String userIdColl) {
        m_strUserIdColl = userIdColl;
    }

    @Override
    public String getEntIdColl() {
        return m_strEntIdColl;
    }

    @Override
    public void setEntIdColl(String entidColl) {
        m_strEntIdColl = entidColl;
    }

    @Override
    public String getEntIdLevel() {
        return m_strEntIdLevel;
    }

    @Override
    public void setEntIdLevel(String levelCode) {
        m_strEntIdLevel = levelCode;
    }

    @Override
    public String getEntIdOwner() {
        return m_strEntIdOwner;
    }

    @Override
    public void setEntIdOwner(String ownerCode) {
        m_strEntIdOwner = ownerCode;
    }

    /**
     * Stops the running tasks, closes the connections and forgets the user, collections and
     * definition.
     */
    @Override
    public void TerminateApp() throws Exception {
        // Tasks are cancelled with interruption allowed, then forgotten.
        for (AsyncTask<?, ?, ?> task : m_runningThreads)
            task.cancel(true);
        m_runningThreads.clear();
        TerminateConnections();
        m_collections.clear();
        m_user = null;
        m_company = null;
        synchronized (m_valueStack) {
            m_valueStack.clear();
        }
        // With the definition dropped, GetCollection throws until LoadConfigFile runs again.
        // Master data, global macros, the error and the visual conditions are kept.
        m_configRoot = null;
        m_appConfigRoot = null;
        m_appNode = null;
        m_mappings = null;
    }

    // endregion
}
