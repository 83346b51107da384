/*
 * Acts as the launcher activity that picks which installed app to run, gets it loaded, logs the
 * user in and then opens either the configured entry-point collection or a menu wizard. doOnCreate
 * resolves the app name, checks for an app packaged in assets and hands off through
 * MainEntryHandler messages to continueOnCreate. continueOnCreate either loads the app
 * (LoadAppActivity or a silent task) or moves straight to login or the main screen. The xoneApp
 * singleton carries the shared state: the bLoadAppFinished and bLoginFinished flags, the load
 * task, and the registered main entry and handler. Child activities report back through
 * onActivityResult, which routes on request code. Quitting runs an optional logoff collection or
 * script first and then finishApp, which waits for scripts and tears everything down.
 */
package com.pelvera.android.framework;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.bugreporter.SendBugReportListener;
import com.pelvera.android.framework.activities.EditViewHyperLandscape;
import com.pelvera.android.framework.activities.EditViewHyperPortrait;
import com.pelvera.android.framework.activities.LoadAppActivity;
import com.pelvera.android.framework.activities.MainCalendarViewActivity;
import com.pelvera.android.framework.activities.MainListCollectionActivity;
import com.pelvera.android.framework.activities.ReplicaConsoleActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.CreateAppFromAssetsAsyncTask;
import com.pelvera.android.framework.asynctasks.LoadAppAsyncTask;
import com.pelvera.android.framework.asynctasks.NormalLoadAppAsyncTask;
import com.pelvera.android.framework.asynctasks.SilentLoadAppAsyncTask;
import com.pelvera.android.framework.data.MaintenanceData;
import com.pelvera.android.framework.data.MenuItemData;
import com.pelvera.android.framework.data.MenuParentItem;
import com.pelvera.android.framework.dialogs.MessageBoxDialog;
import com.pelvera.android.framework.features.MediaRecorderManager;
import com.pelvera.android.framework.features.TextToSpeechManager;
import com.pelvera.android.framework.handlers.MainEntryHandler;
import com.pelvera.android.framework.jobs.MaintenanceJob;
import com.pelvera.android.framework.listeners.OnOneOffItemClickListener;
import com.pelvera.android.framework.menus.VerticalListView;
import com.pelvera.android.framework.menus.VerticalWizardView;
import com.pelvera.android.framework.notifications.XOneNotificationManager;
import com.pelvera.android.framework.receivers.HardwareBarcodeScannerReceiver;
import com.pelvera.android.framework.services.AppForegroundService;
import com.pelvera.android.framework.services.WatchDogService;
import com.pelvera.android.framework.soundmanager.SoundManagerSettings;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PermissionStatus;
import com.pelvera.android.utils.PermissionsException;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.runtime.UiUtils;
import com.pelvera.utils.LocalizationUtils;
import com.pelvera.xml.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.mozilla.javascript.JavaScriptException;

import xone.utils.BundleUtils;
import xone.utils.IntentUtils;
import xone.utils.StringUtils;

/**
 * Extends ActivityGroup so that doPanelCheck can host an embedded edit view as TabHost content
 * through getLocalActivityManager(); the rest of the app's screens are separate activities started
 * for a result.
 */
public class mainEntry extends ActivityGroup implements IMainEntry {

    //Event logging
    private final static String FRAMEWORK_LOG_ID = "XoneAndroidFramework";
    /**
     * Prefix for every line built by logActivityEvent, so log lines from this activity can be told
     * apart.
     */
    private final static String CLASS_NAME =
            "mainEntry";

    //Request codes
    public static final int REQUEST_CODE_PERMISSIONS_ASSETS_APP = 7001;

    //Request codes of permissions for several actions
    private static final int REQUEST_CODE_PERMISSIONS = 7000;

    //Activity results codes
    private static final int ACTIVITY_RESULT_CODE_SUCCESS = 10;
    /**
     * Result codes that child activities return: SUCCESS from an edit view started by the wizard
     * starts replication, ERROR from the login collection finishes this activity, and EXITAPP from
     * any other request quits the app.
     */
    private static final int ACTIVITY_RESULT_CODE_ERROR = 12;
    private static final int ACTIVITY_RESULT_CODE_EXITAPP = 14;

    //Request codes
    private static final int ACTIVITY_MAINLISTCOLLECTION = 501;
    /**
     * Each startActivityForResult in this class passes one of these codes, and onActivityResult
     * routes on it; for example, returning from ACTIVITY_MAINLISTCOLLECTION finishes this activity
     * outright.
     */
    private static final int ACTIVITY_LOAD_APP = 500;
    private static final int ACTIVITY_REPLICATEMESSAGES = 510;
    private static final int ACTIVITY_EDITMESSAGES = 503;
    private static final int ACTIVITY_LOGOFFCOLL = 509;
    private static final int ACTIVITY_ENTRYPOINT = 511;
    private static final int ACTIVITY_LOGINDATACOLL = 502;
    public static final int CHECKING_LIVE_SERVER = 6;

    //Collection modes
    private static final String COLLECTION_MODE_CALENDAR = "calendar";

    //Extras
    private static final String EXECUTE_ON_MESSAGE = "executeOnMessage";
    /**
     * APP_NAME and APP_NAME_EXTRA share the key "appname", so the same key reads the launch extra,
     * names the stored last-executed-app field and tags the app name in the launch message bundle.
     */
    private static final String APP_NAME = "appname";
    private static final String EXECUTE_ON_RECOVERY = "executeOnRecovery";
    private static final String INTENT_BUNDLE = "intentBundle";
    /**
     * Default user name for auto-logon when the app node gives no autologon-username.
     */
    private static final String ALLUSERS = "admin";
    private static final String APP_NAME_EXTRA = "appname";
    private static final String COLL_NAME_EXTRA = "collname";
    private static final String NEW_OBJECT_EXTRA = "newobject";
    private static final String PUSH_OBJECT_EXTRA = "pushobject";
    private static final String MASK_EXTRA = "mask";
    private static final String SAVE_AND_QUIT_EXTRA = "saveandquit";
    private static final String INDEX_EXTRA = "index";

    /**
     * Fragments that logActivityEvent joins, e.g. event "onCreate" with no reason gives "mainEntry
     * onCreate event fired. No reason specified.".
     */
    private static final String UNKNOWN_EVENT = " unknown event fired.";
    private static final String EVENT_FIRED = " event fired.";
    private static final String NO_REASON_SPECIFIED = " No reason specified.";
    private static final String REASON = " Reason: ";

    /**
     * The wizard menu mode is stored per app under this key in a SharedPreferences file named
     * after the app; TEXT (1) is the default when nothing is stored, and the options menu toggles
     * between TEXT and GRID.
     */
    private static final String APP_WIZARD_MODE_KEY = "menu_mode";
    private static final int APP_WIZARD_MODE_TEXT = 1;
    private static final int APP_WIZARD_MODE_GRID = 2;

    //Dialogs
    private static final int PROGRESS_DIALOG = 1;
    /**
     * Managed dialog id that onCreateDialog turns into the local login dialog; the dialog it
     * returns is also kept in vLoginDialog.
     */
    public static final int LOGIN_DIALOG = 2;
    /**
     * Managed dialog id for the non-cancelable horizontal progress dialog built by
     * newInstallingFromAssetsDialog.
     */
    private static final int INSTALLING_FROM_ASSETS_DIALOG = 2024;
    private AlertDialog vLoginDialog;

    //Handler messages
    public static final int INIT_ENTRY_POINT = 4;
    public static final int MOVE_TO_SELECTED_MENU = 5;
    private static final int MESSAGE_SHOW_LOGOFF_ERROR = 701;
    private static final int MESSAGE_QUIT_APP = 704;
    private static final int MESSAGE_SHOW_LOCAL_LOGIN = 2016;
    /**
     * Sent by launchXOneApplication with a bundle holding the app name, both launch flags and the
     * forwarded intent bundle.
     */
    private static final int MESSAGE_LAUNCH_XONE_APP = 2025;

    /**
     * Set by continueOnCreate or loadFromSavedInstance and saved under "app" in
     * onSaveInstanceState; it also prefixes per-app preference fields such as "<app>##user", which
     * holds the last user who logged in.
     */
    private String sAppName;
    /**
     * Current wizard menu mode, loaded through getAppWizardMenuMode and persisted through
     * saveAppWizardMenuMode whenever it is toggled.
     */
    private int nMenusMode;
    /**
     * Non-null only while a panel is attached to the main view; createMenuView tears it down
     * before rebuilding the menu.
     */
    private TabHost panelTabHost;
    /**
     * Cleared after every activity result and at the start of doOnCreate.
     */
    private boolean bIsLogoffColl;
    /**
     * Read through isNotInLoginProcess by ShowInfoMessageOnClick to choose between finishing this
     * activity and restarting the login.
     */
    private boolean bIsLoginProccess;

    /**
     * Dialogs are kept in fields so each one can be dismissed before it is replaced and again in
     * onDestroy, so that no dialog window outlives the activity.
     */
    private MessageBoxDialog vMessageBoxDialog;
    private AlertDialog vLoginErrorDialog;
    private AlertDialog vCustomUserErrorDialog;
    private AlertDialog vErrorDialog;
    private AlertDialog vNoAppInstalledDialog;
    private AlertDialog vFrameworkLockedDialog;

    private ProgressDialog vInstallingFromAssetsDialog;

    /**
     * Fallback for isDestroyedCompat on platforms before API 17; it is set in onDestroy's finally
     * block.
     */
    private boolean bDestroyed;
    /**
     * Set when hasShortcutBug finishes this instance early; onDestroy then skips all teardown of
     * the shared singleton state, which belongs to the instance already running.
     */
    private boolean bShortcutBug;

    /**
     * onDestroy clears this handler's queue and sets it to null, so the code that posts to it only
     * works while the activity is alive.
     */
    private MainEntryHandler handler = new MainEntryHandler(this);

    /**
     * Permission requests waiting for onRequestPermissionsResult, which matches each one by
     * request code and removes it.
     */
    private final ArrayList<PermissionsRequestTask> lstPermissionsRequestTasks
            = new ArrayList<>();

    /**
     * Filled by initAllMaintenanceData; runMaintenanceTasks schedules a job for each entry.
     */
    private final ArrayList<MaintenanceData> lstMaintenanceData = new ArrayList<>();

    /**
     * Ignores a task that is already registered (by equals), so one request is never answered
     * twice.
     */
    public void addOnPermissionsGrantedListener(PermissionsRequestTask listener) {
        if (lstPermissionsRequestTasks.contains(listener))
            return;
        lstPermissionsRequestTasks.add(listener);
    }

    /**
     * Saves the app name so loadFromSavedInstance can restore it if the activity is recreated;
     * when the name is empty nothing is stored and the restore reads null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        logActivityEvent("onSaveInstanceState", null);
        super.onSaveInstanceState(outState);
        if (!TextUtils.isEmpty(sAppName))
            outState.putString("app", sAppName);
    }

    /**
     * Creates the asset-install progress dialog and stores it in vInstallingFromAssetsDialog so
     * getAssetDialog can return it; the maximum is 5 progress steps and the user cannot dismiss
     * it.
     */
    private ProgressDialog newInstallingFromAssetsDialog() {
        vInstallingFromAssetsDialog = UiUtils.getNewThemedProgressDialog(this);
        vInstallingFromAssetsDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        vInstallingFromAssetsDialog.setCancelable(false);
        vInstallingFromAssetsDialog.setMax(5);
        vInstallingFromAssetsDialog.setMessage(getString(R.string.installing_from_assets));
        return vInstallingFromAssetsDialog;
    }

    /**
     * doOnCreate sets this to null before it starts, so an old dialog reference is not carried
     * into a new launch.
     */
    public void setAssetDialog(ProgressDialog dialog) {
        vInstallingFromAssetsDialog = dialog;
    }

    public ProgressDialog getAssetDialog() {
        return vInstallingFromAssetsDialog;
    }

    public MainEntryHandler getHandler() {
        return handler;
    }

    /**
     * Opens a wizard entry. Mode 0 opens the collection's list, or the calendar view when its
     * "viewmode" property is "calendar"; any other mode opens an edit view for a new object.
     * Returns false when the collection does not exist, and forces a quit when the app data is
     * gone. Example: mode 0 on a collection whose viewmode is "calendar" starts
     * MainCalendarViewActivity with collname, mode and mask extras.
     */
    public boolean doAppWizardItemClick(String sCollName, int nMode, int nMask) throws Exception {
        IXoneApp vXoneApp = xoneApp.getAppData();
        if (vXoneApp == null) {
            quitApp(true);
            return false;
        }

        if (nMode == 0) {
            IXoneCollection vColl = vXoneApp.GetCollection(sCollName);
            if (vColl == null)
                return false;

            Intent intent;
            if(TextUtils.equals(vColl.CollPropertyValue("viewmode"), COLLECTION_MODE_CALENDAR)) {
                intent = new Intent(this, MainCalendarViewActivity.class);
            } else {
                intent = XoneBaseActivity.getTargetMainListCollection(vColl);
            }

            intent.setAction(Intent.ACTION_MAIN);
            intent.putExtra(COLL_NAME_EXTRA, sCollName);
            intent.putExtra("mode", nMode);
            intent.putExtra("mask", nMask);
            // onActivityResult takes no specific action for this code; only an EXITAPP result
            // coming back from the list has an effect.
            this.startActivityForResult(intent, ACTIVITY_REPLICATEMESSAGES);

        } else
        {
            IXoneCollection vColl = vXoneApp.GetCollection(sCollName);
            if (vColl == null)
                return false;

            Intent targetEditView = XoneBaseActivity.getTargetEditView(vColl);
            targetEditView.setAction(Intent.ACTION_MAIN);
            targetEditView.putExtra(COLL_NAME_EXTRA, sCollName);
            targetEditView.putExtra(NEW_OBJECT_EXTRA, true);
            targetEditView.putExtra("mode", nMode);
            targetEditView.putExtra("mask", nMask);

            // When this edit view returns ACTIVITY_RESULT_CODE_SUCCESS, onActivityResult starts
            // the replicator.
            startActivityForResult(targetEditView, ACTIVITY_EDITMESSAGES);
        }
        return true;
    }

    /**
     * Publishes device facts as global macros and visual conditions in the app data so that app
     * scripts and layouts can read them; doOnCreate calls it after initAllApp, and it does nothing
     * when no app data is loaded.
     */
    private void setGlobalVariables() {
        IXoneApp vXoneApp = xoneApp.getAppData();

        if (vXoneApp == null)
            return;

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // From API 17 getRealMetrics reports the full display size, including areas used by system
        // bars; older platforms only offer the application display metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics realMetrics = new DisplayMetrics();
            Display display = getWindowManager().getDefaultDisplay();
            display.getRealMetrics(realMetrics);
            vXoneApp.setGlobalMacro("##SCREEN_RESOLUTION_WIDTH##", String.valueOf(realMetrics.widthPixels));
            vXoneApp.setGlobalMacro("##SCREEN_RESOLUTION_HEIGHT##", String.valueOf(realMetrics.heightPixels));
        } else {
            vXoneApp.setGlobalMacro("##SCREEN_RESOLUTION_WIDTH##", String.valueOf(metrics.widthPixels));
            vXoneApp.setGlobalMacro("##SCREEN_RESOLUTION_HEIGHT##", String.valueOf(metrics.heightPixels));
        }

        vXoneApp.setGlobalMacro("##CURRENT_LANGUAGE##", LocalizationUtils.getLanguage(this));
        vXoneApp.setGlobalMacro("##CURRENT_COUNTRY_CODE##", Locale.getDefault().getCountry());

        // Any density not in the switch keeps "mdpi", while CURRENT_DENSITY_VALUE reports the
        // exact value as density*160; e.g. a 420 dpi screen gives "mdpi" and "420.0".
        String sDensity = "mdpi";

        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                sDensity = "ldpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                sDensity = "hdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                sDensity = "xhdpi";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                sDensity = "xxhdpi";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                sDensity = "xxxhdpi";
                break;
            default:
                break;
        }

        vXoneApp.setGlobalMacro("##CURRENT_DENSITY##", sDensity);
        vXoneApp.setGlobalMacro("##CURRENT_DENSITY_VALUE##", String.valueOf(metrics.density * 160));
        vXoneApp.setGlobalMacro("##DEVICE_OS##", "android");
        vXoneApp.setGlobalMacro("##DEVICE_OSVERSION##", Build.VERSION.RELEASE);
        vXoneApp.setGlobalMacro("##DEVICE_OSSDKCODE##", Integer.toString(Build.VERSION.SDK_INT));
        vXoneApp.setGlobalMacro("##DEVICE_OSSDK##", Build.VERSION.SDK);
        vXoneApp.setGlobalMacro("##DEVICE_MODEL##", Build.MODEL);
        vXoneApp.setGlobalMacro("##DEVICE_MANUFACTURER##", Build.MANUFACTURER);

        // Checks run in order and the first match wins: round or square watch, tablet, mini, high
        // phone, then phone, so exactly one device-type condition is set and ##DEVICE_TYPE##
        // matches it.
        if (Utils.isWatchDevice(this)) {
            if (Utils.isRoundScreen(this)) {
                vXoneApp.SetVisualConditions("android:watchround", true);
                vXoneApp.setGlobalMacro("##DEVICE_TYPE##", "watchround");
            } else {
                vXoneApp.SetVisualConditions("android:watchsquare", true);
                vXoneApp.setGlobalMacro("##DEVICE_TYPE##", "watchsquare");
            }
        } else if (Utils.isTablet(this)) {
            vXoneApp.SetVisualConditions("android:tablet", true);
            vXoneApp.setGlobalMacro("##DEVICE_TYPE##", "tablet");
        } else if (Utils.isMini(this)) {
            vXoneApp.SetVisualConditions("android:mini", true);
            vXoneApp.setGlobalMacro("##DEVICE_TYPE##", "mini");
        } else if (Utils.isHighPhone(this)) {
            vXoneApp.SetVisualConditions("android:hiphone", true);
            vXoneApp.setGlobalMacro("##DEVICE_TYPE##", "hiphone");
        } else {
            vXoneApp.SetVisualConditions("android:phone", true);
            vXoneApp.setGlobalMacro("##DEVICE_TYPE##", "phone");
        }

        // onConfigurationChanged repeats this orientation step when the device rotates outside the
        // hyper edit views.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            vXoneApp.SetVisualConditions("vertical", false);
            vXoneApp.setGlobalMacro("##CURRENT_ORIENTATION##", "vertical");
        } else {
            vXoneApp.SetVisualConditions("horizontal", false);
            vXoneApp.setGlobalMacro("##CURRENT_ORIENTATION##", "horizontal");
        }

        // SafeGetPackageInfo returns null instead of throwing, so a missing package only skips the
        // macros that depend on it.
        PackageInfo pInfo = SafeGetPackageInfo(getPackageName());

        if (pInfo != null) {
            vXoneApp.setGlobalMacro("##FRAME_VERSION##", pInfo.versionName);
            vXoneApp.setGlobalMacro("##FRAME_VERSION_CODE##", String.valueOf(pInfo.versionCode));
        }

        // When the live services are embedded, pInfo is still this package's info, so the
        // LIVEUPDATE macros repeat the frame version; otherwise the separate package is looked up
        // and, if it is not installed, those macros are not set.
        if (!isXOneLiveEmbedded()) {
            pInfo = SafeGetPackageInfo("com.pelvera.live.services");
        }
        if (pInfo != null) {
            vXoneApp.setGlobalMacro("##LIVEUPDATE_VERSION##", pInfo.versionName);
            vXoneApp.setGlobalMacro("##LIVEUPDATE_VERSION_CODE##", String.valueOf(pInfo.versionCode));
        }
    }

    /**
     * Returns the package's info, or null when no package with that name is installed
     * (NameNotFoundException).
     */
    public PackageInfo SafeGetPackageInfo(String sPackageName) {
        final PackageManager pm = getPackageManager();
        PackageInfo pInfo;
        try {
            pInfo = pm.getPackageInfo(sPackageName, 0);
        } catch (PackageManager.NameNotFoundException exc) {
            pInfo = null;
        }
        return pInfo;
    }

    /**
     * Embedding is detected by whether the live services application class can be loaded through
     * reflection.
     */
    public static boolean isXOneLiveEmbedded() {
        return WrapReflection.SafeGetClass("com.pelvera.live.services.XOneLiveServicesApplication") != null;
    }

    /**
     * setContentView runs before super.onCreate. There are three paths: an early finish for the
     * shortcut case, a restore from saved state, or the full doOnCreate startup. Any exception is
     * shown through handleError.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        logActivityEvent("onCreate", null);
        bDestroyed = false;
        // requestWindowFeature must be called before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        super.onCreate(savedInstanceState);

        try {
            if (hasShortcutBug())
                return;
            if (savedInstanceState != null) {
                loadFromSavedInstance(savedInstanceState);
                return;
            }
            doOnCreate();
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    /**
     * Returns true and finishes this instance when a main entry is already registered in the
     * singleton and the launching intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, meaning a
     * launcher shortcut started a second copy over the running one.
     */
    private boolean hasShortcutBug() {
        if (xoneApp.get().getMainEntry() == null)
            return false;

        Intent intent = getIntent();
        if (intent == null)
            return false;

        if (!IntentUtils.hasFlag(intent, Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
            return false;

        bShortcutBug = true;
        Utils.DebugLog("XoneAndroidFramework", "Applying shortcut bug workaround to main entry activity");
        finish("mainEntry.showFrameworkLockedBySecureProvisioning(): hasShortcutBug()");
        return true;
    }

    /**
     * The lock flag lives in its own private preferences file and reads false when it has never
     * been written.
     */
    private boolean isFrameworkLockedBySecureProvisioning() {
        SharedPreferences prefs
                = getApplicationContext().getSharedPreferences(
                "com.pelvera.live.SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING"
                , Context.MODE_PRIVATE);
        return prefs.getBoolean("locked", false);
    }

    /**
     * Starts the embedded live-update service if there is one, then shows a notice whose OK button
     * finishes this activity; doOnCreate stops after calling this, so the app never loads while
     * the lock is set.
     */
    private void showFrameworkLockedBySecureProvisioning() {
        launchEmbeddedXOneLive("MainEntry.showFrameworkLockedBySecureProvisioning()");
        AlertDialog.Builder builder = UiUtils.getNewThemedAlertDialogBuilder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.message);
        builder.setMessage(R.string.secure_provisioning_in_progress_please_wait);
        builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish("mainEntry.showFrameworkLockedBySecureProvisioning(): Button onClick()");
            }
        });
        SafeDismissDialog(vFrameworkLockedDialog);
        vFrameworkLockedDialog = builder.create();
        vFrameworkLockedDialog.setOwnerActivity(this);
        vFrameworkLockedDialog.show();
        TextView messageText
                = (TextView)vFrameworkLockedDialog.findViewById(android.R.id.message);
        if (messageText != null)
            messageText.setTypeface(getDefaultTypeface());
    }

    /**
     * Does nothing unless the live services are embedded and their service class resolves through
     * reflection; sOrigin is passed on with the start request.
     */
    private void launchEmbeddedXOneLive(String sOrigin) {
        if (!isXOneLiveEmbedded())
            return;
        Class clsLiveUpdateService = WrapReflection.SafeGetClass("com.pelvera.live.services.LiveUpdateService");
        if (clsLiveUpdateService == null)
            return;
        Utils.runLiveService(getApplicationContext(), clsLiveUpdateService, false, sOrigin);
    }

    /**
     * Only logs in debuggable builds; e.g. event "finish" with reason "x" logs "mainEntry finish
     * event fired. Reason: x".
     */
    protected void logActivityEvent(String sEvent, String sReason) {
        if (!Utils.isDebuggable(getApp()))
            return;

        StringBuilder sb = new StringBuilder();
        sb.append(CLASS_NAME);
        if (TextUtils.isEmpty(sEvent)) {
            sb.append(UNKNOWN_EVENT);
        } else {
            sb.append(' ');
            sb.append(sEvent);
            sb.append(EVENT_FIRED);
        }
        if (TextUtils.isEmpty(sReason)) {
            sb.append(NO_REASON_SPECIFIED);
        } else {
            sb.append(REASON);
            sb.append(sReason);
        }
        Utils.DebugLog(FRAMEWORK_LOG_ID, sb);
    }

    private static xoneApp getApp() {
        return xoneApp.get();
    }

    /**
     * Looks first in the asset folder named exactly appName. If nothing is found there, it scans
     * the top-level asset entries for one whose lowercase name ends with the lowercase appName;
     * e.g. appName "Demo" matches the folder "demo". Returns null for an empty name or when
     * nothing matches, and the caller must close the stream.
     */
    private InputStream getAssetMappings(String appName) throws IOException {
        if (TextUtils.isEmpty(appName))
            return null;

        {
            InputStream is = findAssetMappings(appName);
            if (is != null)
                return is;
        }

        // list("") returns the names of the entries at the root of the assets.
        String[] folders = getAssets().list("");

        if (folders == null || folders.length <= 0) {
            return null;
        }

        for (String folder : folders) {
            if (TextUtils.isEmpty(folder))
                continue;
            if (!folder.toLowerCase(Locale.US).endsWith(appName.toLowerCase(Locale.US)))
                continue;

            Utils.DebugLog(FRAMEWORK_LOG_ID,
                    "Embedded app name directory differs from the installed app name directory."
                            + " Always use lowercase paths while embedding an app.");
            // Retries the lookup with the folder name that actually matched.
            return findAssetMappings(new File(folder).getName());
        }

        return null;
    }

    /**
     * Prefers the ".sec" mappings file and falls back to plain "mappings.xml".
     */
    private InputStream findAssetMappings(String appName) {
        {
            InputStream is = SafeGetAssetFile(getAssetCryptoMappingsPath(appName));
            if (is != null)
                return is;
        }
        return SafeGetAssetFile(getAssetMappingsPath(appName));
    }

    private String getAssetCryptoMappingsPath(String appName) {
        StringBuilder sb = new StringBuilder();
        sb.append(appName);
        sb.append('/');
        sb.append("mappings.xml.sec");
        return sb.toString();
    }

    private String getAssetMappingsPath(String appName) {
        StringBuilder sb = new StringBuilder();
        sb.append(appName);
        sb.append('/');
        sb.append("mappings.xml");
        return sb.toString();
    }

    /**
     * Returns null instead of throwing when the asset cannot be opened; the caller owns and closes
     * the stream.
     */
    public InputStream SafeGetAssetFile(String path) {
        AssetManager assetManager = this.getAssets();
        try {
            return assetManager.open(path);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Installed apps live beside the files directory, in "<data>/app_<name>". The path form that
     * getCryptoFormatFile gives for true is tried first, then the form for false. Returns null
     * when neither is an existing regular file, which doOnCreate counts as a checksum of 0.
     */
    private File getInstalledMappings(String appName) {
        if (TextUtils.isEmpty(appName))
            return null;

        File mappings = new File(LocalizationUtils.getCryptoFormatFile(getFilesDir().getParent()
                + "/app_" + appName + '/' + "mappings.xml", true));

        if (!mappings.exists() || !mappings.isFile()) {
            mappings = new File(LocalizationUtils.getCryptoFormatFile(getFilesDir().getParent()
                    + "/app_" + appName + '/' + "mappings.xml", false));
        }

        if (!mappings.exists() || !mappings.isFile())
            return null;

        return mappings;
    }

    /**
     * The launch goes through a handler message, so MainEntryHandler acts on it after the current
     * call stack, such as onCreate, has returned.
     */
    private void launchXOneApplication(String appName, boolean executeOnRecovery
            , boolean executeOnMessage, Bundle intentBundle) {

        Message msg = handler.obtainMessage();

        msg.what = MESSAGE_LAUNCH_XONE_APP;
        Bundle bundle = new Bundle();
        bundle.putString(APP_NAME, appName);
        bundle.putBoolean(EXECUTE_ON_RECOVERY, executeOnRecovery);
        bundle.putBoolean(EXECUTE_ON_MESSAGE, executeOnMessage);
        bundle.putBundle(INTENT_BUNDLE, intentBundle);

        msg.setData(bundle);

        handler.sendMessage(msg);
    }

    /**
     * isDestroyed() exists only from API 17; earlier platforms rely on the flag that onDestroy
     * sets.
     */
    @Override
    public boolean isDestroyedCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return isDestroyed();
        else
            return bDestroyed;
    }

    /**
     * Requires the app data to exist (otherwise it throws NullPointerException). It checks that
     * the app folder is installed, records the app as the last one run, restores the menu mode,
     * attaches the UI and reads UseTranslation from app.ini (default true). It then picks a step
     * from the singleton flags: load, log in, or show the main screen.
     */
    public void continueOnCreate(String appName, boolean executeOnRecovery
            , boolean executeOnMessage, Bundle intentBundle) throws Exception {

        File file = new File(getApplicationContext().getFilesDir().getParent(), "app_" + appName);
        if (!file.exists() || !file.isDirectory()) {
            showNoAppInstalled();
            return;
        }

        // The stored last-run app is written only when it changed.
        if (!StringUtils.StringsAreEqual(appName, Utils.getLastAppExecutedField(getApplicationContext()
                , APP_NAME, null))) {
            Utils.setLastAppExecutedField(getApplicationContext(), appName, APP_NAME);
        }

        sAppName = appName;

        xoneApp app = xoneApp.get();
        IXoneApp vApp = xoneApp.getAppData();

        if (vApp == null)
            throw new NullPointerException("AppData is not loaded yet");

        nMenusMode = getAppWizardMenuMode(sAppName);

        vApp.setUserInterface(new XoneGlobalUI());

        try {
            app.setAppName(appName);
            app.setUseTranslation(StringUtils.ParseBoolValue(Utils.getFieldFromFile(app.getExecutionPath(), "app.ini", "UseTranslation"), true));
        } catch (Exception e) {
            // A failure while reading app.ini is shown but startup still continues; the dialog's
            // OK button restarts the login.
            showCustomUserError(e);
        }

        // && binds tighter than ||, so the app is loaded when there is no load task and loading
        // has not finished, or when no config file is loaded. With a task still running and the
        // config present, the else branch applies and, while loading is unfinished, neither inner
        // condition holds, so nothing starts here.
        if (app.getLoadAppAsyncTask() == null && !app.bLoadAppFinished
                || vApp.getConfigFile() == null) {
            // Launches for recovery or for a message load silently in the background; a normal
            // launch shows LoadAppActivity, whose result goes to onActivityResult.
            if (executeOnRecovery || executeOnMessage) {
                app.bLoginFinished = false;
                app.bLoadAppFinished = false;

                new SilentLoadAppAsyncTask(executeOnRecovery, executeOnMessage, intentBundle).execute();

            } else {
                app.bLoginFinished = false;
                app.bLoadAppFinished = false;
                startActivityForResult(LoadAppActivity.getTargetLoadApp(), ACTIVITY_LOAD_APP);
            }

        } else {
            // dismissDialog throws if LOGIN_DIALOG was never shown through showDialog, which is
            // why that call is caught.
            if (app.bLoadAppFinished && !app.bLoginFinished) {
                if (vLoginDialog != null) {
                    try {
                        dismissDialog(LOGIN_DIALOG);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                doLoginProcess();
            } else if (app.bLoadAppFinished) {
                if (doInitMainMenu()) {
                    doShowEntryPoint();
                } else {
                    doShowAppWizard();
                }
            }
        }

        // The handler is registered last, so messages from the load and login steps started above
        // reach this instance.
        app.setMainEntryHandler(handler);
    }

    /**
     * Enables the inactivity timer when the current company sets a non-empty ##INACTIVITY_TIME##;
     * the value is parsed as an integer, so a non-numeric value throws. Returns whether an
     * entry-point collection exists for the current visual conditions, which decides between
     * doShowEntryPoint and doShowAppWizard.
     */
    public boolean doInitMainMenu() {
        xoneApp app = xoneApp.get();
        IXoneApp vApp = xoneApp.getAppData();
        if (vApp == null)
            throw new NullPointerException("appData is not loaded yet");

        if (vApp.getCurrentCompany() != null) {
            app.setHasInactivity(false);
            String sInactivity = StringUtils.SafeToString(vApp.getCurrentCompany().getVariables("##INACTIVITY_TIME##"));
            if (!TextUtils.isEmpty(sInactivity)) {
                app.setInactivity(Integer.parseInt(sInactivity));
                app.setHasInactivity(true);
            }
        }
        if (app.getHasInactivity())
            app.startTimer();

        return !TextUtils.isEmpty(vApp.getEntryPointCollection(vApp.GetCurrentVisualConditions()));
    }

    /**
     * Does not launch anything itself; it posts INIT_ENTRY_POINT so the handler processes it
     * later, and does nothing when no entry point is configured.
     */
    public void doShowEntryPoint() {

        IXoneApp vApp = xoneApp.getAppData();
        if (vApp == null)
            throw new NullPointerException("appData is not loaded yet");

        if (!TextUtils.isEmpty(vApp.getEntryPointCollection(vApp.GetCurrentVisualConditions()))) {
            Message msgEntryPoint = getHandler().obtainMessage();
            msgEntryPoint.what = INIT_ENTRY_POINT;
            getHandler().sendMessage(msgEntryPoint);
        }
    }

    /**
     * Clears the remembered edit view, builds the wizard with the first item selected, then
     * collects and schedules the maintenance jobs.
     */
    public void doShowAppWizard() throws Exception {
        xoneApp.get().setLastEditView(null);
        createMenuView(0);
        initAllMaintenanceData();
        runMaintenanceTasks();
    }

    /**
     * A folder counts as an installed app only if it is a directory that holds a regular file with
     * the name given by R.string.license_file.
     */
    private boolean isApplicationFolder(File folderFile) {
        if (!folderFile.isDirectory())
            return false;

        File checkFile = new File(folderFile, getString(R.string.license_file));
        if (!checkFile.exists())
            return false;
        return checkFile.isFile();
    }

    /**
     * Strips the "app_" prefix: "app_demo" becomes "demo"; other names are returned unchanged.
     */
    private String getAppNameFromFolder(String folderName) {
        if (folderName.startsWith("app_"))
            return folderName.substring(4);
        return folderName;
    }

    /**
     * Returns the first app folder found in the data directory, in whatever order listFiles gives,
     * or null when there is none or the directory cannot be read.
     */
    private String getFirstAppNameFromFolder() {
        Context context = getApplicationContext();
        File file = context.getFilesDir().getParentFile();
        if ((file == null) || (!file.exists()))
            return null;

        File[] fileArray = file.listFiles();

        if (fileArray == null)
            return null;

        for (File folderFile : fileArray) {
            if (isApplicationFolder(folderFile))
                return getAppNameFromFolder(folderFile.getName());
        }
        return null;
    }

    /**
     * Every request started from this class also carries its request code in the "requestCode"
     * extra, so the child activity can see which request opened it.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        intent.putExtra("requestCode", requestCode);
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Routes child results by request code first; the EXITAPP and edit-success checks only apply
     * to the requests that none of the earlier branches handled. bIsLogoffColl is cleared at the
     * end whatever the branch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTIVITY_LOAD_APP && resultCode == RESULT_OK) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 0);

            // Posting lets onActivityResult return before the login UI starts.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    doLoginProcess();
                }
            });

        } else if (requestCode == ACTIVITY_LOAD_APP) {
            // Any loader result other than RESULT_OK, such as RESULT_CANCELED after Back, aborts
            // startup: a running load task is cancelled and both flags are reset, so the next
            // launch loads again.
            xoneApp app = xoneApp.get();
            LoadAppAsyncTask task = app.getLoadAppAsyncTask();
            if (task != null && task.getStatus() == AsyncTask.Status.RUNNING)
                task.cancel(true);
            app.bLoadAppFinished = false;
            app.bLoginFinished = false;
            finish("mainEntry.onActivityResult(): Request code: ACTIVITY_LOADAPP");
        } else if (requestCode == ACTIVITY_ENTRYPOINT) {
            // When the entry point closes, the app quits 500 ms later unless the child set
            // bExcludeMainEntry; a missing extra counts as false.
            if (!IntentUtils.SafeGetBoolean(data, "bExcludeMainEntry", false)) {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        sendQuitAppMessage(false);
                    }
                }, 500);
            }

        } else if (requestCode == ACTIVITY_MAINLISTCOLLECTION) {
            finish("mainEntry.onActivityResult(): Request code: ACTIVITY_UPDATE");
        } else if (requestCode == ACTIVITY_LOGINDATACOLL) {
            // ERROR finishes this activity; every other result, including RESULT_CANCELED, goes to
            // doCustomLogin, which quits unless the result is SUCCESS.
            if (resultCode == ACTIVITY_RESULT_CODE_ERROR) {
                finish("mainEntry.onActivityResult(): Result code: ACTIVITY_RESULT_CODE_ERROR");
            } else {
                doCustomLogin(resultCode, data);
            }
        } else if (ACTIVITY_RESULT_CODE_EXITAPP == resultCode) {
            if (bIsLogoffColl) {
                sendQuitAppMessage(true);
            } else {

                sendQuitAppMessage(true);
            }
        } else {
            // Only a successful new-object edit started from the wizard triggers replication.
            if (requestCode == ACTIVITY_EDITMESSAGES
                    && resultCode == ACTIVITY_RESULT_CODE_SUCCESS) {
                Utils.startReplicator(getApp(), "MainEntryActivity", null, null);
            }

        }
        bIsLogoffColl = false;
    }

    /**
     * Returns the text after the first comma: "u,alice" gives "alice", "a,b,c" gives "b,c",
     * "alice" gives "" and null gives null.
     */
    private static String getUserNameOrPasswordParameter(String strLoginData) {
        if (strLoginData == null)
            return null;
        int nPos = strLoginData.indexOf(',');
        if (nPos == -1)
            return "";
        ++nPos;
        return strLoginData.substring(nPos);
    }

    /**
     * Builds a text from the class name and the message; e.g. an IOException with message "disk
     * full" gives "A IOException has ocurred, check stack trace for details" and then "disk full"
     * on a new line.
     */
    public void showCustomUserError(Exception ex) {
        ex.printStackTrace();
        StringBuilder sb = new StringBuilder();
        sb.append("A ");
        sb.append(ex.getClass().getSimpleName());
        sb.append(" has ocurred, check stack trace for details");
        String sException = sb.toString();
        if (!TextUtils.isEmpty(ex.getMessage())) {
            sb.setLength(0);
            sb.append(sException);
            sb.append('\n');
            sb.append(ex.getMessage());
            sException = sb.toString();
        }
        showCustomUserError(sException);
    }

    /**
     * OK restarts doLoginProcess, so the user gets another login attempt after the error.
     */
    public void showCustomUserError(String sException) {
        AlertDialog.Builder adb = UiUtils.getNewThemedAlertDialogBuilder(this, xoneApp.get().getAppTheme());
        adb.setTitle(R.string.error);
        adb.setMessage(sException);
        adb.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                doLoginProcess();
            }
        });
        vCustomUserErrorDialog = adb.create();
        vCustomUserErrorDialog.show();
        TextView messageText
                = (TextView)vCustomUserErrorDialog.findViewById(android.R.id.message);
        if (messageText != null)
            messageText.setTypeface(getDefaultTypeface());
    }

    /**
     * Shows a 5000 ms toast and then finishes this activity.
     */
    public void showCheckingLiveServer() {
        Utils.showToastWithDuration(getApplicationContext()
                , R.string.checkingliveservices, 5000L);
        finish("mainEntry.showCheckingLiveServer(): Toast shown");
    }

    /**
     * Developer builds open the hotswap setup screen instead. Otherwise the message names the app
     * from the launch extra when there is one, and adds the device PIN if the platform allows
     * reading it. On a background thread the dialog is built through ShowNoAppInstalledRunnable.
     */
    @Override
    public void showNoAppInstalled() {
        if (Utils.isPlayStoreDeveloperVersion()) {
            launchHotswapActivity();
            finish("mainEntry.showNoAppInstalled(): Developer framework, launching hotswap activity");
            return;
        }

        Intent intent = getIntent();
        String sAppName = null;
        if (intent != null) {
            sAppName = intent.getStringExtra(APP_NAME_EXTRA);
        }

        StringBuilder sb = new StringBuilder();
        if (TextUtils.isEmpty(sAppName)) {
            sb.append(getString(R.string.noappinstalled));
        } else {
            sb.append(String.format(getString(R.string.noappinstalledappname), sAppName));
        }

        Context appContext = getApplicationContext();
        if (!PermissionManager.isRuntimePermissionCheckNeeded(appContext)) {
            appendDeviceId(sb);
        } else {
            // && binds tighter than ||: the PIN is added when READ_PHONE_STATE is granted, or when
            // the device runs API 29+ and the app targets API 29+.
            if (PermissionManager.isPermissionGranted(appContext, Manifest.permission.READ_PHONE_STATE)
                    || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && Utils.getTargetSdkVersion(this) >= Build.VERSION_CODES.Q) {
                appendDeviceId(sb);
            }
        }

        // Dialogs must be built on the UI thread; other threads hand the finished message to a
        // runnable that holds only a weak reference to this activity.
        if (Utils.isUiThread()) {
            AlertDialog.Builder adb = getNewThemedAlertDialogBuilder(this);
            adb.setMessage(sb);
            adb.setCancelable(false);
            adb.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish("mainEntry.showNoAppInstalled(): Button onClick()");
                }
            });
            SafeDismissDialog(vNoAppInstalledDialog);
            vNoAppInstalledDialog = adb.create();
            vNoAppInstalledDialog.show();
            TextView messageText
                    = (TextView)vNoAppInstalledDialog.findViewById(android.R.id.message);
            if (messageText != null)
                messageText.setTypeface(getDefaultTypeface());
        } else {
            runOnUiThread(new ShowNoAppInstalledRunnable(this, sb));
        }
    }

    /**
     * Appends two line separators, the PIN label and the device id, so the PIN shows as its own
     * paragraph.
     */
    private void appendDeviceId(StringBuilder sb) {
        Context context = getApplicationContext();
        String androidId = Utils.getDeviceId(context);
        String sLineSeparator = System.getProperty("line.separator");

        sb.append(sLineSeparator);
        sb.append(sLineSeparator);
        sb.append(getString(R.string.device_pin));
        sb.append(" ");
        sb.append(androidId);
    }

    /**
     * Static so that the static runnables can build dialogs themed with the app's theme from the
     * singleton.
     */
    public static AlertDialog.Builder getNewThemedAlertDialogBuilder(Context context) {
        return UiUtils.getNewThemedAlertDialogBuilder(context, xoneApp.get().getAppTheme());
    }

    /**
     * Any result other than SUCCESS forces a quit that skips the logoff step. When data or extras
     * are missing it only logs, leaving the activity as it is. The user and password extras keep
     * only their text after the first comma, and the object index defaults to -1; all three go to
     * the singleton's doCustomLogin.
     */
    private void doCustomLogin(int resultCode, Intent data) {
        if (resultCode != ACTIVITY_RESULT_CODE_SUCCESS) {
            quitApp(true);
            return;
        }

        if (data == null) {
            Utils.DebugLog("XoneAndroidFramework", "doCustomLogin(): Cannot retrieve intent from activity result!");
            return;
        }

        Bundle bundle = data.getExtras();
        if (bundle == null) {
            Utils.DebugLog("XoneAndroidFramework", "doCustomLogin(): Cannot retrieve intent extras from activity result!");
            return;
        }

        String sLoginUser = BundleUtils.SafeGetString(bundle, "##LOGIN_NEWUSER##", null);
        String sLoginPass = BundleUtils.SafeGetString(bundle, "##LOGIN_NEWPASS##", null);
        int nCollectionIndex = BundleUtils.SafeGetInteger(bundle
                , "##LOGIN_COLL_OBJECT_INDEX##", -1);

        String sUserName = getUserNameOrPasswordParameter(sLoginUser);
        String sPassword = getUserNameOrPasswordParameter(sLoginPass);

        xoneApp.get().doCustomLogin(sUserName, sPassword, nCollectionIndex);
    }

    /**
     * While the last edit view is a hyper edit view (portrait or landscape), the orientation
     * condition is left as it is; otherwise it is refreshed to match the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        xoneApp app = xoneApp.get();
        IXoneApp vApp = xoneApp.getAppData();
        if (vApp == null)
            return;

        FragmentActivity activity = app.getLastEditView();
        boolean bIsEditView = (activity instanceof EditViewHyperPortrait)
                || (activity instanceof EditViewHyperLandscape);

        if (!bIsEditView) {
            try {

                if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    vApp.SetVisualConditions("vertical", false);
                    vApp.setGlobalMacro("##CURRENT_ORIENTATION##", "vertical");
                } else {
                    vApp.SetVisualConditions("horizontal", false);
                    vApp.setGlobalMacro("##CURRENT_ORIENTATION##", "horizontal");
                }

            } catch (Exception ex) {
                handleError(ex);
            }
        }
    }

    /**
     * Goes through a handler message so dialog click listeners can call it and the login UI
     * appears after the click has been handled.
     */
    private void showLocalLoginDialog() {
        Message msg = handler.obtainMessage();
        msg.what = MESSAGE_SHOW_LOCAL_LOGIN;
        handler.sendMessage(msg);
    }

    /**
     * Logs on with the autologon-username and autologon-password attributes of the app node, using
     * "admin" and "" when they are empty. On failure the user is shown an error, and OK falls back
     * to the local login dialog. On success the user is stored as the app's last user,
     * bLoginFinished is set, and the entry point or the wizard follows.
     */
    private void doAutoLoginProccess() throws Exception {
        IXoneApp vApp = xoneApp.getAppData();
        if (vApp == null)
            return;

        IXmlNode appNode = vApp.getAppNode();

        String sUser = appNode.getAttrValue("autologon-username");
        String sPass = appNode.getAttrValue("autologon-password");

        if (TextUtils.isEmpty(sUser))
            sUser = ALLUSERS;

        if (TextUtils.isEmpty(sPass))
            sPass = "";

        IXoneObject company = vApp.LogonUser(sUser, sPass, getString(R.string.usererror));

        if (company == null) {
            AlertDialog.Builder adb = UiUtils.getNewThemedAlertDialogBuilder(this, xoneApp.get().getAppTheme());
            adb.setTitle(R.string.usererror_title);
            adb.setMessage(R.string.usererror);
            adb.setCancelable(false);
            adb.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    showLocalLoginDialog();
                }
            });
            SafeDismissDialog(vLoginErrorDialog);
            vLoginErrorDialog = adb.create();
            vLoginErrorDialog.show();
        } else {
            Utils.setLastAppExecutedField(getApplicationContext(), sUser, sAppName + "##user");
            xoneApp.get().bLoginFinished = true;
            if (doInitMainMenu())
                doShowEntryPoint();
            else
                doShowAppWizard();
        }
    }

    /**
     * Auto-logon apps skip any UI. Otherwise the login collection for the current visual
     * conditions is used. Without one, or when it has no properties, the local login dialog opens.
     * With one, any runtime permissions it declares are requested first, and the login collection
     * is launched once they are granted. Any exception shows an error dialog whose OK finishes
     * this activity.
     */
    public void doLoginProcess() {
        try {
            xoneApp app = xoneApp.get();
            IXoneApp vApp = app.appData();
            if (vApp == null)
                return;

            if (app.isAutologon()) {
                doAutoLoginProccess();
            } else {
                IXmlNode loginNode = null;
                String sCollName = vApp.getLoginCollectionName(vApp.GetCurrentVisualConditions());
                IXoneCollection vLoginColl = null;
                if (!TextUtils.isEmpty(sCollName)) {
                    vLoginColl = vApp.GetCollection(sCollName);
                    loginNode = vLoginColl.getProperties();
                }
                if (loginNode == null) {
                    showLocalLoginDialog();
                } else {
                    if (!PermissionManager.isRuntimePermissionCheckNeeded(getApplicationContext())) {
                        doLaunchLoginCollection(vLoginColl);
                    } else {
                        IXoneCollection loginDataCollection = vLoginColl;
                        IXmlNode permissionsNode = loginDataCollection.GetNode("permissions");
                        if (permissionsNode == null) {
                            doLaunchLoginCollection(loginDataCollection);
                        } else {
                            IXmlNodeList permissionNodeList = permissionsNode.getChildNodes();
                            if ((permissionNodeList == null) || (permissionNodeList.count() <= 0)) {
                                doLaunchLoginCollection(loginDataCollection);
                            } else {
                                // Permission groups can overlap; the LinkedHashSet keeps each
                                // permission once, in the order it was first seen.
                                LinkedHashSet<String> permissionSet = new LinkedHashSet<>();
                                for (IXmlNode permissionNode : permissionNodeList) {
                                    if (permissionNode == null)
                                        throw new IllegalArgumentException("Null permission node");
                                    List<String> lstGroupPermissions
                                            = PermissionManager.resolvePermissionGroup(
                                            permissionNode.getAttrValue("name"));
                                    permissionSet.addAll(lstGroupPermissions);
                                }
                                // The task is mandatory, so a denial in onRequestPermissionsResult
                                // shows an error whose OK asks again.
                                PermissionsRequestTask task
                                        = new PermissionsRequestTask(
                                        true
                                        , REQUEST_CODE_PERMISSIONS
                                        , getString(R.string.you_must_enable_permissions_to_use_this_app)
                                        , permissionSet) {

                                    @Override
                                    public void onPermissionsGranted(List<String> permissions) {
                                        try {
                                            doLaunchLoginCollection(loginDataCollection);
                                        } catch (Exception e) {
                                            handleError(e, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish("mainEntry.doLoginProcess() onPermissionsGranted catch handler");
                                                }
                                            });
                                        }
                                    }

                                    // On denial the login collection is not launched; for this
                                    // mandatory task, onRequestPermissionsResult shows the error
                                    // that asks again.
                                    @Override
                                    public void onPermissionsDenied(List<String> permissions) {/*nothing to do*/}
                                };
                                requestNeededPermissions(task);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            handleError(e, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish("mainEntry.doLoginProcess() catch handler");
                }
            });
        }
    }

    /**
     * Seeds the variables the login edit view reads: the last user (default ""), a cleared last
     * password, LASTNOUSERIN "0" and the error text. The device id and its macros are set only
     * when READ_PHONE_STATE is granted. The edit view opens on a new object, and its result comes
     * back through ACTIVITY_LOGINDATACOLL to doCustomLogin.
     */
    private void doLaunchLoginCollection(IXoneCollection data) throws IOException {
        xoneApp vApp = xoneApp.get();
        IXoneApp vXoneApp = xoneApp.getAppData();

        data.setVariables("##LOGIN_LASTUSER##", Utils.getLastAppExecutedField(vApp, sAppName + "##user", ""));

        data.setVariables("##LOGIN_LASTPASS##", null);

        data.setVariables("##LOGIN_LASTNOUSERIN##", "0");
        data.setVariables("##LOGIN_ERRORDESCRIPTION##", getString(R.string.usererror));

        if (PermissionManager.isPermissionGrantedFullCheck(vApp, Manifest.permission.READ_PHONE_STATE)) {

            String sDeviceId = Utils.getDeviceId(vApp);

            data.setVariables("DEVICEID", sDeviceId);

            if (vXoneApp != null) {
                vXoneApp.setGlobalMacro("##DEVICEID##", sDeviceId);

                vXoneApp.setGlobalMacro("##ANDROIDID##", Utils.getAndroidId(vApp));
            }
        }

        Intent intent = XoneBaseActivity.getTargetEditView(data);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra(COLL_NAME_EXTRA, data.getName());
        intent.putExtra(MASK_EXTRA, 0);
        intent.putExtra(NEW_OBJECT_EXTRA, true);

        startActivityForResult(intent, ACTIVITY_LOGINDATACOLL);
    }

    /**
     * Builds the managed dialogs by id. The login dialog is filled with the app's last user; OK
     * calls clickLogin and Cancel forces a quit that skips logoff. Any exception is shown through
     * handleError and null is returned.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        try {
            switch (id) {
                case PROGRESS_DIALOG:
                    return new ProgressDialog(this);
                case LOGIN_DIALOG:

                    String sAppUser = Utils.getLastAppExecutedField(getApplicationContext(), sAppName + "##user", "");

                    LayoutInflater vFactory = LayoutInflater.from(this);
                    View vLoginView = vFactory.inflate(R.layout.login, null);

                    EditText vUserText = (EditText)vLoginView
                            .findViewById(R.id.username_edit);
                    EditText vPasswordText = (EditText)vLoginView
                            .findViewById(R.id.password_edit);

                    TextView vUserView = (TextView)vLoginView
                            .findViewById(R.id.username_view);
                    TextView vPasswordView = (TextView)vLoginView
                            .findViewById(R.id.password_view);
                    UiUtils.applyDialogThemeTextColor(vUserView.getContext().getTheme()
                            , vUserView, vPasswordView);
                    vUserText.setText(sAppUser);

                    AlertDialog.Builder adb = UiUtils.getNewThemedAlertDialogBuilder(this, xoneApp.get().getAppTheme());
                    adb.setIcon(R.drawable.login);
                    adb.setTitle(R.string.login_title);
                    adb.setView(vLoginView);
                    adb.setCancelable(false);
                    adb.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            clickLogin(dialog);
                        }
                    });
                    adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            quitApp(true);
                        }
                    });

                    vLoginDialog = adb.create();

                    // Only ACTION_DOWN triggers login, so one Enter press does not log in twice;
                    // returning true consumes the key.
                    vPasswordText.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode
                                , KeyEvent event) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                                clickLogin(vLoginDialog);
                                return true;
                            }
                            return false;
                        }
                    });

                    // The animation style is set on the window attributes before the dialog is
                    // shown.
                    Window vWindow = vLoginDialog.getWindow();
                    if (vWindow != null) {
                        WindowManager.LayoutParams layoutParams = vWindow.getAttributes();
                        layoutParams.windowAnimations = R.style.PauseDialogAnimation;
                    }

                    return vLoginDialog;

                case INSTALLING_FROM_ASSETS_DIALOG:
                    return newInstallingFromAssetsDialog();

            }

            return null;
        } catch (Exception ex) {
            handleError(ex);
            return null;
        }

    }

    /**
     * Searches the whole wizard view tree and resets every one-off item listener, so items that
     * were locked after a single click respond again; it does nothing when no wizard view is
     * present.
     */
    @Override
    public void resetOnOneOffClickListener() {
        VerticalWizardView wizardView = (VerticalWizardView)findViewById(R.id.appwizard_view);
        if (wizardView == null)
            return;
        ArrayList<VerticalListView> lstViews = findAllVerticalListViews(wizardView);
        for (VerticalListView vListView : lstViews) {
            AdapterView.OnItemClickListener onItemClickListener = vListView.getOnItemClickListener();
            if (onItemClickListener instanceof OnOneOffItemClickListener) {
                ((OnOneOffItemClickListener)onItemClickListener).reset();
            }
        }
    }

    /**
     * With a UI attached, Back opens the options menu instead of leaving the app; quitting is done
     * from the menu.
     */
    @Override
    public void onBackPressed() {
        IXoneApp vApp = xoneApp.getAppData();
        if (vApp == null) {
            super.onBackPressed();
        } else {
            if (vApp.getUserInterface() != null)
                openOptionsMenu();
            else
                super.onBackPressed();
        }
    }

    /**
     * The mode item shows the mode you would switch to: in TEXT mode it offers "grid", and
     * otherwise "list".
     */
    @Override
    public boolean onCreateOptionsMenu(Menu vMenu) {
        super.onCreateOptionsMenu(vMenu);

        MenuInflater vInflater = getMenuInflater();
        vInflater.inflate(R.menu.mainmenu, vMenu);

        MenuItem vMenuItem = vMenu.findItem(R.id.mainmenuback);
        if (vMenuItem != null)
            vMenuItem.setIcon(android.R.drawable.ic_menu_directions);

        vMenuItem = vMenu.findItem(R.id.mainmenuquit);
        if (vMenuItem != null)
            vMenuItem.setIcon(android.R.drawable.ic_menu_close_clear_cancel);

        vMenuItem = vMenu.findItem(R.id.mainmenuinfo);
        if (vMenuItem != null)
            vMenuItem.setIcon(android.R.drawable.ic_menu_info_details);

        vMenuItem = vMenu.findItem(R.id.mainmenumode);
        if (vMenuItem != null)
            if (nMenusMode == APP_WIZARD_MODE_TEXT) {
                vMenuItem.setTitle(R.string.modegrid);
                vMenuItem.setIcon(android.R.drawable.ic_menu_slideshow);
            } else {
                vMenuItem.setTitle(R.string.modelist);
                vMenuItem.setIcon(android.R.drawable.ic_menu_agenda);
            }
        return true;
    }

    /**
     * Records the time of each interaction only when inactivity tracking was enabled in
     * doInitMainMenu.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (xoneApp.get().getHasInactivity())
            xoneApp.get().setLastUserInteractionTime(Calendar.getInstance());
    }

    /**
     * All quitApp overloads end in the four-argument version; by default the quit is not forced,
     * with RESULT_OK and no result intent.
     */
    @Override
    public void quitApp() {
        quitApp(false, RESULT_OK, null);
    }

    @Override
    public void quitApp(boolean bForce) {
        quitApp(bForce, RESULT_OK, null);
    }

    @Override
    public void quitApp(int nResultCode, Intent intent) {
        quitApp(false, nResultCode, intent);
    }

    @Override
    public void quitApp(boolean bForce, final int nResultCode, final Intent intent) {
        // Si se pide de forma forzada o si el doLogoffCollection hace fail
        // se ejecuta el condigo normal de cierre de la aplicacion
        if (!bForce) {
            try {
                // True means a logoff collection was opened or a logoff script thread was started,
                // and that flow finishes the app itself.
                if (doLogoffCollection())
                    return;
            } catch (Exception ex) {
                handleError(ex);
            }
        }
        // finishApp waits for a running script to end, so on the UI thread it runs on a thread
        // of its own, as the logoff script's finish does.
        if (Utils.isUiThread()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    finishApp(nResultCode, intent);
                }
            }).start();
        } else
            finishApp(nResultCode, intent);
    }

    /**
     * Registers this as the singleton's current activity each time it comes to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        xoneApp.get().setCurrentActivity(this);
    }

    /**
     * Every finish in this class goes through here, so debug logs record why the activity closed.
     */
    @Override
    public void finish(String sReason) {
        logActivityEvent("finish", sReason);
        finish();
    }

    /**
     * Instances closed by hasShortcutBug return right after super.onDestroy, leaving the shared
     * state alone. Otherwise it dismisses every kept dialog, clears posted notifications, drops
     * the handler, unregisters from the singleton, stops sound, recording and speech, closes the
     * app and cancels any running load. bDestroyed is set in finally, so it holds even if teardown
     * throws.
     */
    @Override
    protected void onDestroy() {
        logActivityEvent("onDestroy", null);
        super.onDestroy();
        if (bShortcutBug)
            return;
        try {
            xoneApp app = xoneApp.get();
            IXoneApp vApp = xoneApp.getAppData();
            app.setIsHotswappingCode(false);
            SafeDismissDialog(vNoAppInstalledDialog);
            SafeDismissDialog(vCustomUserErrorDialog);
            SafeDismissDialog(vFrameworkLockedDialog);
            SafeDismissDialog(vErrorDialog);
            SafeDismissDialog(vLoginErrorDialog);
            SafeDismissDialog(vMessageBoxDialog);

            if (XOneNotificationManager.isInstantiated())
                XOneNotificationManager.getInstance().getPostedNotifications().clear();

            // Removing all callbacks also drops pending work such as the delayed quit message and
            // queued launch or login messages.
            handler.removeCallbacksAndMessages(null);
            handler = null;
            if (app.isDeletecacheonexit())
                deleteCacheOnExit();
            app.setCurrentActivity(null);
            app.setLastEditView(null);
            app.setMainEntryHandler(null);
            app.setMainEntry(null);
            app.setExitApp(false);
            if (vApp != null) {
                if (vApp.getUserInterface() instanceof XoneGlobalUI)
                    ((XoneGlobalUI)vApp.getUserInterface()).stopPlaySoundAndVibrate();
            }

            if (MediaRecorderManager.isInstantiated()) {
                MediaRecorderManager mediaRecorderManager = MediaRecorderManager.getInstance();
                if (mediaRecorderManager.isRecording())
                    mediaRecorderManager.stopAudioRecord();
            }

            TextToSpeechManager.release();

            if (app.isDeletecacheonexit())
                deleteCacheOnExit();

            app.closeApplication("mainEntry.onDestroy()", false);
            LoadAppAsyncTask task = app.getLoadAppAsyncTask();

            if (task != null && task.getStatus() == AsyncTask.Status.RUNNING)
                task.cancel(true);

            // Resetting both flags and the task makes the next launch take the full load path in
            // continueOnCreate.
            app.bLoadAppFinished = false;
            app.bLoginFinished = false;

            app.setLoadAppAsyncTask(null);

            // The device-specific scanner port opened in doOnCreate is closed here for that one
            // manufacturer and model.
            if (Build.MANUFACTURER.equals("SNOPOW") && Build.MODEL.equals("M9_LTE"))
                HardwareBarcodeScannerReceiver.closeSnopowComPort();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            bDestroyed = true;
        }
    }

    /**
     * Info opens the replica console, Quit runs a non-forced quit (logoff first), Back moves the
     * task to the background without finishing, and Mode switches the wizard layout. After a mode
     * switch the wizard is rebuilt on the same item and MOVE_TO_SELECTED_MENU is posted with that
     * index; without a wizard it is rebuilt at 0.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem vItem) {
        logActivityEvent("onOptionsItemSelected", null);
        try {
            if (vItem.getItemId() == R.id.mainmenuinfo) {
                showReplicaConsole();
                return true;
            } else if (vItem.getItemId() == R.id.mainmenuquit) {
                quitApp();
                return true;
            } else if (vItem.getItemId() == R.id.mainmenuback) {
                moveTaskToBack(false);
                return true;
            } else if (vItem.getItemId() == R.id.mainmenumode) {
                // Switches between the two modes; e.g. going from TEXT (1) to GRID (2) makes the
                // item offer "list" next.
                nMenusMode = nMenusMode == APP_WIZARD_MODE_TEXT ? APP_WIZARD_MODE_GRID
                        : APP_WIZARD_MODE_TEXT;
                if (nMenusMode == APP_WIZARD_MODE_TEXT) {
                    vItem.setTitle(getString(R.string.modegrid));
                    vItem.setIcon(android.R.drawable.ic_menu_slideshow);
                    nMenusMode = APP_WIZARD_MODE_TEXT;
                } else {
                    vItem.setTitle(R.string.modelist);
                    vItem.setIcon(android.R.drawable.ic_menu_agenda);
                    nMenusMode = APP_WIZARD_MODE_GRID;
                }

                saveAppWizardMenuMode(sAppName, nMenusMode);

                RelativeLayout vMainView = (RelativeLayout)findViewById(R.id.mainview);
                if (vMainView.getChildCount() > 0) {
                    if (vMainView.getChildAt(0) instanceof VerticalWizardView) {
                        int nCurrentSelect = ((VerticalWizardView)vMainView
                                .getChildAt(0)).getCurrentSelect();
                        createMenuView(nCurrentSelect);
                        Message msg = handler.obtainMessage();
                        msg.what = MOVE_TO_SELECTED_MENU;
                        msg.arg2 = nCurrentSelect;

                        handler.sendMessage(msg);
                        return true;
                    }
                }
                createMenuView(0);
                return true;
            } else {
                return super.onOptionsItemSelected(vItem);
            }
        } catch (Exception ex) {
            handleError(ex);
            return false;
        }
    }

    /**
     * The default OK listener finishes this activity once the error has been read.
     */
    @Override
    public void handleError(Throwable ex) {
        handleError(ex, new OnSendLogPositiveButtonClicked(this));
    }

    /**
     * The dialog is built and shown on the UI thread, and background calls are posted there. The
     * typeface is applied after show() because the message TextView only exists once the dialog
     * has been shown.
     */
    @Override
    public void handleError(final Throwable ex, final DialogInterface.OnClickListener positiveClickListener) {
        ex.printStackTrace();

        if (Utils.isUiThread()) {
            AlertDialog errorDialog = getErrorDialog(ex, positiveClickListener);
            errorDialog.show();
            TextView messageText
                    = (TextView)errorDialog.findViewById(android.R.id.message);
            if (messageText != null)
                messageText.setTypeface(getDefaultTypeface());
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog errorDialog = getErrorDialog(ex, positiveClickListener);
                    errorDialog.show();
                    TextView messageText
                            = (TextView)errorDialog.findViewById(android.R.id.message);
                    if (messageText != null)
                        messageText.setTypeface(getDefaultTypeface());
                }
            });
        }
    }

    @Override
    public void handleError(CharSequence sMessage) {
        handleError(sMessage, null);
    }

    /**
     * Any previous error dialog is dismissed first; with a null listener the OK button only closes
     * the dialog.
     */
    @Override
    public void handleError(final CharSequence sMessage, final DialogInterface.OnClickListener positiveClickListener) {
        SafeDismissDialog(vErrorDialog);

        if (Utils.isUiThread()) {
            vErrorDialog = getErrorDialog(sMessage, positiveClickListener);
            vErrorDialog.show();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    vErrorDialog = getErrorDialog(sMessage, positiveClickListener);
                    vErrorDialog.show();
                }
            });
        }
    }

    @Override
    public void setNoAppInstalledDialog(AlertDialog dialog) {
        vNoAppInstalledDialog = dialog;
    }

    @Override
    public AlertDialog getNoAppInstalledDialog() {
        return vNoAppInstalledDialog;
    }
    
    /**
     * Loads the bundled font resource on each call; every message dialog here uses it for its
     * text.
     */
    @Override
    public Typeface getDefaultTypeface() {
        return ResourcesCompat.getFont(getApplicationContext()
                , R.font.quicksand_book);
    }

    /**
     * Finds and removes the task registered under this request code, and ignores results that have
     * no task. If any permission was refused, a mandatory task shows an error whose OK asks again,
     * and then onPermissionsDenied receives the refused ones; otherwise onPermissionsGranted
     * receives the granted list.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        logActivityEvent("onRequestPermissionsResult", null);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        final PermissionsRequestTask task
                = PermissionManager.findAndRemovePermissionRequestTask(requestCode
                , lstPermissionsRequestTasks);

        if (task == null)
            return;

        List<String> lstPermissionsGranted = new ArrayList<>();
        final List<String> lstPermissionsNotGranted = new ArrayList<>();

        if (grantResults != null) {
            for (int i = 0; i < grantResults.length; ++i) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    lstPermissionsGranted.add(permissions[i]);
                else
                    lstPermissionsNotGranted.add(permissions[i]);
            }
        }

        try {
            if (lstPermissionsNotGranted.size() > 0) {
                if (task.isMandatory())
                    handleError(new PermissionsException(task.getRequestMessage()), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                requestNeededPermissions(task);
                            } catch (Exception e) {
                                handleError(e);
                            }
                        }
                    });

                task.onPermissionsDenied(lstPermissionsNotGranted);
            } else {
                task.onPermissionsGranted(lstPermissionsGranted);
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Opens the object in an edit view in a new task that saves and closes, passing the object's
     * index in its collection. For an object in a child collection, the object is pushed onto the
     * singleton under a random id, passed as "parentID", so the edit view can find it. A null
     * object is ignored.
     */
    public void editCustomObject(IXoneObject object) {
        if (object == null)
            return;

        IXoneCollection collection = object.getOwnerCollection();
        Intent targetEditView = XoneBaseActivity.getTargetEditView(collection);
        targetEditView.setAction(Intent.ACTION_MAIN);
        targetEditView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        targetEditView.putExtra(COLL_NAME_EXTRA, collection.getName());
        targetEditView.putExtra(SAVE_AND_QUIT_EXTRA, true);
        targetEditView.putExtra(INDEX_EXTRA, Integer.valueOf(collection.ObjectIndex(object)));

        if (collection.getOwnerObject() != null) {
            targetEditView.putExtra(PUSH_OBJECT_EXTRA, true);
            Integer randomId = xoneApp.get().getRandomNumberGenerator().nextInt();
            targetEditView.putExtra("parentID", randomId);
            xoneApp.get().pushObject(object, randomId);
        }
        startActivity(targetEditView);
    }

    /**
     * Returns true when a logoff flow has taken over the shutdown. It looks for a collection
     * marked logoff-coll="true" under collprops and opens its edit view; if that edit view returns
     * EXITAPP, the app quits. With no marked collection it falls back to executeLogoffNode. It
     * returns false when app data, config or the collection is missing, so quitApp closes
     * normally.
     */
    private boolean doLogoffCollection() throws Exception {
        IXoneApp vXoneApp = xoneApp.getAppData();
        if (vXoneApp == null)
            return false;

        IXmlNode vConfig = vXoneApp.getConfigFile();
        if (vConfig == null)
            return false;

        IXmlNode vPropertiesNode = vConfig.SelectSingleNode("collprops");
        IXmlNode vCollNode = vPropertiesNode.SelectSingleNode("coll", "logoff-coll", "true");

        if (vCollNode == null)
            return executeLogoffNode();

        final String sCollName = vCollNode.getAttrValue("name");

        IXoneCollection vColl = vXoneApp.GetCollection(sCollName);
        if (vColl == null)
            return false;

        Intent targetEditView = XoneBaseActivity.getTargetEditView(vColl);
        targetEditView.setAction(Intent.ACTION_MAIN);
        targetEditView.putExtra(COLL_NAME_EXTRA, sCollName);
        targetEditView.putExtra(MASK_EXTRA, 0);
        targetEditView.putExtra(NEW_OBJECT_EXTRA, true);

        startActivityForResult(targetEditView, ACTIVITY_LOGOFFCOLL);

        return true;
    }

    /**
     * Needs a current company whose collection has an "onlogoff" node. A background thread waits
     * for any running script, polling every 50 ms, runs the onlogoff action and calls finishApp.
     * On failure, error -8100 with no description stops silently; other errors reach the handler
     * as MESSAGE_SHOW_LOGOFF_ERROR, and failures without an error object go to handleError. It
     * returns true once the thread has started.
     */
    private boolean executeLogoffNode() {
        final IXoneApp vXoneApp = xoneApp.getAppData();
        if (vXoneApp == null)
            return false;

        IXoneObject company = vXoneApp.getCompany();
        if (company == null)
            return false;

        IXmlNode onLogoffNode = company.getOwnerCollection().getProperties()
                .SelectSingleNode("onlogoff");
        if (onLogoffNode == null)
            return false;

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // If the app data was unloaded before the thread ran, the app is finished
                    // without running the script.
                    if (xoneApp.getAppData() == null) {
                        finishApp();
                        return;
                    }
                    while (vXoneApp.IsScriptExecute()) {
                        Thread.sleep(50);
                    }
                    vXoneApp.getCompany().getOwnerCollection().ExecuteCollAction("onlogoff");

                    finishApp();

                } catch (InterruptedException ex) { //Do nothing

                } catch (Exception ex) {
                    IXoneError error = vXoneApp.getError();

                    if (error != null) {
                        int errorCode = error.getNumber();
                        if (errorCode == -8100
                                && TextUtils.isEmpty(error.getDescription()))
                            return;
                        Message msg = handler.obtainMessage();

                        msg.what = MESSAGE_SHOW_LOGOFF_ERROR;
                        Bundle b = new Bundle();
                        b.putInt("code", errorCode);
                        b.putString("title", "Logoff error");
                        b.putString("message", error.getDescription());
                        msg.setData(b);

                        handler.sendMessage(msg);
                    } else
                        handleError(ex);
                }
            }
        }).start();

        return true;
    }

    private void finishApp() {
        finishApp(RESULT_OK, null);
    }

    /**
     * Polls up to 600 times at 100 ms (about 60 s) for a running script; e.g. a script that ends
     * after 3.2 s is seen on the 33rd check. It then closes all activities, stops the foreground
     * and watchdog services, and cancels a normal load task, finishing its LoadAppActivity.
     * Because of the sleeps it must not run on the UI thread.
     */
    private void finishApp(int nResultCode, Intent intent) {
        xoneApp app = xoneApp.get();
        IXoneApp vXoneApp = xoneApp.getAppData();
        try {
            Utils.hideNotification(this);

            if (vXoneApp != null) {
                for (int i = 0; i < 600; i++) {
                    if (!vXoneApp.IsScriptExecute())
                        break;
                    try {
                        Thread.sleep(100); // Aprox 1 minuto
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            xoneApp.closeAllActivities();

            AppForegroundService.stopAppForegroundService();

            WatchDogService.stopWatchdog();

            LoadAppAsyncTask task = app.getLoadAppAsyncTask();
            if (task instanceof NormalLoadAppAsyncTask) {
                task.cancel(true);
                LoadAppActivity loadAppActivity
                        = ((NormalLoadAppAsyncTask)task).getLoadAppActivity();
                if (loadAppActivity != null) {
                    runOnUiThread(new FinishActivityRunnable(loadAppActivity));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // A result is set only when an intent is given, so a result code passed with a null
            // intent is not applied.
            if (intent != null)
                setResult(nResultCode, intent);

            runOnUiThread(new FinishActivityRunnable(this));
        }
    }

    /**
     * Holds the activity weakly so the posted runnable cannot keep it alive; it skips activities
     * that were collected or are already finishing, and uses the finish with a logged reason for
     * main entries.
     */
    private static final class FinishActivityRunnable implements Runnable {
        private final WeakReference<Activity> weakReferenceActivity;

        public FinishActivityRunnable(Activity activity) {
            weakReferenceActivity = new WeakReference<>(activity);
        }

        private Activity getActivity() {
            return weakReferenceActivity.get();
        }

        @Override
        public void run() {
            Activity activity = getActivity();
            if (activity == null)
                return;

            if (activity.isFinishing())
                return;

            if (activity instanceof IMainEntry)
                ((IMainEntry)activity).finish("FinishActivityRunnable invoked by finishApp()");
            else
                activity.finish();
        }
    }

    /**
     * Builds "/cache/media", trims the leading slash and resolves "cache/media" against the app's
     * execution path, then deletes that folder and its contents if it exists.
     */
    private void deleteCacheOnExit() {

        StringBuilder sb = new StringBuilder();
        String sMediaCacheFolder = "cache/media";

        if (!TextUtils.isEmpty(sMediaCacheFolder)) {
            sb.append('/');
            sb.append(sMediaCacheFolder);
        }

        String sMediaCache = Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get()
                .getExecutionPath(), StringUtils.TrimFirstString(sb.toString(), "/"), false);

        if (TextUtils.isEmpty(sMediaCache))
            return;

        File mediaCache = new File(sMediaCache);

        if (mediaCache.exists())
            Utils.deleteFolder(mediaCache);
    }

    /**
     * Starts the replica console in a new task with the current app name.
     */
    public void showReplicaConsole() {
        Intent intent = new Intent(this, ReplicaConsoleActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(APP_NAME_EXTRA, sAppName);
        startActivity(intent);
    }

    /**
     * Reads the maintenance actions from the current company's collection, or from "Empresas" when
     * no company is logged in. Each "action" child except the one named "replica" becomes a
     * MaintenanceData entry; entries for which getMaintenanceData returns null, and other child
     * nodes, are skipped. It returns quietly when the properties or maintenance node is missing.
     */
    private void initAllMaintenanceData() throws Exception {
        IXoneApp vXoneApp = xoneApp.getAppData();
        if (vXoneApp == null)
            return;
        IXoneObject company = vXoneApp.getCurrentCompany();
        IXoneCollection vConfigColl;
        if (company != null)
            vConfigColl = company.getOwnerCollection();
        else
            vConfigColl = vXoneApp.GetCollection("Empresas");
        IXmlNode vPropNode = vConfigColl.getProperties();
        if (vPropNode == null)
            return;

        IXmlNode vMaintenanceNode = vPropNode.SelectSingleNode("maintenance");

        if (vMaintenanceNode == null)
            return;
        IXmlNodeList vList = vMaintenanceNode.getChildNodes();

        for (int i = 0; i < vList.count(); i++) {
            IXmlNode vActionNode = vList.get(i);

            if (TextUtils.equals("action", vActionNode.getName())) {
                if (!TextUtils.equals("replica", XmlUtils.GetNodeAttr(vActionNode, "name"))) {
                    MaintenanceData vData = xoneApp.get().getMaintenanceData(vActionNode, vConfigColl);
                    if (vData != null) {
                        lstMaintenanceData.add(vData);
                    }
                }
            }
        }
    }

    /**
     * Each collected entry is handed to MaintenanceJob for scheduling.
     */
    private void runMaintenanceTasks() {
        for (MaintenanceData data : lstMaintenanceData) {
            MaintenanceJob.scheduleNew(data);
        }
    }

    public void setIsInLoginProccess(boolean bFlag) {
        bIsLoginProccess = bFlag;
    }

    public boolean isNotInLoginProcess() {
        return !bIsLoginProccess;
    }

    /**
     * Logs on with the dialog's fields. On failure the user is shown an error, whose OK reopens
     * the local login, and the login dialog is dismissed. On success the user is stored,
     * bLoginFinished is set, and the app moves on to the entry point or the wizard. Any exception
     * shows its message, or its class name when the message is empty.
     */
    private void clickLogin(DialogInterface dialog) {
        IXoneApp vXoneApp = xoneApp.getAppData();
        if (vXoneApp == null)
            return;
        try {
            AlertDialog vLoginDialog = (AlertDialog)dialog;
            EditText vUserText = (EditText)vLoginDialog
                    .findViewById(R.id.username_edit);
            EditText vPasswordText = (EditText)vLoginDialog
                    .findViewById(R.id.password_edit);
            String sUser = (vUserText.getText() == null) ? null
                    : vUserText.getText().toString();
            String sPass = (vPasswordText.getText() == null) ? null
                    : vPasswordText.getText().toString();
            IXoneObject company = vXoneApp.LogonUser(sUser, sPass
                    , getString(R.string.usererror));
            if (company == null) {
                showUserError();
                dialog.dismiss();
            } else {
                Utils.setLastAppExecutedField(getApplicationContext(), sUser, sAppName + "##user");
                xoneApp.get().bLoginFinished = true;
                // removeDialog discards the managed dialog, so the next showDialog rebuilds it
                // with a freshly filled-in last user.
                removeDialog(LOGIN_DIALOG);
                if (doInitMainMenu())
                    doShowEntryPoint();
                else
                    doShowAppWizard();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            String sMessage = ex.getMessage();
            if (TextUtils.isEmpty(sMessage))
                sMessage = ex.getClass().getSimpleName();
            showUserError(sMessage);
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must press OK, which reopens the local login.
     */
    private void showUserError() {
        AlertDialog.Builder adb = UiUtils.getNewThemedAlertDialogBuilder(this
                , xoneApp.get().getAppTheme());
        adb.setTitle(R.string.usererror_title);
        adb.setMessage(R.string.usererror);
        adb.setCancelable(false);
        adb.setPositiveButton(R.string.aceptar, new LocalLoginOnClickListener(this));
        adb.create().show();
    }

    /**
     * Holds the activity weakly and ignores the click once it has been destroyed, so a late click
     * cannot reopen login on a dead activity.
     */
    private static class LocalLoginOnClickListener implements DialogInterface.OnClickListener {
        private final WeakReference<mainEntry> mainEntryReference;

        public LocalLoginOnClickListener(mainEntry activity) {
            mainEntryReference = new WeakReference<>(activity);
        }

        private mainEntry getMainEntry() {
            mainEntry activity = mainEntryReference.get();
            if (activity == null)
                return null;

            if (activity.isDestroyedCompat())
                return null;

            return activity;

        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            mainEntry activity = getMainEntry();
            if (activity == null)
                return;

            activity.showLocalLoginDialog();
        }
    }

    private void showUserError(CharSequence sMessage) {
        AlertDialog.Builder adb = UiUtils.getNewThemedAlertDialogBuilder(this
                , xoneApp.get().getAppTheme());
        adb.setTitle(R.string.usererror_title);
        adb.setMessage(sMessage);
        adb.setCancelable(false);
        adb.setPositiveButton(R.string.aceptar, new LocalLoginOnClickListener(this));
        adb.create().show();
    }

    /**
     * Clears the main view and any panel, then builds a VerticalWizardView from the logged-in
     * user's menus with the current mode, selection and measured width; doPanelCheck then adds the
     * optional panel over it.
     */
    private void createMenuView(int nCurrentSelect) throws Exception {
        RelativeLayout vMainView = (RelativeLayout)findViewById(R.id.mainview);
        if (vMainView.getChildCount() > 0) {
            // setup() runs first so the TabHost's widget and content views are bound before
            // clearAllTabs uses them.
            if (panelTabHost != null) {
                panelTabHost.setup();
                panelTabHost.clearAllTabs();
                panelTabHost.removeAllViews();

                panelTabHost = null;
            }
            vMainView.removeAllViews();
        }

        IXoneApp vApp = xoneApp.getAppData();
        if (vApp == null)
            return;
        MenuParentItem vMenu = xoneApp.get().getMenusItem(vApp.getUser());

        VerticalWizardView vwwMenus = new VerticalWizardView(this, vMenu, nMenusMode, nCurrentSelect, vMainView.getMeasuredWidth());
        vMainView
                .addView(vwwMenus, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

        doPanelCheck(vMenu, vMainView);
    }

    /**
     * Depth-first search that returns every VerticalListView in the tree, and an empty list for a
     * null root.
     */
    private ArrayList<VerticalListView> findAllVerticalListViews(ViewGroup viewGroup) {
        ArrayList<VerticalListView> lstViews = new ArrayList<>();
        if (viewGroup == null)
            return lstViews;
        int nChildCount = viewGroup.getChildCount();
        for (int nPos = 0; nPos < nChildCount; ++nPos) {
            View view = viewGroup.getChildAt(nPos);
            if (view instanceof VerticalListView) {
                lstViews.add((VerticalListView)view);
            } else if (view instanceof ViewGroup) {
                lstViews.addAll(findAllVerticalListViews((ViewGroup)view));
            }
        }

        return lstViews;
    }

    /**
     * Restores only the app identity after recreation: the folder check, the last-run app, the
     * menu mode, the UI and the translation setting. It does not load or log in.
     */
    private void loadFromSavedInstance(Bundle savedInstance) throws IOException {
        String sAppName = savedInstance.getString("app");
        File file = new File(getApplicationContext().getFilesDir().getParent() + "/app_" + sAppName + '/');

        if (!file.exists() || !file.isDirectory()) {
            showNoAppInstalled();
            return;
        }

        if (!StringUtils.StringsAreEqual(sAppName, Utils.getLastAppExecutedField(getApplicationContext()
                , "appname", null))) {
            Utils.setLastAppExecutedField(getApplicationContext(), sAppName, "appname");
        }

        this.sAppName = sAppName;
        nMenusMode = getAppWizardMenuMode(this.sAppName);

        IXoneApp vApp = xoneApp.getAppData();
        if (vApp == null)
            return;

        if (TextUtils.isEmpty(sAppName))
            return;

        vApp.setUserInterface(new XoneGlobalUI());

        try {
            xoneApp.get().setAppName(sAppName);
            xoneApp.get().setUseTranslation(StringUtils.ParseBoolValue(Utils.getFieldFromFile(xoneApp.get().getExecutionPath(), "app.ini", "UseTranslation"), true));
        } catch (Exception e) {
            showCustomUserError(e);
        }
    }

    private AlertDialog getErrorDialog(Throwable ex
            , DialogInterface.OnClickListener positiveClickListener) {
        return getErrorDialog(this, ex, null, positiveClickListener);
    }

    private AlertDialog getErrorDialog(CharSequence sMessage
            , DialogInterface.OnClickListener positiveClickListener) {
        return getErrorDialog(this, null, sMessage, positiveClickListener);
    }

    /**
     * PermissionsException and JavaScriptException show only their message with no bug-report
     * button, and the permission dialog also cannot be cancelled. Any other throwable shows its
     * message, and its stack trace goes to the bug report. With a null throwable sMessage is used
     * and the trace stays "". The dialog replaces vErrorDialog.
     */
    private AlertDialog getErrorDialog(Activity activity, Throwable ex, CharSequence sMessage
            , DialogInterface.OnClickListener positiveClickListener) {

        AlertDialog.Builder adb = UiUtils.getNewThemedAlertDialogBuilder(activity);

        boolean bShowBugReportButton;
        String sException;
        String sStackTrace = "";

        if (ex instanceof PermissionsException) {
            sMessage = ex.getMessage();
            adb.setCancelable(false);
            bShowBugReportButton = false;
        } else if (ex instanceof JavaScriptException) {
            sMessage = ex.getMessage();
            bShowBugReportButton = false;
        } else {
            if (ex != null) {
                sException = Utils.getThrowableMessage(ex);
                sMessage = sException;
                sStackTrace = Utils.getThrowableStackTrace(ex);
            }
            bShowBugReportButton = true;
        }

        adb.setIcon(android.R.drawable.ic_dialog_alert);

        adb.setTitle(R.string.error);
        adb.setMessage(sMessage);
        adb.setPositiveButton(R.string.aceptar, positiveClickListener == null ? new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();//do nothing but close the dialog
            }
        } : positiveClickListener);
        if (bShowBugReportButton) {
            adb.setNeutralButton(R.string.send_bug_report
                    , new SendBugReportListener(activity, sMessage, sStackTrace));
        }
        SafeDismissDialog(vErrorDialog);
        vErrorDialog = adb.create();
        vErrorDialog.setOwnerActivity(activity);
        return vErrorDialog;
    }

    /**
     * Ignores null or hidden dialogs and logs a failing dismiss, such as one whose window is
     * already gone, instead of throwing.
     */
    private static void SafeDismissDialog(Dialog dialog) {
        if (dialog == null)
            return;
        try {
            if (dialog.isShowing())
                dialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each call replaces any message box already shown; off the UI thread it posts a runnable that
     * skips the work if the activity has been destroyed.
     */
    public void showMessageBox(int nOptions, String sTitle, String sMessage,
                               SoundManagerSettings soundManagerSettings) {
        if (Utils.isUiThread()) {
            MessageBoxDialog messageBoxDialog = getNewMessageBoxDialog();
            messageBoxDialog.refresh(nOptions, false, soundManagerSettings, sTitle, sMessage);
            messageBoxDialog.show();
        } else {
            runOnUiThread(new ShowMessageBoxRunnable(this, nOptions, sTitle, sMessage, soundManagerSettings));
        }
    }

    /**
     * Captures the message box arguments and holds the activity weakly, so a queued box is dropped
     * once the activity has been destroyed.
     */
    private static class ShowMessageBoxRunnable implements Runnable {
        private final WeakReference<mainEntry> weakReferenceMainEntryActivity;
        private final int nOptions;
        private final CharSequence sTitle;
        private final CharSequence sMessage;
        private final SoundManagerSettings settings;

        private ShowMessageBoxRunnable(mainEntry activity, int nOptions, String sTitle, String sMessage, SoundManagerSettings settings) {
            weakReferenceMainEntryActivity = new WeakReference<>(activity);
            this.nOptions = nOptions;
            this.sTitle = sTitle;
            this.sMessage = sMessage;
            this.settings = settings;
        }

        private mainEntry getActivity() {
            mainEntry activity = weakReferenceMainEntryActivity.get();
            if (activity == null)
                return null;
            if (activity.isDestroyedCompat())
                return null;
            return activity;
        }

        @Override
        public void run() {
            mainEntry activity = getActivity();
            if (activity == null)
                return;
            MessageBoxDialog messageBoxDialog = activity.getNewMessageBoxDialog();
            messageBoxDialog.refresh(nOptions, false, settings, sTitle, sMessage);
            messageBoxDialog.show();
        }
    }

    /**
     * Only one message box is kept; the previous one is dismissed before a new one is created.
     */
    private MessageBoxDialog getNewMessageBoxDialog() {
        SafeDismissDialog(vMessageBoxDialog);
        vMessageBoxDialog = new MessageBoxDialog(mainEntry.this);
        return vMessageBoxDialog;
    }

    /**
     * arg2 carries 1 for a full app exit and 0 otherwise, for MainEntryHandler to read.
     */
    private void sendQuitAppMessage(boolean bExitApp) {
        Message vMessage = handler.obtainMessage(MESSAGE_QUIT_APP);
        vMessage.what = MESSAGE_QUIT_APP;
        vMessage.arg2 = bExitApp ? 1 : 0;

        handler.sendMessage(vMessage);
    }

    /**
     * Resolves the entry-point collection for the current visual conditions and launches it. When
     * runtime permissions are needed and the collection declares some, their groups are expanded
     * and requested first, and the launch happens once they are granted.
     */
    public void initEntryPoint() throws Exception {
        IXoneApp vApp = xoneApp.getAppData();
        if (vApp == null)
            return;

        String sCollName = vApp.getEntryPointCollection(vApp.GetCurrentVisualConditions());
        if (TextUtils.isEmpty(sCollName))
            return;

        final IXoneCollection dataCollectionEntryPoint = vApp.GetCollection(sCollName);
        if (!PermissionManager.isRuntimePermissionCheckNeeded(getApplicationContext()))
            doLaunchEntryPoint(dataCollectionEntryPoint);
        else {
            IXmlNode permissionsNode = dataCollectionEntryPoint.GetNode("permissions");
            if (permissionsNode == null)
                doLaunchEntryPoint(dataCollectionEntryPoint);
            else {
                IXmlNodeList permissionNodeList = permissionsNode.getChildNodes();
                if ((permissionNodeList == null) || (permissionNodeList.count() <= 0))
                    doLaunchEntryPoint(dataCollectionEntryPoint);
                else {
                    LinkedHashSet<String> permissionSet = new LinkedHashSet<>();
                    for (IXmlNode permissionNode : permissionNodeList) {
                        if (permissionNode == null)
                            throw new IllegalArgumentException("Null permission node");
                        List<String> lstGroupPermissions
                                = PermissionManager.resolvePermissionGroup(
                                permissionNode.getAttrValue("name"));
                        permissionSet.addAll(lstGroupPermissions);
                    }
                    PermissionsRequestTask task
                            = new PermissionsRequestTask(
                            true
                            , REQUEST_CODE_PERMISSIONS
                            , getString(R.string.you_must_enable_permissions_to_use_this_app)
                            , permissionSet) {

                        @Override
                        public void onPermissionsGranted(List<String> permissions) {
                            try {
                                doLaunchEntryPoint(dataCollectionEntryPoint);
                            } catch (Exception e) {
                                handleError(e);
                            }
                        }

                        @Override
                        public void onPermissionsDenied(List<String> permissions) {
                            /*nothing to do*/
                        }
                    };
                    requestNeededPermissions(task);
                }
            }
        }
    }

    /**
     * Schedules the maintenance jobs, then chooses the screen by entry-point mode, ignoring case:
     * "calendar" opens the calendar, "grid" opens the list, and empty, "edit" or unknown modes
     * open the edit view. E.g. "Grid" opens MainListCollectionActivity. The result comes back as
     * ACTIVITY_ENTRYPOINT.
     */
    public void doLaunchEntryPoint(IXoneCollection dataCollectionEntryPoint)
            throws Exception {

        initAllMaintenanceData();
        runMaintenanceTasks();

        Intent intent;
        String sMode = xoneApp.get().getEntryPointMode();
        if (TextUtils.isEmpty(sMode)) {
            intent = XoneBaseActivity.getTargetEditView(dataCollectionEntryPoint);
        } else if (sMode.compareToIgnoreCase(COLLECTION_MODE_CALENDAR) == 0) {
            intent = new Intent(this, MainCalendarViewActivity.class);
        } else if (sMode.compareToIgnoreCase("grid") == 0) {
            intent = new Intent(this, MainListCollectionActivity.class);
        } else if (sMode.compareToIgnoreCase("edit") == 0) {
            intent = XoneBaseActivity.getTargetEditView(dataCollectionEntryPoint);
        } else {
            Utils.DebugLog(FRAMEWORK_LOG_ID
                    , "Loading entry point error, unknown collection mode " + sMode);
            intent = XoneBaseActivity.getTargetEditView(dataCollectionEntryPoint);
        }
        intent.putExtra(COLL_NAME_EXTRA, dataCollectionEntryPoint.getName());
        intent.putExtra(MASK_EXTRA, 0);
        intent.putExtra(NEW_OBJECT_EXTRA, true);

        startActivityForResult(intent, ACTIVITY_ENTRYPOINT);
    }

    /**
     * For known codes, -666, or -8100 with an empty message, return silently (&& binds tighter
     * than ||). "##EXIT##" and "##EXITAPP##" finish this activity, other messages are shown, and
     * an empty message shows "NO DESCRIPTION". Unknown codes are shown as they are.
     */
    public void HandleErrors(int nCode, String sTitle, String sMessage) {
        if (ErrorsJobs.isKnownErrorCode(nCode)) {
            if (nCode == -666
                    || nCode == -8100
                    && TextUtils.isEmpty(sMessage)) {
                return; // Salida de la aplicacion

            } else if (!StringUtils.IsEmptyString(sMessage)) {
                if ("##EXIT##".equals(sMessage)) {
                    finish("mainEntry.HandleErrors(): ##EXIT## macro");
                } else if ("##EXITAPP##".equals(sMessage)) {
                    finish("mainEntry.HandleErrors(): ##EXITAPP## macro");
                } else {
                    showInfoMessageDialog(nCode, sTitle, sMessage);
                }
            } else {
                showInfoMessageDialog(nCode, sTitle, "NO DESCRIPTION");
            }
        } else {
            showInfoMessageDialog(nCode, sTitle, sMessage);
        }

    }

    /**
     * The typeface is applied after show(), once the message view exists.
     */
    private void showInfoMessageDialog(int nCode, CharSequence sTitle, CharSequence sMessage) {
        AlertDialog infoMessageDialog = getInfoMessageDialog(nCode, sTitle, sMessage);
        infoMessageDialog.show();
        TextView messageText
                = (TextView)infoMessageDialog.findViewById(android.R.id.message);
        if (messageText != null)
            messageText.setTypeface(getDefaultTypeface());
    }

    /**
     * Code 0 gets the info icon and any other code the alert icon; an empty title or message is
     * left unset.
     */
    private AlertDialog getInfoMessageDialog(int nCode, CharSequence sTitle, CharSequence sMessage) {
        AlertDialog.Builder adb = UiUtils.getNewThemedAlertDialogBuilder(this, xoneApp.get().getAppTheme());

        if (nCode == 0) {
            adb.setIcon(android.R.drawable.ic_dialog_info);
        } else {
            adb.setIcon(android.R.drawable.ic_dialog_alert);
        }

        if (!TextUtils.isEmpty(sTitle)) {
            adb.setTitle(sTitle);
        }
        if (!TextUtils.isEmpty(sMessage)) {
            adb.setMessage(sMessage);
        }

        adb.setPositiveButton(R.string.aceptar, new ShowInfoMessageOnClick(this));

        AlertDialog dialog = adb.create();
        dialog.setOwnerActivity(this);
        return dialog;
    }

    /**
     * Outside login, OK finishes this activity; during login it restarts doLoginProcess. Either
     * way the login flag is cleared afterwards.
     */
    private static class ShowInfoMessageOnClick implements DialogInterface.OnClickListener {
        private final WeakReference<mainEntry> weakReferenceMainEntry;

        private ShowInfoMessageOnClick(mainEntry activity) {
            weakReferenceMainEntry = new WeakReference<>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            mainEntry activity = weakReferenceMainEntry.get();
            if (activity == null)
                return;
            if (activity.isNotInLoginProcess())
                activity.finish("mainEntry.ShowInfoMessageOnClick.onClick()");
            else
                activity.doLoginProcess();
            activity.setIsInLoginProccess(false);
        }
    }

    /**
     * Finishes the activity from an error dialog's OK, unless it has already been destroyed.
     */
    private static class OnSendLogPositiveButtonClicked implements DialogInterface.OnClickListener {
        private final WeakReference<mainEntry> weakReferenceMainEntryActivity;

        private OnSendLogPositiveButtonClicked(mainEntry activity) {
            weakReferenceMainEntryActivity = new WeakReference<>(activity);
        }

        private mainEntry getMainEntry() {
            mainEntry activity = weakReferenceMainEntryActivity.get();
            if (activity == null)
                return null;
            if (activity.isDestroyedCompat())
                return null;
            return activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            mainEntry activity = getMainEntry();
            if (activity == null)
                return;
            dialog.dismiss();
            activity.finish("mainEntry.OnSendLogPositiveButtonClicked.onClick()");
        }
    }

    /**
     * Shows the no-app dialog through the IMainEntry interface on the UI thread and stores it back
     * through setNoAppInstalledDialog, so onDestroy can dismiss it; OK finishes the activity if it
     * is still alive.
     */
    private static class ShowNoAppInstalledRunnable implements Runnable {
        private final WeakReference<IMainEntry> weakReferenceMainEntryActivity;
        private final CharSequence sMessage;

        private ShowNoAppInstalledRunnable(IMainEntry activity, CharSequence sMessage) {
            weakReferenceMainEntryActivity = new WeakReference<>(activity);
            this.sMessage = sMessage;
        }

        private IMainEntry getMainEntryActivity() {
            IMainEntry activity = weakReferenceMainEntryActivity.get();
            if (activity == null)
                return null;
            if (activity.isDestroyedCompat())
                return null;
            return activity;
        }

        @Override
        public void run() {
            IMainEntry activity = getMainEntryActivity();
            if (activity == null)
                return;

            AlertDialog.Builder adb = mainEntry.getNewThemedAlertDialogBuilder((Context)activity);
            adb.setMessage(sMessage);
            adb.setCancelable(false);
            adb.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    IMainEntry mainEntryActivity = getMainEntryActivity();
                    if (mainEntryActivity != null)
                        mainEntryActivity.finish("mainEntry.ShowNoAppInstalledRunnable(): Button onClick()");
                }
            });
            SafeDismissDialog(activity.getNoAppInstalledDialog());
            AlertDialog dialog = adb.create();
            activity.setNoAppInstalledDialog(dialog);
            dialog.show();
            TextView messageText
                    = (TextView)dialog.findViewById(android.R.id.message);
            if (messageText != null)
                messageText.setTypeface(activity.getDefaultTypeface());
        }
    }

    /**
     * Depth-first search: a menu's own panel wins, then each submenu in order; returns the first
     * non-empty panel collection name, or null.
     */
    private String getPanelColl(MenuParentItem menu) {
        if (menu == null)
            return null;
        MenuItemData mData = menu.getParentMenu();
        if (mData == null)
            return null;
        String sPanelColl = mData.getPanel();
        if (!TextUtils.isEmpty(sPanelColl)) {
            return sPanelColl;
        }
        ArrayList<MenuParentItem> vSubMenu = menu.getMenuList();
        if (vSubMenu != null && vSubMenu.size() > 0) {
            for (int i = 0; i < vSubMenu.size(); i++) {
                String sColl = getPanelColl(vSubMenu.get(i));
                if (!TextUtils.isEmpty(sColl))
                    return sColl;
            }
        }
        return null;
    }

    /**
     * Sizes the panel from the collection's "width" and "height" properties against the base
     * dimensions and the main layout's size, and hosts its edit view as the only tab of an
     * inflated TabHost, anchored bottom-left. setup with the local activity manager is required
     * for tab content given as an intent.
     */
    private void doPanelCheck(MenuParentItem menu, RelativeLayout rlMain) throws Exception {
        if (menu == null)
            return;

        IXoneApp vApp = xoneApp.getAppData();
        if (vApp == null)
            return;

        String sPanelColl = getPanelColl(menu);
        if (TextUtils.isEmpty(sPanelColl))
            return;

        IXoneCollection vPanelColl = vApp.GetCollection(sPanelColl);
        if (vPanelColl == null)
            return;
        int nWidth = Utils.getDimensionFromString(this, vPanelColl.CollPropertyValue("width")
                , getApp().getBaseWidth(), rlMain.getWidth(), rlMain.getWidth());
        int nHeight = Utils.getDimensionFromString(this, vPanelColl.CollPropertyValue("height")
                , getApp().getBaseHeight(), rlMain.getHeight(), rlMain.getHeight());

        panelTabHost = (TabHost)ViewGroup.inflate(this, R.layout.panel, null);
        panelTabHost.setup(this.getLocalActivityManager());
        panelTabHost.setClickable(true);
        panelTabHost.clearAllTabs();

        View vPanel = panelTabHost.findViewById(android.R.id.tabcontent);
        if (vPanel != null)
            vPanel.setLayoutParams(new FrameLayout.LayoutParams(nWidth, nHeight));

        TabHost.TabSpec vTab = panelTabHost.newTabSpec("panel");
        vTab.setIndicator("panel");
        vTab.setContent(getPanelIntent(vPanelColl));

        panelTabHost.addTab(vTab);

        RelativeLayout.LayoutParams vParams = new RelativeLayout.LayoutParams(nWidth, nHeight);

        vParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        vParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlMain.addView(panelTabHost, vParams);
    }

    /**
     * Marks the edit view with "ispanel" and a new object.
     */
    private Intent getPanelIntent(IXoneCollection panelModifyColl) {
        Intent targetEditView = XoneBaseActivity.getTargetEditView(panelModifyColl);
        targetEditView.setAction(Intent.ACTION_MAIN);
        targetEditView.putExtra(COLL_NAME_EXTRA, panelModifyColl.getName());
        targetEditView.putExtra(NEW_OBJECT_EXTRA, true);
        targetEditView.putExtra("ispanel", true);
        return targetEditView;
    }

    /**
     * apply() writes asynchronously and exists from API 9; older platforms use commit().
     */
    private void saveAppWizardMenuMode(String sAppName, int nMenuMode) {
        SharedPreferences preferences = getApplicationContext()
                .getSharedPreferences(sAppName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(APP_WIZARD_MODE_KEY, nMenuMode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            editor.apply();
        else
            editor.commit();
    }

    /**
     * Returns TEXT for an empty app name or when no mode has been saved.
     */
    private int getAppWizardMenuMode(String sAppName) {
        if (TextUtils.isEmpty(sAppName))
            return APP_WIZARD_MODE_TEXT;
        SharedPreferences preferences = getApplicationContext()
                .getSharedPreferences(sAppName, Context.MODE_PRIVATE);
        return preferences.getInt(APP_WIZARD_MODE_KEY, APP_WIZARD_MODE_TEXT);
    }

    /**
     * Stops early if the framework is locked. The app name comes from the launch extra, then the
     * last-run app, then the first installed folder. The saved language is applied, the activity
     * registers with the singleton and the globals are set. With no app, the app is installed from
     * assets; otherwise the asset and installed mappings decide between installing and launching.
     */
    private void doOnCreate() throws Exception {
        if (isFrameworkLockedBySecureProvisioning()) {
            showFrameworkLockedBySecureProvisioning();
            return;
        }

        Intent vCurrentIntent = getIntent();
        Bundle intentBundle = vCurrentIntent.getExtras();

        ComponentName realActivity = vCurrentIntent.getComponent();
        // Launches through the message alias component are treated as message-driven, not
        // recovery.
        if ((realActivity != null) && (realActivity.getClassName().compareTo(
                "com.pelvera.android.framework.MainEntryMessageAlias") == 0)) {
            if (intentBundle == null)
                intentBundle = new Bundle();
            BundleUtils.SafePutBoolean(intentBundle, mainEntry.EXECUTE_ON_RECOVERY, false);
            BundleUtils.SafePutBoolean(intentBundle, mainEntry.EXECUTE_ON_MESSAGE, true);
        }

        String appName = BundleUtils.SafeGetString(intentBundle, APP_NAME);

        if (TextUtils.isEmpty(appName)) {
            // Recupera el ultimo xapp las ultima vez ejecutado
            appName = Utils.getLastAppExecutedField(getApplicationContext(), APP_NAME, null);
        }

        if (TextUtils.isEmpty(appName))
            appName = getFirstAppNameFromFolder();

        if (!TextUtils.isEmpty(appName)) {
            // Carga el language del xapp guardado en las preferencias
            SharedPreferences vPrefs = getApplicationContext().getSharedPreferences(appName
                    , Context.MODE_PRIVATE);
            // "" means no language was saved; e.g. "es" makes Spanish the default locale and the
            // application resources' locale.
            String sLanguage = vPrefs.getString("XOneAppLanguage", "");
            if (sLanguage.compareTo("") != 0) {
                Locale locale = new Locale(sLanguage);
                Locale.setDefault(locale);

                Configuration configuration = getApplicationContext().getResources()
                        .getConfiguration();
                configuration.locale = locale;
                getApplicationContext().getResources().updateConfiguration(configuration
                        , null);
            }
        }

        setAssetDialog(null);

        xoneApp.get().setMainEntryHandler(handler);
        xoneApp.get().setMainEntry(this);
        xoneApp.get().initAllApp();

        setGlobalVariables();

        setIsInLoginProccess(false);
        bIsLogoffColl = false;

        // The device-specific scanner port is opened for one manufacturer and model, and closed
        // again in onDestroy.
        if (Build.MANUFACTURER.equals("SNOPOW") && Build.MODEL.equals("M9_LTE"))
            HardwareBarcodeScannerReceiver.openSnopowComPort();

        boolean executeOnRecovery = BundleUtils.SafeGetBoolean(intentBundle, EXECUTE_ON_RECOVERY, false);
        boolean executeOnMessage = BundleUtils.SafeGetBoolean(intentBundle, EXECUTE_ON_MESSAGE, false);
        Bundle fwdBundle = BundleUtils.SafeGetBundle(intentBundle, INTENT_BUNDLE, null);

        // With no app found anywhere, the assets are installed, first asking for storage
        // permission when the embedded app carries a "files" folder.
        if (TextUtils.isEmpty(appName) && !Utils.isPlayStoreDeveloperVersion()) {
            if (needsExternalStoragePermission())
                requestExternalStoragePermission();
            else
                installAppFromAssetsIfNeeded();
            return;
        }

        // No mappings in the assets means the app is not embedded: if it is not fully installed,
        // startXOneLive is tried and this activity finishes if it starts; otherwise the app
        // launches as it is.
        InputStream assetMappingsStream = getAssetMappings(appName);
        if (assetMappingsStream == null) {
            if (!isAppFullyInstalled(appName)) {
                if (xoneApp.get().startXOneLive(0))
                    finish("mainEntry.doOnCreate(): App not fully installed, starting XOneLive");
                else
                    launchXOneApplication(appName, executeOnRecovery, executeOnMessage, fwdBundle);
            } else {
                launchXOneApplication(appName, executeOnRecovery, executeOnMessage, fwdBundle);
            }
        } else if (!Utils.isPlayStoreDeveloperVersion()) {
            try {
                File installedMappings = getInstalledMappings(appName);
                long lExtractedChecksum = Long.valueOf(Utils.getInputStreamChecksum(assetMappingsStream));
                lExtractedChecksum = Long.valueOf(lExtractedChecksum);
                // A missing installed mappings file counts as checksum 0, so unless the asset
                // checksum is itself 0, a first run installs from the assets.
                long lInstalledChecksum = ((installedMappings != null) && (installedMappings.exists())) ?
                        Long.valueOf(Utils.getFileChecksum(installedMappings)) : 0;
                if (lExtractedChecksum != lInstalledChecksum) {
                    installAppFromAssetsIfNeeded();
                } else {
                    launchXOneApplication(appName, executeOnRecovery, executeOnMessage, fwdBundle);
                }
            } finally {
                Utils.closeSafely(assetMappingsStream);
            }
        } else {
            // Developer builds skip the checksum comparison and always launch.
            Utils.closeSafely(assetMappingsStream);
            launchXOneApplication(appName, executeOnRecovery, executeOnMessage, fwdBundle);
        }
    }

    /**
     * Does nothing when the setup activity class cannot be loaded; the new-task flag is set
     * because the caller finishes right after starting it.
     */
    private void launchHotswapActivity() {
        Class<?> hotswapActivity = WrapReflection.SafeGetClass("com.pelvera.android.hotswap.activities.SetupActivity");
        if (hotswapActivity == null) {
            return;
        }
        Intent newxt = new Intent(getApplicationContext(), hotswapActivity);
        newxt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(newxt);
    }

    /**
     * The task receives the handler so it can report its progress and completion back to this
     * activity.
     */
    private void installAppFromAssetsIfNeeded() {
        new CreateAppFromAssetsAsyncTask(this, handler).execute();
    }

    /**
     * Uses its own request code so its result is not confused with the login and entry-point
     * requests; once granted, the assets are installed.
     */
    private void requestExternalStoragePermission() throws Exception {
        PermissionsRequestTask task
                = new PermissionsRequestTask(
                true
                , REQUEST_CODE_PERMISSIONS_ASSETS_APP
                , getString(R.string.you_must_enable_permissions_to_use_this_app)
                , Manifest.permission.READ_EXTERNAL_STORAGE
                , Manifest.permission.WRITE_EXTERNAL_STORAGE) {

            @Override
            public void onPermissionsGranted(List<String> permissions) {
                installAppFromAssetsIfNeeded();
            }

            @Override
            public void onPermissionsDenied(List<String> permissions) {
                /*nothing to do*/
            }
        };
        requestNeededPermissions(task);
    }

    /**
     * True only when some asset folder holding the license file contains an entry named "files"
     * (case-insensitive); with no asset app folders it is false.
     */
    private boolean needsExternalStoragePermission() throws IOException {
        String[] folderList = xoneApp.getContext().getAssets().list("");
        if ((folderList == null) || (folderList.length <= 0)) {
            return false;
        }

        ArrayList<String> lstAppFolders = new ArrayList<>();

        for (String folderName : folderList) {
            if (isAssetsApplicationFolder(folderName))
                lstAppFolders.add(folderName);
        }

        if (lstAppFolders.size() <= 0)
            return false;

        for (String folderName : lstAppFolders) {
            if (folderName == null)
                continue;

            String[] innerFolderList = xoneApp.getContext().getAssets().list(folderName);
            if (innerFolderList == null)
                continue;

            for (String innerFolderName : innerFolderList) {
                if (innerFolderName.toLowerCase().equals("files"))
                    return true;
            }
        }

        return false;
    }
    
    /**
     * TextUtils.equals compares the CharSequence content, so the resource text matches the plain
     * file name.
     */
    private static boolean isAssetsApplicationFolder(String folderName) throws IOException {
        String[] innerList = xoneApp.getContext().getAssets().list(folderName);
        if (innerList == null)
            return false;

        CharSequence seqLicense = xoneApp.getContext().getText(R.string.license_file);
        for (String fileName : innerList) {
            if (TextUtils.equals(fileName, seqLicense))
                return true;
        }

        return false;
    }

    /**
     * Requires the "app_<name>" directory and the files mappings.xml, license.ini and
     * bd/gestion.db; e.g. a folder with mappings and license but no database returns false.
     */
    public boolean isAppFullyInstalled(String appName) {
        if (TextUtils.isEmpty(appName))
            return false;

        File dir = new File(getApplicationContext().getApplicationInfo().dataDir,
                "app_" + appName);
        if (!dir.exists())
            return false;

        File mappings = new File(dir, "mappings.xml");
        File license = new File(dir, "license.ini");
        File database = new File(dir, "bd/gestion.db");

        return mappings.exists() && license.exists() && database.exists();
    }

    /**
     * Gets the requested permissions that are not yet granted. If any was denied permanently, an
     * error whose OK opens the app settings and finishes is shown, and onPermissionsDenied gets
     * those. Otherwise the task is registered and the system prompt opens. When everything is
     * already granted, onPermissionsGranted runs at once, on this call, with the full requested
     * list.
     */
    @Override
    public void requestNeededPermissions(PermissionsRequestTask requestTask) throws Exception {
        final PermissionsRequestTask task = requestTask;
        ArrayList<PermissionStatus> lstRequiredMainPermissions
                = PermissionManager.getAllNotGrantedNonSystemPermissions(this, task);
        if (lstRequiredMainPermissions.size() > 0) {
            List<String> lstPermissionsNotGranted = new ArrayList<>();
            for (PermissionStatus permissionStatus : lstRequiredMainPermissions) {
                String sPermissionName = permissionStatus.getPermissionName();
                if (TextUtils.isEmpty(sPermissionName)) {
                    sPermissionName = "";
                }
                Utils.DebugLog(FRAMEWORK_LOG_ID, "Permission denied: " + sPermissionName);
                if (permissionStatus.userHasDeniedPermissionPermanently()) {
                    lstPermissionsNotGranted.add(permissionStatus.getPermissionName());
                }
            }
            if (lstPermissionsNotGranted.size() > 0) {
                handleError(new PermissionsException(task.getRequestMessage()), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent appSettingsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                            appSettingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(appSettingsIntent);

                            finish("mainEntry.requestNeededPermissions(): Permissions denied permanently");
                        } catch (Exception e) {
                            handleError(e);
                        }
                    }
                });
                task.onPermissionsDenied(lstPermissionsNotGranted);
            } else {
                addOnPermissionsGrantedListener(task);
                PermissionManager.askPermissions(this, task);
            }
        } else {
            task.onPermissionsGranted(Arrays.asList(task.getRequestedPermissions()));
        }
    }
}
