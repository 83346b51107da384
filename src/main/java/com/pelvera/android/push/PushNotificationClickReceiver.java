/*
 * Handles taps on push-server notifications. The broadcast carries the original push intent under
 * PUSH_SERVER_INTENT. onReceive() copies that intent's extras, strips messaging transport keys and
 * passes them to the onpushnotificationclick node when the app's data is already loaded. When it
 * is not, runAppIfDead() relaunches the app with the bundle attached, and the node is not run from
 * here.
 */
package com.pelvera.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

public class PushNotificationClickReceiver extends android.content.BroadcastReceiver{

    public static final String PUSH_SERVER_INTENT = "push_server_intent";

    @Override
    public void onReceive(final Context context, final Intent parentIntent) {

        if (parentIntent == null)
            return;

        // Set by PushMessageProcessor.doPushServer() when it builds the notification's
        // PendingIntent.
        final Intent intent = parentIntent.getParcelableExtra(PUSH_SERVER_INTENT);

        if (intent == null)
            return;

        final Bundle extras = intent.getExtras();

        if (extras == null)
            return;

        // Copied so the removals below leave the original intent's extras untouched.
        final Bundle bundle = new Bundle(extras);

        // Delivery and routing keys are removed so the script node receives only the push's own
        // data.
        bundle.remove("from");
        bundle.remove("android.support.content.wakelockid");
        bundle.remove("collapse_key");
        bundle.remove("source");

        final IXoneApp app = PushNotificationClickReceiver.runAppIfDead(context, bundle);

        if (app == null)
            return;

        try {
            app.getCurrentCompany().ExecuteNode("onpushnotificationclick", new Object[] { new ScriptBundleWrapper(bundle) });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the loaded app data. When none is loaded, it starts the launcher activity and
     * returns null, so callers treat null as "nothing to run now".
     */
    public static IXoneApp runAppIfDead(final Context context, final Bundle bundle) {
        final IXoneApp app = ((IXoneAndroidApp)context.getApplicationContext()).appData();

        if (app != null)
            return app;

        final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        if (launchIntent == null) {
            Utils.DebugLog("XoneAndroidFramework", "PushNotificationClickReceiver.runAppIfDead(): Cannot find launch intent. Aborting.");
            return null;
        }

        // NEW_TASK is required when starting an activity from a receiver context. From Honeycomb,
        // CLEAR_TASK also clears any existing task so the launcher activity starts fresh.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        launchIntent.putExtra("executeOnRecovery", true);
        launchIntent.putExtra("executeOnMessage", false);

        launchIntent.putExtra("intentBundle", bundle);

        context.startActivity(launchIntent);

        return null;
    }
}
