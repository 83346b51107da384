/*
 * Turns a tap's intent into a runnable in three steps. It finds the notification by its id among
 * those the manager has posted. It then takes either the tapped button's runnable or the
 * notification's own, and starts that runnable on a NotificationExecuteNodeThread. For a button
 * tap, the typed reply and parameters are first copied into the button's runnable.
 */
package com.pelvera.android.framework.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import com.pelvera.android.framework.runnables.NotificationExecuteNodeRunnable;
import com.pelvera.android.framework.threads.NotificationExecuteNodeThread;

import java.io.Serializable;

/**
 * Tap on a notification posted through XOneNotificationManager, or on one of its buttons: runs
 * the node registered for it (with the button's direct reply and parameters) on its own thread.
 * Notifications the manager no longer holds are ignored.
 */
public class XOneNotificationClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !XOneNotificationManager.isInstantiated())
            return;
        // If the id extra is missing it reads as -1, which finds a notification only if one was
        // posted under -1.
        int nId = intent.getIntExtra(XOneNotificationManager.NOTIFICATION_ID_EXTRA, -1);
        XOneNotification notification = XOneNotificationManager.getInstance().getPostedNotifications().get(nId);
        if (notification == null)
            return;

        NotificationExecuteNodeRunnable onClick;
        // Whether the button id extra is present, not its value, marks a button tap; a button tap
        // never falls back to the notification's own runnable.
        if (intent.hasExtra(XOneNotificationManager.NOTIFICATION_BUTTON_ID_EXTRA)) {
            int nButtonId = intent.getIntExtra(XOneNotificationManager.NOTIFICATION_BUTTON_ID_EXTRA, -1);
            XOneNotificationButton button = notification.getButton(nButtonId);
            onClick = button == null ? null : button.getOnClick();
            if (onClick != null) {
                // Each value is written into the button's runnable only when the intent carries
                // it; a value the tap does not send is left as the runnable already holds it.
                Bundle replies = RemoteInput.getResultsFromIntent(intent);
                if (replies != null)
                    onClick.setDirectReply(replies.getCharSequence(String.valueOf(nButtonId)));
                Serializable parameters = intent.getSerializableExtra(XOneNotificationManager.NOTIFICATION_PARAMETERS_EXTRA);
                if (parameters != null)
                    onClick.setParameters(parameters);
            }
        } else {
            onClick = notification.getOnClick();
        }

        if (onClick != null)
            new NotificationExecuteNodeThread(onClick).start();
    }
}
