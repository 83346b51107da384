/*
 * Declares the application-level contract: starting and stopping the app (IniciarApp, Initialize,
 * TerminateApp), loading configuration and master data, logging users on, and handing out
 * collections by name. It also exposes shared settings such as paths, date mask, entity ids and
 * encryption flags as getter and setter pairs. It keeps registries of CSS parsers, entry points
 * and login collections, and tracks visual conditions and running AsyncTasks. As an interface it
 * holds no state itself; because it extends IDebugger and IXoneDebuggingHost, any implementation
 * must also provide those interfaces' methods.
 */
package com.pelvera.interfaces;

import android.os.AsyncTask;

import com.pelvera.data.AppMachineLearningData;
import com.pelvera.security.SecurityConfig;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import xone.interfaces.IRuntimeObject;
import xone.utils.IniFileHandler;

public interface IXoneApp extends IDebugger, IXoneDebuggingHost
{
    /**
     * Counterpart of FindCssParserByFileName; the parser passed in carries its own name through
     * XoneCssParser.getName.
     */
    void AddNewCssParserByFileName(XoneCssParser cssParser);
    /**
     * Three cache-clearing overloads: one collection by name, every cache, or a single table,
     * record label and field combination.
     */
    void ClearCollPropValueCache(String collectionName);
    void ClearCollPropValueCaches();
    void ClearCollPropValueCaches(String tableName, String recordLabel, String fieldName);
    String CompeteFilename(String fileName);
    boolean ContainsError();
    String DevelopObjectValue(Object defaultValue, String fieldName);
    XoneCssParser FindCssParserByFileName(String fileName);
    XoneCssRule FindStylesheetByClassName(String fileName, String className);
    XoneCssRule FindStylesheetByFileAndClassName(String fileName, String className);
    String GetApplicationId();
    /**
     * Declares a checked Exception, so every caller resolving a collection by name must handle
     * failure.
     */
    IXoneCollection GetCollection(String collectionName)
        throws Exception;
    IXmlNode GetConfigurationNode();
    Object GetConnection();
    String GetCurrentVisualConditions();
    List<String> GetCurrentVisualConditionsDescriptors();
    Object GetDbmsNode(String dbmsName);
    Hashtable<String, List<String>> GetVisualConditionsDescriptors();
    boolean IniciarApp(String filePath)
        throws Exception;
    /**
     * Three overloads load master data from an APK file, a raw stream or an IniFileHandler; each
     * returns an int.
     */
    int InitMasterData(File apkFile);
    int InitMasterData(InputStream inputStream);
    int InitMasterData(final IniFileHandler _iniFile);
    /**
     * The no-argument form names no configuration file; the overload below takes one explicitly.
     */
    boolean Initialize()
        throws Exception;
    boolean Initialize(String configFile)
        throws Exception;
    boolean IsScriptExecute();
    IXmlDocument LoadConfigFile(String xmlPath, InputStream configStream, InputStream mappingsStream, boolean bUseTranslation, int version)
        throws Exception;
    IXoneObject LogonUser(String userName, String domain, String pass)
        throws Exception;
    /**
     * Same as the three-argument LogonUser plus a toInteract flag; both return an IXoneObject and
     * may throw.
     */
    IXoneObject LogonUser(String userName, String domain, String pass, boolean toInteract)
        throws Exception;
    Object PopValue()
        throws Exception;
    /**
     * Sets one named visual condition on or off; GetCurrentVisualConditions and the descriptor
     * getters above read that same set back.
     */
    void SetVisualConditions(String name, boolean selected);
    void TerminateApp()
        throws Exception;
    boolean WrapLoadIncludeFile(Object args[])
        throws Exception;
    void addEntryPointCollection(IXmlNode entryPoint, String loginCollection);
    void addLoginCollection(IXmlNode entryPoint, String loginCollection);
    /**
     * Pairs with removeFromRunningThreads; both take the wildcard AsyncTask type, so a task with
     * any type parameters can be registered.
     */
    void addToRunningThreads(AsyncTask<?, ?, ?> task);
    boolean checkStackValueClass(Class<?> clazz);
    IXoneAndroidApp getAndroidApp();
    AppMachineLearningData getAppMachineLearningData();
    IXmlNode getAppNode();
    String getAppPath();
    String getApplicationName();
    IXoneObject getCompany();
    IXmlNode getConfigFile();
    HashMap<String, Object> getCryptoData();
    Object getCurrency();
    IXoneObject getCurrentCompany();
    String getDataBasePath();
    String getDatemask();
    IXoneDebugContext getDebugContext();
    IDebugger getDebugger();
    String getDefaultScriptLanguage();
    String getDownloadFileURL();
    String getEntIdColl();
    String getEntIdLevel();
    String getEntIdOwner();
    String getEntryPointCollection(String entryPoint);
    IXoneError getError();
    String getLoginCollectionName(String entryPoint);
    int getMappingVersion();
    int getMaxDexFiles();
    IMessageHolder getMessageHolder();
    boolean getPushExit();
    int getScriptOptimizationLevel();
    SecurityConfig getSecurityConfig();
    int getTabsMode();
    IXoneObject getUser();
    String getUserIdColl();
    IRuntimeObject getUserInterface();
    boolean isCharWidthCompatiblity();
    boolean isDebugMode();
    boolean isEncryptFiles();
    boolean isReplicaDebugMode();
    boolean isSqlProfilerMode();
    boolean isbusy();
    void removeFromRunningThreads(AsyncTask<?, ?, ?> task);
    void setAppPath(String appPath);
    void setApplicationName(String appName);
    void setCharWidthCompatiblity(boolean set);
    void setDatemask(String datemask);
    void setEntIdColl(String entidColl);
    void setEntIdLevel(String levelCode);
    void setEntIdOwner(String ownerCode);
    void setFilesPath(String filesPath);
    void setGlobalMacro(String macro, String value);
    void setIsEncrypt(boolean isEncrypt);
    void setObjectPrefix(String objName);
    void setOverridenEntryPoint(String entryPointName);
    void setPushExit(boolean state);
    void setReplicaDebugMode(boolean mode);
    void setSDCardPath(String SDPath);
    void setTabsMode(int mode);
    void setUserIdColl(String userIdColl);
    void setUserInterface(Object userInterface);
    void setisbusy(boolean busy);
}
