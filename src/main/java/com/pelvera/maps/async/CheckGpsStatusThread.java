/*
 * Runs as a background thread that keeps prompting the user to turn on GPS. While TrackingUtils
 * reports the GPS provider disabled, it opens a location or security settings screen and waits 30
 * seconds before checking again. The loop ends once GPS is enabled or the thread is interrupted.
 */
package com.pelvera.maps.async;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;

import com.pelvera.maps.tracking.TrackingUtils;

import java.util.List;

public class CheckGpsStatusThread extends Thread {
	private static final String TAG = "CheckGpsStatusThread"; 
	private final Context context;
	
	public CheckGpsStatusThread( Context context ) {
		super( TAG );
		this.context = context.getApplicationContext();
	}
	
    /**
     * Returns true when at least one activity handles the action with the default category.
     */
    public boolean isIntentAvailable( String action ) {
    	final PackageManager packageManager = context.getPackageManager();
    	final Intent intent = new Intent( action );

	    final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
    }
	
	private void showLocationSourceSettingsActivity() {
		Intent chooserIntent;
		
		if ( ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) &&
			isIntentAvailable( Settings.ACTION_LOCATION_SOURCE_SETTINGS ) ) {
    		chooserIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
		}
		else {
			// On older releases, or when the location settings screen cannot be resolved, the
			// setup wizard screen is used only if the named system setting exists. Otherwise the
			// code falls back to the general security settings.
			try {
	            Settings.System.getInt( context.getContentResolver(), "android.settings.SECURITY_SETTINGS_SETUPWIZARD" );
	            chooserIntent = new Intent( "android.settings.SECURITY_SETTINGS_SETUPWIZARD" );
	        } catch (Settings.SettingNotFoundException e) {
	        	chooserIntent = null;
	            e.printStackTrace();
	        }
		}

        if ( chooserIntent == null ) {
        	chooserIntent = new Intent( Settings.ACTION_SECURITY_SETTINGS );
        }
    
        // The stored context is the application context, which cannot start an activity without a
        // new task.
        chooserIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

        context.startActivity( chooserIntent );
	}
	
	@Override
	public void run() {
		try {
			// Each pass opens the settings screen again, so a user who ignores it sees it every 30
			// seconds.
			while ( !TrackingUtils.isGpsProviderEnabled( context ) ) {
				showLocationSourceSettingsActivity();				
				Thread.sleep( 30000 ); // Wait 30 seconds to try again
			}
		}
		catch ( InterruptedException e ) {
			// Interrupted, stop checking
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
    }
}
