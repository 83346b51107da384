/*
 * Reports WebView loading progress and JavaScript console errors back to an AutoLoginActivity.
 * Progress values drive the activity's progress bar through runnables posted to the UI thread, and
 * the bar is hidden once loading completes. Console messages at ERROR level become
 * WebViewException instances passed to the activity's handleError, but only when reporting WebView
 * errors is enabled for that activity. Every callback first resolves the activity through
 * getActivity and does nothing once it has been collected or destroyed.
 */
package com.pelvera.live.webview;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ConsoleMessage.MessageLevel;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.pelvera.live.activities.AutoLoginActivity;
import com.pelvera.live.exceptions.WebViewException;
import com.pelvera.live.runnables.UpdateProgressRunnable;
import com.pelvera.live.tools.LiveUtils;

import java.lang.ref.WeakReference;

public class AutoRegisterWebChromeClient extends WebChromeClient {
	/**
	 * Held weakly so that the WebView holding this client does not keep a finished activity alive.
	 */
	private final WeakReference<AutoLoginActivity> weakReferenceActivity;
	
	public AutoRegisterWebChromeClient( AutoLoginActivity activity ) {
		weakReferenceActivity = new WeakReference<AutoLoginActivity>( activity );
	}
	
	@Override
	public void onProgressChanged( final WebView view, final int progress ) {
		final AutoLoginActivity activity = getActivity(); 
		
		if ( activity == null ) {
			return;
		}
		
		final ProgressBar progressBar = getProgressBar();
		
		if ( progressBar == null ) {
			return;
		}
		
		// The two runnables are queued in this order, so the bar is set to 100 before it is
		// hidden.
		if ( progress == 100 ) {			
			activity.runOnUiThread( 
				new UpdateProgressRunnable( progressBar, progress ) 
			);
			
			activity.runOnUiThread( 
				new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility( View.GONE );
					}
				}
			);
						
			// Returns the page to its top once loading has finished.
			view.scrollTo( 0, 0 );
		}
		else {
			activity.runOnUiThread( 
				new UpdateProgressRunnable( progressBar, progress ) 
			);
		}
	}
	
	@Override
	public boolean onConsoleMessage( ConsoleMessage consoleMessage ) {		
        // Returning false in any of these early exits leaves the message to WebView's default
        // console handling; true is returned only after the error has been handed to the activity.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ) {
            return false;
        }
				
        if ( consoleMessage == null  ) {
        	return false;
        }
        
        final AutoLoginActivity activity = getActivity(); 
        
        if ( activity == null ) {
        	return false;
        }        
        
        if ( !LiveUtils.getReportWebViewErrors( activity ) ) {
        	return false;
        }
        
		// Check error level
        final MessageLevel messageLevel = consoleMessage.messageLevel();
    	if ( messageLevel != MessageLevel.ERROR ) {
    		return false;
    	}
    	
		final String message = consoleMessage.message();
		final int lineNumber = consoleMessage.lineNumber();
		final String sourceId = consoleMessage.sourceId();
		
		final StringBuilder stringBuilder = new StringBuilder();

		if ( TextUtils.isEmpty( message ) ) {
			stringBuilder.append( "WebView error." );
		}
		else {
			stringBuilder.append( message );
		}
		
		stringBuilder.append( "\nIn line number: " );
		stringBuilder.append( lineNumber );
		
		if ( !TextUtils.isEmpty( sourceId ) ) {
			stringBuilder.append( "\nSource ID: " );
			stringBuilder.append( sourceId );
		}
		
		activity.handleError( new WebViewException( stringBuilder ) );
		
		return true;
	}
	
	/**
	 * Returns null when the reference has been cleared or the activity reports itself destroyed,
	 * so callers can treat both cases alike.
	 */
	public AutoLoginActivity getActivity() {
		final AutoLoginActivity activity = weakReferenceActivity.get();
		
		if ( activity == null ) {
			return null;
		}
		
        if ( activity.isDestroyedCompat() ) {
        	return null;
        }
        
        return activity;
	}
	
	private ProgressBar getProgressBar() {			
		final AutoLoginActivity activity = getActivity();
		
		if ( activity == null ) {
			return null;
		}
				
		return activity.getProgressBar(); 
	}
}
