/*
 * Logs every Live system message with its code and text. For code 1003 only, it passes the
 * message's paths, names and task id to CloseFrameworkJob.scheduleNew.
 */
package com.pelvera.android.framework.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvera.android.framework.jobs.CloseFrameworkJob;
import com.pelvera.android.utils.Utils;

/**
 * Live's system messages (LiveUpdateService.sendSystemMessage): code 1003, a pending secure
 * provisioning, schedules CloseFrameworkJob with the message's extras; the other codes are only
 * logged.
 */
public class SystemMessageReceiver extends BroadcastReceiver {

    private static final String TAG = "XoneAndroidFramework";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A message without a code reads as 0, so it is only logged.
        int nCode = intent.getIntExtra("code", 0);
        Utils.DebugLog(TAG, "Live system message " + nCode + ": " + intent.getCharSequenceExtra("message"));
        if (nCode != 1003)
            return;
        // The first argument is 1 for every job scheduled here; the five strings are passed on as
        // they are, and each is null when its extra is absent.
        CloseFrameworkJob.scheduleNew(1,
                intent.getStringExtra("database-path"),
                intent.getStringExtra("live-package-name"),
                intent.getStringExtra("live-receiver"),
                intent.getStringExtra("app-name"),
                intent.getStringExtra("id-task"));
    }
}
