package com.pelvera.android.framework.asynctasks;

import android.app.Activity;
import android.text.TextUtils;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.LoadAppActivity;
import com.pelvera.android.framework.exceptions.DatabaseNotFoundException;
import com.pelvera.android.framework.exceptions.LoadDatabaseException;
import com.pelvera.android.framework.exceptions.LoadMappingsException;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.xml.XmlUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Loads the app chosen by mainEntry while LoadAppActivity shows the splash and the progress:
 * master data from license.ini, app.xml and the mappings, the database connection, the app
 * node's options and, when the app has no entry-point collection, the menu of appwizard.xml.
 * Success sets xoneApp.bLoadAppFinished and closes the activity with RESULT_OK; a failure shows
 * the error in the activity, which then closes with RESULT_CANCELED.
 */
public class NormalLoadAppAsyncTask extends LoadAppAsyncTask {

    private static final String TAG = "NormalLoadAppAsyncTask";

    private final WeakReference<LoadAppActivity> weakReferenceLoadAppActivity;

    public NormalLoadAppAsyncTask(LoadAppActivity activity) {
        weakReferenceLoadAppActivity = new WeakReference<>(activity);
    }

    /**
     * Null once the activity is gone or destroyed.
     */
    public LoadAppActivity getLoadAppActivity() {
        LoadAppActivity activity = weakReferenceLoadAppActivity.get();
        if (activity == null || activity.isDestroyedCompat())
            return null;
        return activity;
    }

    @Override
    protected Throwable doInBackground(Void... params) {
        Thread.currentThread().setName(TAG);
        try {
            loadApp(this);
            return null;
        } catch (Throwable t) {
            return t;
        }
    }

    @Override
    protected void onPostExecute(Throwable result) {
        xoneApp app = getApp();
        LoadAppActivity activity = getLoadAppActivity();
        if (result == null) {
            app.bLoadAppFinished = true;
            LoadAppActivity.notifyLoadAppFinished();
            return;
        }

        // A missing database is fetched by XOne Live when it is present.
        if (isDatabaseNotFoundException(result) && app.startXOneLive(0)) {
            if (activity != null)
                activity.quitActivity(Activity.RESULT_CANCELED);
            return;
        }

        if (activity != null)
            activity.handleError(result);
        else
            result.printStackTrace();
    }

    /**
     * The loading sequence, shared with SilentLoadAppAsyncTask. Progress messages go to
     * LoadAppActivity, which ignores them when it is not shown.
     */
    static void loadApp(LoadAppAsyncTask task) throws Throwable {
        xoneApp app = xoneApp.get();
        IXoneApp appData = xoneApp.getAppData();
        if (appData == null)
            throw new NullPointerException("loadApp(): appData is not created yet");

        appData.setDatemask("ymd");

        // Master data. Its result is the licence check: -1 and -2 stop the load.
        LoadAppActivity.sendLoadAppMessage(R.string.loadinglicense);
        InputStream licStream = app.LoadFileThrowsFileNotFoundException(app, app.getString(R.string.license_file));
        try {
            int nResult = appData.InitMasterData(licStream);
            if (nResult == -1 || nResult == -2)
                throw new Exception(getErrorText(appData, app.getString(R.string.errorloadinglicense)));
        } finally {
            Utils.closeSafely(licStream);
        }

        // Definitions: optional app.xml, then mappings.xne (type 2) or mappings.xml (type 1).
        LoadAppActivity.sendLoadAppMessage(R.string.loadingmappings);
        boolean bEncryptFiles = appData.isEncryptFiles();
        String sMappingsFile;
        int nMappingsType;
        if (app.FileExist("mappings.xne", bEncryptFiles)) {
            sMappingsFile = "mappings.xne";
            nMappingsType = 2;
        } else if (app.FileExist("mappings.xml", bEncryptFiles)) {
            sMappingsFile = "mappings.xml";
            nMappingsType = 1;
        } else {
            throw new LoadMappingsException("mappings.xml not found in " + app.getExecutionPath());
        }

        InputStream configStream = null;
        InputStream mappingsStream = null;
        try {
            if (app.FileExist("app.xml", bEncryptFiles))
                configStream = app.LoadFile("app.xml", bEncryptFiles);
            mappingsStream = app.LoadFile(sMappingsFile, bEncryptFiles);
            appData.LoadConfigFile(app.getExecutionPath(), configStream, mappingsStream, app.useTranslation(), nMappingsType);
        } catch (LoadMappingsException e) {
            throw e;
        } catch (Exception e) {
            throw new LoadMappingsException(e);
        } finally {
            Utils.closeSafely(mappingsStream);
            Utils.closeSafely(configStream);
        }

        // Database connection.
        LoadAppActivity.sendLoadAppMessage(R.string.loadingdatabase);
        appData.setObjectPrefix("gen");
        String sDataBasePath = appData.getDataBasePath();
        File databaseFile = TextUtils.isEmpty(sDataBasePath) ? null : new File(app.getFormatPathFile(sDataBasePath));
        if (databaseFile == null || !databaseFile.isFile())
            throw new DatabaseNotFoundException("Database not found: "
                    + (databaseFile == null ? "no database defined" : databaseFile.getAbsolutePath()));
        boolean bInitialized;
        try {
            bInitialized = appData.Initialize("sqlite:" + databaseFile.getAbsolutePath());
        } catch (Exception e) {
            throw new LoadDatabaseException(e);
        }
        if (!bInitialized)
            throw new LoadDatabaseException(getErrorText(appData, "Cannot open " + databaseFile.getAbsolutePath()));

        applyAppOptions(app, appData.getAppNode());

        // Without an entry point the app starts on its menu.
        if (TextUtils.isEmpty(appData.getEntryPointCollection(appData.GetCurrentVisualConditions())))
            task.blockUntilFinished(addNewTask(new LoadAppWizardCallable()));

        app.setAppisLoad(true);
        app.runDebuggerIfNeeded();
    }

    private static String getErrorText(IXoneApp appData, String sDefault) {
        IXoneError error = appData.getError();
        if (error != null && !TextUtils.isEmpty(error.getDescription()))
            return error.getDescription();
        return sDefault;
    }

    /**
     * Copies the options of the app node (mappings.xml) into xoneApp. Absent attributes keep the
     * defaults that xoneApp.initAllApp set (no app node: all absent).
     */
    static void applyAppOptions(xoneApp app, IXmlNode appNode) {
        app.setEntryPointMode(XmlUtils.GetNodeAttr(appNode, "entry-point-mode"));
        // The screens compare it with "portrait" and "landscape": none is "", not null.
        app.setScreenOrientation(XmlUtils.GetNodeAttr(appNode, "screen-orientation", ""));
        app.setAutologon(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(appNode, "autologon"), false));
        app.setAppTheme(XmlUtils.GetNodeAttr(appNode, "theme"));
        app.setRefreshMode(XmlUtils.GetNodeAttr(appNode, "refresh-mode"));
        app.setLoadImgBK(XmlUtils.GetNodeAttr(appNode, "loadimgbk"));
        app.setLoadWait(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(appNode, "loadwait"), false));
        // No base resolution is -1: sizes are then not rescaled (Utils.getRelativeDimension).
        app.setBaseResolution(NumberUtils.SafeToInt(XmlUtils.GetNodeAttr(appNode, "base-width"), -1),
                NumberUtils.SafeToInt(XmlUtils.GetNodeAttr(appNode, "base-height"), -1));
        app.setCompatibilityMode(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(appNode, "compatibility-mode"), false));
        app.setEmsCompatibilityMode(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(appNode, "ems-compatibility-mode"), false));
        app.setScaleFontsize(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(appNode, "scale-fontsize"), false));
        app.setDeletecacheonexit(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(appNode, "deletecacheonexit"), false));
        app.setDebugSocket(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(appNode, "debugsocket"), true));

        String sValue = XmlUtils.GetNodeAttr(appNode, "company-color");
        if (!TextUtils.isEmpty(sValue))
            app.setCompanyColor(sValue);
        sValue = XmlUtils.GetNodeAttr(appNode, "company-extra-color");
        if (!TextUtils.isEmpty(sValue))
            app.setCompanyExtraColor(sValue);
        sValue = XmlUtils.GetNodeAttr(appNode, "forecolor");
        if (!TextUtils.isEmpty(sValue))
            app.setDefaultForecolor(sValue);
        sValue = XmlUtils.GetNodeAttr(appNode, "gps-version");
        if (!TextUtils.isEmpty(sValue))
            app.setGpsServiceVersion(sValue);
        sValue = XmlUtils.GetNodeAttr(appNode, "version");
        if (!TextUtils.isEmpty(sValue))
            app.setAppVersion(sValue);
    }
}
