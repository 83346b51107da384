/*
 * Shows the replicator status in home-screen widgets and lets a tap on the widget button start the
 * replicator. Updates read the last status text and code from the replicator's shared preferences,
 * and the button fires a broadcast back to this provider. onReceive then starts the replicator
 * with "Widget" as its source.
 */
package com.pelvera.replicator;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.pelvera.android.utils.Utils;

import xone.utils.IntentUtils;

public class ReplicatorWidgetProvider extends AppWidgetProvider
{
	private static final String ACTION_START_REPLICATOR = "start-replicator";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		final int N = appWidgetIds.length;
		context = context.getApplicationContext();
		SharedPreferences prefs = context.getSharedPreferences(Utils.REPLICATOR_SHARED_NAME, Context.MODE_PRIVATE);
		// Before any status has been saved, the widgets show the "waiting" text and status 0.
		String data = prefs.getString("data", context.getString(R.string.waiting));
		int status = prefs.getInt("status", 0);
		
		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int i = 0; i < N; i++)
		{
			int appWidgetId = appWidgetIds[i];
			updateAppWidget(context, appWidgetManager, appWidgetId, data, status);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Calling super first lets the base class route the standard widget broadcasts to onUpdate
		// before the custom action is checked.
		super.onReceive(context, intent);
		context = context.getApplicationContext();
		String action = IntentUtils.SafeGetAction(intent);
		if(TextUtils.isEmpty(action)){
			return;
		}
		if(action.compareTo(ACTION_START_REPLICATOR) == 0){
			Utils.startReplicator(context, "Widget", null, null);
		}
	}

	public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String data, int status)
	{
		context = context.getApplicationContext();
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widgetlayout);
		rv.setTextViewText(R.id.replicatorwidgettitle, context.getText(R.string.labeliconreplicator));
		rv.setTextViewText(R.id.replicatorwidgettext, data);
		int drawableId;
		// Running and any unknown code show the play icon, stopped shows stop, and error shows
		// pause.
		if(status == RplLogger.STATUS_RUNNING)
			drawableId = R.drawable.play;
		else if(status == RplLogger.STATUS_STOPPED)
			drawableId = R.drawable.stop;
		else if(status == RplLogger.STATUS_ERROR)
			drawableId = R.drawable.pause;
		else
			drawableId = R.drawable.play;
		rv.setImageViewResource(R.id.replicatorwidgetbutton, drawableId);
		rv.setOnClickPendingIntent(R.id.replicatorwidgetbutton, getStartReplicatorPendingIntent(context));
		appWidgetManager.updateAppWidget(appWidgetId, rv);
	}
	
	private PendingIntent getStartReplicatorPendingIntent(Context context)
	{
		context = context.getApplicationContext();
		Intent intent = new Intent(context, ReplicatorWidgetProvider.class);
		intent.setAction(ACTION_START_REPLICATOR);
		// Request code 0 and no flags mean every widget shares one PendingIntent; it sends the
		// start action back to this provider's onReceive.
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}
}
