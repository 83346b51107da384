/*
 * Draws the home screen widget and wires its button to open WidgetUpdateActivity. onUpdate redraws
 * each requested widget id with the layout's default title. updateAppWidget can also be given a
 * title, which replaces that default.
 */
package com.pelvera.live.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.pelvera.live.activities.WidgetUpdateActivity;
import com.pelvera.live.services.R;

public class LiveWidgetProvider extends AppWidgetProvider {
	@Override
	public void onUpdate( Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds ) {		
		final Context applicationContext = context.getApplicationContext();
		
		// An empty id array results in no updates.
		for ( int appWidgetId : appWidgetIds ) {					
			updateAppWidget( applicationContext, appWidgetManager, appWidgetId, null );
		}
	}
	
	public void updateAppWidget( Context context, AppWidgetManager appWidgetManager, int appWidgetId, CharSequence extraCharText ) {
		final Context applicationContext = context.getApplicationContext();
		final RemoteViews remoteViews = new RemoteViews( applicationContext.getPackageName(), R.layout.live_widget_layout );

		// A null or empty title leaves the title text as defined in the layout.
		if ( !TextUtils.isEmpty( extraCharText ) ) {
			remoteViews.setTextViewText( R.id.livewidgettitle, extraCharText );
		}
		
		remoteViews.setOnClickPendingIntent( R.id.livewidgetbutton, getWidgetConfigPendingIntent( applicationContext ) );

		appWidgetManager.updateAppWidget( appWidgetId, remoteViews );
	}
	
	private PendingIntent getWidgetConfigPendingIntent( Context context ) {
		final Context applicationContext = context.getApplicationContext(); 
		final Intent intent = new Intent( applicationContext, WidgetUpdateActivity.class );
		intent.setAction( Intent.ACTION_MAIN );
		// The application context is not an activity, so a new task is needed to start the
		// activity from the widget.
		intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		
		// Request code 0 with the same intent gives every widget the same PendingIntent, and
		// FLAG_IMMUTABLE keeps its contents from being altered by whoever fires it.
		return PendingIntent.getActivity( applicationContext, 0, intent, PendingIntent.FLAG_IMMUTABLE );
	}	

}
