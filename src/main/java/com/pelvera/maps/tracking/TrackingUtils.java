/*
 * Static helpers for location tracking: a test for whether a location-consent or location-settings
 * screen is in front, checks that Play services and the GPS provider are available, and a logger
 * under the tracking tag. isLocationSourcesWindowVisible walks recent tasks and hands each match
 * test to isWindowVisible.
 */
package com.pelvera.maps.tracking;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.location.LocationManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelvera.android.utils.Utils;

import java.util.List;

public class TrackingUtils
{
	/**
	 * Log tag used by DebugLog below; the Lollipop message in isLocationSourcesWindowVisible logs
	 * under a different tag.
	 */
	private static final String TAG_TRACKING = "TrackingService";

	//Local Database Fields
	public static final String ID_FIELD = "ID";
	public static final String PROVIDER_FIELD = "FUENTE";
	public static final String PRECISION_FIELD = "PRECISION";
	public static final String ALTITUD_FIELD = "ALTITUD";
	public static final String LATITUD_FIELD = "LATITUD";
	public static final String LONGITUD_FIELD = "LONGITUD";
	public static final String RUMBO_FIELD = "RUMBO";
	public static final String VELOCIDAD_FIELD = "VELOCIDAD";
	public static final String SATELITES_FIELD = "SATELITES";
	public static final String HGPS_FIELD = "HGPS";
	public static final String FGPS_FIELD = "FGPS";
	public static final String STATUS_FIELD = "STATUS";

	//Other shared strings
	public static final String CERO_VALUE = "0";

	public static boolean isLocationSourcesWindowVisible( final ActivityManager manager )
	{
		if( manager == null )
			return( false );

		// Only the ten most recent tasks are scanned, and only the top activity of each is
		// compared.
		final List<ActivityManager.RunningTaskInfo> lstTaskInfo = manager.getRunningTasks( 10 );

		if( lstTaskInfo == null )
			return( false );

		for( final ActivityManager.RunningTaskInfo rti : lstTaskInfo )
		{
			if( rti == null )
				continue;

			final ComponentName cn = rti.topActivity;

			if( cn == null )
				continue;

			// Four known screens count as visible: two consent dialogs from location packages and
			// two settings activities; the first match returns true.
			if( isWindowVisible( cn,
				"com.google.android.location", "com.google.android.location.ConfirmAlertActivity" ))
			{
				return( true );
			}

			if( isWindowVisible( cn,
				"com.google.android.gms", "com.google.android.location.network.ConfirmAlertActivity" ))
			{
				return( true );
			}

			if( isWindowVisible( cn,
				"com.android.settings", "com.android.settings.SubSettings" ))
			{
				return( true );
			}

			if( isWindowVisible( cn,
				"com.android.settings", "com.android.settings.Settings$LocationSettingsActivity" ))
			{
				return( true );
			}
		}

		// Reached only when no task matched; since getRunningTasks reports just the caller's own
		// tasks from Lollipop on, those versions answer true instead of false.
		if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP )
		{
			Utils.DebugLog( "XoneAndroidFramework",
				"TrackingUtils, running on Android Lollipop or higher. Skipping checks." );
			return( true );
		}

		return( false );
	}

	public static boolean isWindowVisible( final ComponentName name,
		final String sPackage, final String sClass )
	{
		final String sNamePackage = name.getPackageName();

		if( TextUtils.isEmpty( sNamePackage ))
			return( false );

		// Package and class must match exactly and case-sensitively; an empty package or class
		// name never matches.
		if( sNamePackage.compareTo( sPackage ) != 0 )
			return( false );

		final String sNameClass = name.getClassName();

		if( TextUtils.isEmpty( sNameClass ))
			return( false );

		return( sNameClass.compareTo( sClass ) == 0 );
	}

	public static boolean isGooglePlayServicesOK( Context context )
	{
		context = context.getApplicationContext();

		return( GoogleApiAvailability.getInstance().
			isGooglePlayServicesAvailable( context ) == ConnectionResult.SUCCESS );
	}

	public static boolean isGpsProviderEnabled( Context context )
	{
		context = context.getApplicationContext();

		final LocationManager lm = (LocationManager)
			context.getSystemService( Context.LOCATION_SERVICE );

		// A missing location service is raised as an error rather than reported as a disabled
		// provider.
		if( lm == null )
			throw( new NullPointerException( "Cannot obtain LocationManager instance" ));

		return( lm.isProviderEnabled( LocationManager.GPS_PROVIDER ));
	}

	public static void DebugLog( CharSequence cs )
	{
		// Null or empty messages are dropped without logging.
		if( TextUtils.isEmpty( cs ))
			return;

		Utils.DebugLog( TAG_TRACKING, cs );
	}
}
