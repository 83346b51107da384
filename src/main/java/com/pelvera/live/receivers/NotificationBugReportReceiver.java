package com.pelvera.live.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.pelvera.android.bugreporter.SendBugReportListener;
import com.pelvera.live.services.LiveUpdateService;

/**
 * The "send bug report" action of the live service's error notification: closes the notification
 * and sends the stack trace it carries as a bug report.
 */
public class NotificationBugReportReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final int nNotificationId = intent.getIntExtra(LiveUpdateService.INTENT_EXTRA_NOTIFICATION_ID, 0);
		final String sStackTrace = intent.getStringExtra(LiveUpdateService.INTENT_EXTRA_DATA);
		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null)
			nm.cancel(nNotificationId);
		SendBugReportListener.doSendBugReportAsync(context, (View) null, null, sStackTrace);
	}
}
