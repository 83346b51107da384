/*
 * Handles incoming push intents through one lazily created instance bound to the application
 * context. process() hands each intent to processInternal(), which logs send time and priority in
 * debuggable builds, derives a source tag from the extras and dispatches to one handler per
 * source. Replicator pushes show a notification and start the replicator. Push-server messages can
 * start replication or the Live service and show a tappable notification, CloudStudio pushes drive
 * the hot-swap server, and cloud pushes upload logs and databases. The new replicator path maps a
 * database id to an app_* folder by reading its ini files and caches matches in mapApplications.
 */
package com.pelvera.android.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.android.xone.xonepushlibrary.R;
import com.pelvera.absclass.HotswapMessage;
import com.pelvera.android.bugreporter.SendBugReportTask;
import com.pelvera.android.bugreporter.SendDatabaseTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.interfaces.HotswapServer;
import com.pelvera.interfaces.HotswapServerTransport;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import xone.utils.BundleUtils;
import xone.utils.IniFileHandler;
import xone.utils.StringUtils;

public class PushMessageProcessor {
    /**
     * Created by the first process() call and reused afterwards, so the context passed on later
     * calls is ignored.
     */
    private static PushMessageProcessor instance;

    private static final String PUSH_NOTIFICATION_CHANNEL = "FrameworkPushIntentServiceChannel";
    private static final String TAG_PUSH = "FrameworkPushService";
    /**
     * Used when a push-server message has no notification_id and for every replicator
     * notification, so each new one replaces the one showing under this id.
     */
    private static final int PUSH_NOTIFICATION_ID_DEFAULT = 888;

    private final Context context;
    /**
     * Maps a database id to the app found for it; only getXOneApplicationInfo() adds entries,
     * after a successful folder scan.
     */
    private final HashMap<String, XOneApplicationInfo> mapApplications = new HashMap<>();

    private PushMessageProcessor(Context context) {
        if (context == null)
            throw new IllegalArgumentException("Context object cannot be null");

        // Holding the application context keeps the singleton from retaining a short-lived
        // activity or service context.
        this.context = context.getApplicationContext();
    }

    private static PushMessageProcessor getInstance(final Context context) {

        if (instance == null)
            instance = new PushMessageProcessor(context);

        return instance;
    }

    public static void process(final Context context, final Intent intent) {
        getInstance(context).processInternal(intent);
    }

    private void processInternal(final Intent intent) {

        if (intent == null)
            return;

        try {
            if (Utils.isDebuggable(context))
                Utils.inspectIntent(TAG_PUSH, intent);

            Bundle bundle = intent.getExtras();

            if (bundle == null)
                throw new NullPointerException("Push notification error, no extras received on intent");

            logSentDate(context, bundle);
            logPriority(context, bundle);

            // Example: source "push_server" goes to doPushServer(). No source but any non-empty
            // message_type becomes "gcm" and is only logged. Neither key present gives an empty
            // source and the old replicator path.
            String source = getSource(bundle);

            if (TextUtils.isEmpty(source))
                //Old push replicator support
                doOldReplicatorPush(intent);
            else
                if (source.compareTo("replicator_server") == 0)
                    doNewReplicatorPush(intent);
                else
                if (source.compareTo("push_server") == 0)
                    //Push server handler
                    doPushServer(intent);
                else
                if (source.compareTo("cloudstudio") == 0)
                    //CloudStudio push handler
                    doCloudStudioPush(intent);
                else
                if (source.compareTo("cloud") == 0)
                    //Cloud push handler
                    doCloudPush(intent);
                else
                if (source.compareTo("gcm") == 0)
                    //Nothing to do for push notifications sent via GCM
                    DebugLog("Push notification received from GCM. No need to do anything with it, ignoring.");
                else
                    DebugLog("Unknown push source " + source + ", ignoring push message.");

        } catch (Exception e) {
            // A null last edit view falls back to printing the stack trace; a non-null one must
            // implement IXoneActivity for this cast.
            IXoneActivity topActivity = (IXoneActivity) getApp().getLastEditView();

            if (topActivity != null)
                topActivity.handleError(e);
            else
                e.printStackTrace();
        }
    }

    private void doPushServer(final Intent intent) {

        final Bundle bundle = intent.getExtras();

        // Both flags arrive as strings in the extras and count as false when absent.
        if (BundleUtils.SafeGetStringAsBoolean(bundle, "start_replica", false))
            Utils.startReplicator(getApplicationContext(), "Push", null, null);

        if (BundleUtils.SafeGetStringAsBoolean(bundle, "start_live", false))
            startXOneLive();

        // notification_title and notification_message take precedence, with title and message as
        // fallbacks, and empty strings when neither is present.
        String title = BundleUtils.SafeGetString(bundle, "notification_title");

        if (TextUtils.isEmpty(title))
            title = BundleUtils.SafeGetString(bundle, "title", "");

        String message = BundleUtils.SafeGetString(bundle, "notification_message");

        if (TextUtils.isEmpty(message))
            message = BundleUtils.SafeGetString(bundle, "message", "");

        final int notification_id = BundleUtils.SafeGetInteger(bundle, "notification_id", PUSH_NOTIFICATION_ID_DEFAULT);

        // A notification is shown if either title or message has text; with both empty, only the
        // replica and Live actions above take effect.
        if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(message)) {

            final Intent clickIntent = new Intent(getApplicationContext(), PushNotificationClickReceiver.class);
            // The whole original intent is carried so PushNotificationClickReceiver can read the
            // push extras when the notification is tapped.
            clickIntent.putExtra(PushNotificationClickReceiver.PUSH_SERVER_INTENT, intent);

            // FLAG_IMMUTABLE is added only from API 23, where it exists. FLAG_CANCEL_CURRENT
            // discards an earlier PendingIntent with the same request code, so a tap delivers the
            // latest push's extras.
            final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT;
            // The notification id doubles as the request code, so notifications with different ids
            // keep separate PendingIntents, while a second push with the default id 888 replaces
            // the first.
            final PendingIntent contentIntent = PendingIntent.getBroadcast(getApplicationContext(), notification_id, clickIntent, flags);

            showNotification(notification_id, title, message, contentIntent);
        }
    }

    private void doCloudStudioPush(final Intent intent) throws Exception {

        // CloudStudio commands are accepted only by debuggable builds.
        if (!Utils.isDebuggable(getApplicationContext())) {
            DebugLog("doCloudStudioPush(): Push message received, but this is not a debuggable build. Ignoring push notification.");
            return;
        }

        final IXoneAndroidApp app = getApp();
        final Bundle extras = intent.getExtras();

        if (extras == null) {
            DebugLog("doCloudStudioPush(): Empty extras bundle on intent, ignoring push notification.");
            return;
        }

        final boolean start_hotswap_server = BundleUtils.SafeGetStringAsBoolean(extras, "start_hotswap_server", false);

        // This flag only shows a toast and returns, so a command_json_string sent in the same push
        // is not processed.
        if (start_hotswap_server) {
            Utils.showToast(getApplicationContext(), R.string.starting_hotswap_server_by_corestudio_push_request);
            return;
        }

        final String command_json_string = "command_json_string";

        if (extras.containsKey(command_json_string)) {

            // Any exception from parsing or handling the command leaves this method and reaches
            // the catch in processInternal().
            final JSONObject command_json = BundleUtils.UnsafeGetStringAsJsonObject(extras, command_json_string);
            // A server is started on demand when none is running; a null response means nothing is
            // sent back.
            final HotswapServer hotswapServer = getHotswapServer();
            final HotswapServerTransport transport = app.getHotswapServerTransport();
            final HotswapMessage response = hotswapServer.handleClientResponse(command_json);

            if (response != null)
                transport.send(response);
        }
    }

    private void doCloudPush(final Intent intent) {

        if (intent == null) {
            DebugLog("doCloudPush(): Empty intent, ignoring push notification.");
            return;
        }

        final Bundle extras = intent.getExtras();

        if (extras == null) {
            DebugLog("doCloudPush(): Empty extras bundle on intent, ignoring push notification.");
            return;
        }

        final String app_name = BundleUtils.SafeGetString(extras, "app_name", "");
        final boolean send_all_debug_info = BundleUtils.SafeGetStringAsBoolean(extras, "send_all_debug_info", false);
        final boolean send_log = BundleUtils.SafeGetStringAsBoolean(extras, "send_log", false);
        final boolean send_database = BundleUtils.SafeGetStringAsBoolean(extras, "send_database", false);

        // "##ALL_APPS##" expands to every app folder holding a database; if none has one, nothing
        // is sent, not even the log.
        if (app_name.compareTo("##ALL_APPS##") == 0) {

            for (final String app : getAppsWithDatabase()) {
                doCloudPushForApp(app, send_all_debug_info, send_log, send_database);
            }
        } else
            doCloudPushForApp(app_name, send_all_debug_info, send_log, send_database);
    }

    private void doCloudPushForApp(final String appName, final boolean send_all_debug_info, final boolean send_log, final boolean send_database) {

        // send_all_debug_info overrides the other flags and sends both log and database even when
        // appName is empty. Otherwise the log depends only on send_log, and the database needs
        // send_database plus a non-empty appName.
        if (send_all_debug_info) {
            sendLog();
            sendDatabase(appName);
        } else {

            if (send_log)
                sendLog();

            if (TextUtils.isEmpty(appName))
                return;

            if (send_database)
                sendDatabase(appName);
        }
    }

    private void sendLog() {

        final IXoneAndroidApp app = getApp();
        final IXoneActivity editViewActivity = (IXoneActivity) app.getLastEditView();

        View view = null;

        if (editViewActivity != null)
            view = ((Activity) editViewActivity).findViewById(android.R.id.content);

        final SendBugReportTask sendBugReport = new SendBugReportTask(app, view, null, null);

        // From Honeycomb the thread pool executor lets the upload run beside other AsyncTasks
        // instead of queuing on the serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            sendBugReport.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            sendBugReport.execute();
    }

    private void sendDatabase(final String appName) {

        final SendDatabaseTask sendDatabase = new SendDatabaseTask(getApp(), appName);

        // Same executor choice as sendLog(), so log and database uploads started together can run
        // concurrently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            sendDatabase.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            sendDatabase.execute();
    }

    private File getDataDirectory() {
        return new File(getApp().getApplicationInfo().dataDir);
    }

    /**
     * Derives app names from folder names. For example, app_sales containing bd/gestion.db yields
     * "sales". Folders without that file are skipped, and an unlistable data directory yields an
     * empty list.
     */
    private ArrayList<String> getAppsWithDatabase() {

        ArrayList<String> result = new ArrayList<>();
        final File[] children = getDataDirectory().listFiles();

        if (children == null)
            return result;

        for (final File child : children) {

            if (!child.isDirectory())
                continue;

            final String childName = child.getName();

            if (!TextUtils.isEmpty(childName) && childName.startsWith("app_")) {

                File dataBaseFile = new File(child, "bd/gestion.db");

                if (dataBaseFile.exists())
                    result.add(childName.substring(4));
            }
        }

        return result;
    }

    private static String getSource(final Bundle bundle) {

        String result = BundleUtils.SafeGetString(bundle ,"source", "");

        if (TextUtils.isEmpty(result)) {
            //Without a source tag, a message type marks the push notification as sent via GCM
            result = BundleUtils.SafeGetString(bundle ,"message_type", "");
            if (!TextUtils.isEmpty(result)) {
                result = "gcm";
            }
        }

        return result;
    }

    private void doNewReplicatorPush(final Intent intent) throws IOException, NoSuchAlgorithmException {
        final Bundle bundle = intent.getExtras();

        // Here message is preferred over notification_message, the reverse of doPushServer().
        String message = BundleUtils.SafeGetString(bundle, "message");

        if (TextUtils.isEmpty(message))
            message = BundleUtils.SafeGetString(bundle, "notification_message");

        final String database_id = BundleUtils.SafeGetString(bundle, "database_id");

        if (TextUtils.isEmpty(database_id)) {
            DebugLog("A new replicator push has been received, but no database id has been set. Cancelling.");
            return;
        }

        final StringBuilder appName = new StringBuilder();
        // appName is an out parameter; getXOneApplicationInfo() appends the app title to it when
        // the app folder is found.
        final XOneApplicationInfo xOneApplicationInfo = getXOneApplicationInfo(database_id, appName);

        if (xOneApplicationInfo == null) {
            //This device has no app installed using this database id
            DebugLog("Push received from replicator server (database id is " + database_id + ") but application is not installed...");
            return;
        } else {
            if (!xOneApplicationInfo.isInstalled())
                //This app is no longer installed
                return;
        }

        // shownotify from license.ini, true by default, controls only the notification;
        // replication below still starts.
        if (xOneApplicationInfo.getShowNotify()) {

            if (TextUtils.isEmpty(message))
                DebugLog("A new replicator push has been received, but no notification message has been set. Not showing any notification.");
            else
                showNotification(PUSH_NOTIFICATION_ID_DEFAULT, appName.toString(), message);
        }

        // Replication starts whether or not a notification was shown, but not when the app is
        // unknown or marked not installed.
        Utils.startReplicator(getApplicationContext(), "Push", null, null);
    }

    private void doOldReplicatorPush(final Intent intent) {
        // Legacy pushes use the fixed title XOne and id 888; a missing message still gives a
        // notification with only the title.
        showNotification(PUSH_NOTIFICATION_ID_DEFAULT, "XOne", BundleUtils.SafeGetString(intent.getExtras(), "message"));

        Utils.startReplicator(getApplicationContext(), "Push", null, null);
    }

    /**
     * Resolves database_id to an app folder, appending its title to appName. A cached entry is
     * reused only while isSameCrcChecksum() holds, and its folder is then checked to set the
     * installed flag. Otherwise every app_* folder is scanned, and the first one whose license.ini
     * database equals database_id is cached and returned; null means no folder matched.
     */
    private XOneApplicationInfo getXOneApplicationInfo(final String database_id, final StringBuilder appName) throws IOException, NoSuchAlgorithmException {

        XOneApplicationInfo xOneApplicationInfo = mapApplications.get(database_id);

        // A cached entry whose checksum no longer matches falls through to a full rescan; a new
        // match overwrites it in the cache.
        if (xOneApplicationInfo != null && xOneApplicationInfo.isSameCrcChecksum()) {

            File appDirectory = xOneApplicationInfo.getPath();

            if (appDirectory.exists() && appDirectory.isDirectory()) {

                appName.append(xOneApplicationInfo.getTitle());
                xOneApplicationInfo.setInstalled(true);

                return xOneApplicationInfo;
            }
            else
                xOneApplicationInfo.setInstalled(false);

            // Returned even though the folder is gone so the caller can read isInstalled() and
            // stop; appName stays empty in this case.
            return xOneApplicationInfo;
        }

        final File dataDir = new File(getApplicationInfo().dataDir);
        final File[] children = dataDir.listFiles();

        if (children == null)
            return null;

        for (final File child : children) {

            if (!child.isDirectory())
                continue;

            final String childName = child.getName();

            if (!childName.startsWith("app_"))
                continue;

            final File app_ini_file = new File(child, "app.ini");
            final File license_ini_file = new File(child, "license.ini");

            // Both ini files must exist as regular files and must load; a folder failing any check
            // is skipped without logging.
            if (!app_ini_file.exists() || !app_ini_file.isFile() || !license_ini_file.exists() || !license_ini_file.isFile())
                continue;

            final IniFileHandler ini_app = new IniFileHandler();

            if (!ini_app.LoadFile(app_ini_file))
                continue;

            final IniFileHandler ini_license = new IniFileHandler();

            if (!ini_license.LoadFile(license_ini_file))
                continue;

            final String value = getAppNameFromIniFiles(ini_app, ini_license);
            final String database = ini_license.getValue("database");

            final boolean showNotify = StringUtils.ParseBoolValue(ini_license.getValue("shownotify"), true);

            if (TextUtils.isEmpty(database))
                continue;

            xOneApplicationInfo = new XOneApplicationInfo(value, showNotify, child);

            // The comparison is exact and case-sensitive, and the first matching folder in listing
            // order wins.
            if (database_id.compareTo(database) == 0) {
                mapApplications.put(database, xOneApplicationInfo);
                appName.append(value);
                xOneApplicationInfo.setInstalled(true);
                return xOneApplicationInfo;
            }

        }

        return null;
    }

    private String getAppNameFromIniFiles(final IniFileHandler ini_app, final IniFileHandler ini_license) {

        // Falls back from the app title to its caption, then the license name, then the literal
        // XOne, so the result is never empty.
        String value = ini_app.getValue("title");

        if (TextUtils.isEmpty(value))
            value = ini_app.getValue("caption");

        if (TextUtils.isEmpty(value))
            value = ini_license.getValue("name");

        if (TextUtils.isEmpty(value))
            value = "XOne";

        return value;
    }

    private void showNotification(final int id, final String title, final String message) {
        showNotification(id, title, message, null);
    }

    private void showNotification(final int id, final String title, final String message, final PendingIntent contentIntent) {

        // On API 26 and up a notification posted to a channel that does not exist is not shown, so
        // the channel is ensured first.
        addNotificationChannel();

        NotificationManager notificationManager = getNotificationManager();
        NotificationCompat.Builder n;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            n = new NotificationCompat.Builder(getApplicationContext());
        else
            n = new NotificationCompat.Builder(getApplicationContext(), PUSH_NOTIFICATION_CHANNEL);

        n.setLights(1000, 1000, 1000);
        n.setSmallIcon(R.drawable.iconfornotifications);
        n.setAutoCancel(true);

        if (!(contentIntent == null))
            n.setContentIntent(contentIntent);

        // An empty message leaves text, ticker and style unset. The big-text style lets long
        // messages expand past one line.
        if (!TextUtils.isEmpty(message)) {
            n.setContentText(message);
            n.setTicker(message);

            final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message);

            n.setStyle(bigTextStyle);
        }

        if (!TextUtils.isEmpty(title))
            n.setContentTitle(title);

        int defaults = 0;

        // On API 26 and up, the channel's settings govern sound and vibration instead of these
        // defaults.
        defaults |= Notification.DEFAULT_VIBRATE;
        defaults |= Notification.DEFAULT_SOUND;

        n.setDefaults(defaults);

        // Posting with an id that is already showing replaces that notification.
        notificationManager.notify(id, n.build());
    }

    private void addNotificationChannel() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        	//android version is 7 or lower, channels aren't supported
        	return;

        // Creating a channel with an id that already exists does not add a second channel, so this
        // runs before every notification.
        final CharSequence name = "XOne Android Framework";
        final String description = "General notifications channel";

        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(PUSH_NOTIFICATION_CHANNEL, name, importance);
        channel.setDescription(description);

        NotificationManager notificationManager = getNotificationManager();
        notificationManager.createNotificationChannel(channel);
    }

    private void startXOneLive() {

        // Embedded is decided by this package's own isXOneLive meta-data flag.
        if (isXOneLiveEmbedded())
            //Code shared with XOneLive apps, execute the code on current process.
            launchEmbeddedXOneLive();
        else {
            //Intent sent to the XOneLive app, which runs on another process
            final ArrayList<String> xOneLiveAppsPackageNames = findXOneLiveApps();

            // Every installed package flagged isXOneLive is started; if none is found, nothing
            // happens.
            for (final String xOneLiveApp : xOneLiveAppsPackageNames)
                launchXOneLive(xOneLiveApp);
        }
    }

    private ArrayList<String> findXOneLiveApps() {

        final PackageManager pm = getApplicationContext().getPackageManager();
        // Without GET_META_DATA, applicationInfo.metaData would be null and no package would
        // match.
        final List<PackageInfo> list = pm.getInstalledPackages(PackageManager.GET_META_DATA);
        final ArrayList<String> result = new ArrayList<String> ();

        for (final PackageInfo package_info : list) {

            if (package_info.applicationInfo == null)
                continue;

            final Bundle metaData = package_info.applicationInfo.metaData;

            if (metaData == null || !metaData.containsKey("isXOneLive") || !metaData.getBoolean("isXOneLive"))
                continue;

            result.add(package_info.packageName);
        }

        return result;
    }

    private void launchXOneLive(final String packageName) {
        final String className = "com.pelvera.live.services.LiveUpdateService";

        Utils.runLiveService(getApplicationContext(), packageName , className, false, TAG_PUSH);
    }

    private void launchEmbeddedXOneLive() {

        final String className = "com.pelvera.live.services.LiveUpdateService";
        // The class is looked up by name at runtime; if it cannot be loaded, this logs and returns
        // without starting anything.
        final Class<?> classObject = WrapReflection.SafeGetClass(className);

        if (classObject == null) {
            Utils.DebugLog(TAG_PUSH, "Error in launchEmbeddedXOneLive(), cannot find LiveUpdateService class");
            return;
        }

        Utils.runLiveService(getApplicationContext(), classObject, false, TAG_PUSH);
    }

    private boolean isXOneLiveEmbedded() {

        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

            // A missing isXOneLive flag counts as false.
            return BundleUtils.SafeGetBoolean(ai.metaData, "isXOneLive", false);
        } catch (PackageManager.NameNotFoundException e) {
            //should never reach this point, we are referencing ourself
            throw new RuntimeException(e);
        }
    }

    private HotswapServer getHotswapServer() throws Exception {
        final IXoneAndroidApp app = getApp();
        final HotswapServer hotswapServer = app.getHotswapServer();

        if (hotswapServer != null)
            return hotswapServer;

        // Starts a server when none is running, so CloudStudio commands work without a prior start
        // request.
        return app.startHotswapServer();
    }

    private Context getApplicationContext() {
        return context.getApplicationContext();
    }

    private IXoneAndroidApp getApp() {
        // The Application object must implement IXoneAndroidApp or this cast throws.
        return (IXoneAndroidApp) getApplicationContext();
    }

    private ApplicationInfo getApplicationInfo() {
        return getApplicationContext().getApplicationInfo();
    }

    private PackageManager getPackageManager() {
        return getApplicationContext().getPackageManager();
    }

    private String getPackageName() {
        return getApplicationContext().getPackageName();
    }

    private static void logSentDate(final Context context, final Bundle bundle) {

        if (bundle == null || !Utils.isDebuggable(context))
            return;

        try {

            // google.sent_time is read as epoch milliseconds; the default -1, or any non-positive
            // value, counts as missing.
            final long google_sent_time = BundleUtils.SafeGetLong(bundle, "google.sent_time", -1);

            if (google_sent_time <= 0) {
                DebugLog("Push notification does not contain the date when it was sent");
                return;
            }

            Date current_date = new Date();
            DebugLog("Push notification date sent from google: " + new Date(google_sent_time).toString() + ". Current date: " + current_date.toString());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private static void logPriority(final Context context, final Bundle bundle) {

        if (bundle == null || !Utils.isDebuggable(context))
            return;

        try {

            final String google_original_priority = BundleUtils.SafeGetString(bundle, "google.original_priority", "");
            final String google_delivered_priority = BundleUtils.SafeGetString(bundle, "google.delivered_priority", "");

            if (!TextUtils.isEmpty(google_original_priority)) {
                DebugLog("Push notification original priority set by source: " + google_original_priority);
            }

            if (!TextUtils.isEmpty(google_delivered_priority)) {
                DebugLog("Push notification delivered priority by google: " + google_delivered_priority);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private NotificationManager getNotificationManager() {
        final Object notificationManagerObject = getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // instanceof also rejects null, so a missing service fails here rather than later in
        // notify().
        if (!(notificationManagerObject instanceof NotificationManager))
            throw new NullPointerException("Cannot NotificationManager service instance");

        return (NotificationManager) notificationManagerObject;
    }

    private static void DebugLog(final CharSequence message) {

        if (TextUtils.isEmpty(message))
            return;

        Utils.DebugLog(TAG_PUSH, message);
    }
}
