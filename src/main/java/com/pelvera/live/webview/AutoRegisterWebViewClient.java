/*
 * Keeps every link click inside the same WebView and shows the activity's progress bar when a new
 * load starts. The client posts itself as a Runnable on the WebView, so the bar is made visible on
 * the UI thread. The activity is held weakly and ignored once collected or destroyed.
 */
package com.pelvera.live.webview;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pelvera.live.activities.AutoLoginActivity;

import java.lang.ref.WeakReference;

public class AutoRegisterWebViewClient extends WebViewClient implements Runnable {
	private final WeakReference<AutoLoginActivity> weakReferenceActivity;
	
	public AutoRegisterWebViewClient( AutoLoginActivity activity ) {
		this.weakReferenceActivity = new WeakReference<AutoLoginActivity>( activity );
	}

	@Override
	public boolean shouldOverrideUrlLoading( WebView view, String url ) {
		final ProgressBar progressBar = getProgressBar();
		
		if ( progressBar == null ) {
			view.loadUrl( url );
			// Returning true tells the WebView the URL was handled here, because loadUrl has
			// already been called on the same view.
			return true;
		}
		
		// The post is queued before loadUrl, so run makes the bar visible on the view's thread
		// after this callback returns.
		view.post( this );
		view.loadUrl( url );
		return true;
	}
	
	@Override
	public void run() {
		final ProgressBar progressBar = getProgressBar();
		
		if ( progressBar == null ) {
			return;
		}
		
		progressBar.setVisibility(View.VISIBLE);
	}
	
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
