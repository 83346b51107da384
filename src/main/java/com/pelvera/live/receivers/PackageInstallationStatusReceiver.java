/*
 * Reacts to package-change broadcasts. Removals or replacements of packages whose data string
 * contains "com.pelvera" open the CheckServiceStatus activity, an added package is forwarded to
 * the Live service as a "doPackageAdded" local message, and a replacement of this app does both.
 * Any exception while handling is sent over the same local channel as a "handleError" message
 * instead of being thrown.
 */
package com.pelvera.live.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvera.android.utils.Utils;
import com.pelvera.live.services.CheckServiceStatus;
import com.pelvera.live.tools.LiveUtils;

public class PackageInstallationStatusReceiver extends BroadcastReceiver
{
    private final static String TAG = PackageInstallationStatusReceiver.class.getSimpleName();

    public PackageInstallationStatusReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if (TextUtils.isEmpty(action))
        {
            return;
        }

        LiveUtils.DebugLog(TAG + "(): " + action);

        int actionValue;

        try
        {
            // The codes only label the branches below: 0 for removed, 3 for added, 2 for this app
            // replaced and 1 for any package replaced; any other action gives -1 and is ignored.
            switch (action)
            {
                case Intent.ACTION_PACKAGE_REMOVED: actionValue = 0; break;
                case Intent.ACTION_PACKAGE_ADDED: actionValue = 3; break;
                case Intent.ACTION_MY_PACKAGE_REPLACED: actionValue = 2; break;
                case Intent.ACTION_PACKAGE_REPLACED: actionValue = 1; break;
                default: actionValue = -1; break;
            }

            switch (actionValue)
            {
                case 0:
                {
                    String dataString = intent.getDataString();

                    // Only removals whose package URI contains "com.pelvera" matter. Shortcut flags
                    // are reset only when Live isn't embedded.
                    if (isXonePackage(dataString))
                    {
                        if (!Utils.isXOneLiveEmbedded(context))
                        {
                            LiveUtils.setAllShortcutCreatedFlagsToFalse(context);
                        }

                        // The launch happens for every matching removal, whether or not Live is
                        // embedded.
                        launchLive(context);
                    }

                    break;
                }

                case 3:
                {
                    notifyLiveUpdateService(context, intent);

                    break;
                }

                case 2:
                {
                    launchLive(context);
                    notifyLiveUpdateService(context, intent);

                    break;
                }

                case 1:
                {
                    String dataString = intent.getDataString();

                    // isDataState tests the lowercased action rather than the data string for the
                    // text "data_state".
                    if (isXonePackage(dataString) || isDataState(action))
                    {
                        launchLive(context);
                    }

                    break;
                }
            }
        }
        catch (Exception ex)
        {
            handleError(context, ex);
        }
    }

    /**
     * Puts the throwable in as a Serializable extra and sends it by local broadcast, which stays
     * inside this app's process.
     */
    private void handleError(Context context, Throwable error)
    {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        Intent liveIntent = new Intent("com.pelvera.live.services.MESSAGE_ACTION");

        liveIntent.putExtra("command", "handleError");
        liveIntent.putExtra("error", error);

        localBroadcastManager.sendBroadcast(liveIntent);
    }

    /**
     * Passes the whole received intent as an extra so the handler of the local message can read
     * the original package data.
     */
    private void notifyLiveUpdateService(Context context, Intent intent)
    {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        Intent liveIntent = new Intent("com.pelvera.live.services.MESSAGE_ACTION");

        liveIntent.putExtra("command", "doPackageAdded");
        liveIntent.putExtra("intent", intent);

        localBroadcastManager.sendBroadcast(liveIntent);
    }

    private boolean isXonePackage(String dataString)
    {
        // A plain substring test, so a data string with "com.pelvera" anywhere in it matches.
        return !TextUtils.isEmpty(dataString) && dataString.contains("com.pelvera");
    }

    private boolean isDataState(String action)
    {
        return !TextUtils.isEmpty(action) && action.toLowerCase().contains("data_state");
    }

    private void launchLive(Context context)
    {
        Intent intent = new Intent(context, CheckServiceStatus.class);

        // Starting an activity from a receiver's non-activity context needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }
}
