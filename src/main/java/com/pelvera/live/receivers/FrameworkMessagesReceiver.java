/*
 * Records the task id from a framework broadcast under "readyTaskId" in the named app's
 * "provisioning" preferences, then hands the same intent on to the Live service.
 */
package com.pelvera.live.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvera.live.tools.LiveUtils;

public class FrameworkMessagesReceiver extends BroadcastReceiver
{
    public FrameworkMessagesReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String taskId = intent.getStringExtra("id-task");
        String appName = intent.getStringExtra("app-name");

        // getStringExtra gives null for a missing extra, and both values are passed on exactly as
        // read.
        LiveUtils.addAppValueToPreference(context, appName, "provisioning", "readyTaskId", taskId);

        LiveUtils.runLiveService(context, intent, "FrameworkMessagesReceiver");
    }
}
