/*
 * Serves as the process-wide hub of the framework: it starts cookies, jobs, security provider,
 * debug policies and a crash handler in onCreate, then publishes itself through the static get()
 * for the rest of the code. initAllApp creates the script application data (appData), and
 * setAppName must run after it to derive the execution, store and files paths that every file and
 * image loader here resolves against. Edit objects, message-box objects and live activities are
 * kept in id-keyed registries; activities and the main entry are held only by weak references, so
 * each getter can return null. Script code asks CreateObject or GetReservedObject for runtime
 * objects, which are either built in or loaded from other installed packages after a
 * signing-certificate check. closeApplication undoes the loaded state in a fixed order and can end
 * the process, and the inactivity timer calls it once the allowed idle minutes have passed.
 */
package com.pelvera.android.framework;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.telephony.ServiceState;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;

import com.cgsoft.db.impl.gps.CGSGPSDownloadThread;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.pelvera.android.bugreporter.SendBugReportTask;
import com.pelvera.android.framework.activities.LoadAppActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.LoadAppAsyncTask;
import com.pelvera.android.framework.asynctasks.LoginFailAsyncTask;
import com.pelvera.android.framework.asynctasks.LoginOkAsyncTask;
import com.pelvera.android.framework.asynctasks.NormalLoadAppAsyncTask;
import com.pelvera.android.framework.data.GpsServiceVersion;
import com.pelvera.android.framework.data.MaintenanceData;
import com.pelvera.android.framework.data.MenuParentItem;
import com.pelvera.android.framework.data.RefreshMode;
import com.pelvera.android.framework.features.HoneywellScannerManager;
import com.pelvera.android.framework.jobs.CloseFrameworkJob;
import com.pelvera.android.framework.jobs.MaintenanceJob;
import com.pelvera.android.framework.listeners.ScriptPhoneCallListener;
import com.pelvera.android.framework.listeners.XOnePhoneServiceListener;
import com.pelvera.android.framework.soundmanager.SoundManagerSettings;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.script.data.PluginInfo;
import com.pelvera.android.script.exceptions.SignatureException;
import com.pelvera.android.script.plugins.XOnePluginLoader;
import com.pelvera.android.script.runtimeobjects.AmazonAppStore;
import com.pelvera.android.script.runtimeobjects.AndroidIntent;
import com.pelvera.android.script.runtimeobjects.Animation;
import com.pelvera.android.script.runtimeobjects.AppBroadcastManager;
import com.pelvera.android.script.runtimeobjects.BleSerialPort;
import com.pelvera.android.script.runtimeobjects.BluetoothSerialPort;
import com.pelvera.android.script.runtimeobjects.DeviceInfo;
import com.pelvera.android.script.runtimeobjects.GpsTools;
import com.pelvera.android.script.runtimeobjects.HttpRuntimeObject;
import com.pelvera.android.script.runtimeobjects.ImageDrawing;
import com.pelvera.android.script.runtimeobjects.IniParser;
import com.pelvera.android.script.runtimeobjects.MinitsManager;
import com.pelvera.android.script.runtimeobjects.NativeObjectWrapper;
import com.pelvera.android.script.runtimeobjects.PaymentManager;
import com.pelvera.android.script.runtimeobjects.PushMessage;
import com.pelvera.android.script.runtimeobjects.ScriptAccountManager;
import com.pelvera.android.script.runtimeobjects.ScriptCrypto;
import com.pelvera.android.script.runtimeobjects.ScriptOauth2;
import com.pelvera.android.script.runtimeobjects.ScriptSensorManager;
import com.pelvera.android.script.runtimeobjects.SqlManager;
import com.pelvera.android.script.runtimeobjects.SystemDebug;
import com.pelvera.android.script.runtimeobjects.SystemSettings;
import com.pelvera.android.script.runtimeobjects.WebWorker;
import com.pelvera.android.script.runtimeobjects.XOneBiometricsManager;
import com.pelvera.android.script.runtimeobjects.XOneClipboard;
import com.pelvera.android.script.runtimeobjects.XOneDebugTools;
import com.pelvera.android.script.runtimeobjects.XOneFileManager;
import com.pelvera.android.script.runtimeobjects.XOneFingerprintManager;
import com.pelvera.android.script.runtimeobjects.XOnePackageManager;
import com.pelvera.android.script.runtimeobjects.XOneValidator;
import com.pelvera.android.script.runtimeobjects.XOneWebSocket;
import com.pelvera.android.script.runtimeobjects.XOneWifiConfiguration;
import com.pelvera.android.script.runtimeobjects.XOneWifiManager;
import com.pelvera.android.script.runtimeobjects.XoneCreateObject;
import com.pelvera.android.script.runtimeobjects.XoneFileObject;
import com.pelvera.android.script.runtimeobjects.XoneFileSystemObject;
import com.pelvera.android.script.runtimeobjects.XoneReplicaConsole;
import com.pelvera.android.securelib.CryptoFiles;
import com.pelvera.android.sms.SmsSenderService;
import com.pelvera.android.sms.SmsService;
import com.pelvera.android.svgparser.SvgDrawable;
import com.pelvera.android.utils.CustomLog;
import com.pelvera.android.utils.NinePatchBitmapFactory;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.exceptions.PluginNotInstalledException;
import com.pelvera.interfaces.HotswapServer;
import com.pelvera.interfaces.HotswapServerTransport;
import com.pelvera.interfaces.IGpsService;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IReflectedActivity;
import com.pelvera.interfaces.IReflectedIntentService;
import com.pelvera.interfaces.IReflectedService;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneObjectFactory;
import com.pelvera.maps.services.XoneGPSService;
import com.pelvera.maps.services.XoneGPSServiceV2;
import com.pelvera.maps.tracking.XOneTracking;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.gifsupport.GifDecoder;
import com.pelvera.ui.gifsupport.GifDrawable;
import com.pelvera.utils.LocalizationUtils;
import com.pelvera.xml.XmlUtils;

import dalvik.system.PathClassLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.mozilla.javascript.NativeObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IXoneFileLoader;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;
import xone.utils.BundleUtils;
import xone.utils.IntentUtils;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Besides being the Application, it acts as the file loader and object factory of the script
 * runtime, the JobCreator that JobManager asks for job instances, the process-wide uncaught
 * exception handler, and an observer of process lifecycle events that keeps the foreground flag.
 */
public class xoneApp extends Application
        implements IXoneAndroidApp, IXoneFileLoader,
            IXoneObjectFactory, JobCreator,
            Thread.UncaughtExceptionHandler, LifecycleObserver {
    /**
     * Assigned at the start of onCreate; get() throws NullPointerException while it is still null,
     * so every static helper that goes through get() only works from onCreate onward.
     */
    private static xoneApp instance;

    /**
     * Static map from caller-chosen integer ids to weak references of framework activities, so
     * entries never keep a finished activity alive. Entries can point at cleared or destroyed
     * activities; getActivityFromObject drops a destroyed one only when it matches, and
     * closeApplication empties the whole map.
     */
    private static final SparseArray<WeakReference<IXoneActivity>> activityStack = new SparseArray<>();
    /**
     * getId adds one before returning, so the first id handed out is 0x60000000 + 1 = 0x60000001,
     * and the atomic increment gives concurrent callers distinct values.
     */
    private static final AtomicInteger nLastId = new AtomicInteger(0x60000000);

    /**
     * Stays null unless initXOneLiveLibrary finds the named class in this APK; isXOneLiveEmbedded
     * and startXOneLive branch on it.
     */
    private static Class<?> clsCheckServiceStatus = null;

    /**
     * The three weak references below are replaced by their setters and read through getters that
     * return null when unset, collected, or when the activity reports itself destroyed.
     */
    private WeakReference<mainEntry> weakReferenceMainEntry;
    private WeakReference<Activity> weakReferenceCurrentActivity;
    private WeakReference<IXoneActivity> weakReferenceLastEditView;

    /**
     * Reset to false by addDefaultSettings and exposed through getCompatibilityMode for the
     * runtime.
     */
    private boolean bCompatibilityMode;

    /**
     * When true, LocalizationUtils.getLocaleFileName is asked for the localized variant of every
     * path loaded here.
     */
    private boolean bUseTranslation;
    private String sAppTheme;
    private String sAppName;
    /**
     * Base directory for script-relative paths; setAppName sets it to an internal directory ending
     * in "/", and getFormatPathFile, getAbsolutePath, LoadFile and FileExist simply append to it.
     */
    private String sExecutionPath;
    /**
     * Root of the app's data area; pre-Q it can be on external storage while sExecutionPath stays
     * internal.
     */
    private String sStorePath;
    /**
     * Directory handed to appData as the files path and used by getFilesPath; normally ends with
     * "/".
     */
    private String sFilesPath;
    private String sAppVersion;
    /**
     * Stays null until setRefreshMode is called, so getRefreshMode can return null.
     */
    private RefreshMode refreshMode;

    private boolean bLoadWait;
    private String sLoadImageBackground;
    private int nBaseWidth;
    private int nBaseHeight;
    private String sScreenOrientation;

    private boolean bAutoLogon;

    /**
     * Created by initAllApp and terminated and set to null by closeApplication; setAppName,
     * addNewUserInterface and most runtime objects built by CreateObject need it to be non-null.
     */
    private IXoneApp appData;

    /**
     * Lazily created registry of objects being edited, keyed either by the object's hashCode
     * (orphans) or by a random int (objects with an owner); closeApplication clears their
     * variables and drops the map.
     */
    private SparseArray<IXoneObject> editObjects;

    /**
     * Objects passed to message boxes, stored under their hashCode by showMessageBox and removed
     * again by popMsgBoxObject.
     */
    private SparseArray<IXoneObject> messageBoxObjects;

    /**
     * Candidate main menus in insertion order; getMenusItem picks one per company, falling back to
     * the first.
     */
    private ArrayList<MenuParentItem> lstMenus;

    private String sEntryPointMode;

    private boolean bAppIsLoad;

    /**
     * Created empty by addDefaultSettings and set to null by closeApplication, so getNotifyIDs can
     * return null after a close.
     */
    private Vector<String> notifyIds;

    private boolean bIsWatchDevice;

    private IGpsService gpsServiceInstance;

    private GpsServiceVersion gpsServiceVersion;

    private boolean bHasInactivity;

    /**
     * Moment of the last user interaction; InactivityTimerTask measures the idle time from it and
     * fails with an exception if it was never set.
     */
    private Calendar lastUserInteractionTime;

    /**
     * Daemon timer created lazily by startTimer; closeApplication cancels it and sets it to null
     * so the next startTimer gets a fresh one.
     */
    private Timer timer;

    /**
     * Allowed idle minutes; addDefaultSettings resets it to 3 and setInactivity overrides it.
     */
    private int nInactivityTime;

    /**
     * Fallback Handler returned by getCurrentHandler when no edit view is alive; may be null.
     */
    private Handler mainEntryHandler;

    private boolean bMessageBoxCreated;

    /**
     * Comma-separated color list; getCompanyColor parses only the first entry, and
     * getStringCompanyColor returns the whole string.
     */
    private String sCompanyColor = "#FFB22C1B,#FFFFFFFF";

    private String sCompanyExtraColor = "#FFFFFFFF";

    /**
     * Handler that was installed before this one, kept so uncaughtException can hand the crash on
     * to it.
     */
    private Thread.UncaughtExceptionHandler systemUncaughtExceptionHandler;

    /**
     * False until the first ON_START lifecycle event; updated by onAppForeground and
     * onAppBackground.
     */
    private boolean bIsInForeground;

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first: isBlackberryBesWrappedAPK and the cookie setup below call get(), which
        // throws until instance is set.
        instance = this;

        // Allow this application to receive lifecycle events
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        Utils.setCompilationFlavor("targetSdkVersion29");
        Utils.setBuildType("release");

        // Cached once here; watches skip the whole cookie setup below.
        bIsWatchDevice = Utils.isWatchDevice(this);

        // Set log file for replica console uses
        WrapReflection.SafeStaticInvoke(WrapReflection.SafeGetMethod("com.pelvera.replicator.RplLogger",
                "setLogFile",
                new Class[] { Context.class }), this);

        // Installs the Play Services security provider only when the availability result is one of
        // the codes accepted by isGooglePlayServicesUpdatedOrRepairable; failures are only
        // printed.
        installGooglePlayServicesConscrypt();

        // In case BES is detected, make CustomLog override android.util.Log
        if (isBlackberryBesWrappedAPK()) {
            // Only changes logging; the check relies on the package name ending with the suffix
            // tested in isBlackberryBesWrappedAPK.
            CustomLog.bOverrideAndroidUtilLog = true;
        }

        // Initialize XOneLive
        initXOneLiveLibrary();

        // Enable StrictMode VM policies
        enableDebugPolicies();

        // Initialize singletons
        initSingletons();

        // Log the available external directories
        initExternalDirectories();

        // Links the two cookie stores: WebView cookies through CookieManager, and
        // HttpURLConnection cookies through a java.net.CookieManager installed as the default
        // CookieHandler.
        if (!isWatchDevice()) {
            CookieSyncManager.createInstance(get());
            // The condition is true from API 14 onward, which is where file-scheme cookies are
            // enabled.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                CookieManager.setAcceptFileSchemeCookies(true);
            }
            CookieManager.getInstance().setAcceptCookie(true);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
                java.net.CookieManager cookieManager = new java.net.CookieManager();
                // The policy accepts every cookie and copies it into the WebView store under the
                // cookie's domain. Only name and value are copied: a cookie session with value abc
                // is written as "session=abc;" and its path and expiry are not passed on.
                cookieManager.setCookiePolicy(new CookiePolicy() {
                    @Override
                    public boolean shouldAccept(URI uri, HttpCookie httpCookie) {
                        String sCookie = httpCookie.getName()
                                + "="
                                + httpCookie.getValue()
                                + ";";
                        CookieManager.getInstance().setCookie(httpCookie.getDomain(), sCookie);
                        return true;
                    }
                });
                CookieHandler.setDefault(cookieManager);
            }
        }

        // Any failure while starting the hotswap server is printed and ignored, so it never stops
        // the application from starting.
        try {
            startHotswapServer();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Initialize JobManager
        final JobManager jobManager = JobManager.create(this);
        // Registering this instance lets JobManager build jobs through create(tag); this must
        // happen before any scheduled job runs.
        jobManager.addJobCreator(this);

        // Install global exception handler
        systemUncaughtExceptionHandler = java.lang.Thread.getDefaultUncaughtExceptionHandler();
        java.lang.Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate; installing the secondary dex files here lets classes in them load
        // during onCreate.
        MultiDex.install(base);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // Runs on the crashing thread: it sends the bug report synchronously and logs the result,
        // then passes the crash to the saved handler. Any exception from the reporting step is
        // printed and swallowed, so the saved handler is still reached.
        e.printStackTrace();
        try {
            String sTitle = Utils.getThrowableMessage(e);
            String sStacktrace = Utils.getThrowableStackTrace(e);
            SendBugReportTask bugReportTask = new SendBugReportTask(this, (WeakReference) null, sTitle, sStacktrace);
            Utils.DebugLog(TAG, "An error has happened, sending bug report...");
            boolean bResult = bugReportTask.sendBugReportSync();
            bugReportTask.doLogResult(bResult);
        } catch (Exception uhe) {
            uhe.printStackTrace();
        }

        if (systemUncaughtExceptionHandler != null) {
            systemUncaughtExceptionHandler.uncaughtException(thread, e);
        }
    }

    /**
     * Atomic increment on the static counter, so concurrent callers never get the same id within
     * one process.
     */
    public int getId() {
        return nLastId.addAndGet(1);
    }

    public String getExecutionPath() {
        return sExecutionPath;
    }

    public IXoneApp appData() {
        return getAppData();
    }
    public String getAppName() {
        return sAppName;
    }

    public boolean useTranslation() {
        return bUseTranslation;
    }

    /**
     * Resolves a script path against sExecutionPath: "./img/a.png" becomes base + "img/a.png",
     * "../a.png" becomes base + "a.png" (only the prefix is removed; no parent directory is
     * taken), "/abs/a.png" is returned unchanged, and "a.png" becomes base + "a.png". A null path
     * returns null. The result is correct only when sExecutionPath ends with "/", as setAppName
     * makes it.
     */
    public String getFormatPathFile(String sPath) {
        StringBuilder formatPath = new StringBuilder(sExecutionPath);

        if (sPath == null) {
            return null;
        }

        if (sPath.startsWith("./")) {
            formatPath.append(sPath.substring(2));
        } else if (sPath.startsWith("/")) {
            return sPath;
        } else if (sPath.startsWith("../")) {
            formatPath.append(sPath.substring(3));
        } else {
            formatPath.append(sPath);
        }
        return formatPath.toString();
    }

    @SuppressWarnings("deprecation")
    public <T extends Drawable> T loadExternalResFile(String szPath, int resid) {
        return loadExternalResFile(this, szPath, resid);
    }

    @SuppressWarnings("deprecation")
    public <T extends Drawable> T loadExternalResFile(Context context, String szPath, int resid) {
        String path = LocalizationUtils.getLocaleFileName(context, getFormatPathFile(szPath), useTranslation());

        if (fileExists(path)) {
            return (T) new BitmapDrawable(context.getResources(), path);
        } else {
            if (resid == 0)
                return null;
            return (T) context.getResources().getDrawable(resid);
        }
    }

    @Override
    public <T extends Drawable> T loadExternalFixedDrawableFile(String szPath, int resid, int width, int height) throws IOException {
        return loadExternalFixedDrawableFile(this, szPath, resid, width, height);
    }

    @Override
    public <T extends Drawable> T loadExternalFixedDrawableFile(String szPath, int resid, int width, int height, boolean bilinear) throws IOException {
        return loadExternalFixedDrawableFile(this, szPath, resid, width, height, bilinear);
    }

    @SuppressWarnings("deprecation")
    @Override
    public <T extends Drawable> T loadExternalFixedDrawableFile(Context context, String szPath, int resid, int width, int height) throws IOException {
        // This overload passes true for bilinear.
        return loadExternalFixedDrawableFile(context, szPath, resid, width, height, true);
    }

    @SuppressWarnings("deprecation")
    @Override
    public <T extends Drawable> T loadExternalFixedDrawableFile(Context context, String szPath, int resid, int width, int height, boolean bilinear) throws IOException {
        // Resolution order: an http or https URL is downloaded at the requested size; otherwise an
        // existing local file is decoded by extension; when neither yields a drawable, the
        // packaged resource resid is scaled. Any exception while decoding a local file is printed
        // and leads to the resource fallback.
        if (!TextUtils.isEmpty(szPath)) {
            try {
                // Plain paths such as "img/a.png" have no protocol, so new URL throws
                // MalformedURLException and they go on to the local-file branch;
                // startsWith("http") accepts both http and https.
                URL url = new URL(szPath);
                if(url.getProtocol().startsWith("http")) {
                    return (T) new BitmapDrawable(PicturesUtils.getPicture(url, width, height));
                }
            } catch (MalformedURLException e) {
                // Not a URL, treat it as a local path
            }

            // The existence test uses the non-localized path, while the decode below uses the
            // localized name returned by LocalizationUtils.
            if (fileExists(getFormatPathFile(szPath))) {
                try {
                    String path = LocalizationUtils.getLocaleFileName(context, getFormatPathFile(szPath), useTranslation());
                    // The extension checks use a Locale.US lower-case copy, so "LOGO.GIF" is also
                    // treated as a GIF whatever the device language is.
                    String pathLower = path.toLowerCase(Locale.US);
                    try {
                        if (pathLower.endsWith(".gif")) {
                            GifDrawable gif = new GifDrawable(path);
                            gif.setSize(width, height);
                            return (T) gif;
                        }
                    } catch (GifDecoder.InvalidGifFile e) {
                        e.printStackTrace();
                    }

                    // The ".9.png" check comes before the generic decode so that nine-patch files
                    // keep their stretch information.
                    if (pathLower.endsWith(".9.png")) {
                        Bitmap bitmap = BitmapFactory.decodeFile(path);
                        return (T) NinePatchBitmapFactory.createNinePatchDrawable(getResources(), bitmap);
                    }

                    if (pathLower.endsWith(".svg")) {
                        return (T) new SvgDrawable(path);
                    }

                    // Every other extension is decoded by PicturesUtils at the requested width and
                    // height.
                    Bitmap picture = PicturesUtils.getPicture(new File(path), width, height, false);
                    return (T) new BitmapDrawable(context.getResources(), picture);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Return default resource if provided
        if (resid == 0)
        {
            return null;
        }

        Drawable drawableDefault = ContextCompat.getDrawable(this, resid);
        if (drawableDefault == null) {
            return null;
        }

        Bitmap bitmap = null;

        if (drawableDefault instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawableDefault).getBitmap();
        }

        if (bitmap == null) {
            return null;
        }

        int queriedWidth = bitmap.getWidth();
        int queriedHeight = bitmap.getHeight();

        // Aspect-ratio sizing from the resource bitmap: for 200x100 with width 0 and height 50,
        // width = 200 * 50 / 100 = 100; with width 80 and height 0, height = 100 * 80 / 200 = 40.
        // Every other combination, including both given, uses the bitmap's own size.
        if (width == 0 && height > 0) {
            width = (queriedWidth * height) / queriedHeight;
        } else if (width > 0 && height == 0) {
            height = (queriedHeight * width) / queriedWidth;
        } else {
            width = queriedWidth;
            height = queriedHeight;
        }

        return (T) new BitmapDrawable(Bitmap.createScaledBitmap(bitmap, width, height, false));
    }

    /**
     * Returns the registry size before the insert: on an empty registry it returns 0 and then
     * holds one entry. A null object is not stored, but the size is still returned. Putting a key
     * that already exists replaces the earlier object.
     */
    public int pushObject(IXoneObject xoneObj, Integer pId) {
        if (editObjects == null) {
            editObjects = new SparseArray<>();
        }

        int nSize = editObjects.size();

        if (xoneObj != null) {
            editObjects.put(pId, xoneObj);
        }

        return nSize;
    }

    public SparseArray<WeakReference<IXoneActivity>> getActivityStack() {
        return activityStack;
    }

    /**
     * Linear scan of the activity stack comparing each live activity's data object with equals.
     * The first match decides the result: if that activity is destroyed, its entry is removed and
     * null is returned without searching further. Cleared weak references are skipped but not
     * removed.
     */
    public IXoneActivity getActivityFromObject(IXoneObject o) {
        if (o == null) {
            return null;
        }

        int nSize = activityStack.size();

        for (int i = 0; i < nSize; i++) {
            int nKey = activityStack.keyAt(i);
            WeakReference<IXoneActivity> wrActivity = activityStack.get(nKey);
            IXoneActivity act = wrActivity.get();
            if (act != null) {
                IXoneObject dataObject = act.getDataObject();
                if (dataObject != null && o.equals(dataObject)) {
                    if (act.isDestroyedCompat()) {
                        activityStack.remove(nKey);
                        return null;
                    }
                    return act;
                }
            }
        }

        return null;
    }

    /**
     * Returns opaque white when the string is empty, its first entry is empty, or parsing fails.
     * For example ",#FF000000" splits into "" and "#FF000000", so the empty first entry gives
     * white.
     */
    public int getCompanyColor() {
        if (TextUtils.isEmpty(sCompanyColor)) {
            return 0xFFFFFFFF;
        }
        String[] arrColor = sCompanyColor.split(",");
        int number = arrColor.length;
        if (number == 0) {
            return 0xFFFFFFFF;
        }

        String szColor = arrColor[0];
        if (TextUtils.isEmpty(szColor)) {
            return 0xFFFFFFFF;
        }

        try {
            return Color.parseColor(szColor);
        }
        catch (Exception e) {
            Utils.DebugLog(TAG, "Unknown company color: " + szColor + ". Defaulting to white.");
            return 0xFFFFFFFF;
        }
    }

    public String getStringCompanyColor() {
        return sCompanyColor;
    }

    /**
     * Plain concatenation with no handling of "./" or "/" prefixes, unlike getFormatPathFile.
     */
    public String getAbsolutePath(String path) {
        return sExecutionPath + path;
    }

    /**
     * Shared generator; editCustomObject takes its parent ids from it.
     */
    private final SecureRandom random = new SecureRandom();
    public Random getRandomNumberGenerator() {
        return random;
    }

    /**
     * Opens the edit view of an object's collection from the main entry. Orphan objects, which
     * have no index in their collection, are registered under their hashCode; objects whose
     * collection has an owner object are also registered under a random parentID. Both can apply
     * to the same object. Any exception is passed to the main entry's handleError.
     */
    public void editCustomObject(IXoneObject command) {
        if (command == null) {
            return;
        }

        mainEntry currentMainEntryActivity = get().getMainEntry();
        if (currentMainEntryActivity == null) {
            DebugLog("xoneApp.editCustomObject(): Error, mainEntryActivity == null");
            return;
        }

        try {
            ActivityManager am = getActivityManager();

            // moveTaskToFront() is only available on API 11+
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                if (PermissionManager.isPermissionGrantedFullCheck(this, Manifest.permission.REORDER_TASKS)) {
                    am.moveTaskToFront(currentMainEntryActivity.getTaskId(), 0);
                } else{
                    Utils.DebugLog(TAG, "xoneApp.editCustomObject(): Permission Manifest.permission.REORDER_TASKS is not granted, cannot move mainEntry to the foreground.");
                }
            }

            IXoneCollection collection = command.getOwnerCollection();
            if (collection == null) {
                return;
            }

            Intent intent = XoneBaseActivity.getTargetEditView(collection);
            intent.putExtra("collname", collection.getName());
            intent.putExtra("saveandquit", true);

            //Passing the own collection index
            int nIndexCollection = command.getOwnerCollection().ObjectIndex(command);
            intent.putExtra("index", nIndexCollection);
            if (nIndexCollection == -1) {
                int hashCode = command.hashCode();
                intent.putExtra("orphanObjectHashCode", hashCode);
                get().pushObject(command, hashCode);
            }

            if (command.getOwnerCollection().getOwnerObject() != null) {
                intent.putExtra("pushobject", true);
                // A fresh random int is drawn for each call and registered with pushObject under
                // the same key sent as parentID.
                Integer objid = getRandomNumberGenerator().nextInt();
                intent.putExtra("parentID", objid);
                pushObject(command, objid);
            }

            currentMainEntryActivity.startActivity(intent);
        } catch (Exception e) {
            currentMainEntryActivity.handleError(e);
        }
    }

    public void setGpsInstance(IGpsService gps)
    {
        gpsServiceInstance = gps;
    }
    public IGpsService getGpsInstance()
    {
        return gpsServiceInstance;
    }

    /**
     * Chooses the first available target: the live edit view, which gets a Handler message with
     * the option, text, sound, vibration and repeat fields in a Bundle; then the loading activity
     * of a NormalLoadAppAsyncTask; then the main entry. With none of them it throws
     * NullPointerException. The sound settings are built only for the last two targets.
     */
    public void showMessageBox(int nOptions, String sTitle, String sMessage, String sSound, String sVibrate, int repeatTimes) {
        IXoneActivity lastEditView = getLastEditView();

        if (lastEditView != null) {
            Handler handler = lastEditView.getHandler();
            Message message = handler.obtainMessage(Utils.SHOW_MESSAGEBOX);
            message.what = Utils.SHOW_MESSAGEBOX;
            Bundle data = new Bundle();
            data.putInt("options", nOptions);
            data.putString("title", sTitle);
            data.putString("message", sMessage);
            data.putString("sound", sSound);
            data.putString("vibrate", sVibrate);
            data.putInt("repeat", repeatTimes);
            message.setData(data);
            handler.sendMessage(message);
            return;
        }

        SoundManagerSettings settings = new SoundManagerSettings()
                .setVibration(sVibrate)
                .setRepeatCount(repeatTimes);

        try {
            // A missing sound file is printed and the message box is still shown, only without
            // that sound.
            settings.addSound(sSound);
        } catch (java.io.FileNotFoundException e2) {
            e2.printStackTrace();
        }

        LoadAppAsyncTask loadAppAsyncTask = getLoadAppAsyncTask();
        if (loadAppAsyncTask instanceof NormalLoadAppAsyncTask) {
            LoadAppActivity asyncLoadActivity = ((NormalLoadAppAsyncTask)loadAppAsyncTask).getLoadAppActivity();

            if (asyncLoadActivity != null) {
                asyncLoadActivity.showMessageBox(nOptions, sTitle, sMessage, settings);
                return;
            }
        }

        mainEntry currentMainEntryActivity = getMainEntry();
        if (currentMainEntryActivity == null) {
            throw new NullPointerException("No edit view is visible");
        }

        currentMainEntryActivity.showMessageBox(nOptions, sTitle, sMessage, settings);
    }

    public String getCompanyExtraColor() {
        return sCompanyExtraColor;
    }

    /**
     * Reads nodeName, timeBetweenUpdates and flag, defaulting to "", 0 and 0. Because the defaults
     * are 0 and not -1, a missing interval reaches the service as 0 instead of the 60000 ms that
     * the string overload substitutes for -1.
     */
    public void startGpsV2Service(NativeObject this_obj) {
        startGpsV2Service(RhinoUtils.SafeGetString(this_obj, "nodeName", ""),
                RhinoUtils.SafeGetLong(this_obj, "timeBetweenUpdates", 0L),
                RhinoUtils.SafeGetInt(this_obj, "flag", 0));
    }

    /**
     * Dispatches on the configured service version; the version 1 path ignores all three
     * arguments.
     */
    public void startGps(String callbackNodeName, long gpsTimeBetweenUpdates, int gpsFlag) {
        switch (getGpsServiceVersion())
        {
            case VERSION_1:
                startGpsV1Service();
                break;
            case VERSION_2:
                startGpsV2Service(callbackNodeName, gpsTimeBetweenUpdates, gpsFlag);
                break;
        }
    }

    /**
     * Returns whether stopService found a running service; any enum value other than the two
     * handled ones throws.
     */
    public boolean stopGps() {
        switch (getGpsServiceVersion())
        {
            case VERSION_1:
                return stopGpsV1Service();
            case VERSION_2:
                return stopGpsV2Service();
            default:
                throw new UnsupportedOperationException("stopGps(): Unknown GPS service version");
        }
    }

    public String getAppTheme() {
        return sAppTheme;
    }

    /**
     * Null when no main entry was set, it was garbage-collected, or it reports itself destroyed.
     */
    public mainEntry getMainEntry() {
        if (weakReferenceMainEntry == null)
            return null;

        final mainEntry result = weakReferenceMainEntry.get();
        if (result == null)
            return null;

        if (result.isDestroyedCompat())
            return null;

        return result;
    }

    /**
     * Both interface checks exclude destroyed activities. The cast to T is unchecked, so a caller
     * expecting the wrong activity type gets a ClassCastException where it uses the result, not
     * here.
     */
    public <T extends Activity> T getCurrentActivity() {
        if (weakReferenceCurrentActivity == null)
            return null;

        final Activity result = weakReferenceCurrentActivity.get();
        if (result == null)
            return null;

        if (result instanceof IXoneActivity) {
            if (((IXoneActivity) result).isDestroyedCompat())
                return null;
        }

        if (result instanceof IMainEntry) {
            if (((IMainEntry) result).isDestroyedCompat())
                return null;
        }

        return (T)result;
    }

    /**
     * Same null rules as getMainEntry; the unchecked cast means the caller's T decides the type,
     * as with getCurrentActivity.
     */
    public <T extends FragmentActivity> T getLastEditView() {
        if (weakReferenceLastEditView == null)
            return null;

        final IXoneActivity result = weakReferenceLastEditView.get();
        if (result == null)
            return null;

        if (result.isDestroyedCompat())
            return null;

        return (T)result;
    }

    private boolean bEmsCompatibilityMode = false;
    private boolean bScaleFontsize = false;

    public void setEmsCompatibilityMode(boolean bEnabled) {
        bEmsCompatibilityMode = bEnabled;
    }

    public void setScaleFontsize(boolean bEnabled) {
        bScaleFontsize = bEnabled;
    }

    @Override
    public boolean getCompatibilityMode() {
        return bCompatibilityMode;
    }

    /**
     * Finishes a login and shows the app: it returns quietly when the main entry is gone but
     * throws when no edit view is alive. requestCode is read from that edit view's intent extras,
     * defaulting to 0. bLoginFinished is set before the main menu is initialized; the entry point
     * is shown when doInitMainMenu succeeds and the app wizard otherwise.
     */
    @Override
    public void launchEntryPoint() throws Exception {
        mainEntry currentMainEntryActivity = get().getMainEntry();
        if (currentMainEntryActivity == null) {
            return;
        }

        XoneBaseActivity lastActivity = getLastEditView();
        if (lastActivity == null) {
            throw new NullPointerException("Cannot find EditView");
        }

        int requestCode = IntentUtils.SafeGetInteger(lastActivity, "requestCode", 0);

        // Connection login
        if (requestCode == 502) {
            lastActivity.setResultCodeAndData(10, null);
            lastActivity.finishEditViewActivity(-255);
        }

        get().bLoginFinished = true;
        if (currentMainEntryActivity.doInitMainMenu()) {
            currentMainEntryActivity.doShowEntryPoint();
        }
        else {
            currentMainEntryActivity.doShowAppWizard();
        }
    }

    @Override
    public void returnToLogin() {
        // The arguments are bExcludeEntryPoint false and bExcludeMainEntry true, so the main entry
        // survives the close to run the login again.
        closeAllActivities(false, true);

        mainEntry currentMainEntryActivity = getMainEntry();
        if (currentMainEntryActivity != null) {
            currentMainEntryActivity.doLoginProcess();
        }
    }

    @Override
    public Handler getCurrentHandler() {
        // Prefers the live edit view's handler and falls back to mainEntryHandler, which can
        // itself be null.
        IXoneActivity lastActivity = getLastEditView();
        if (lastActivity != null) {
            return lastActivity.getHandler();
        }

        // Fallback into main entry handler
        return mainEntryHandler;
    }

    @Override
    public void closeApplication(String callerName, boolean bKillProc) throws Exception {
        Utils.DebugLog(TAG, "xoneApp.closeApplication() invoked by " + callerName);

        stopGps();

        bLoadAppFinished = false;
        bLoginFinished = false;

        try {
            // The finally block sets timer to null even if cancel throws, so the next startTimer
            // builds a new Timer; a cancelled java.util.Timer rejects new tasks.
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
        } finally {
            timer = null;
        }

        // Without this check, JobManager.instance() would throw here if no JobManager had been
        // created yet.
        if (isJobManagerInstantiated()) {
            final int canceledJobs = JobManager.instance().cancelAll();
            DebugLog("Cancelled " + canceledJobs + " pending and running jobs with JobManager");
        }

        // Clean edit objects

        if (editObjects != null) {
            // Only XoneDataObject instances have their variables cleared; other object types are
            // just dropped when the map is cleared.
            for (int i = 0; i < editObjects.size(); i++) {
                int nKey = editObjects.keyAt(i);
                IXoneObject GetObject = editObjects.get(nKey);
                if (GetObject instanceof XoneDataObject)
                    ((XoneDataObject)GetObject).ClearAllVariables();
            }
            editObjects.clear();
            editObjects = null;
        }

        // The stack is static, so this also clears entries added through any earlier state of the
        // application.
        activityStack.clear();

        if (notifyIds != null) {
            notifyIds.clear();
        }

        if (lstMenus != null) {
            lstMenus.clear();
            lstMenus = null;
        }

        // After this appData() returns null until initAllApp runs again, and callers such as
        // setAppName throw.
        if (appData != null) {
            DebugLog("onCloseApplication(): Terminating and disposing appData.");
            appData.TerminateApp();
            appData = null;
        } else {
            DebugLog("onCloseApplication(): Not terminating appData because it is already null");
        }

        bAppIsLoad = false;

        editObjects = null;
        notifyIds = null;
        lstMenus = null;

        setExitApp(false);

        // killProcess ends this process, so nothing after this call runs when bKillProc is true.
        if (bKillProc)
            killProc();
    }

    // android-job 1.4.3 has no isInstantiated(); instance() throws until create() has run.
    private static boolean isJobManagerInstantiated() {
        try {
            JobManager.instance();
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Override
    public void addNewUserInterface() {
        // Needs appData to exist, that is initAllApp must have run and closeApplication must not
        // have run since.
        appData.setUserInterface(new XoneGlobalUI());
    }

    @Override
    public IRuntimeObject CreateObject(String obj) {
        if (obj.compareToIgnoreCase("XOnePrinter") == 0)
        {
            IRuntimeObject ret = loadPlugin("com.pelvera.android.printer", "com.pelvera.android.printer.XOnePrinter");
            if (ret == null) {
                throw new PluginNotInstalledException(getString(R.string.printer_module_not_installed));
            }

            return ret;
        }
        else if (obj.compareToIgnoreCase("XOnePDF") == 0)
        {
            IRuntimeObject ret = loadPlugin("com.pelvera.android.pdf", "com.pelvera.android.pdf.XOnePDF");
            if (ret == null) {
                throw new PluginNotInstalledException(getString(R.string.pdf_module_not_installed));
            }
            return ret;
        }
        else if (obj.compareToIgnoreCase("BarcodeGenerator") == 0)
        {
            IRuntimeObject ret = loadPlugin("com.pelvera.android.plugin.barcode", "com.pelvera.android.barcodeplugin.BarcodeGeneratorPlugin");
            if (ret == null) {
                throw new PluginNotInstalledException(getString(R.string.barcode_generator_module_not_installed));
            }
            return ret;
        }
        else if (obj.compareToIgnoreCase("QRGenerator") == 0)
        {
            IRuntimeObject ret = loadPlugin("com.pelvera.android.plugin.barcode", "com.pelvera.android.barcodeplugin.QRGenerator");
            if (ret == null) {
                throw new PluginNotInstalledException(getString(R.string.qr_generator_module_not_installed));
            }
            return ret;
        }
        else if (obj.compareToIgnoreCase("XOneOCR") == 0)
        {
            IRuntimeObject ret = loadPlugin("com.pelvera.android.ocr", "com.pelvera.android.ocr.XOneOCR");
            if (ret == null) {
                throw new PluginNotInstalledException(getString(R.string.ocr_module_not_installed));
            }
            return ret;
        }
        else if (obj.compareToIgnoreCase("XOneSumUp") == 0)
        {
            IRuntimeObject ret = loadPlugin("com.pelvera.android.sumup", "com.pelvera.android.sumup.XOneSumUp");
            if (ret == null) {
                throw new PluginNotInstalledException(getString(R.string.sum_up_module_not_installed));
            }
            return ret;
        }
        else if (obj.compareToIgnoreCase("XOneVoIP") == 0) {
            IRuntimeObject ret = loadPlugin("com.pelvera.android.voip", "com.pelvera.android.voip.XOneVoIP");
            if (!Utils.isInstalled(getApplicationContext(), "com.pelvera.android.voip")) {
                throw new PluginNotInstalledException(getString(R.string.voip_module_not_installed));
            }
            return ret;
        }
        else if (obj.compareToIgnoreCase("XOneTwitter") == 0) {
            IRuntimeObject ret = loadPlugin("com.pelvera.android.twitter", "com.pelvera.db.twitter.TwitterRuntimeObject");
            if (ret == null) {
                throw new PluginNotInstalledException(getString(R.string.twitter_module_not_installed));
            }
            return ret;
        }
        else if(obj.compareToIgnoreCase("XOneSigner") == 0) {
            IRuntimeObject ret = loadPlugin("com.pelvera.android.signer", "com.pelvera.android.signer.SignerHelper");
            if (ret == null) {
                throw new PluginNotInstalledException(getString(R.string.signer_module_not_installed));
            }
            return ret;
        }
        else if(obj.compareToIgnoreCase("KeyStore") == 0) {
            IRuntimeObject ret = loadPlugin("com.pelvera.android.signer", "com.pelvera.android.signer.XOneKeyStore");
            if (ret == null) {
                throw new PluginNotInstalledException(getString(R.string.signer_module_not_installed));
            }
            return ret;
        }
        else if(obj.compareToIgnoreCase("MobbSign") == 0) {
            IRuntimeObject ret = loadPlugin("com.pelvera.mobbsign", "com.pelvera.mobbsign.XoneMobbSign");
            if (ret == null) {
                throw new PluginNotInstalledException(getString(R.string.mobb_sign_module_not_installed));
            }
            return ret;
        }
        else if(obj.compareToIgnoreCase("PinpadPayment") == 0) {
            IRuntimeObject ret = loadPlugin("com.pelvera.android.pinpad", "com.pelvera.android.pinpad.PinpadPayment");
            if (ret == null) {
                throw new PluginNotInstalledException(getString(R.string.pinpad_module_not_installed));
            }
            return ret;
        }
        else if(obj.compareToIgnoreCase("Loomis") == 0) {
            IRuntimeObject ret = loadPlugin("com.pelvera.android.loomis", "com.pelvera.android.loomis.LoomisManager");
            if (ret == null) {
                throw new PluginNotInstalledException(getString(R.string.loomis_module_not_installed));
            }
            return ret;
        }
        else if(obj.compareToIgnoreCase("TensorFlow") == 0) {
            IRuntimeObject ret = loadPlugin("com.pelvera.android.tensorflowlite", "com.pelvera.android.tensorflowlite.TensorFlowScript");
            if (ret == null) {
                throw new PluginNotInstalledException(getString(R.string.tensorflowmodulenotinstalled));
            }
            return ret;
        }
        else if (obj.compareToIgnoreCase("system.debug") == 0)
        {
            return new SystemDebug(this, getAppData());
        }
        else if (obj.compareToIgnoreCase("XOneNFC") == 0)
        {
            // Loaded from this APK's own class path through reflection instead of from a separate
            // package.
            IRuntimeObject ret = loadEmbeddedPlugin("com.pelvera.android.nfc.runtimeobjects.XoneNFCRuntime");
            if (ret == null) {
                throw new PluginNotInstalledException(getString(R.string.nfc_module_not_installed));
            }
            return ret;
        }
        else if (obj.compareToIgnoreCase("FileManager") == 0)
        {
            return new XOneFileManager(this, appData());
        }
        else if (obj.compareToIgnoreCase("DebugTools") == 0)
        {
            return new XOneDebugTools(this, appData());
        }
        else if (obj.compareToIgnoreCase("GpsTools") == 0)
        {
            return new GpsTools(this, appData());
        }
        else if (obj.compareToIgnoreCase("ImageDrawing") == 0)
        {
            return new ImageDrawing(this, appData());
        }
        else if (obj.compareToIgnoreCase("BluetoothSerialPort") == 0)
        {
            return new BluetoothSerialPort(this, appData());
        }
        else if (obj.compareToIgnoreCase("SerialPort") == 0) {

            // Shares the serialPort cache with GetReservedObject("Serial"); a failed load leaves
            // it null, so the next call tries again.
            if (serialPort == null) {
                serialPort = loadPlugin("com.pelvera.android.serialport", "com.pelvera.android.serialport.SerialPort");
            }

            return serialPort;
        }
        else if (obj.compareToIgnoreCase("AndroidIntent") == 0) {

            return new AndroidIntent(this, (IScriptRuntime) appData());
        }
        else if(obj.compareToIgnoreCase("Bundle") == 0) {

            // Wraps no bundle; the script fills it through the wrapper.
            return new ScriptBundleWrapper((Bundle)null);
        }
        else if (obj.compareToIgnoreCase("AmazonAppStore") == 0) {

            return new AmazonAppStore(this, (IScriptRuntime) appData());
        }
        else if (obj.compareToIgnoreCase("NativeObjectWrapper") == 0) {

            return new NativeObjectWrapper(this, (IScriptRuntime) appData());
        }
        else if (obj.compareToIgnoreCase("scripting.filesystemobject") == 0)
        {
            // "scripting.filesystemobject", "filesystemobject" and "FileCtl.FileSystem" are
            // aliases for the same kind of object, each call creating a new one.
            return new XoneFileSystemObject((IScriptRuntime) appData());
        }
        else if (obj.compareToIgnoreCase("filesystemobject") == 0)
        {
            return new XoneFileSystemObject((IScriptRuntime) appData());
        }
        else if (obj.compareToIgnoreCase("FileCtl.FileSystem") == 0)
        {
            return new XoneFileSystemObject((IScriptRuntime) appData());
        }
        else if (obj.compareToIgnoreCase("xonereplicaconsole") == 0)
        {
            return new XoneReplicaConsole(this, (IScriptRuntime) appData());
        }
        else if (obj.compareToIgnoreCase("FileCtl.File") == 0)
        {
            return new XoneFileObject(this, (IScriptRuntime) appData());
        }
        else if (obj.compareToIgnoreCase("fileobject") == 0)
        {
            return new XoneFileObject(this, (IScriptRuntime) appData());
        }
        else if (obj.compareToIgnoreCase("XOneValidator") == 0)
        {
            return new XOneValidator(this, appData());
        }
        else if (obj.compareToIgnoreCase("IniParser") == 0)
        {
            return new IniParser(this, appData());
        }
        else if (obj.compareToIgnoreCase("WifiManager") == 0)
        {
            return new XOneWifiManager(this, appData());
        }
        else if (obj.compareToIgnoreCase("WifiConfiguration") == 0)
        {
            return new XOneWifiConfiguration(this, appData());
        }
        else if (obj.compareToIgnoreCase("Animation") == 0)
        {
            // Requires API 12 (HONEYCOMB_MR1) or later; older devices get
            // UnsupportedOperationException.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
                throw new UnsupportedOperationException("Animations are only available on API levels equal or greater than Android Honeycomb");
            }

            return new Animation(this, appData());
        }
        else if (obj.compareToIgnoreCase("SqlManager") == 0)
        {
            return new SqlManager(this, appData());
        }
        else if (obj.compareToIgnoreCase("WebSocket") == 0)
        {
            return new XOneWebSocket(this);
        }
        else if (obj.compareToIgnoreCase("AccountManager") == 0)
        {
            return new ScriptAccountManager(this, (IScriptRuntime) appData());
        }
        else if (obj.compareToIgnoreCase("Worker") == 0)
        {
            return new WebWorker();
        }
        else if (obj.compareToIgnoreCase("OAuth2") == 0)
        {
            return new ScriptOauth2(this, appData());
        }

        // Explicit spec with spaces removed first: "pkg.a, pkg.a.Obj" becomes "pkg.a,pkg.a.Obj"
        // and is split into two parts.
        if (obj.contains(",")) {
            String[] pluginData = obj.replaceAll(" ", "").split(",");

            // Only two or three parts are accepted; "a,b,c,d" has four and throws
            // IllegalArgumentException.
            switch (pluginData.length) {
                case 2:
                case 3:
                    // ok
                    break;
                default:
                    throw new IllegalArgumentException("Invalid parameter count");
            }

            // The package must be installed before any loading is tried; the error message names
            // the package.
            if (!Utils.isInstalled(this, pluginData[0])) {
                throw new PluginNotInstalledException(String.format(getString(R.string.plugin_is_not_installed), pluginData[0]));
            }

            // Load plugin with the given signature validations

            if (pluginData.length == 3) {
                // With three parts, the third is a ";"-separated list of certificate hashes that
                // replaces the default trusted set: "pkg.a,pkg.a.Obj,H1;H2" checks the plugin only
                // against H1 and H2.
                String[] validations = pluginData[2].split(";");
                HashSet<String> validationsSet = new HashSet<>(validations.length);
                Collections.addAll(validationsSet, validations);
                return loadPlugin(pluginData[0], pluginData[1], validationsSet);
            } else {
                return loadPlugin(pluginData[0], pluginData[1]);
            }
        } else {
            // Without a comma the name is treated as an alias and looked up among installed
            // plugins; an unknown alias throws PluginNotInstalledException.
            PluginInfo pluginInfo = XOnePluginLoader.findPluginByAlias(this, obj);

            if (pluginInfo == null) {
                throw new PluginNotInstalledException(
                        String.format(getString(R.string.plugin_is_not_installed), obj));
            }

            return loadPlugin(pluginInfo.getPackageName(),
                    pluginInfo.getClassId());
        }
    }

    /**
     * Per-process caches for GetReservedObject. closeApplication does not reset them, so a cached
     * object created before a close is handed out again after the next load.
     */
    private DeviceInfo deviceInfo;
    private SystemSettings systemSettings;
    private PushMessage pushMessage;
    private IRuntimeObject codeScanner;
    private HttpRuntimeObject httpRuntimeObject;
    private XOneFingerprintManager fingerprintManager;
    private XOneBiometricsManager biometricsManager;
    private XOneClipboard clipboard;
    private XOnePackageManager packageManager;
    private IRuntimeObject serialPort;
    private IRuntimeObject btSerialPort;
    private IRuntimeObject bleSerialPort;
    private IRuntimeObject crypto;
    private IRuntimeObject sensorManager;
    private IRuntimeObject efiDiagItv;
    private PaymentManager paymentManager;
    private IRuntimeObject minitsManager;
    private IRuntimeObject appBroadcastManager;
    private IRuntimeObject ml;

    private SmsService smsService;

    @Override
    public IRuntimeObject CreateObjectEx(Object[] oValues) {
        if ((oValues == null) || (oValues.length < 1))
            return null;

        return new XoneCreateObject((IScriptRuntime) appData(), oValues);
    }
    @Override
    public IRuntimeObject GetReservedObject(String obj) {
        if (TextUtils.isEmpty(obj)) {
            return null;
        }

        if (obj.compareToIgnoreCase("xonesigner") == 0)
        {
            return CreateObject("XoneSigner");
        }
        else if (obj.compareToIgnoreCase("xonenfc") == 0)
        {
            return CreateObject("XoneNFC");
        }
        else if (obj.compareToIgnoreCase("replica") == 0)
        {
            return new XoneReplicaConsole(this, (IScriptRuntime) appData());
        }
        else if (obj.compareToIgnoreCase("SystemSettings") == 0)
        {
            if (systemSettings == null) {
                systemSettings = new SystemSettings(this, (IScriptRuntime) appData());
            }

            return systemSettings;
        }
        else if (obj.compareToIgnoreCase("DeviceInfo") == 0)
        {
            if (deviceInfo == null) {
                // This object gets null instead of appData, unlike the other cached objects.
                deviceInfo = new DeviceInfo(this, null);
            }

            return deviceInfo;
        }
        else if (obj.compareToIgnoreCase("PushMessage") == 0 ||
                 obj.compareToIgnoreCase("Push") == 0)
        {
            if (pushMessage == null) {
                pushMessage = new PushMessage(this, appData());
            }

            return pushMessage;
        }
        else if (obj.compareToIgnoreCase("CodeScanner") == 0) {

            if (codeScanner == null) {
                codeScanner = loadPlugin("com.pelvera.android.plugin.barcode", "com.pelvera.android.barcodeplugin.CodeScanner");
            }

            return codeScanner;
        }
        else if (obj.compareToIgnoreCase("$http") == 0) {

            if (httpRuntimeObject == null) {
                httpRuntimeObject = new HttpRuntimeObject(this, appData());
            }

            return httpRuntimeObject;
        }
        else if (obj.compareToIgnoreCase("FingerprintManager") == 0) {

            if (fingerprintManager == null) {
                fingerprintManager = new XOneFingerprintManager(this, appData());
            }

            return fingerprintManager;
        }
        else if (obj.compareToIgnoreCase("BiometricsManager") == 0) {

            if (biometricsManager == null) {
                biometricsManager = new XOneBiometricsManager(this, appData());
            }

            return biometricsManager;
        }
        else if (obj.compareToIgnoreCase("clipboard") == 0) {

            if (clipboard == null) {
                clipboard = new XOneClipboard(this, appData());
            }

            return clipboard;
        }
        else if (obj.compareToIgnoreCase("PackageManager") == 0) {

            if (packageManager == null) {
                packageManager = new XOnePackageManager(this, appData());
            }

            return packageManager;
        }
        else if (obj.compareToIgnoreCase("SmsService") == 0) {

            if (smsService == null) {
                smsService = new SmsService(this, appData());
            }

            return smsService;
        }
        else if (obj.compareToIgnoreCase("Serial") == 0) {

            if (serialPort == null) {
                serialPort = loadPlugin("com.pelvera.android.serialport", "com.pelvera.android.serialport.SerialPort");
            }

            return serialPort;
        }
        else if (obj.compareToIgnoreCase("BluetoothSerial") == 0) {

            if (btSerialPort == null) {
                btSerialPort = new BluetoothSerialPort(this, appData());
            }

            return btSerialPort;
        }
        else if (obj.compareToIgnoreCase("BleSerial") == 0) {

            if (bleSerialPort == null) {
                bleSerialPort = new BleSerialPort(this, appData());
            }

            return bleSerialPort;
        }
        else if (obj.compareToIgnoreCase("Crypto") == 0) {

            if (crypto == null) {
                crypto = new ScriptCrypto();
            }

            return crypto;
        }
        else if (obj.compareToIgnoreCase("SensorManager") == 0) {
            if (sensorManager == null) {
                sensorManager = new ScriptSensorManager(this, appData());
            }

            return sensorManager;
        }
        else if (obj.compareToIgnoreCase("EfiDiagItv") == 0) {

            if (efiDiagItv == null) {
                efiDiagItv = loadPlugin("com.pelvera.android.efidiagitv", "com.pelvera.android.efidiagitv.EfiDiagItv");
            }

            return efiDiagItv;

        } else if (obj.compareToIgnoreCase("PaymentManager") == 0) {

            if (paymentManager == null) {
                paymentManager = new PaymentManager(this);
            }

            return paymentManager;

        } else if (obj.compareToIgnoreCase("MinitsManager") == 0) {

            if (minitsManager == null) {
                minitsManager = new MinitsManager(this, appData());
            }

            return minitsManager;
        } else if (obj.compareToIgnoreCase("AppBroadcastManager") == 0) {

            if (appBroadcastManager == null)
                appBroadcastManager = new AppBroadcastManager(this, (IScriptRuntime) appData());

            return appBroadcastManager;
        } else if (obj.compareToIgnoreCase("ML") == 0) {

            if (ml == null)
                ml = loadPlugin("com.pelvera.android.tensorflowlite", "com.pelvera.android.tensorflowlite.AppMachineLearningScript");

            return ml;

        }

        return null;
    }

    public int getBaseWidth() {
        return this.nBaseWidth;
    }

    public int getBaseHeight() {
        return this.nBaseHeight;
    }

    /**
     * Checked by showMessageBox(IXoneObject, ...), which does nothing while the flag is set;
     * closeApplication clears it.
     */
    public void setExitApp(boolean bExit) {
        this.bExitApp = bExit;
    }

    @Override
    public InputStream LoadFile(String sPath, boolean bAllowCrypto) throws NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException, IOException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {

        File file = new File(LocalizationUtils.getLocaleFileName(this, sExecutionPath + LocalizationUtils.getCryptoFormatFile(sPath, bAllowCrypto), useTranslation()));

        if(!file.exists() || !file.isFile()) {
            if(!bAllowCrypto || !sPath.toLowerCase().endsWith(".sec"))
                return null;

            file = new File(LocalizationUtils.getLocaleFileName(getApplicationContext(), sExecutionPath + sPath, useTranslation()));
            if(!file.exists() || !file.isFile())
                return null;
        }

        if(file.getAbsolutePath().toLowerCase().endsWith(".sec")) {
            // m_masterPass is filled once with 17 bytes from SecureRandom and reused for every
            // later ".sec" file in this process.
            if (m_masterPass == null) {
                m_masterPass = new byte[17];
                new SecureRandom().nextBytes(m_masterPass);
            }

            return CryptoFiles.getDecryptedInputStream(file, m_masterPass);
        }
        else {
            return new FileInputStream(file);
        }
    }

    @Override
    public boolean FileExist(String sPath, boolean bAllowCrypto) {
        File file = new File(LocalizationUtils.getLocaleFileName(this, sExecutionPath + LocalizationUtils.getCryptoFormatFile(sPath, bAllowCrypto), useTranslation()));

        if(!file.exists() || !file.isFile()) {
            if(!bAllowCrypto || !sPath.toLowerCase().endsWith(".sec"))
                return false;

            file = new File(LocalizationUtils.getLocaleFileName(getApplicationContext(), sExecutionPath + sPath, useTranslation()));
            if(!file.exists() || !file.isFile())
                return false;
        }

        if(file.getAbsolutePath().toLowerCase().endsWith(".sec")) {
            if (m_masterPass == null) {
                m_masterPass = new byte[17];
                new SecureRandom().nextBytes(m_masterPass);
            }

            return true;
        }
        else {
            return true;
        }
    }

    @Override
    public String getIncludeFilePath(String sPath, boolean bAllowCrypto) throws FileNotFoundException {
        String name = LocalizationUtils.getLocaleFileName(this, sExecutionPath + LocalizationUtils.getCryptoFormatFile(sPath, bAllowCrypto), useTranslation());

        if (TextUtils.isEmpty(name)) {
            throw new NullPointerException("sPath == null");
        }

        File file = new File(name);
        if(!file.exists() || !file.isFile()) {
            throw new FileNotFoundException("File " + file.getAbsolutePath() + " not found");
        }

        return name;
    }

    @Override
    public boolean isMobileNetworkAvailable() {
        XOnePhoneServiceListener listener = XOnePhoneServiceListener.getInstance();
        if (listener == null) { return false; }

        ServiceState state = listener.getServiceState();
        if (state != null) {
            int serviceState = state.getState();
            if (serviceState == ServiceState.STATE_IN_SERVICE) {
                return true;
            }
        }

        return false;
    }

    private byte[] m_masterPass;

    private static final String TAG = "XoneAndroidFramework";

    // Hotswapping

    private HotswapServer hotswapServer;
    private HotswapServerTransport hotswapServerTransport;

    @Override
    public HotswapServer startHotswapServer() throws Exception {
        // If server has already been started, just return it.
        if (hotswapServer != null) return hotswapServer;

        final boolean bCanStartHotswapServer = Utils.isDebuggable(this);
        if (!bCanStartHotswapServer) return null;

        // Try to acquire server implementation.
        final Class<?> hotswapUtilsClass = WrapReflection.SafeGetClass("com.pelvera.android.hotswap.HotswapUtils");
        if (hotswapUtilsClass == null) {
            // Ok, no server present.
            DebugLog("Hotswap server is not present on this build.");
            return null;
        }

        // Try to acquire start method.
        final Method startMethod = WrapReflection.SafeGetMethod(hotswapUtilsClass, "startServer", new Class[] { IXoneAndroidApp.class, String.class });
        if (startMethod == null) {
            throw new NullPointerException("Cannot obtain startServer() method!");
        }

        // And start.
        hotswapServerTransport = (HotswapServerTransport) WrapReflection.UnsafeInvoke(null, startMethod, this, "websocket");
        if (hotswapServerTransport == null) {
            throw new NullPointerException("Error starting hotswap server in debug build, transport is null! Check stack trace for details");
        }

        hotswapServer = hotswapServerTransport.getImplementation();
        return hotswapServer;
    }

    @Override
    public HotswapServerTransport getHotswapServerTransport() {
        return hotswapServerTransport;
    }

    @Override
    public HotswapServer getHotswapServer() {
        return hotswapServer;
    }

    @Override
    public boolean isHotswappingCode() {
        // False whenever no server was started.
        return hotswapServer != null && hotswapServer.isHotswappingCode();
    }

    @Override
    public void setIsHotswappingCode(boolean newIsHotswapping) {
        if (hotswapServer == null) return;
        hotswapServer.setIsHotswappingCode(newIsHotswapping);
    }

    @Override
    public boolean isEmsCompatibilityMode() {
        return bEmsCompatibilityMode;
    }

    @Override
    public boolean isScaleFontsize() {
        return bScaleFontsize;
    }

    /**
     * Throws NullPointerException before onCreate has set the instance, for example from code that
     * runs in attachBaseContext.
     */
    public static xoneApp get() {
        if (instance == null) {
            throw new NullPointerException("Error. instance == null");
        }
        return instance;
    }

    @Deprecated
    public static xoneApp getApplication() {
        return get();
    }

    public static Context getContext() {
        return get();
    }

    public static Resources getAppResources() {
        return get().getResources();
    }

    // JobManager
    @Override
    public Job create(String tag) {
        if(tag.startsWith("maintenanceJob")) {
            return new MaintenanceJob();
        } else if (tag.startsWith("CloseFrameworkJob")) {
            return new CloseFrameworkJob(this);
        }

        return null;
    }

    // called everytime this application is sent to the foreground
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppForeground() {
        bIsInForeground = true;
    }

    // called everytime this application is sent to the background
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onAppBackground() {
        bIsInForeground = false;
    }

    @Override
    public boolean isInForeground() {
        return bIsInForeground;
    }
    @Override
    public boolean isInBackground() {
        return !bIsInForeground;
    }

    public boolean isWatchDevice()
    {
        return bIsWatchDevice;
    }

    /**
     * Throws before onCreate; returns null before initAllApp and after closeApplication.
     */
    public static IXoneApp getAppData() {
        return get().appData;
    }

    /**
     * Resets per-app defaults after paths are known; the inactivity limit becomes 3 minutes and
     * the files path is derived again from sStorePath. On API 29+ sStorePath has no trailing
     * slash, so sStorePath + "/files/" gives the same directory initAllApp set.
     */
    private void addDefaultSettings() {
        sAppVersion = "1.0";
        sFilesPath = sStorePath + "/files/";
        lstMenus = null;
        notifyIds = new Vector<>();
        setHasInactivity(false);
        nInactivityTime = 3;
        mainEntryHandler = null;
        bCompatibilityMode = false;
        setLastEditView(null);
        setExitApp(false);
    }

    /**
     * Builds a fresh appData on every call, replacing any earlier one without terminating it.
     * sAppName is still empty here, so the paths computed now use the bare "app_" directory until
     * setAppName, which throws when appData is null, recomputes them.
     */
    public void initAllApp() {
        sScreenOrientation = null;
        bAppIsLoad = false;

        sAppName = "";
        appData = new XoneApplication(this, getApplicationContext(), this);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {

            File baseDirectory = getFilesDir().getParentFile();
            File databaseDirectory = new File(baseDirectory , "app_" + sAppName);
            File databaseSubDirectory = new File(databaseDirectory, "files");

            sStorePath = databaseDirectory.getAbsolutePath();
            sFilesPath = databaseSubDirectory.getAbsolutePath() + "/";

        } else {
            if ("mounted".equals(Environment.getExternalStorageState())) {
                sExecutionPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/xone/" + sAppName;
                sStorePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/xone/app_" + sAppName;
            } else {
                sExecutionPath = "";
            }
        }

        // Initialize variables to defaults
        addDefaultSettings();
    }

    private void initSingletons() {
        // Order matters for callers: isMobileNetworkAvailable reads the phone listener singleton
        // touched first here.
        XOnePhoneServiceListener.getInstance();
        SmsSenderService.start(this, true, 0L);
        XOneTracking.getInstance(this).start();

        HoneywellScannerManager.getInstance(this);
    }

    private void initExternalDirectories() {
        // Only logs the directories; the paths actually used are chosen in initAllApp and
        // setAppName.
        File [] files = ContextCompat.getExternalFilesDirs(this, null);
        if (files == null || files.length <= 0) {
            Utils.DebugLog(TAG, "No external/shared/removable directories found.");
            return;
        }

        for (File directory : files) {
            if (directory == null) {
                continue;
            }

            Utils.DebugLog(TAG, "Found external/shared/removable directory: " + directory.getAbsolutePath());
        }
    }

    private void installGooglePlayServicesConscrypt() {
        try {
            // ProviderInstaller.installIfNeeded runs synchronously on the main thread during
            // onCreate.
            if (isGooglePlayServicesUpdatedOrRepairable()) {
                ProviderInstaller.installIfNeeded(this);
            }
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts success and four recoverable states (update required, sign-in required, timeout,
     * sign-in failed); every other result skips the provider install.
     */
    private boolean isGooglePlayServicesUpdatedOrRepairable() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable(this);

        switch (result) {
            case ConnectionResult.SUCCESS:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SIGN_IN_REQUIRED:
            case ConnectionResult.TIMEOUT:
            case ConnectionResult.SIGN_IN_FAILED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Holds a strong reference to the application, so the pending task keeps it reachable until
     * the task runs.
     */
    private static class InactivityTimerTask extends TimerTask {
        private final xoneApp app;

        public InactivityTimerTask(xoneApp app) {
            this.app = app;
        }

        /**
         * Runs on the timer's daemon thread. It closes the application and kills the process once
         * nInactivityTime minutes have passed since lastUserInteractionTime. Otherwise it schedules a fresh check
         * for the minutes that remain. Example: with a limit of 3 and a last interaction 1 minute
         * ago, the next check comes 2 minutes later. lastUserInteractionTime must already be set through
         * setLastUserInteractionTime; any exception ends in the catch, and no further check is
         * scheduled then.
         */
        @Override
        public void run() {
            try {
                Calendar deadline = new GregorianCalendar();
                deadline.setTime(app.lastUserInteractionTime.getTime());
                deadline.add(Calendar.MINUTE, app.nInactivityTime);

                Calendar now = Calendar.getInstance();

                // Reaching the deadline exactly also counts as expired.
                if (deadline.equals(now) || deadline.before(now)) {
                    // closeApplication with true kills the process, so nothing after it runs.
                    app.closeApplication("InactivityTimerTask.run()", true);
                    return;
                }

                final long diffInMillis = now.getTimeInMillis() - app.lastUserInteractionTime.getTimeInMillis();
                final int diffMinutes = (int) diffInMillis / 60000;

                // time left

                final int minutesLeft = app.nInactivityTime - diffMinutes;
                if (minutesLeft <= 0) {
                    app.closeApplication("InactivityTimerTask.run()", true);
                    return;
                }

                // Each run schedules at most one follow-up, but every public startTimer call adds
                // another independent chain; only closeApplication cancels them all.
                app.startTimer(minutesLeft);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Starts a check after the full nInactivityTime; with the default of 3 that is 3 * 60 * 1000 =
     * 180000 ms.
     */
    public void startTimer() {
        startTimer(nInactivityTime);
    }

    private void startTimer(int minutes) {
        if (timer == null) {
            // true makes it a daemon timer, so it never keeps the process alive on its own.
            timer = new Timer(true);
        }

        timer.schedule(new InactivityTimerTask(this), minutes * 60 * 1000);
    }

    private static void killProc() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * The setters are synchronized, while InactivityTimerTask reads both fields from the timer
     * thread without taking the lock.
     */
    public synchronized void setInactivity(int minutes) {
        nInactivityTime = minutes;
    }

    public synchronized void setLastUserInteractionTime(Calendar lastUserInteractionTime) {
        this.lastUserInteractionTime = lastUserInteractionTime;
    }

    /**
     * Reads the "frequency" attribute and, if it is empty, the "frecuency" attribute. Empty or
     * non-numeric text falls back to 300.
     */
    public static long getFrequencyCompat(IXmlNode maintenanceNode) {
        String sFrequency = XmlUtils.GetNodeAttr(maintenanceNode, "frequency", null);
        if (TextUtils.isEmpty(sFrequency)) {
            sFrequency = XmlUtils.GetNodeAttr(maintenanceNode, "frecuency", null);
        }
        if (TextUtils.isEmpty(sFrequency)) {
            return 300L;
        }
        return NumberUtils.SafeToLong(sFrequency, 300L);
    }

    /**
     * Returns null for a missing node or one without children. The period attribute sets the unit:
     * "X" (the default) means minutes, "S" seconds and "H" hours, while any other value keeps the
     * number as milliseconds. Frequency 5 with period X gives 5 * 60 * 1000 = 300000 ms; with no
     * frequency and no period it gives 300 * 60000 = 18000000 ms. collection must not be null.
     */
    public MaintenanceData getMaintenanceData(IXmlNode maintenance, IXoneCollection collection) {
        if (maintenance == null) return null;
        if (maintenance.getChildren() == null) return null;
        if (maintenance.getChildren().size() == 0) return null;

        final String sTimeUnit = XmlUtils.GetNodeAttr(maintenance, "period", "X");
        long time = getFrequencyCompat(maintenance);

        if ("X".equals(sTimeUnit)) {
            time = time * 60 * 1000;
        } else if ("S".equals(sTimeUnit)) {
            time = time * 1000;
        } else {
            if ("H".equals(sTimeUnit)) {
                time = time * 60 * 60 * 1000;
            }
        }

        // executealways defaults to true; show-errors, serialize and refresh default to false.
        boolean bExecuteAlways = StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(maintenance, "executealways", "true"), true);

        String sName = XmlUtils.GetNodeAttr(maintenance, "name");

        boolean bShowErrors = StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(maintenance, "show-errors", "false"), false);

        boolean bSerialize = StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(maintenance, "serialize", "false"), false);
        boolean bRefresh = StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(maintenance, "refresh", "false"), false);

        String collectionName = collection.getName();

        return new MaintenanceData(sName, collectionName, bExecuteAlways, bShowErrors, bSerialize, bRefresh, time);
    }

    /**
     * Recomputes all paths for the named app and pushes them into appData. sExecutionPath is
     * always internal: a files dir "/data/data/pkg/files" with name "Demo" gives
     * "/data/data/pkg/app_Demo/". From API 29 the store is internal too and the SD card path is
     * "". Before that, mounted external storage holds the store, and without it the store falls
     * back to sExecutionPath. An empty name throws NullPointerException.
     */
    public void setAppName(String sAppName) throws IOException {
        if (TextUtils.isEmpty(sAppName)) {
            throw new NullPointerException("sAppName == null");
        }

        this.sAppName = sAppName;

        sExecutionPath = getApplicationContext().getFilesDir().getParent() + "/app_" + this.sAppName + "/";
        String sSDCardPath = null;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {

            File baseDirectory = getFilesDir().getParentFile();
            File databaseDirectory = new File(baseDirectory , "app_" + sAppName);
            File databaseSubDirectory = new File(databaseDirectory, "files");

            sStorePath = databaseDirectory.getAbsolutePath();
            sFilesPath = databaseSubDirectory.getAbsolutePath() + "/";
            sSDCardPath = "";

        } else {
            if ("mounted".equals(Environment.getExternalStorageState())) {
                sSDCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                sStorePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/xone/" + "app_" + this.sAppName;

                sFilesPath = sStorePath + "/files/";

                File filesDir = new File(sFilesPath);
                // The directory is created only when write permission is granted; without it a
                // missing directory stays missing and no error is raised here. A failed mkdirs
                // throws IOException.
                if (!filesDir.exists() && PermissionManager.isPermissionGrantedFullCheck(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (!filesDir.mkdirs()) {
                        throw new IOException("Cannot create directory " + filesDir.getAbsolutePath());
                    }
                }
            } else {
                sStorePath = sExecutionPath;
                sFilesPath = sExecutionPath + "/files/";
            }
        }

        // Checked only after the fields are updated, so a null appData leaves the new paths set
        // while the runtime keeps its old ones.
        if (appData == null) {
            throw new NullPointerException("appData == null");
        }

        // Set environment read-only variables
        appData.setAppPath(sExecutionPath);
        appData.setApplicationName(sAppName);
        appData.setFilesPath(sFilesPath);
        appData.setSDCardPath(sSDCardPath);
    }

    public String getAbsoluteFilePath() {
        return sFilesPath;
    }

    public File getFilePath(String sFileName) {
        return new File(sExecutionPath, sFileName);
    }

    public void setAppisLoad(boolean value) {
        bAppIsLoad = value;
    }
    public boolean getAppisLoad() {
        return bAppIsLoad;
    }

    /**
     * Attaches the user property filters before appending; insertion order decides priority in
     * getMenusItem and which menu is the fallback.
     */
    public void setMenusItem(MenuParentItem value, ArrayList<Pair<String, String>> lstUserProps) {
        if (lstMenus == null) {
            lstMenus = new ArrayList<>();
        }

        value.setUserProps(lstUserProps);
        lstMenus.add(value);
    }

    /**
     * A single registered menu is returned without evaluating its filters. With several, the first
     * whose filters match the company object wins, and the first menu is the fallback when none
     * match.
     */
    public MenuParentItem getMenusItem(IXoneObject XCompany) throws Exception {
        if (lstMenus == null) {
            return null;
        }
        if (lstMenus.size() == 0) {
            return null;
        }
        if (lstMenus.size() == 1) {
            return lstMenus.get(0);
        }

        for (int i = 0; i < lstMenus.size(); i++) {
            MenuParentItem item = lstMenus.get(i);
            if (evalNodeUser(item, XCompany)) {
                return item;
            }
        }

        return lstMenus.get(0);
    }

    /**
     * A menu matches when every pair with a non-empty name and a non-empty value equals the
     * company's raw field. A pair with a name but an empty value matches anything yet still makes
     * the result possible. With [("ROLE","admin"),("ZONE","")], ROLE=admin matches and ROLE=user
     * does not; a list with no named pair never matches.
     */
    private static boolean evalNodeUser(MenuParentItem item, IXoneObject XCompany) throws Exception {
        if ((item != null) && (XCompany != null)) {
            ArrayList<Pair<String, String>> userProps = item.getUserProps();
            if (userProps == null) {
                return false;
            }
            if (userProps.size() == 0) {
                return false;
            }

            boolean possibleEval = false;

            for (int i = 0; i < userProps.size(); i++) {
                Pair<String, String> pair = userProps.get(i);

                String sPropName = pair.first;
                if (!TextUtils.isEmpty(sPropName)) {
                    String sPropValue = pair.second;
                    if (!TextUtils.isEmpty(sPropValue)) {
                        String sValue = XCompany.GetRawStringField(sPropName);
                        if (!TextUtils.equals(sPropValue, sValue)){
                            return false;
                        }
                    }

                    possibleEval = true;
                }
            }

            return possibleEval;
        }
        return false;
    }

    @Override
    public void setUseTranslation(boolean bTrans) {
        this.bUseTranslation = bTrans;
    }

    /**
     * Same prefix rules as getFormatPathFile but based on sFilesPath: "./a.txt" gives files path +
     * "a.txt" and "/x" is returned unchanged.
     */
    public String getFilesPath(String sPath) {
        StringBuilder formatPath = new StringBuilder(getAbsoluteFilePath());

        if (sPath == null) {
            return null;
        }

        if (sPath.startsWith("./")) {
            formatPath.append(sPath.substring(2));
        } else if (sPath.startsWith("/")) {
            return sPath;
        } else if (sPath.startsWith("../")) {
            formatPath.append(sPath.substring(3));
        } else {
            formatPath.append(sPath);
        }
        return formatPath.toString();
    }

    /**
     * True only for an existing regular file; directories and empty or null paths give false.
     */
    public static boolean fileExists(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        File file = new File(path);
        return file.exists() && file.isFile();
    }

    /**
     * A null object is ignored; an existing key is overwritten.
     */
    public void pushMsgBoxObject(IXoneObject objectToPush, Integer pId) {
        if (messageBoxObjects == null) {
            messageBoxObjects = new SparseArray<>();
        }

        if (objectToPush != null) {
            messageBoxObjects.put(pId, objectToPush);
        }
    }

    /**
     * Removes what it returns, so a second pop with the same id gives null.
     */
    public IXoneObject popMsgBoxObject(Integer pId) {
        if (messageBoxObjects == null) {
            return null;
        }

        IXoneObject result = messageBoxObjects.get(pId);
        if (result != null) {
            messageBoxObjects.delete(pId);
        }

        return result;
    }

    /**
     * A null activity removes the id's entry; an activity that is not an IXoneActivity is not
     * stored and leaves any existing entry in place.
     */
    public void addActivityToStack(Activity activity, Integer pid) {
        if (activity == null) {
            activityStack.remove(pid);
        }

        if (activity instanceof IXoneActivity) {
            activityStack.put(pid, new WeakReference<>((IXoneActivity)activity));
        }
    }

    public void removeActivityFromStack(Integer pId) {
        if (activityStack.indexOfKey(pId) >= 0) {
            activityStack.remove(pId);
        }
    }

    public void dropEditObject(Integer pId) {
        if (editObjects == null) {
            return;
        }
        editObjects.remove(pId);
    }

    public IXoneObject getEditObject(Integer pId) {
        if (editObjects == null) {
            return null;
        }
        return editObjects.get(pId);
    }

    public void setCompanyColor(String szColor) {
        sCompanyColor = szColor;
    }

    private String sDefaultForecolor = "#FF000000";

    public void setDefaultForecolor(String szColor) {
        sDefaultForecolor = szColor;
    }

    /**
     * Falls back to opaque black when the stored string cannot be parsed.
     */
    public int getDefaultForecolor() {
        try {
            return Color.parseColor(sDefaultForecolor);
        } catch (Exception e) {
            return 0xFF000000;
        }
    }

    public Vector<String> getNotifyIDs() {
        return notifyIds;
    }

    public void setHasInactivity(boolean bHas) {
        this.bHasInactivity = bHas;
    }
    public boolean getHasInactivity() {
        return this.bHasInactivity;
    }

    /**
     * Throws when no edit view is alive and does nothing while the app is exiting. A given object
     * is registered under its hashCode, and that id goes in the message; otherwise the template
     * name is sent. The receiving side can take the object back with popMsgBoxObject using the
     * same id.
     */
    public void showMessageBox(IXoneObject o, String sTemplateName, String sTitle, String sText) {
        IXoneActivity lastActivity = getLastEditView();
        if (lastActivity == null)
            throw new IllegalStateException("No activity found");

        if (isExitApp()) return;

        Message msg = lastActivity.getHandler().obtainMessage(Utils.SHOW_MESSAGEBOX);
        msg.what = Utils.SHOW_MESSAGEBOX;
        Bundle b = new Bundle();

        if (o != null) {
            pushMsgBoxObject(o, o.hashCode());
            b.putInt("objectId", o.hashCode());
        }
        else {
            b.putString("templatename", sTemplateName);
        }

        b.putString("title", sTitle);
        b.putString("message", sText);
        msg.setData(b);

        lastActivity.getHandler().sendMessage(msg);
    }

    public void setCompanyExtraColor(String szColor) {
        sCompanyExtraColor = szColor;
    }

    public void setMainEntryHandler(Handler handler) {
        mainEntryHandler = handler;
    }

    public Handler getMainEntryHandler() {
        return mainEntryHandler;
    }

    /**
     * "v1" and "v2" are compared case-insensitively; any other value throws
     * IllegalArgumentException and null throws NullPointerException. "v2" falls back to version 1
     * unless Google Play Services reports SUCCESS.
     */
    public void setGpsServiceVersion(final String gpsVersion) {
        if (gpsVersion.compareToIgnoreCase("v1") == 0) {
            gpsServiceVersion = GpsServiceVersion.VERSION_1;
        } else if (gpsVersion.compareToIgnoreCase("v2") == 0) {
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            int playServicesVersion = availability.isGooglePlayServicesAvailable(getContext());
            if (playServicesVersion == ConnectionResult.SUCCESS) {
                gpsServiceVersion = GpsServiceVersion.VERSION_2;
            }
            else {
                gpsServiceVersion = GpsServiceVersion.VERSION_1;
            }
        } else {
            throw new IllegalArgumentException("Unsupported GPS service version " + gpsVersion);
        }
    }

    /**
     * When nothing was configured it defaults to version 2 without the Play Services check that
     * setGpsServiceVersion does.
     */
    public GpsServiceVersion getGpsServiceVersion() {
        if (gpsServiceVersion == null) {
            gpsServiceVersion = GpsServiceVersion.VERSION_2;
        }

        return gpsServiceVersion;
    }

    /**
     * Runs the company's call scripts for a number. oncallstart runs at once, with ##NUMERO## set
     * to the number. For oncallend the calling thread sleeps one second before the call listener
     * is registered, so this should not be called on the main thread. Any failure is printed and
     * ignored.
     */
    public static void setupOnCallNodes(String pNumber) {
        IXoneObject oCompany = getCompany();
        if (oCompany == null) {
            return;
        }

        try {
            IXmlNode oncallstart = oCompany.GetNode("oncallstart");
            IXmlNode oncallend = oCompany.GetNode("oncallend");

            if (oncallstart != null) {
                oCompany.setVariables("##NUMERO##", pNumber);
                oCompany.ExecuteNode("oncallstart");
            }

            if (oncallend != null) {
                Thread.sleep(1000);
                ScriptPhoneCallListener.listen(pNumber);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static IXoneObject getCompany() {
        IXoneApp ax = getAppData();
        if (ax == null)
            return null;
        return ax.getCompany();
    }

    // Honeywell scanner
    private boolean bIsHoneywellScannerEnabled = false;

    public boolean isHoneywellScannerEnabled() {
        return this.bIsHoneywellScannerEnabled;
    }

    public void setIsHoneywellScannerEnabled(boolean bEnable) {
        this.bIsHoneywellScannerEnabled = bEnable;
    }

    /**
     * Returns false when the last edit view is missing or not a XoneBaseActivity; otherwise it
     * starts the scanner there and reports true.
     */
    public boolean startScanner(String szName, String szArgs) throws Exception {
        IXoneActivity currentView = getLastEditView();
        if (!(currentView instanceof XoneBaseActivity)) {
            DebugLog("xoneApp.startScanner(): No last edit view found");
            return false;
        }

        ((XoneBaseActivity)currentView).startScanner(szName, szArgs);
        return true;
    }

    public void startGps(NativeObject this_obj) {
        switch (getGpsServiceVersion()) {
            case VERSION_1:
                startGpsV1Service(this_obj);
                break;
            case VERSION_2:
                startGpsV2Service(this_obj);
                break;
            default:
                break;
        }
    }

    /**
     * Normalizes the sentinels: -1 becomes a 60000 ms interval and flag 0, and a null node name
     * becomes "". startService returns null when the service component cannot be found, which is
     * only logged. From API 26 a start while the app is in the background can throw
     * IllegalStateException, which reaches the caller.
     */
    public void startGpsV2Service(String callbackNodeName, long gpsTimeBetweenUpdates, int gpsFlag)
    {
        if (TextUtils.isEmpty(callbackNodeName)) callbackNodeName = "";
        if (gpsTimeBetweenUpdates == -1L) gpsTimeBetweenUpdates = 60000L;
        if (gpsFlag == -1) gpsFlag = 0;

        Intent gpsServiceIntent = new Intent();
        gpsServiceIntent.setClass(getApplicationContext(), XoneGPSServiceV2.class);
        gpsServiceIntent.putExtra("callback_nodename", callbackNodeName);
        gpsServiceIntent.putExtra("gps_interval", gpsTimeBetweenUpdates);
        gpsServiceIntent.putExtra("gps_flag", gpsFlag);
        if (startService(gpsServiceIntent) == null) {
            Utils.DebugLog(TAG, "Cannot start gps v2 service");
        }
    }

    public boolean stopGpsV2Service() {
        Intent gpsServiceIntent = new Intent();
        gpsServiceIntent.setClass(getApplicationContext(), XoneGPSServiceV2.class);
        return stopService(gpsServiceIntent);
    }

    /**
     * A service that is not yet running is started with timeBetweenUpdates (default 0) and
     * minimumMetersDistanceRange (default 3). If it is already running, a new CGSGPSDownloadThread
     * to localhost on port 4242 is started each call instead.
     */
    public void startGpsV1Service(NativeObject this_obj){
        if (isServiceNotRunning(XoneGPSService.class)) {
            Intent gpsServiceIntent = new Intent();
            gpsServiceIntent.setClass(getApplicationContext(), XoneGPSService.class);

            int timeBetweenUpdates = RhinoUtils.SafeGetInt(this_obj, "timeBetweenUpdates", 0);
            int metersDistanceRange = RhinoUtils.SafeGetInt(this_obj, "minimumMetersDistanceRange", 3);

            gpsServiceIntent.putExtra("time_between_updates", timeBetweenUpdates);
            gpsServiceIntent.putExtra("meters_distance_range", metersDistanceRange);
            startService(gpsServiceIntent);
        }
        else {
            CGSGPSDownloadThread gpsThread = new CGSGPSDownloadThread(getApplicationContext(), "localhost", 4242);
            gpsThread.start();
        }
    }

    public void startGpsV1Service() {
        if (isServiceNotRunning(XoneGPSService.class)) {
            Intent gpsServiceIntent = new Intent();
            gpsServiceIntent.setClass(getApplicationContext(), XoneGPSService.class);
            startService(gpsServiceIntent);
        } else {
            CGSGPSDownloadThread gpsThread = new CGSGPSDownloadThread(getApplicationContext(), "localhost", 4242);
            gpsThread.start();
        }
    }

    public boolean stopGpsV1Service() {
        Intent gpsServiceIntent = new Intent();
        gpsServiceIntent.setClass(getApplicationContext(), XoneGPSService.class);
        return stopService(gpsServiceIntent);
    }

    /**
     * Matches both package and class name among running services. getRunningServices is a platform
     * call that from API 26 only reports the caller's own services, which is all this check needs.
     */
    public boolean isServiceNotRunning(Class<?> service)
    {
        String name = service.getName();
        ActivityManager am = getActivityManager();
        List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(Integer.MAX_VALUE);
        for (int i = 0; i < runningServices.size(); i++) {
            if (getPackageName().equals(runningServices.get(i).service.getPackageName()) && (name.equals(runningServices.get(i).service.getClassName() ) ) )  {
                return false;
            }
        }

        return true;
    }

    public void setAppTheme(String szTheme) {

        // Null and empty input both store "", so getAppTheme never returns null after this setter
        // runs.
        if (TextUtils.isEmpty(szTheme)) {
            sAppTheme = "";
            return;
        }

        sAppTheme = szTheme;
    }

    public void setMainEntry(mainEntry mainEntryOwner) {
        if (mainEntryOwner == null) {
            weakReferenceMainEntry = null;
        } else {
            weakReferenceMainEntry = new WeakReference<>(mainEntryOwner);
        }
    }

    public void setCurrentActivity(Activity activity) {
        if (activity == null) {
            weakReferenceCurrentActivity = null;
        } else {
            weakReferenceCurrentActivity = new WeakReference<>(activity);
        }
    }

    public void setLastEditView(IXoneActivity lastActivity) {
        if (lastActivity == null) {
            weakReferenceLastEditView = null;
        } else {
            weakReferenceLastEditView = new WeakReference<>(lastActivity);
        }
    }

    public void setCompatibilityMode(boolean bMode) {
        bCompatibilityMode = bMode;
    }

    private boolean bDeleteCacheOnExit;

    public void setDeletecacheonexit(boolean value) {
        this.bDeleteCacheOnExit = value;
    }

    public boolean isDeletecacheonexit() {
        return this.bDeleteCacheOnExit;
    }

    public void setMessageBoxCreated(boolean value) {
        this.bMessageBoxCreated = value;
    }
    public boolean isMessageBoxNotCreated() {
        return !this.bMessageBoxCreated;
    }

    public String getScreenOrientation() {
        return sScreenOrientation;
    }

    public void setScreenOrientation(String s) {
        sScreenOrientation = s;
    }

    public void setAutologon(boolean value) {
        this.bAutoLogon = value;
    }
    public boolean isAutologon() {
        return this.bAutoLogon;
    }
    public void setAppVersion(String szVersion) {
        this.sAppVersion = szVersion;
    }
    public String getAppVersion() {
        return this.sAppVersion;
    }

    /**
     * An empty value means "manual". Matching is exact and case-sensitive, so "Auto" throws
     * IllegalArgumentException; the default branch being listed first does not change switch
     * matching.
     */
    public void setRefreshMode(String value)
    {
        if (TextUtils.isEmpty(value)) value = "manual";
        switch (value)
        {
            default:
                throw new IllegalArgumentException("Invalid refresh mode attribute value " + value);
            case "manual":
                this.refreshMode = RefreshMode.Manual;
                break;
            case "auto":
                this.refreshMode = RefreshMode.Auto;
                break;
            case "full-auto":
                this.refreshMode = RefreshMode.FullAuto;
                break;
        }
    }

    public RefreshMode getRefreshMode()
    {
        return refreshMode;
    }

    public void setBaseResolution(int baseWidth, int baseHeight) {
        this.nBaseWidth = baseWidth;
        this.nBaseHeight = baseHeight;
    }

    public String getLoadImgBK() {
        return this.sLoadImageBackground;
    }

    public void setLoadImgBK(String szValue) {
        this.sLoadImageBackground = szValue;
    }

    public boolean getLoadWait() {
        return this.bLoadWait;
    }

    public void setLoadWait(boolean value) {
        this.bLoadWait = value;
    }

    public String getEntryPointMode() {
        return this.sEntryPointMode;
    }

    public void setEntryPointMode(String value){
        this.sEntryPointMode = value;
    }

    /**
     * Builds the trusted set from this APK's own certificates: each X509 certificate's full
     * encoding is hashed with SHA-1 and hex-formatted by the plugin loader helper. A package
     * without signatures and any lookup or certificate failure raise SignatureException.
     */
    private HashSet<String> getOwnSignatureHashes() {
        try {
            String packageName = getPackageName();

            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] sigs = packageInfo.signatures;
            if (sigs == null || sigs.length <= 0) {
                throw new SignatureException("Error, no signatures found on framework APK");
            }

            HashSet<String> signatureSet = new HashSet<>(sigs.length);

            for (Signature sig : sigs) {
                byte[] certificateBytes = sig.toByteArray();

                CertificateFactory certFactory = CertificateFactory.getInstance("X509");
                ByteArrayInputStream stream = new ByteArrayInputStream(certificateBytes);
                X509Certificate cert = null;

                try {
                    cert = (X509Certificate) certFactory.generateCertificate(stream);

                    String pubKeySignature = XOnePluginLoader.toHexFormattedString(
                            MessageDigest.getInstance("SHA1").digest(cert.getEncoded())
                            );
                    signatureSet.add(pubKeySignature);
                } finally {
                    Utils.closeSafely(stream);
                }
            }

            return signatureSet;
        } catch (PackageManager.NameNotFoundException e) {
            // this exception shouldn't be possible if the caller of this is the framework
            throw new SignatureException("Error, cannot get framework APK signatures", e);
        } catch (CertificateException e) {
            throw new SignatureException("Error, cannot get framework APK signatures", e);
        } catch (NoSuchAlgorithmException e) {
            throw new SignatureException("Error, cannot get framework APK signatures", e);
        }
    }

    /**
     * Returns null when the class is not in this APK or lacks a (Context, IXoneApp) constructor;
     * otherwise it creates an instance bound to this app and the current appData.
     */
    private IRuntimeObject loadEmbeddedPlugin(String szRuntimeClass) {
        if (TextUtils.isEmpty(szRuntimeClass)) return null;

        final Class<?> runtimeClass = WrapReflection.SafeGetClass(szRuntimeClass);
        if (runtimeClass == null) return null;

        final Constructor constructor = WrapReflection.SafeGetConstructor(runtimeClass,
                Context.class,
                IXoneApp.class);
        if (constructor == null) return null;

        return WrapReflection.SafeNewInstance(constructor,
                this,
                appData());
    }

    /**
     * Loaders cached per "package,class" key for the life of the process; closeApplication does
     * not clear them.
     */
    private HashMap<String, XOnePluginLoader> loadedPlugins = new HashMap<String, XOnePluginLoader>();

    public IRuntimeObject loadPlugin(String packageName, String runtimeClassName) {
        return loadPlugin(packageName, runtimeClassName, getTrustedSignatureHashes());
    }

    /**
     * Built fresh on every call: this APK's own certificate hashes plus three fixed hashes.
     */
    private HashSet<String> getTrustedSignatureHashes() {
        HashSet<String> signatureSet = getOwnSignatureHashes();

        // Additional trusted signing certificates
        signatureSet.add("60:98:35:E9:80:AB:E2:99:E8:10:25:B7:03:1C:00:32:24:26:2F:8B");
        signatureSet.add("26:2A:E8:AA:52:11:8E:F9:D5:41:E8:BB:C5:FF:19:35:F6:E2:05:B8");
        signatureSet.add("A4:FE:AA:71:21:ED:72:19:D2:9D:08:57:B2:25:AA:26:96:DC:05:AB");

        return signatureSet;
    }

    public void checkPluginSignatures(Signature[] sigs) {
        XOnePluginLoader.doApkSecuritySignatureCheck(sigs, getTrustedSignatureHashes());
    }

    /**
     * A failed first load returns null and is not cached, so the next call tries again. A cached
     * loader is updated with the current signature set before each use. SignatureException is
     * rethrown; every other exception is logged with the package name and gives null.
     */
    public IRuntimeObject loadPlugin(String packageName, String runtimeClassName,
                                     final HashSet<String> legitSignatures) {
        try {
            // The cache key has the same "package,class" form that CreateObject accepts for
            // explicit specs.
            final String EXTERNAL_OBJ = packageName + "," + runtimeClassName;

            XOnePluginLoader plugin = loadedPlugins.get(EXTERNAL_OBJ);

            if (plugin == null) {
                plugin = new XOnePluginLoader(this, packageName, runtimeClassName, legitSignatures);

                if (!plugin.isLoaded()) {
                    return null;
                }

                loadedPlugins.put(EXTERNAL_OBJ, plugin);
            } else {
                plugin.update(legitSignatures);
            }

            return plugin.getNewObject(
                    this,
                    appData()
            );
        } catch(SignatureException e) {
            throw e;
        } catch(Exception e) {
            DebugLog(String.format(getString(R.string.error_loading_plugin), packageName));
            e.printStackTrace();
        }

        return null;
    }

    public IReflectedActivity loadPluginActivity(String moduleid, String activitypath) {
        try {
            // The plugin's signatures are checked before any of its code is loaded. When the
            // package is not installed, the class is looked up in this APK instead; any other
            // failure returns null.
            PackageInfo pi = getPackageManager().getPackageInfo(moduleid, PackageManager.GET_SIGNATURES);
            checkPluginSignatures(pi.signatures);

            String srcfile = pi.applicationInfo.sourceDir;
            String dexfile = pi.applicationInfo.nativeLibraryDir;
            ClassLoader loadingContext = getClassLoader();

            // The plugin APK is loaded with this application's class loader as parent, so the
            // interfaces it implements resolve to the same classes as here and the cast below
            // works. The native libraries are taken from the plugin's native library directory.
            PathClassLoader classLoader = new PathClassLoader(
                    srcfile,
                    dexfile,
                    loadingContext);

            Class<?> c = classLoader.loadClass(activitypath);
            return (IReflectedActivity)c.getConstructor().newInstance();
        } catch (PackageManager.NameNotFoundException e) {
            return searchActivityClassInPackage(activitypath);
        }catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same flow as loadPluginActivity for a service: check the signatures, load with a child class
     * loader, and fall back to this APK when the package is missing.
     */
    public IReflectedService loadPluginService(String moduleid, String servicepath) {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(moduleid, PackageManager.GET_SIGNATURES);
            checkPluginSignatures(pi.signatures);

            String srcfile = pi.applicationInfo.sourceDir;
            String dexfile = pi.applicationInfo.nativeLibraryDir;
            ClassLoader loadingContext = getClassLoader();

            PathClassLoader classLoader = new PathClassLoader(
                    srcfile,
                    dexfile,
                    loadingContext);

            Class<?> c = classLoader.loadClass(servicepath);
            return (IReflectedService)c.getConstructor().newInstance();
        } catch (PackageManager.NameNotFoundException e) {
            return searchServiceClassInPackage(servicepath);
        }catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The three search helpers create the class by name from this APK; a class of the wrong type
     * makes the cast throw ClassCastException.
     */
    public static IReflectedActivity searchActivityClassInPackage(String activitypath) {
        return  (IReflectedActivity) WrapReflection.SafeNewInstance(activitypath);
    }
    public static IReflectedService searchServiceClassInPackage(String servicepath) {
        return  (IReflectedService) WrapReflection.SafeNewInstance(servicepath);
    }
    public static IReflectedIntentService searchIntentServiceClassInPackage(String servicepath) {
        return  (IReflectedIntentService) WrapReflection.SafeNewInstance(servicepath);
    }

    /**
     * Same flow as loadPluginService, with log messages for the fallback and for failures.
     */
    public IReflectedIntentService loadPluginIntentService(String moduleid, String servicepath) {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(moduleid, PackageManager.GET_SIGNATURES);
            checkPluginSignatures(pi.signatures);

            String srcfile = pi.applicationInfo.sourceDir;
            String dexfile = pi.applicationInfo.nativeLibraryDir;
            ClassLoader loadingContext = getClassLoader();

            PathClassLoader classLoader = new PathClassLoader(
                    srcfile,
                    dexfile,
                    loadingContext);

            Class<?> c = classLoader.loadClass(servicepath);
            return (IReflectedIntentService) c.getConstructor().newInstance();
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog("El modulo " + moduleid + " no esta instalado como paquete externo. Buscando en el paquete del framework.");
            return searchIntentServiceClassInPackage(servicepath);
        } catch (Exception e) {
            DebugLog("Fallo al invocar el modulo " + moduleid);
            e.printStackTrace();
            return null;
        }
    }

    private boolean bExitApp;
    public boolean isExitApp() {
        return this.bExitApp;
    }

    @Override
    public InputStream LoadFileThrowsFileNotFoundException(Context ctx, String sPath) throws FileNotFoundException {
        try {
            return new FileInputStream(LocalizationUtils.getLocaleFileName(ctx, sExecutionPath + sPath, useTranslation()));
        } catch (FileNotFoundException fileException) {
            throw fileException;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // In these APKs, the application ID ends with .SEC_APP
    public static boolean isBlackberryBesWrappedAPK() {
        // Uses get(), so it only works after onCreate has assigned the instance, which onCreate
        // does before calling it.
        xoneApp context = xoneApp.get();
        return context.getPackageName().endsWith(".SEC_APP");
    }

    /**
     * Adds leak detection for SQLite, closeable and registration objects on top of the existing VM
     * policy (from API 11), with logging as the only penalty. onCreate calls it for every build
     * type.
     */
    public static void enableDebugPolicies() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
            return;
        }

        StrictMode.VmPolicy currentPolicy = StrictMode.getVmPolicy();
        StrictMode.VmPolicy.Builder builder;

        if (currentPolicy == null || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            builder = new StrictMode.VmPolicy.Builder();
        } else {
            builder = new StrictMode.VmPolicy.Builder(currentPolicy);
        }

        builder.detectLeakedSqlLiteObjects();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            builder.detectLeakedClosableObjects();
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            builder.detectLeakedRegistrationObjects();
        }

        builder.penaltyLog();

        StrictMode.setVmPolicy(builder.build());
    }

    /**
     * Unlike enableDebugPolicies, it replaces both the VM and the thread policy with detect-all
     * rules, and the only penalty is logging.
     */
    public static void enableDebugPoliciesDetectAll() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
            return;
        }

        StrictMode.VmPolicy.Builder vmBuilder = new StrictMode.VmPolicy.Builder();
        vmBuilder.detectAll();
        vmBuilder.penaltyLog();
        StrictMode.setVmPolicy(vmBuilder.build());

        StrictMode.ThreadPolicy.Builder threadBuilder = new StrictMode.ThreadPolicy.Builder();
        threadBuilder.detectAll();
        threadBuilder.penaltyLog();
        StrictMode.setThreadPolicy(threadBuilder.build());
    }

    public boolean isXOneLiveEmbedded() {
        return clsCheckServiceStatus != null;
    }

    /**
     * True when the service class is embedded in this APK or any installed app carries the
     * matching metadata.
     */
    public boolean isXOneLivePresent() {
        if (isXOneLiveEmbedded()) {
            return true;
        }

        return getOnlyXOneLiveApps().size() > 0;
    }

    /**
     * Only records whether the class exists; a missing class is logged and leaves
     * clsCheckServiceStatus null.
     */
    private void initXOneLiveLibrary() {
        try {
            final String CLS_NAME = "com.pelvera.live.services.CheckServiceStatus";
            clsCheckServiceStatus = Class.forName(CLS_NAME);
        } catch (ClassNotFoundException e) {
            DebugLog("XOneLiveServices is not embedded on XOneAndroidFramework. Skipping initialization.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An embedded service class is launched directly. Otherwise the same activity name is launched
     * in every matching installed app, and SecurityException skips to the next one. It returns
     * true once at least one candidate exists, even when every launch was refused; a
     * reasonMessageResId of 0 or less sends an empty reason.
     */
    public boolean startXOneLive(final int reasonMessageResId) {
        try
        {
            if (isXOneLiveEmbedded()) {
                Intent intentActivity = new Intent(getContext(), clsCheckServiceStatus);
                intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentActivity.putExtra("reason", (reasonMessageResId > 0 ? getString(reasonMessageResId) : ""));
                intentActivity.putExtra("launch_setup", true);
                getContext().startActivity(intentActivity);
                return true;
            }

            ArrayList<ApplicationInfo> xoneLiveApps = getOnlyXOneLiveApps();
            if (xoneLiveApps == null) { return false; }
            if (xoneLiveApps.size() <= 0) {
                return false;
            }

            for (ApplicationInfo hit: xoneLiveApps)
            {
                Intent intentActivity = new Intent();
                final String ACTIVITY_NAME="com.pelvera.live.services.CheckServiceStatus";

                intentActivity.setClassName(hit.packageName, ACTIVITY_NAME);
                intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentActivity.putExtra("reason", (reasonMessageResId > 0 ? getString(reasonMessageResId) : ""));
                intentActivity.putExtra("launch_setup", true);

                try {
                    getContext().startActivity(intentActivity);
                } catch (SecurityException e) {
                    // Ignore and try the next app
                    continue;
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Keeps apps whose metadata has isXOneLive true and isXOneFramework not true. From API 30
     * package visibility rules can hide installed apps from getInstalledApplications.
     */
    public static ArrayList<ApplicationInfo> getOnlyXOneLiveApps() {
        ArrayList<ApplicationInfo> retApps = new ArrayList<ApplicationInfo>();

        PackageManager packageManager = get().getPackageManager();
        List<ApplicationInfo> allApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        if (allApps == null) { return retApps; }

        for (ApplicationInfo hit: allApps)
        {
            Bundle metadata = hit.metaData;
            if (metadata == null) { continue; }

            boolean bIsXOneLive = BundleUtils.SafeGetBoolean(metadata,"isXOneLive", false);
            boolean bIsCgsFramework = BundleUtils.SafeGetBoolean(metadata,"isXOneFramework", false);
            if (bIsXOneLive && !bIsCgsFramework)
            {
                retApps.add(hit);
            }
        }

        return retApps;
    }

    /**
     * Defaults to true; runDebuggerIfNeeded also requires a debuggable build.
     */
    private boolean bDebugSocket = true;

    public boolean getDebugSocket()
    {
        return this.bDebugSocket;
    }

    public void setDebugSocket(boolean value)
    {
        this.bDebugSocket = value;
    }

    public static void closeAllActivities() {
        closeAllActivities(false, false);
    }

    /**
     * Sends a local broadcast; only activities that registered a receiver for this action react,
     * and delivery happens later on the main looper, not before this method returns.
     */
    public static void closeAllActivities(boolean bExcludeEntryPoint, boolean bExcludeMainEntry) {
        Context application = getContext();
        Intent i = new Intent("com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION");
        i.putExtra("bExcludeEntryPoint", bExcludeEntryPoint);
        i.putExtra("bExcludeMainEntry", bExcludeMainEntry);
        LocalBroadcastManager.getInstance(application).sendBroadcast(i);
    }

    /**
     * Returns the second comma-separated part, or the whole string without a comma: "a,b,c" gives
     * "b" and "user" gives "user". Trailing empty parts are dropped by split, so "a," also comes
     * back whole.
     */
    private String getSplitParameter(final String parameter) {
        if (parameter == null) { return null; }

        final String[] parameterSplits = parameter.split(",");
        return parameterSplits.length == 1 ? parameter : parameterSplits[1];
    }


    /**
     * Requires a live main entry and appData and returns silently without them or when the current
     * visual conditions name no login collection with properties. LogonUser returning null leads
     * to the failure path; otherwise the login-ok path runs. Any exception is shown to the user
     * through the main entry.
     */
    public void doCustomLogin(final String sLoginValues, final String sOutprops,
                              int nResultCode) {
        mainEntry safeMainEntry = this.getMainEntry();

        if (safeMainEntry == null) { return; }

        try {
            // Login using main application data

            IXoneApp xoneAppData = getAppData();
            if (xoneAppData == null) { return; }

            String sLoginCollection = xoneAppData.getLoginCollectionName(xoneAppData.GetCurrentVisualConditions());
            IXmlNode oLoginNode = null;
            IXoneCollection oLoginCollection = null;

            if (!TextUtils.isEmpty(sLoginCollection)) {
                oLoginCollection = xoneAppData.GetCollection(sLoginCollection);
                oLoginNode = oLoginCollection.getProperties();
            }

            if (oLoginNode == null) { return; }

            String szErrorMessage = getString(R.string.usererror);

            if (xoneAppData.LogonUser(sLoginValues, sOutprops, szErrorMessage) == null) {
                doUserNotFound(safeMainEntry, oLoginCollection, nResultCode, szErrorMessage);
            } else {
                doLoginOk(safeMainEntry, oLoginCollection, nResultCode, sLoginValues);
            }
        } catch (Exception e) {
            safeMainEntry.showCustomUserError(e);
        }
    }

    /**
     * Does nothing for an empty login collection or when no object is at index nResultCode. The
     * app's error description, or the default message, is stored as ##LOGIN_ERRORDESCRIPTION##
     * before LoginFailAsyncTask runs on the serial executor. Failures go to the main entry's
     * handler as an error message.
     */
    private void doUserNotFound(mainEntry safeMainEntry, IXoneCollection xcLogin,
                                final int nResultCode, final String szErrorMessage) {
        if (xcLogin.getCount() <= 0) return;

        IXoneObject objLogin = xcLogin.get(nResultCode);
        if (objLogin == null) { return; }

        try {

            safeMainEntry.setIsInLoginProccess(true);

            IXoneError operationResult = objLogin.getOwnerApp().getError();
            if ((operationResult != null) && !TextUtils.isEmpty(operationResult.getDescription())) {
                objLogin.putVariables("##LOGIN_ERRORDESCRIPTION##", operationResult.getDescription());
            } else {
                objLogin.putVariables("##LOGIN_ERRORDESCRIPTION##", szErrorMessage);
            }

            LoginFailAsyncTask loginFailTask = new LoginFailAsyncTask(safeMainEntry, xcLogin, nResultCode, szErrorMessage);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                loginFailTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            else {
                loginFailTask.execute();
            }

        } catch (Exception iox) {
            ErrorsJobs.ErrorMessage(safeMainEntry.getHandler(), "Error", iox, appData);
        }
    }

    /**
     * Remembers the user part of the validated values under "<app name>##user". Without a login-ok
     * node the login finishes at once, as in launchEntryPoint; otherwise LoginOkAsyncTask runs on
     * the serial executor.
     */
    private void doLoginOk(mainEntry safeMainEntry, IXoneCollection xcLogin,
                           final int nResultCode, final String szValidatedParams) throws Exception {
        if (!TextUtils.isEmpty(szValidatedParams)) {
            String userValue = getSplitParameter(szValidatedParams);
            Utils.setLastAppExecutedField(this, userValue, getAppName() + "##user");
        }

        IXmlNode oLoginNode = xcLogin.getProperties();
        IXmlNode oLoginSuccess = oLoginNode.SelectSingleNode("login-ok");

        if (oLoginSuccess == null) {
            get().bLoginFinished = true;
            if (safeMainEntry.doInitMainMenu()) {
                safeMainEntry.doShowEntryPoint();
            }
            else {
                safeMainEntry.doShowAppWizard();
            }

            return;
        }

        LoginOkAsyncTask loginOkTask = new LoginOkAsyncTask(safeMainEntry, xcLogin, nResultCode);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            loginOkTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            loginOkTask.execute();
        }
    }

    private LoadAppAsyncTask loadAppAsyncTask = null;

    /**
     * showMessageBox reads it to reach the loading activity while the app is still loading.
     */
    public LoadAppAsyncTask getLoadAppAsyncTask() {
        return this.loadAppAsyncTask;
    }

    public void setLoadAppAsyncTask(LoadAppAsyncTask value) {
        this.loadAppAsyncTask = value;
    }

    /**
     * Both flags are public and are reset by closeApplication; bLoginFinished is set by
     * launchEntryPoint and doLoginOk.
     */
    public boolean bLoadAppFinished = false; // indicates if the main entry point has finished loading
    public boolean bLoginFinished = false;

    private static void DebugLog(CharSequence msg) {
        Utils.DebugLog(TAG, msg);
    }

    /**
     * Throws NullPointerException instead of returning null when the service is missing or of an
     * unexpected type.
     */
    public static ActivityManager getActivityManager() {
        Object amMaybe = get().getSystemService(Context.ACTIVITY_SERVICE);
        if (amMaybe == null) {
            throw new NullPointerException("Cannot obtain ActivityManager service instance");
        }

        if (!(amMaybe instanceof ActivityManager)) {
            throw new NullPointerException("Returned service is not an instance of ActivityManager");
        }

        return (ActivityManager)amMaybe;
    }

    /**
     * Same contract as getActivityManager for the notification service.
     */
    public static NotificationManager getNotificationManager() {
        Object nmMaybe = get().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nmMaybe == null) {
            throw new NullPointerException("Cannot obtain NotificationManager service instance");
        }

        if (!(nmMaybe instanceof NotificationManager)) {
            throw new NullPointerException("Returned service is not an instance of NotificationManager");
        }

        return (NotificationManager) nmMaybe;
    }

    public void runDebuggerIfNeeded() {
        // The debugger starts only in debuggable builds with the debug socket enabled.
        boolean bCanRunDebugger = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (bCanRunDebugger && getDebugSocket()) {
            Utils.DebugLog(TAG, "Starting debugguer");
            IXoneApp axApp = appData();

            // A debug request made before initAllApp or after closeApplication is only logged.
            if (axApp == null) {
                Utils.DebugLog(TAG, "Error while starting debugger, appData is null");
                return;
            }

            axApp.StartDebugging();
        } else {
            Utils.DebugLog(TAG, "Debugguing is disabled");
        }
    }

    @Override
    public <T extends Drawable> T loadExternalFixedDrawableFile(Context context, String szPath, boolean bilinear, int resid, int width, int height) {
        return null;
    }
}
