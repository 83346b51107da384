/*
 * Static helpers for a service that manages a separate framework app and the sub-apps kept in that
 * app's data folder. The helpers find the framework's package, data directory and launch intent.
 * They read settings from INI files, string resources and managed app restrictions, and use those
 * settings to pick a SOAP, WebSocket or REST transport. Database uploads zip a SQLite file, plus
 * its -shm and -wal siblings when both exist, post it as multipart form data to the log server and
 * then delete the zip. Other helpers install an APK through a PackageInstaller session, create
 * notification channels, order TLS cipher suites and send local setup-status broadcasts; the only
 * shared state is in those files, in the SHARED_NAME preferences and in the restrictions Bundle.
 */
package com.pelvera.live.tools;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.StringRes;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelvera.android.utils.Utils;
import com.pelvera.live.data.MultipleCheckLicInfo;
import com.pelvera.live.interfaces.LiveTransport;
import com.pelvera.live.receivers.SilentAppInstallerReceiver;
import com.pelvera.live.services.LiveUpdateService;
import com.pelvera.live.services.R;
import com.pelvera.live.transports.LiveSoapTransport;
import com.pelvera.live.transports.RestJsonTransport;
import com.pelvera.live.transports.WebSocketTransport;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLEngine;

import org.json.JSONArray;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import xone.utils.ByteArrayBuffer;
import xone.utils.IniFileHandler;
import xone.utils.IntentUtils;
import xone.utils.JsonUtils;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Holds no instance state: every member is static and works only from the Context, file or value
 * passed in, so calls can be made in any order from any component of the app.
 */
@SuppressWarnings("SameParameterValue")
public class LiveUtils {

    /**
     * Name of the private SharedPreferences file that addAppValueToPreference,
     * deleteAppValueToPreference and getAppValueFromPreference all open, so they share a single
     * key space.
     */
    public static final String SHARED_NAME = "com.pelvera.liveupdate.shared";

    public static final String SHARED_PROVISIONING = "provisioning";

    public static final String TAG_XONELIVESERVICES = "XoneLiveServices";

    /**
     * INI file inside the app's own files directory; getUpdateInterval and getUpdateIntervalType
     * read the UpdateFrequency and UpdateFrequencyIntervalType fields from it.
     */
    public static final String CONFIG_FILE        = "data.ini";
    public static final String LICENSE_FIELD_NAME = "License";

    public static final String CONNSTRING_FIELD_NAME      = "ConnString";
    public static final String DATABASE_FIELD_NAME        = "Database";
    public static final String UPDATEFREQUENCY_NAME            = "UpdateFrequency";
    public static final String UPDATEFREQUENCYINTERVALTYPE_NAME = "UpdateFrequencyIntervalType";

    public static final String REMOTESERVER_FIELD_NAME = "RemoteURL";
    public static final String REMOTEPATH_FIELD_NAME   = "RemotePATH";

    public static final String EMPTY_STRING = "";

    public static final long UPDATE_INTERVAL_DEFAULT = 7200000L;

    public static final String ACTION_SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING = "com.pelvera.live.SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING";

    public static final String REPLICA_SERVICE = "com.pelvera.replicator.ReplicatorIntentService";

    /**
     * Keys looked up in the managed app restrictions Bundle. Each getter further down pairs one
     * key with a resource default, and the Bundle value wins only when the key is present (string
     * keys also fall back when the value is empty).
     */
    public static final String EXTRA_IDSURL			    = "IDS_url";
    public static final String EXTRA_IDSTOKENENDPOINT	= "IDS_tokenendpoint";
    public static final String EXTRA_IDSCLIENTID	    = "IDS_client_id";
    public static final String EXTRA_IDSSCOPE		    = "IDS_scope";
    public static final String EXTRA_IDSGRANTTYPE	    = "IDS_grant_type";
    public static final String EXTRA_IDSCLIENTSC	    = "IDS_client_sc";
    public static final String EXTRA_REMOTE_MAPPED	    = "remotemapped";
    public static final String EXTRA_REMOTE_BROKER	    = "remotebroker";
    public static final String EXTRA_USE_REST		    = "userest";
    public static final String EXTRA_TKEY			    = "tkey";
    public static final String EXTRA_REMOTE_ENDPOINT    = "remoteendpoint";
    public static final String EXTRA_REMOTE_DATABASE    = "remotedatabase";
    public static final String EXTRA_REMOTE_PACKAGE_REPOSITORY = "remotepackagerep";
    public static final String EXTRA_REMOTE_DEST	    = "remotedest";
    public static final String EXTRA_REMOTE_LOG_SERVER  = "logserver";
    public static final String EXTRA_REMOTE_AUTOREGISTER_URL  = "remoteautoregisterurl";
    public static final String EXTRA_SLOT               = "slot";

    /**
     * Channel ids that addNotificationChannels registers on Android O and later; the two channels
     * differ in importance and in whether a sound plays.
     */
    public static final String NOTIFICATION_CHANNEL_LIVE_HIGH_PRIORITY = "XOneLiveHighPriority";
    public static final String NOTIFICATION_CHANNEL_LIVE_LOW_PRIORITY  = "XOneLiveLowPriority";

    public static final String EXTRA_ALLOW_UNSAFE_CERTIFICATES = "allowunsafecertificates";
    public static final String EXTRA_REPORT_WEBVIEW_ERRORS = "reportwebviewerrors";

    public static final String IDS_DISCOVERY_METHOD = ".well-known/openid-configuration";

    public static String getHostWithScheme(URI uri) {
        if (uri == null) {
            return EMPTY_STRING;
        }

        StringBuilder ret = new StringBuilder();
        ret.append(uri.getScheme());
        ret.append("://");
        ret.append(uri.getHost());
        // The port is added only when it is positive, so both -1 (no port) and 0 are left out of
        // the result.
        if (uri.getPort() > 0) {
            ret.append(":");
            ret.append(uri.getPort());
        }

        return ret.toString();
    }

    /**
     * Cuts the path after its last '/' and keeps the slash, so "/data/app/file.ini" becomes
     * "/data/app/". When there is no slash (pos -1) or the only slash is the first character (pos
     * 0), the path is returned unchanged, so "/file.ini" stays "/file.ini". A null path throws
     * NullPointerException.
     */
    public static String getFixedPath(String path)
    {
        int pos = path.lastIndexOf('/');
        return pos <= 0 ? path : path.substring(0, pos + 1);
    }

    /**
     * Resolves the file inside targetFolder and hands it to the File overload, which creates the
     * file if needed and writes the single field.
     */
    public static void writeFieldToFile(String targetFolder,
                                        String file,
                                        String fieldName,
                                        String fieldValue) throws IOException {

        File targetFile  = new File(targetFolder, file);
        writeFieldToFile(targetFile, fieldName, fieldValue);
    }

    public static void writeFieldToFile(File file,
                                        String fieldName,
                                        String fieldValue) throws IOException {

        // A missing file is created empty first, because IniFileHandler is built from an existing
        // file. If createNewFile returns false while the file still does not exist, the write
        // stops with an IOException and nothing is saved.
        if (!file.exists() && !file.createNewFile())
            throw new IOException("Cannot create new file " + file.getAbsolutePath());

        // Loads the whole INI file, changes or adds one field, and writes everything back. Fields
        // that are not touched are kept as they were.
        IniFileHandler iniFile = new IniFileHandler(file);
        iniFile.setValue(fieldName, fieldValue);
        iniFile.save(file);
    }

    /**
     * Joins the folder and file name and delegates to getFieldFromFile(File, String), so the
     * empty-string result on a missing or unreadable file applies here too.
     */
    public static String getFieldFromFile(File cacheDir,
                                          String file,
                                          String fieldName) {
        File targetFile  = new File(cacheDir, file);
        return getFieldFromFile(targetFile, fieldName);

    }

    public static String getFieldFromFile(String cacheDir,
                                          String file,
                                          String fieldName) {
        File targetFile  = new File(cacheDir, file);
        return getFieldFromFile(targetFile, fieldName);

    }

    /**
     * Returns the empty string when LoadFile reports failure, for example when the file does not
     * exist. Callers therefore cannot tell a missing file from an empty field.
     */
    public static String getFieldFromFile(File targetFile,
                                          String fieldName) {
        IniFileHandler iniFile = new IniFileHandler();
        return iniFile.LoadFile(targetFile) ? iniFile.getValue(fieldName) : EMPTY_STRING;
    }

    /**
     * Looks up the PID of the process whose name equals packageName and returns 0 when no such
     * process is listed. Processes whose names only start with the package are not matched.
     */
    public static int getApplicationPid(Context ctx, String packageName) {
        return getApplicationPid(getActivityManager(ctx), packageName);
    }

    // Devuelve el PID si lo encuentra en ejecución, o 0 si no
    private static int getApplicationPid(ActivityManager activityManager, String packageName) {
        for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
            String sProcessName = processInfo.processName;
            if (TextUtils.isEmpty(sProcessName))
                continue;

            // Only the process named exactly after the package matches. Secondary processes such
            // as "pkg:processInfo" are ignored.
            if (sProcessName.equals(packageName))
                return processInfo.pid;
        }

        return 0;
    }

    /**
     * The file name comes from the internal_data_file string resource and sits in the application
     * context's files directory. The shortcut flag helpers below all read and write this INI file.
     */
    public static File getDataFilePath(Context ctx) {
        Context appCtx = ctx.getApplicationContext();
        return new File(appCtx.getFilesDir(), appCtx.getString(R.string.internal_data_file));
    }

    /**
     * Stores the flag under "SHORTCUT_" + appName, so appName "sales" writes the field
     * SHORTCUT_sales with the given status text, for example "false".
     */
    public static void setShortcutCreated(Context ctx, String appName, String status) throws IOException {
        writeFieldToFile(getDataFilePath(ctx), "SHORTCUT_" + appName, status);
    }

    /**
     * Resets every shortcut flag at once. When the data file does not exist yet there are no
     * flags, so it returns without creating the file.
     */
    public static void setAllShortcutCreatedFlagsToFalse(Context ctx) throws IOException {
        File dataFile = getDataFilePath(ctx);
        if (!dataFile.exists())
            return;

        IniFileHandler iniFile = new IniFileHandler(dataFile);

        Set<String> keys = iniFile.getFields().keySet();
        // The keys are copied into an array before the loop, so setValue never changes the key set
        // that is being iterated. The prefix test ignores case, which means the "SHORTCUT_" keys
        // written by setShortcutCreated are matched.
        for (String key : keys.toArray(new String[0])) {
            if (!StringUtils.StartsWithIgnoreCase(key, "shortcut_"))
                continue;

            iniFile.setValue(key, "false");
        }

        iniFile.save(dataFile);
    }

    /**
     * Zips one sub-app's database and uploads it to the URL from getLogServer. It returns quietly
     * when the app folder does not exist. A non-200 reply is only logged and not thrown, and the
     * zip is deleted in finally whether the upload worked or not.
     */
    public static void sendDatabaseSync(Context ctx, String appName) throws IOException, PackageManager.NameNotFoundException {
        final String lineEnd = "\r\n";
        final String twoHyphens = "--";
        final String boundary = "*****";

        Context appCtx = ctx.getApplicationContext();
        DataOutputStream outStream = null;
        File zipped = null;
        try {
            File frameworkDataPath = getFrameworkDataDirectory(appCtx);

            // Sub-apps live in "app_<name>" folders under the framework's data directory, the same
            // naming that findAllApps strips to list app names.
            File appPath = new File(frameworkDataPath.getAbsolutePath() + "/app_" + appName);
            if (!appPath.exists()) {
                return;
            }

            File dbFile = new File(appPath.getAbsolutePath() + "/bd/gestion.db");
            File shmFile = new File(appPath.getAbsolutePath() + "/bd/gestion.db-shm");
            File walFile = new File(appPath.getAbsolutePath() + "/bd/gestion.db-wal");
            DebugLog("Uncompressed database size: " + dbFile.length() + " bytes, " + dbFile.length() / 1024 / 1024 + " megabytes.");

            //zip each file
            if (shmFile.exists() && walFile.exists()) {
                zipped = zipFiles(new File[]{dbFile, shmFile, walFile}, dbFile.getAbsolutePath());
            } else {
                zipped = zipFile(dbFile);
            }

            //check zipped file
            if (!zipped.exists()) {
                throw new FileNotFoundException("File " + zipped.getAbsolutePath() + " doesn't exist");
            }

            DebugLog("Compressed database size: " + zipped.length() + " bytes, " + zipped.length() / 1024 / 1024 + " megabytes.");

            // Builds the upload file name. For example, app "sales" gives "/bd_sales_<id>.db.zip",
            // where <id> comes from Utils.getDeviceIdForPath. The ".db.zip" or ".db" ending
            // follows the real name of the file being sent.
            StringBuilder sb = new StringBuilder();
            sb.append("/");
            sb.append("bd_");
            sb.append(appName);
            sb.append("_");
            sb.append(Utils.getDeviceIdForPath(appCtx));
            if (zipped.getAbsolutePath().endsWith(".zip")) {
                sb.append(".db.zip");
            } else {
                sb.append(".db");
            }

            //log data:
            String urlString = getLogServer(appCtx);
            HttpURLConnection conn;
            final URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            // Only this upload sets a connect timeout of 300000; the two replica uploads below
            // keep the connection's default.
            conn.setConnectTimeout(300000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            // Writes a single multipart part: the "--*****" boundary line, a Content-Disposition
            // header naming the field "uploadedfile" and the built file name, a blank line, the
            // raw zip bytes, and then the closing "--*****--" line, with every line ended by CRLF.
            outStream = new DataOutputStream(conn.getOutputStream());
            outStream.writeBytes(twoHyphens + boundary + lineEnd);
            outStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + sb.toString() + "\"" + lineEnd);
            outStream.writeBytes(lineEnd);

            BufferedInputStream reader = null;
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(zipped);
                reader = new BufferedInputStream(fileInputStream);
                // Streams the zip in reads of up to 128 KiB and stops when read returns 0 or -1,
                // so the whole file is copied without being held in memory.
                for (; ; ) {
                    ByteArrayBuffer baf = new ByteArrayBuffer(128 * 1024);
                    int n = reader.read(baf.buffer());
                    if (n <= 0) break;
                    outStream.write(baf.buffer(), 0, n);
                }

            } finally {
                Utils.closeSafely(reader, fileInputStream);
            }

            outStream.writeBytes(lineEnd);
            outStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // Responses from the server (code and message)
            final int serverResponseCode = conn.getResponseCode();
            final String serverResponseMessage = conn.getResponseMessage();
            // On 200 the response body is read to its end before its stream is closed; any other
            // code is only logged, so callers see the method return normally either way.
            if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                final InputStream inputStream = conn.getInputStream();

                try {
                    final ByteArrayBuffer bab = new ByteArrayBuffer(0);
                    int nLen = 0;
                    byte[] bfData = new byte[255];
                    do {
                        nLen = inputStream.read(bfData);
                        if (-1 == nLen) break;
                        bab.append(bfData, 0, nLen);
                    } while (true);

                } finally {
                    Utils.closeSafely(inputStream);
                }

                outStream.flush();
            } else {
                DebugLog("HTTP status code: " + serverResponseCode);
                if (!TextUtils.isEmpty(serverResponseMessage))
                    DebugLog("Server response: " + serverResponseMessage);
            }

        } finally {
            // Runs on every exit, including the early returns and exceptions. deleteZippedDatabase
            // ignores null and removes the zip only if it still exists, and it throws
            // RuntimeException if that delete fails.
            Utils.closeSafely(outStream);
            deleteZippedDatabase(zipped);
        }
    }

    /**
     * Same upload flow as sendDatabaseSync, but for debug.db in the framework's "databases" folder
     * and with no connect timeout. It also deletes the zip explicitly after sending, and throws
     * IOException if that delete fails.
     */
    public static void sendReplicaDebugDatabaseSync(Context ctx) throws IOException, PackageManager.NameNotFoundException {

        final String lineEnd = "\r\n";
        final String twoHyphens = "--";
        final String boundary = "*****";

        Context appCtx = ctx.getApplicationContext();
        DataOutputStream outStream = null;
        File zipped = null;
        try {
            File frameworkDataPath = getFrameworkDataDirectory(appCtx);

            File databasesPath = new File(frameworkDataPath, "databases");
            if (!databasesPath.exists()) {
                return;
            }

            File dbFile = new File(databasesPath.getAbsolutePath() + "/debug.db");
            File shmFile = new File(databasesPath.getAbsolutePath() + "/debug.db-shm");
            File walFile = new File(databasesPath.getAbsolutePath() + "/debug.db-wal");
            DebugLog("Uncompressed database file size: " + dbFile.length() + " bytes, " + dbFile.length() / 1024 / 1024 + " megabytes.");

            //zip each file
            if (shmFile.exists() && walFile.exists()) {
                zipped = zipFiles(new File[]{dbFile, shmFile, walFile}, dbFile.getAbsolutePath());
            } else {
                zipped = zipFile(dbFile);
            }

            //check zipped file
            if (!zipped.exists()) {
                throw new FileNotFoundException("File " + zipped.getAbsolutePath() + " doesn't exist");
            }

            // The name adds System.currentTimeMillis() after the device id, so repeated uploads
            // from one device get different file names, for example
            // "/bd_replica_debug_<id>_<millis>.db.zip".
            StringBuilder sb = new StringBuilder();
            sb.append("/");
            sb.append("bd_");
            sb.append("replica_debug");
            sb.append("_");
            sb.append(Utils.getDeviceIdForPath(appCtx));
            sb.append("_");
            sb.append(System.currentTimeMillis());
            if (zipped.getAbsolutePath().endsWith(".zip")) {
                sb.append(".db.zip");
            } else {
                sb.append(".db");
            }

            //log data:
            String urlString = getLogServer(appCtx);
            HttpURLConnection conn;
            final URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            outStream = new DataOutputStream(conn.getOutputStream());
            outStream.writeBytes(twoHyphens + boundary + lineEnd);
            outStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + sb.toString() + "\"" + lineEnd);
            outStream.writeBytes(lineEnd);

            BufferedInputStream reader = null;
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(zipped);
                reader = new BufferedInputStream(fileInputStream);
                for (; ; ) {
                    ByteArrayBuffer baf = new ByteArrayBuffer(128 * 1024);
                    int n = reader.read(baf.buffer());
                    if (n <= 0) break;
                    outStream.write(baf.buffer(), 0, n);
                }

            } finally {
                Utils.closeSafely(reader, fileInputStream);
            }

            outStream.writeBytes(lineEnd);
            outStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // Response code from the server
            final int serverResponseCode = conn.getResponseCode();
            if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                final InputStream inputStream = conn.getInputStream();

                try {
                    final ByteArrayBuffer bab = new ByteArrayBuffer(0);
                    int nLen = 0;
                    byte[] bfData = new byte[255];
                    do {
                        nLen = inputStream.read(bfData);
                        if (-1 == nLen) break;
                        bab.append(bfData, 0, nLen);
                    } while (true);

                } finally {
                    Utils.closeSafely(inputStream);
                }
            }

            outStream.flush();

            // After this delete succeeds the file no longer exists, so the deleteZippedDatabase
            // call in finally does nothing on this path; it removes the zip only when an earlier
            // step threw.
            boolean deleted = zipped.delete();
            if (!deleted)
                throw new IOException("Cannot delete file " + zipped.getAbsolutePath());

        } finally {
            Utils.closeSafely(outStream);
            deleteZippedDatabase(zipped);
        }
    }

    /**
     * Same upload flow for files.db in the framework's "databases" folder, with a fixed name
     * "/bd_replica_files_<id>" and no timestamp. Unlike the debug upload, it also returns early
     * when files.db itself is missing.
     */
    public static void sendReplicaFilesDatabaseSync(Context ctx) throws IOException, PackageManager.NameNotFoundException {

        final String lineEnd = "\r\n";
        final String twoHyphens = "--";
        final String boundary = "*****";

        Context appCtx = ctx.getApplicationContext();
        DataOutputStream outStream = null;
        File zipped = null;
        try {
            File frameworkDataPath = getFrameworkDataDirectory(appCtx);

            File databasesPath = new File(frameworkDataPath, "databases");
            if (!databasesPath.exists()) {
                return;
            }

            File dbFile = new File(databasesPath.getAbsolutePath() + "/files.db");
            if (!dbFile.exists()) {
                return;
            }

            File shmFile = new File(databasesPath.getAbsolutePath() + "/files.db-shm");
            File walFile = new File(databasesPath.getAbsolutePath() + "/files.db-wal");
            DebugLog("Uncompressed database file size: " + dbFile.length() + " bytes, " + dbFile.length() / 1024 / 1024 + " megabytes.");

            //zip each file
            if (shmFile.exists() && walFile.exists()) {
                zipped = zipFiles(new File[]{dbFile, shmFile, walFile}, dbFile.getAbsolutePath());
            } else {
                zipped = zipFile(dbFile);
            }

            //check zipped file
            if (!zipped.exists()) {
                throw new FileNotFoundException("File " + zipped.getAbsolutePath() + " doesn't exist");
            }

            StringBuilder sb = new StringBuilder();
            sb.append("/");
            sb.append("bd_");
            sb.append("replica_files");
            sb.append("_");
            sb.append(Utils.getDeviceIdForPath(appCtx));
            if (zipped.getAbsolutePath().endsWith(".zip")) {
                sb.append(".db.zip");
            } else {
                sb.append(".db");
            }

            //log data:
            String urlString = getLogServer(appCtx);
            HttpURLConnection conn;
            final URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            outStream = new DataOutputStream(conn.getOutputStream());
            outStream.writeBytes(twoHyphens + boundary + lineEnd);
            outStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + sb.toString() + "\"" + lineEnd);
            outStream.writeBytes(lineEnd);

            BufferedInputStream reader = null;
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(zipped);
                reader = new BufferedInputStream(fileInputStream);
                for (; ; ) {
                    ByteArrayBuffer baf = new ByteArrayBuffer(128 * 1024);
                    int n = reader.read(baf.buffer());
                    if (n <= 0) break;
                    outStream.write(baf.buffer(), 0, n);
                }

            } finally {
                Utils.closeSafely(reader, fileInputStream);
            }

            outStream.writeBytes(lineEnd);
            outStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // Response code from the server
            final int serverResponseCode = conn.getResponseCode();
            if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                final InputStream inputStream = conn.getInputStream();

                try {
                    final ByteArrayBuffer bab = new ByteArrayBuffer(0);
                    int nLen = 0;
                    byte[] bfData = new byte[255];
                    do {
                        nLen = inputStream.read(bfData);
                        if (-1 == nLen) break;
                        bab.append(bfData, 0, nLen);
                    } while (true);

                } finally {
                    Utils.closeSafely(inputStream);
                }
            }

            outStream.flush();

        } finally {
            Utils.closeSafely(outStream);
            deleteZippedDatabase(zipped);
        }
    }

    /**
     * Exact, case-sensitive match against ten Android or library folder names. findAllApps uses it
     * so that folders such as "app_webview" or "app_data", which also start with "app_", are not
     * listed as sub-apps.
     */
    public static boolean isInternalAndroidDirectory(String name) {
        if (name.compareTo("app_data") == 0) {
            return true;
        }
        if (name.compareTo("app_webview") == 0) {
            return true;
        }
        if (name.compareTo("app_textures") == 0) {
            return true;
        }
        if (name.compareTo("app_download_internal") == 0) {
            return true;
        }
        if (name.compareTo("cache") == 0) {
            return true;
        }
        if (name.compareTo("code_cache") == 0) {
            return true;
        }
        if (name.compareTo("lib") == 0) {
            return true;
        }
        if (name.compareTo("databases") == 0) {
            return true;
        }
        if (name.compareTo("shared_prefs") == 0) {
            return true;
        }
        if (name.compareTo("files") == 0) {
            return true;
        }

        return false;
    }

    /**
     * The extension must include its dot. For example, checkExtension("data.db", ".db") is true,
     * while "data.db" with "db" is false. Names with no dot, or whose only dot is the first
     * character such as ".db", return false.
     */
    public static boolean checkExtension(String fileName, String extension) {
        if (TextUtils.isEmpty(fileName))
            return false;

        int dotPos = fileName.lastIndexOf('.');
        if (dotPos <= 0)
            return false;

        return TextUtils.equals(extension, fileName.substring(dotPos));
    }

    /**
     * Picks where a downloaded package is stored. On Android Q and later, when the app also
     * targets Q or later, it uses the internal cache directory. Otherwise it uses the
     * xone/xone_packages folder on external storage, which is created if missing.
     */
    public static File getUpdatePackagePath(Context ctx, String targetPath) throws IOException {
        Context appCtx = ctx.getApplicationContext();
        if (TextUtils.isEmpty(targetPath))
            throw new IOException("Empty target path");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Utils.getTargetSdkVersion(appCtx) >= Build.VERSION_CODES.Q)
            return new File(appCtx.getCacheDir(), targetPath);

        // The external storage branch needs mounted storage and a parent folder that exists or can
        // be created; either failure becomes an IOException and no path is returned.
        final String extStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extStorageState))
            throw new IOException("Cannot access external storage");

        File result = new File(Environment.getExternalStorageDirectory(), "xone/xone_packages");
        if (!result.exists() && !result.mkdirs())
            throw new IOException("Cannot create parent folder in external storage");

        return new File(result, targetPath);
    }

    /**
     * The xone/xone_certificates folder on external storage is created on demand. If it cannot be
     * created the call throws RuntimeException, and it does not check whether storage is mounted.
     */
    public static File getTempCertificateFile(String certificateName) {
        final File certificateDir = new File(Environment.getExternalStorageDirectory(), "/xone/xone_certificates");
        if (!certificateDir.exists() && !certificateDir.mkdirs())
            throw new RuntimeException("Cannot create directory " + certificateDir.getAbsolutePath());

        return new File(certificateDir, certificateName);
    }

    /**
     * getPackageInfo with flags 0 is used only as an existence test: NameNotFoundException means
     * the package is not installed.
     */
    public static boolean isInstalled(PackageManager manager, String packageName) {
        try {
            manager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return true;
    }

    public static void DebugLog(CharSequence message) {
        Utils.DebugLog(TAG_XONELIVESERVICES, message);
    }

    public static File zipFile(File targetFile) throws IOException {
        if (targetFile == null) {
            throw new NullPointerException("zipFile" + "(): Null source file");
        }

        if (!targetFile.exists() || !targetFile.isFile()) {
            throw new FileNotFoundException("zipFile(): File " + targetFile.getAbsolutePath() + " doesn't exist");
        }

        ZipOutputStream zos = null;
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            // Copies in 3 MiB chunks; the loop stops when read returns 0 or -1.
            final int chunkSize = 3 * 1024 * 1024;
            byte[] b = new byte[chunkSize];
            fos = new FileOutputStream(targetFile.getAbsolutePath() + ".zip");
            zos = new ZipOutputStream(fos);
            final ZipEntry ze = new ZipEntry(targetFile.getName());
            zos.setLevel(Deflater.BEST_COMPRESSION);
            zos.putNextEntry(ze);
            fis = new FileInputStream(targetFile.getAbsolutePath());
            for (int n = fis.read(b); n > 0; n = fis.read(b)) {
                zos.write(b, 0, n);
            }

            DebugLog("File compressed correctly.");
            return new File(targetFile.getAbsolutePath() + ".zip");
        } finally {
            Utils.closeSafely(fis);
            Utils.closeEntrySafely(zos);
            Utils.closeSafely(zos, fos);
        }

    }

    /**
     * Checks every source before opening the output, so a null or missing file throws before any
     * zip is created. The output is zippedFileName + ".zip", with one entry per source named by
     * its file name.
     */
    public static File zipFiles(File[] targetFile, String zippedFileName) throws IOException {
        if (targetFile == null) {
            throw new NullPointerException("zipFiles" + "(): Null array of source files");
        }

        for (File f : targetFile) {
            if (f == null) {
                throw new NullPointerException("zipFiles" + "(): Null source file");
            }

            if (!f.exists() || !f.isFile()) {
                throw new FileNotFoundException("zipFiles(): File " + f.getAbsolutePath() + " doesn't exist");
            }
        }

        ZipOutputStream zos = null;
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            final int chunkSize = 3 * 1024 * 1024;
            byte[] b = new byte[chunkSize];
            fos = new FileOutputStream(zippedFileName + ".zip");
            zos = new ZipOutputStream(fos);

            // Each file is added as its own entry and the entry is closed before the next one
            // starts. Two sources with the same file name would make putNextEntry throw
            // ZipException for a duplicate entry.
            for (File f : targetFile) {
                ZipEntry ze = new ZipEntry(f.getName());
                zos.setLevel(Deflater.BEST_COMPRESSION);
                zos.putNextEntry(ze);
                fis = new FileInputStream(f.getAbsolutePath());
                try {
                    for (int n = fis.read(b); n > 0; n = fis.read(b)) {
                        zos.write(b, 0, n);
                    }
                } finally {
                    Utils.closeSafely(fis);
                }

                zos.closeEntry();
            }

            DebugLog("Files compressed correctly.");
            return new File(zippedFileName + ".zip");
        } finally {
            Utils.closeSafely(zos, fos);
        }

    }

    /**
     * Removes the file only when it exists, is a regular file and its path ends with ".zip", so
     * passing the raw ".db" file leaves it in place. A failed delete throws RuntimeException; null
     * does nothing.
     */
    public static void deleteZippedDatabase(File zipped) {
        if (zipped == null) {
            return;
        }

        if (zipped.exists() && zipped.isFile() && zipped.getAbsolutePath().endsWith(".zip")) {
            boolean deleted = zipped.delete();
            if (!deleted)
                throw new RuntimeException("Cannot delete file " + zipped.getAbsolutePath());
        }
    }

    /**
     * When the service runs embedded in the framework app, its own package is the framework.
     * Otherwise the name comes from a string resource, and getApplicationInfo throws
     * NameNotFoundException if that package is not installed.
     */
    public static String getFrameworkPackageName(Context ctx) throws PackageManager.NameNotFoundException {
        Context appCtx = ctx.getApplicationContext();
        if (Utils.isXOneLiveEmbedded(appCtx)) {
            return appCtx.getPackageName();
        }

        String frameworkPackageName = appCtx.getString(R.string.frameworkpackagename);
        appCtx.getPackageManager().getApplicationInfo(frameworkPackageName, 0);
        return frameworkPackageName;
    }

    /**
     * Returns the first activity whose class name ends with ".mainEntry". If none matches it
     * throws NameNotFoundException, so callers can treat "not installed" and "no entry point" the
     * same way. getFrameworkIntent passes GET_ACTIVITIES so that the activities array is filled
     * in.
     */
    public static String getFrameworkEntryPointClass(Context ctx, String frameworkPkg, int compatibilityFlag) throws PackageManager.NameNotFoundException {
        PackageManager manager = ctx.getApplicationContext().getPackageManager();
        PackageInfo packageInfo = manager.getPackageInfo(frameworkPkg, compatibilityFlag);
        ActivityInfo[] ai = packageInfo.activities;
        if (ai.length > 0) {
            // Look for the activity whose name ends with .mainEntry
            for (ActivityInfo aai : ai) {
                if (aai.name.endsWith(".mainEntry")) {
                    return aai.name;
                }
            }
        }

        throw new PackageManager.NameNotFoundException("Error, framework entry point not found");
    }

    public static File getFrameworkDataDirectory(Context ctx) throws PackageManager.NameNotFoundException {
        return getFrameworkDataDirectory(ctx, getFrameworkPackageName(ctx));
    }

    /**
     * Returns ApplicationInfo.dataDir of the framework package, the root under which the app_*
     * folders and the "databases" folder used by the upload helpers are found.
     */
    private static File getFrameworkDataDirectory(Context ctx, String frameworkPackageName) throws PackageManager.NameNotFoundException {
        final PackageManager manager = ctx.getApplicationContext().getPackageManager();
        final ApplicationInfo applicationInfo = manager.getApplicationInfo(frameworkPackageName, 0);
        return new File(applicationInfo.dataDir);
    }

    /**
     * The local flag is set to "false" before the broadcast is sent, so it is changed even if
     * building the intent later throws. The shortcut label is the Caption field of app.ini in
     * appCacheDir, or appName when that field is empty.
     */
    public static void deleteAppShortcut(Context ctx, File appCacheDir, String appName) throws PackageManager.NameNotFoundException, IOException {
        setShortcutCreated(ctx, appName, "false");

        String caption = getFieldFromFile(appCacheDir, "app.ini", "Caption");
        if (TextUtils.isEmpty(caption))
            caption = appName;

        Intent shortcutIntent = new Intent();
        shortcutIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, caption);
        // The uninstall broadcast carries the same launch intent built by getFrameworkIntent, so
        // the launcher can match it against the shortcut it is asked to remove.
        Intent intent = getFrameworkIntent(ctx, appName);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        shortcutIntent.putExtra("duplicate", false);
        ctx.sendBroadcast(shortcutIntent);
    }

    /**
     * Builds an explicit MAIN/LAUNCHER intent for the framework's ".mainEntry" activity. The
     * "appname" extra names the sub-app to open.
     */
    public static Intent getFrameworkIntent(Context ctx, String appName) throws PackageManager.NameNotFoundException {
        final Context appCtx = ctx.getApplicationContext();
        // Detect the framework main entry point
        final String frameworkPackage = getFrameworkPackageName(appCtx);
        if (TextUtils.isEmpty(frameworkPackage)) {
            throw new NullPointerException("Cannot find framework package name");
        }

        final String frameworkEntryPoint = getFrameworkEntryPointClass(appCtx, frameworkPackage, PackageManager.GET_ACTIVITIES);

        final Intent intent = new Intent();
        intent.setComponent(new ComponentName(frameworkPackage, frameworkEntryPoint));
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.putExtra("appname", appName);
        return intent;
    }

    /**
     * This getter and the ones below return the managed restriction value when it is set;
     * otherwise they return the matching resource default.
     */
    public static String getIdsUrl(Context ctx) {
        return SafeGetRestrictionString(ctx, EXTRA_IDSURL, getString(ctx, R.string.IDS_url));
    }

    public static String getIdsTokenEndpoint(Context ctx) {
        return SafeGetRestrictionString(ctx, EXTRA_IDSTOKENENDPOINT, getString(ctx, R.string.IDS_tokenendpoint));
    }

    public static String getIdsClientId(Context ctx) {
        final String idsClientId = SafeGetRestrictionString(ctx, EXTRA_IDSCLIENTID, getString(ctx, R.string.IDS_client_id));
        // A value starting with "O:" has those two characters removed and the rest passed through
        // Utils.mapAlphabetReverse; any other value, including an empty one, is returned as read.
        if (!TextUtils.isEmpty(idsClientId) && idsClientId.startsWith("O:"))
            return Utils.mapAlphabetReverse(idsClientId.substring(2));

        return idsClientId;
    }

    public static String getIdsScope(Context ctx) {
        return SafeGetRestrictionString(ctx, EXTRA_IDSSCOPE, getString(ctx, R.string.IDS_scope));
    }

    public static String getIdsGrantType(Context ctx) {
        return SafeGetRestrictionString(ctx, EXTRA_IDSGRANTTYPE, getString(ctx, R.string.IDS_grant_type));
    }

    /**
     * Applies the same "O:" handling as getIdsClientId to the client value.
     */
    public static String getIdsClientSc(Context ctx) {
        final String idsClientSc = SafeGetRestrictionString(ctx, EXTRA_IDSCLIENTSC, getString(ctx, R.string.IDS_client_sc));
        if (!TextUtils.isEmpty(idsClientSc) && idsClientSc.startsWith("O:"))
            return Utils.mapAlphabetReverse(idsClientSc.substring(2));

        return idsClientSc;
    }

    public static String getRemoteMapped(Context ctx) {
        return SafeGetRestrictionString(ctx, EXTRA_REMOTE_MAPPED, getString(ctx, R.string.remotemapped));
    }

    public static String getRemoteDest(Context ctx) {
        return SafeGetRestrictionString(ctx, EXTRA_REMOTE_DEST, getString(ctx, R.string.remotedest));
    }


    /**
     * The resource default is a string, which the String overload of SafeGetRestrictionBoolean
     * turns into a boolean with Boolean.parseBoolean.
     */
    public static boolean getRemoteBroker(Context ctx)
    {
        return SafeGetRestrictionBoolean(ctx, EXTRA_REMOTE_BROKER, getString(ctx, R.string.remotebroker));
    }

    public static boolean getUseRest(Context ctx)
    {
        return SafeGetRestrictionBoolean(ctx, EXTRA_USE_REST, getString(ctx, R.string.userest));
    }

	public static String getTKey(Context ctx)
    {
        return SafeGetRestrictionString(ctx, EXTRA_TKEY, getString(ctx, R.string.tkey));
    }
    
    public static String getRemoteEndPoint(Context ctx)
    {
        return SafeGetRestrictionString(ctx, EXTRA_REMOTE_ENDPOINT, getString(ctx, R.string.remoteendpoint));
    }

    public static String getRemoteDatabase(Context ctx)
    {
        return SafeGetRestrictionString(ctx, EXTRA_REMOTE_DATABASE, getString(ctx, R.string.remotedatabase));
    }

    public static String getRemotePackageRep(Context ctx)
    {
        return SafeGetRestrictionString(ctx,
                EXTRA_REMOTE_PACKAGE_REPOSITORY,
                getString(ctx, R.string.remotepackagerep));
    }

    public static String getLogServer(Context ctx)
    {
        return SafeGetRestrictionString(ctx, EXTRA_REMOTE_LOG_SERVER, getString(ctx, R.string.logserver));
    }

    public static String getRemoteAutoRegisterUrl(Context ctx)
    {
        return SafeGetRestrictionString(ctx, EXTRA_REMOTE_AUTOREGISTER_URL, getString(ctx, R.string.remoteautoregisterurl));
    }

    /**
     * Integer setting; getMultipleCheckLicResponse calls doMultipleCheckLic when the slot is
     * negative and doMultipleCheckLic2 with the slot otherwise.
     */
    public static int getSlot(Context ctx)
    {
        return SafeGetRestrictionInteger(ctx, EXTRA_SLOT, getInteger(ctx, R.integer.slot));
    }

    /**
     * Returns license info for the first suitable device id, or null when no device ids exist or
     * no response parses.
     */
    public static MultipleCheckLicInfo getMultipleCheckLicResponse(Context ctx, String embeddedResponse, LiveTransport transport) throws Exception {
        // A non-empty embedded response is used only on devices reporting at most one phone slot,
        // and only if it parses as a JSON array. Otherwise the method falls through to the remote
        // calls.
        if (!TextUtils.isEmpty(embeddedResponse) && Utils.getPhoneCount(ctx) <= 1) {
            DebugLog("Embedded MultipleCheckLic response: " + embeddedResponse + ". Avoiding remote server method call.");
            JSONArray responseArray = JsonUtils.SafeNewJsonArray(embeddedResponse);
            if (responseArray != null) {
                return MultipleCheckLicInfo.get(Utils.getDeviceId(ctx), responseArray);
            } else {
                DebugLog("Invalid embedded MultipleCheckLic response, proceeding with normal method invocation. Value: " + embeddedResponse);
            }
        }

        int slot = getSlot(ctx);
        HashSet<String> deviceIds = Utils.getMultipleDeviceIds(ctx);
        if (deviceIds.size() <= 0) {
            DebugLog("No device IDs found!");
            return null;
        }

        ArrayList<MultipleCheckLicInfo> apps = new ArrayList<>();
        // Device ids come from a HashSet, so the order in which ids are tried is not defined.
        for (String deviceId : deviceIds) {
            String response;
            if (slot < 0) {
                DebugLog("Attempting to call MultipleCheckLic with device ID " + deviceId);
                response = transport.doMultipleCheckLic(deviceId);
                DebugLog("MultipleCheckLic done. Response: " + response);
            } else {
                DebugLog("Attempting to call MultipleCheckLic2 with device ID " + deviceId + " in slot " + slot);
                response = transport.doMultipleCheckLic2(deviceId, slot);
                DebugLog("MultipleCheckLic2 done. Response: " + response);
            }

            MultipleCheckLicInfo gm = MultipleCheckLicInfo.get(deviceId, response);
            if (gm == null) {
                continue;
            }

            // The first parsed result without auto-register apps is returned at once; results that
            // do have such apps are kept and are returned only if no id gives a result without
            // them.
            if (!gm.hasAutoregisterApps()) {
                return gm;
            }

            apps.add(gm);
        }

        if (apps.size() <= 0)
            return null;

        // Only the first collected result is returned; any later ones are dropped.
        return apps.get(0);
    }

    public static boolean getAllowUnsafeCertificates(Context ctx) {
        return SafeGetRestrictionBoolean(ctx, EXTRA_ALLOW_UNSAFE_CERTIFICATES, getBoolean(ctx, R.bool.allowunsafecertificates));
    }

    public static boolean getReportWebViewErrors(Context ctx) {
        return SafeGetRestrictionBoolean(ctx, EXTRA_REPORT_WEBVIEW_ERRORS, getBoolean(ctx, R.bool.reportwebviewerrors));
    }

    /**
     * Returns defaultValue below Lollipop, for a null context, for an empty key or when the key is
     * absent. A present key whose value is not an int gives -1, which is the fallback passed to
     * getInt, not defaultValue.
     */
    public static int SafeGetRestrictionInteger(Context context, String key, int defaultValue)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            return defaultValue;
        }
        if (context == null)
        {
            return defaultValue;
        }
        if (TextUtils.isEmpty(key))
        {
            return defaultValue;
        }
        RestrictionsManager restrictionsMgr = getRestrictionsManager(context);
        final Bundle appRestrictions = restrictionsMgr.getApplicationRestrictions();
        if (!appRestrictions.containsKey(key))
        {
            return defaultValue;
        }
        return appRestrictions.getInt(key, -1);
    }

    /**
     * Follows the same rules as the integer version; a present key whose value is not a long gives
     * -1.
     */
    public static long SafeGetRestrictionLong(Context context, String key, long defaultValue) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            return defaultValue;
        }
        if (context == null)
        {
            return defaultValue;
        }
        if (TextUtils.isEmpty(key))
        {
            return defaultValue;
        }
        RestrictionsManager restrictionsMgr = getRestrictionsManager(context);
        final Bundle appRestrictions = restrictionsMgr.getApplicationRestrictions();
        if (!appRestrictions.containsKey(key))
        {
            return defaultValue;
        }
        return appRestrictions.getLong(key, -1);
    }

    /**
     * An empty or null restriction value falls back to defaultValue, so an administrator cannot
     * use the restriction to force an empty string.
     */
    public static String SafeGetRestrictionString(Context ctx, String key, String defaultValue)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            return defaultValue;
        }
        if (ctx == null)
        {
            return defaultValue;
        }
        if (TextUtils.isEmpty(key))
        {
            return defaultValue;
        }
        RestrictionsManager restrictionsMgr = getRestrictionsManager(ctx);
        final Bundle appRestrictions = restrictionsMgr.getApplicationRestrictions();
        if (!appRestrictions.containsKey(key))
        {
            return defaultValue;
        }
        String data = appRestrictions.getString(key);
        if (TextUtils.isEmpty(data))
        {
            data = defaultValue;
        }
        return data;
    }

    /**
     * Parses the string default with Boolean.parseBoolean, so only "true" in any letter case gives
     * true; null and other text give false.
     */
    public static boolean SafeGetRestrictionBoolean(Context ctx, String key, String defaultValue)
    {
        return SafeGetRestrictionBoolean(ctx, key, Boolean.parseBoolean(defaultValue));
    }

    /**
     * A present key returns Bundle.getBoolean(key), which yields false rather than defaultValue
     * when the stored value is not a boolean.
     */
    public static boolean SafeGetRestrictionBoolean(Context ctx, String key, boolean defaultValue)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            return defaultValue;
        }
        if (ctx == null)
        {
            return defaultValue;
        }
        if (TextUtils.isEmpty(key))
        {
            return defaultValue;
        }
        Context appCtx = ctx.getApplicationContext();
        RestrictionsManager restrictionsMgr = getRestrictionsManager(appCtx);
        final Bundle appRestrictions = restrictionsMgr.getApplicationRestrictions();
        if (!appRestrictions.containsKey(key))
        {
            return defaultValue;
        }
        return appRestrictions.getBoolean(key);
    }

    /**
     * This and the following getters throw NullPointerException with a message instead of
     * returning null, so callers can use the manager directly.
     */
    public static ActivityManager getActivityManager(Context ctx) {
        ActivityManager result = (ActivityManager)ctx.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (result ==  null) {
            throw new NullPointerException("Cannot obtain ActivityManager service");
        }

        return result;
    }

    public static ConnectivityManager getConnectivityManager(Context ctx) {
        ConnectivityManager result = (ConnectivityManager)ctx.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (result ==  null) {
            throw new NullPointerException("Cannot obtain ConnectivityManager service");
        }

        return result;
    }

    public static RestrictionsManager getRestrictionsManager(Context ctx) {
        RestrictionsManager result = (RestrictionsManager)ctx.getApplicationContext().getSystemService(Context.RESTRICTIONS_SERVICE);
        if (result ==  null) {
            throw new NullPointerException("Cannot obtain RestrictionsManager service");
        }

        return result;
    }

    public static NotificationManager getNotificationManager(Context ctx) {
        NotificationManager result = (NotificationManager) ctx.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (result ==  null) {
            throw new NullPointerException("Cannot obtain NotificationManager service");
        }

        return result;
    }

    /**
     * Unlike the getters above, this one has no null check; it wraps the application context
     * through NotificationManagerCompat.from.
     */
    public static NotificationManagerCompat getNotificationManagerCompat(Context ctx) {
        return NotificationManagerCompat.from(ctx.getApplicationContext());
    }

    /**
     * Lists sub-app names by stripping the "app_" prefix from folders in the framework data
     * directory, so "app_sales" gives "sales". A null listFiles result, for example when the
     * directory is missing or cannot be read, gives an empty list.
     */
    public static ArrayList<String> findAllApps(Context ctx) throws PackageManager.NameNotFoundException {
        File dataDir = getFrameworkDataDirectory(ctx.getApplicationContext());
        File[] dataList = dataDir.listFiles();

        ArrayList<String> result = new ArrayList<>();
        if (dataList == null)
            return result;

        for (File file : dataList) {
            String fileName = file.getName();
            if (isInternalAndroidDirectory(fileName))
                continue;

            // A plain file that starts with "app_" is skipped; only directories count as sub-apps.
            if (file.isDirectory() && fileName.startsWith("app_"))
                result.add(file.getName().substring(4));
        }

        return result;
    }


    /**
     * Builds a dotted preference key. For example, idx "cfg", app "sales", key "user" and aPos 2
     * give "cfg.sales.user.2"; a negative aPos leaves out the index. An empty idx returns the
     * empty string, whatever the other arguments are.
     */
    public static String createArrayPatternForPreferences(String idx,
                                                          String appName,
                                                          String key,
                                                          int aPos)
    {
        if (TextUtils.isEmpty(idx))
        {
            return EMPTY_STRING;
        }

        StringBuilder sb = new StringBuilder(idx);

        sb.append('.');
        sb.append(appName);
        sb.append('.');
        sb.append(key);
        if (aPos >= 0)
        {
            sb.append('.');
            sb.append(aPos);
        }
        return sb.toString();
    }

    /**
     * Reads UpdateFrequency from data.ini. When that field parses to 0, including the empty string
     * returned for a missing file or field, it uses the updateintervaldefault resource instead.
     */
    public static long getUpdateInterval(Context ctx){
        final Context appCtx = ctx.getApplicationContext();

        String val = getFieldFromFile(appCtx.getFilesDir().getAbsolutePath(), CONFIG_FILE, UPDATEFREQUENCY_NAME);
        long result = NumberUtils.SafeToLong(val);
        if (result ==0)
            result = NumberUtils.SafeToLong(appCtx.getString(R.string.updateintervaldefault));
        return result;
    }
    /**
     * Passes -1 as the default, so a missing or unparsable UpdateFrequencyIntervalType field comes
     * back as -1.
     */
    public static int getUpdateIntervalType(Context ctx){
        final Context appCtx = ctx.getApplicationContext();
        String val = getFieldFromFile(appCtx.getFilesDir().getAbsolutePath(), CONFIG_FILE, UPDATEFREQUENCYINTERVALTYPE_NAME);
        int defaultInt = -1;
        return NumberUtils.SafeToInt(val, defaultInt);
    }

    /**
     * Reads the "launch_setup" boolean extra from the intent and gives false when it is absent.
     */
    public static boolean isLaunchSetupActivity(Intent intent) {
        return IntentUtils.SafeGetBoolean(intent, "launch_setup", false);
    }

     /**
      * Builds the SOAP transport from the remote endpoint restriction or resource and throws
      * IllegalArgumentException when the endpoint is empty. The WebSocket and REST builders below
      * follow the same steps.
      */
     private static LiveSoapTransport getSoapTransport(Context ctx) {
        Context appCtx = ctx.getApplicationContext();
        Resources res = appCtx.getResources();
        String endpoint = getRemoteEndPoint(appCtx);
        if (TextUtils.isEmpty(endpoint))
            throw new IllegalArgumentException("Empty endpoint parameter!");

        final boolean allowUnsafeCertificates = getAllowUnsafeCertificates(appCtx);
        endpoint = endpoint.replace(res.getString(R.string.remoteserver), endpoint);
        return new LiveSoapTransport(endpoint, allowUnsafeCertificates);
    }

    private static WebSocketTransport getWebSocketTransport(Context ctx) {
        Context appCtx = ctx.getApplicationContext();
        Resources res = appCtx.getResources();
        String endpoint = getRemoteEndPoint(appCtx);
        if (TextUtils.isEmpty(endpoint))
            throw new IllegalArgumentException("Empty endpoint parameter!");

        final boolean allowUnsafeCertificates = getAllowUnsafeCertificates(appCtx);
        endpoint = endpoint.replace(res.getString(R.string.remoteserver), endpoint);
        return new WebSocketTransport(appCtx, endpoint, allowUnsafeCertificates);
    }

    private static RestJsonTransport getRestJsonTransport(Context ctx) {
        Context appCtx = ctx.getApplicationContext();
        Resources res = appCtx.getResources();
        String endpoint = getRemoteEndPoint(appCtx);
        if (TextUtils.isEmpty(endpoint))
            throw new IllegalArgumentException("Empty endpoint parameter!");

        endpoint = endpoint.replace(res.getString(R.string.remoteserver), endpoint);
        final boolean allowUnsafeCertificates = getAllowUnsafeCertificates(appCtx);
        return new RestJsonTransport(appCtx, Uri.parse(endpoint), allowUnsafeCertificates);
    }

    public static LiveTransport.Type getLiveTransportType(Context ctx) {
        String endpoint = getRemoteEndPoint(ctx);
        if (endpoint.startsWith("ws")) {
            return LiveTransport.Type.WEBSOCKET;
        }

        if (getUseRest(ctx) || !TextUtils.isEmpty(getIdsUrl(ctx))) {
            return LiveTransport.Type.REST_JSON;
        }

        return LiveTransport.Type.SOAP;
    }

    public static LiveTransport getLiveTransport(Context ctx) {
        return getLiveTransport(ctx, getLiveTransportType(ctx));
    }

    /**
     * A type not matched by any case falls back to the SOAP transport after the switch.
     */
    public static LiveTransport getLiveTransport(Context ctx, LiveTransport.Type type) {
        switch (type) {
            case SOAP:
                return getSoapTransport(ctx);
            case WEBSOCKET:
                return getWebSocketTransport(ctx);
            case REST_JSON:
                return getRestJsonTransport(ctx);
        }

        return getSoapTransport(ctx);
    }

    /**
     * Sends ACTION_SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING only to the framework package,
     * which is this app's own package when embedded, with the "locked" extra set to true.
     * unlockFramework sends the same broadcast with false.
     */
    public static void lockFramework(Context ctx) throws PackageManager.NameNotFoundException {
        Context appCtx = ctx.getApplicationContext();
        Intent intent = new Intent(ACTION_SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING);
        if (Utils.isXOneLiveEmbedded(appCtx)) {
            intent.setPackage(appCtx.getPackageName());
        } else {
            String frameworkPackage = getFrameworkPackageName(appCtx);
            intent.setPackage(frameworkPackage);
        }

        intent.putExtra("locked", true);
        appCtx.sendBroadcast(intent);
    }

    public static void unlockFramework(Context ctx) throws PackageManager.NameNotFoundException {
        Intent intent = new Intent(ACTION_SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING);
        if (Utils.isXOneLiveEmbedded(ctx)) {
            intent.setPackage(ctx.getPackageName());
        } else {
            String frameworkPackage = getFrameworkPackageName(ctx);
            intent.setPackage(frameworkPackage);
        }

        intent.putExtra("locked", false);
        ctx.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * The key is built from context, appName and aKey with no index. For example, context "cfg",
     * app "sales" and key "user" give "cfg.sales.user". An empty context gives the empty key,
     * which is shared by every app. commit writes synchronously before returning.
     */
    public static void addAppValueToPreference(Context ctx, String appName, String context, String aKey, String aValue) {
        final Context appCtx = ctx.getApplicationContext();
        String key = LiveUtils.createArrayPatternForPreferences(context, appName, aKey, -1);
        SharedPreferences pref = appCtx.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, aValue);
        editor.commit();
    }

    /**
     * Removes the key built the same way as in addAppValueToPreference, so the same three
     * arguments must be passed to target the stored value.
     */
    public static void deleteAppValueToPreference(Context ctx, String appName, String context, String aKey) {
        String key = LiveUtils.createArrayPatternForPreferences(context, appName, aKey, -1);

        SharedPreferences pref = ctx.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Returns the empty string when the key was never stored.
     */
    public static String getAppValueFromPreference(Context ctx, String appName, String context, String aKey) {
        String key = LiveUtils.createArrayPatternForPreferences(context, appName, aKey, -1);

        SharedPreferences pref = ctx.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        return pref.getString(key, EMPTY_STRING);
    }

    /**
     * Returns false below Android M, when this app is not the device owner, or when any exception
     * occurs; the exception's stack trace is printed. True means the install session was
     * committed, and the install result is delivered later to SilentAppInstallerReceiver.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean installApkByDeviceOwnerPrivileges(Context ctx, File file) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        final Context appCtx = ctx.getApplicationContext();

        DevicePolicyManager devicePolicyManager = getDevicePolicyManager(appCtx);
        boolean isOwnerApp = devicePolicyManager.isDeviceOwnerApp(appCtx.getPackageName());
        if (!isOwnerApp) {
            DebugLog("installApkByDeviceOwnerPrivileges(): We are not an active device owner application. Skipping.");
            return false;
        }

        try {
            installApkWithPackageInstaller(appCtx, file);
            DebugLog("installApkByDeviceOwnerPrivileges(): OK!");
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Streams the APK into a new full-install session and commits it. The session is created
     * before the file checks, so a missing or non-file path throws inside the try and the session
     * is abandoned.
     */
    private static void installApkWithPackageInstaller(Context ctx, File path) throws IOException
    {

        PackageInstaller pml = ctx.getPackageManager().getPackageInstaller();

        PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        int session = pml.createSession(params);
        try
        {
            PackageInstaller.Session workSession = pml.openSession(session);

            if (!path.exists())
            {
                throw new FileNotFoundException("File " + path + " does not exist");
            }
            if (!path.isFile())
            {
                throw new FileNotFoundException("Path " + path + " is not a file");
            }

            long sizeBytes = path.length();
            InputStream in = null;
            InputStream fin = null;
            OutputStream out = null;

            try
            {
                fin = new FileInputStream(path);
                in = fin;
                // openWrite is given the file length as the expected size, and the whole file is
                // copied in 64 KiB blocks into the single stream named "xone_install_app_session".
                out = workSession.openWrite("xone_install_app_session", 0, sizeBytes);
                byte[] buffer = new byte[65536];
                int c;
                while ((c = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, c);
                }
                // fsync makes sure the written bytes reach storage before the streams are closed
                // and the session is committed.
                workSession.fsync(out);
            } finally {
                    Utils.closeSafely(in, out);
            }

            Intent intent = new Intent(ctx, SilentAppInstallerReceiver.class);
            // A random request code gives each commit its own PendingIntent, so a later install
            // does not reuse and update an earlier pending broadcast.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, new SecureRandom().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            workSession.commit(pendingIntent.getIntentSender());
            workSession.close();
        } catch (IOException | RuntimeException e) {
            // On any IOException or RuntimeException the session is abandoned and the same
            // exception is rethrown, so callers still see the failure.
            pml.abandonSession(session);
            throw e;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static DevicePolicyManager getDevicePolicyManager(Context appCtx)
    {
        DevicePolicyManager result = (DevicePolicyManager)appCtx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (result == null) {
            throw new NullPointerException("Cannot obtain DevicePolicyManager instance");
        }

        return result;
    }

    /**
     * Creates the two channels on Android O and later. A channel that already exists is left
     * untouched, so its current settings are kept. The notification manager is fetched before the
     * version check, so a missing service throws on every version.
     */
    public static void addNotificationChannels(Context ctx)
    {
        NotificationManager manager = getNotificationManager(ctx);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        NotificationChannel channel = manager.getNotificationChannel(NOTIFICATION_CHANNEL_LIVE_HIGH_PRIORITY);
        if (channel == null) {
            channel = new NotificationChannel(NOTIFICATION_CHANNEL_LIVE_HIGH_PRIORITY,
                    "XOneLiveServices high priority channel",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setLightColor(Color.GREEN);
            manager.createNotificationChannel(channel);
        }

        channel = manager.getNotificationChannel(NOTIFICATION_CHANNEL_LIVE_LOW_PRIORITY);
        if (channel == null) {
            channel = new NotificationChannel(NOTIFICATION_CHANNEL_LIVE_LOW_PRIORITY,
                    "XOneLiveServices low priority channel",
                    NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setLightColor(Color.GREEN);
            // Passing null for the sound makes the low-priority channel silent, while lights and
            // vibration stay enabled as on the high-priority channel.
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Resources are always taken from the application context; getString, getInteger and
     * getBoolean below read the defaults used by the restriction getters.
     */
    private static Resources getResources(Context ctx) {
        return ctx.getApplicationContext().getResources();
    }

    private static String getString(Context ctx, int resId) {
        return getResources(ctx).getString(resId);
    }

    private static int getInteger(Context ctx, int resId) {
        return getResources(ctx).getInteger(resId);
    }

    private static boolean getBoolean(Context ctx, int resId) {
        return getResources(ctx).getBoolean(resId);
    }

    /**
     * Returns the empty string instead of null for a null node, a node with no attribute map
     * (non-element nodes), a missing attribute or a null value.
     */
    public static String SafeGetAttribute(Node node, String name) {
        if (node == null)
            return "";

        final NamedNodeMap attributes = node.getAttributes();
        if (attributes == null)
            return "";

        return SafeGetAttribute(attributes, name);
    }

    public static String SafeGetAttribute(NamedNodeMap attributes, String name) {
        if (attributes == null)
            return "";

        Node node = attributes.getNamedItem(name);
        if (node == null)
            return "";

        String result = node.getNodeValue();
        if (result == null)
            result = "";

        return result;
    }

    public static boolean isCertificateFile(File file) {
        // Lower-casing with Locale.US keeps the extension test independent of the device language,
        // so "CERT.CRT" matches ".crt" everywhere.
        String fileName = file.getName().toLowerCase(Locale.US);
        return fileName.endsWith(".cer") || fileName.endsWith(".crt") || fileName.endsWith(".pfx");
    }

    public static boolean isPfxCertificateKeystore(File file) {
        String fileName = file.getName().toLowerCase(Locale.US);
        return fileName.endsWith(".pfx");
    }

    /**
     * Takes the engine's enabled suites and drops empty names, names containing "EXPORT" or
     * "DHE_", and the two listed DHE_RSA CBC suites. It throws SecurityException when nothing is
     * left, and otherwise returns the rest in reverse lexical order with the SCSV suite and then
     * the CHACHA20 suites moved to the front.
     */
    public static String[] filterDiffieHellmanCipherSuites(SSLEngine engine) {
        String[] cipherSuites = engine.getEnabledCipherSuites();

        // Filtering cipher suites containing DHE_ and EXPORT, and also cipher suites
        // TLS_DHE_RSA_WITH_AES_128_CBC_SHA and TLS_DHE_RSA_WITH_AES_256_CBC_SHA
        TreeSet<String> result = new TreeSet<>(Collections.reverseOrder());
        for (String suite : cipherSuites) {
            if (TextUtils.isEmpty(suite))
                continue;

            if (suite.contains("EXPORT") ||
                suite.equals("TLS_DHE_RSA_WITH_AES_128_CBC_SHA") ||
                suite.equals("TLS_DHE_RSA_WITH_AES_256_CBC_SHA") ||
                suite.contains("DHE_"))
            {
                continue;
            }

            result.add(suite);
        }

        // This check runs before any reordering, so an engine whose enabled suites are all
        // filtered out gets an exception instead of an empty array.
        if (result.size() <= 0)
            throw new SecurityException("No secure cipher suite is available");

        // A CopyOnWriteArrayList is used because each loop iterates over a snapshot, so remove and
        // add inside the loop do not throw ConcurrentModificationException.
        CopyOnWriteArrayList<String> adjustedSet = new CopyOnWriteArrayList<>(result);

        // Shift TLS_EMPTY_RENEGOTIATION_INFO_SCSV cipher suite to the first position
        for (String ciphers : adjustedSet) {
            if (ciphers.equals("TLS_EMPTY_RENEGOTIATION_INFO_SCSV")) {
                adjustedSet.remove(ciphers);
                adjustedSet.add(0, ciphers);
            }
        }

        // Shift ChaCha20 ciphers to first positions
        for (String cipher : adjustedSet) {
            // Each CHACHA20 suite is moved to index 0 in snapshot order, so their relative order
            // is reversed and they end up ahead of the SCSV suite. For example, [X_CHACHA20, SCSV,
            // Y_CHACHA20, Z] becomes [Y_CHACHA20, X_CHACHA20, SCSV, Z].
            if (cipher.contains("CHACHA20")) {
                adjustedSet.remove(cipher);
                adjustedSet.add(0, cipher);
            }
        }

        return adjustedSet.toArray(new String[0]);
    }

    /**
     * Decodes the raw resource as UTF-8; the overload below takes any charset name and throws
     * UnsupportedEncodingException, an IOException, for an unknown one.
     */
    public static String getRawResourceAsString(Context ctx, int resourceId) throws IOException {
        return getRawResourceAsString(ctx, resourceId, "UTF-8");
    }
    public static String getRawResourceAsString(Context ctx, int resourceId, final String encoding) throws IOException {
        InputStream resourceReader = null;
        ByteArrayOutputStream writer = null;
        try
        {
            //Open the raw resource as an input stream:
            writer = new ByteArrayOutputStream();
            resourceReader = ctx.getResources().openRawResource(resourceId);
            //Create a new local byte array
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KiB reads until read returns 0 or -1, then decodes the collected bytes
            // in one step, so multi-byte characters split across reads are still decoded
            // correctly.
            while ((len = resourceReader.read(buf)) > 0) {
                writer.write(buf, 0, len);
            }
            //convert your byte array to a string (charset)
            return new String(writer.toByteArray(), encoding);
        }
        finally
        {
            Utils.closeSafely(writer, resourceReader);
        }
    }

    /**
     * Only ConnectionResult.SUCCESS counts; states such as update required or disabled all return
     * false.
     */
    public static boolean isGooglePlayServicesAvailable(Context ctx) {
        Context appCtx = ctx.getApplicationContext();
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(appCtx);
        return status == ConnectionResult.SUCCESS;
    }

    /**
     * Formats the string resource with args and forwards it to the CharSequence overload; a null
     * context does nothing.
     */
    public static void updateSetupStatusReceiver(Context context, @StringRes int statusResId, Object... args) {
        if (context == null)
            return;

        updateSetupStatusReceiver(context, context.getString(statusResId, args));
    }

    public static void updateSetupStatusReceiver(Context context, @StringRes int statusResId) {
        if (context == null)
            return;

        updateSetupStatusReceiver(context, context.getString(statusResId));
    }

    /**
     * Sends the "live_setup_update_status_action" local broadcast with a "status" extra. It stays
     * inside this process, and a null or empty status is sent as the empty string.
     */
    public static void updateSetupStatusReceiver(Context context, CharSequence status) {
        if (context == null)
            return;

        final Context appCtx = context.getApplicationContext();
        if (TextUtils.isEmpty(status))
            status = "";

        Intent intent = new Intent("live_setup_update_status_action");
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(appCtx);
        IntentUtils.SafePutCharSequence(intent, "status", status);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both overloads delegate to Utils.runLiveService with LiveUpdateService as the service class
     * and return its result.
     */
    public static boolean runLiveService(Context context, boolean updateLibraries, String TAG) {
        return Utils.runLiveService(context, LiveUpdateService.class, updateLibraries, TAG);
    }

    public static boolean runLiveService(Context context, Intent intent, String TAG) {
        return Utils.runLiveService(context, LiveUpdateService.class, intent, TAG);
    }
}
