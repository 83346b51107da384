/*
 * Acts as a JavaScript bridge for a page shown in an AutoLoginActivity, exposing only the methods
 * marked @JavascriptInterface to page scripts. startBarcodeScanner launches the barcode scanner
 * app for a result, or sends the user to its store listing through installBarcodeScanner when it
 * is missing. Install checks query the PackageManager captured at construction. validateRegister
 * forwards the page's validation result to the activity.
 */
package com.pelvera.live.webview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.pelvera.live.activities.AutoLoginActivity;
import com.pelvera.live.tools.LiveUtils;

import java.lang.ref.WeakReference;

public class WebViewJavascriptXOneObject {	
	public static final int REQUEST_CODE_BARCODE_SCANNER = 5000;
	public static final String BARCODE_SCANNER_PACKAGE_NAME = "com.google.zxing.client.android";
	public static final String PLAY_STORE_PACKAGE_NAME = "com.android.vending";

	private final WeakReference<AutoLoginActivity> weakReferenceActivity;
	/**
	 * Taken from the application context in the constructor, so the constructor needs a non-null
	 * activity.
	 */
	private final PackageManager packageManager;

	/**
	 * Unlike the WebView clients, this only checks that the activity has not been collected, not
	 * whether it is destroyed.
	 */
	private AutoLoginActivity getActivity() {
		return weakReferenceActivity.get();
	}

	public WebViewJavascriptXOneObject( AutoLoginActivity activity ) {
		weakReferenceActivity = new WeakReference<AutoLoginActivity>( activity );

		final Context context = activity.getApplicationContext();
		packageManager = context.getPackageManager();
	}
	
	@JavascriptInterface
	public void startBarcodeScanner() {
		final AutoLoginActivity activity = getActivity();
		
		if ( activity == null ) {
			return;
		}

		// When the scanner is missing, the user is sent to install it and no scan starts during
		// this call.
		if ( !isBarcodeScannerInstalled() ) {
			installBarcodeScanner();
			return;
		}

		final Intent intent = new Intent( "com.google.zxing.client.android.SCAN" );
		// Restricting the intent to the scanner package means only that app can answer it. Its
		// result returns to the activity with request code 5000.
		intent.setPackage( BARCODE_SCANNER_PACKAGE_NAME );

		activity.startActivityForResult( intent, REQUEST_CODE_BARCODE_SCANNER );
	}

	/**
	 * Check Barcode Scanner application is installed
	 * @return true if installed, false else
	 */
	@JavascriptInterface
	public boolean isBarcodeScannerInstalled() {
		boolean appInstalled = false;

		try {
			final String packageName = BARCODE_SCANNER_PACKAGE_NAME;
			// getPackageInfo throws NameNotFoundException for a package that is not installed, and
			// that exception is what yields false here.
			final PackageInfo packageInfo = packageManager.getPackageInfo( packageName, 0);

			if ( packageInfo != null ) {
				appInstalled = true;
			}
		}
		catch ( NameNotFoundException e ) {
			appInstalled = false;
		}

		return appInstalled;
	}

	/**
	 * Check Play Store application is installed
	 * @return true if installed, false else
	 */
	@JavascriptInterface
	public boolean isPlayStoreInstalled() {
		boolean appInstalled = false;

		try {
			final String packageName = PLAY_STORE_PACKAGE_NAME;
			final PackageInfo packageInfo = packageManager.getPackageInfo( packageName, 0 );
			
			if ( packageInfo != null ) {
				appInstalled = true;
			}
		}
		catch ( NameNotFoundException e ) {
			appInstalled = false;
		}

		return appInstalled;
	}

	/**
	 * Goes to Barcode Scanner application download link in Play Store application
	 * or in web site, depending if Play Store application is installed or not
	 */
	@JavascriptInterface
	public void installBarcodeScanner() {
		final AutoLoginActivity activity = getActivity();
		
		if ( activity == null ) {
			return;
		}
		
		final Intent intent;

		// Uses a market URI when the Play Store app can open it, otherwise a web URL for the same
		// listing that a browser can open.
		if ( isPlayStoreInstalled() ) {
			final Uri uri = Uri.parse( "market://details?id=" + BARCODE_SCANNER_PACKAGE_NAME );
			intent = new Intent( Intent.ACTION_VIEW, uri );
		}
		else {
			final Uri uri = Uri.parse( "http://play.google.com/store/apps/details?id=" + BARCODE_SCANNER_PACKAGE_NAME );
			intent = new Intent( Intent.ACTION_VIEW, uri );
		}

		activity.startActivity( intent );
	}
	
	@JavascriptInterface
	public void validateRegister( boolean isValid ) {
		LiveUtils.DebugLog( "validateRegister() invoked: " + isValid );
		
		final AutoLoginActivity activity = getActivity();
		
		if ( activity == null ) {
			return;
		}
		
		// The boolean is passed through unchanged; any further handling of it belongs to the
		// activity.
		activity.doValidateRegister( isValid ); 
	}
}
