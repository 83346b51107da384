/*
 * Passes FingerprintManager results on to XOneFingerprintManager, each on a new thread so the
 * script callbacks do not run on the thread that delivered the event. Cancellation errors are
 * dropped, and help is only forwarded when a help callback is set. Success builds a
 * BiometricAuthenticationResult from the application context and the manager's key pair.
 * Exceptions are passed to the manager's handleError.
 */
package com.pelvera.android.script.callbacks;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import com.pelvera.android.script.runtimeobjects.BiometricAuthenticationResult;
import com.pelvera.android.script.runtimeobjects.XOneFingerprintManager;

public class XOneFingerprintManagerAuthenticationCallback extends FingerprintManager.AuthenticationCallback
{
	private final XOneFingerprintManager fm;
	private final Context appContext;
	
	public XOneFingerprintManagerAuthenticationCallback(final Context context, final XOneFingerprintManager fingerPrintManager)
	{
		// Keeps the application context instead of the passed one, so a short-lived context is not
		// held by this callback.
		this.appContext = context.getApplicationContext();
		this.fm = fingerPrintManager;
	}
	
	@Override
	public void onAuthenticationError(final int nErrorCode, final CharSequence sError) 
	{
		switch (nErrorCode)
		{
			// A cancelled scan produces no failure callback.
			case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
				return;
			default:
				break;
		}
		
	    new Thread()
	    {
	        public void run()
	        {
	    		try
	    		{
	    			fm.invokeOnFailureCallback(nErrorCode, sError);
	    		} catch (Exception e) 
	    		{
	    			fm.handleError(e);
	    		}	        	
		    }
	    }.start();		
	}
	
	@Override
	public void onAuthenticationHelp(final int nHelpCode, final CharSequence sHelp) 
	{
		// Checked on the calling thread so no thread is started when no help callback is set.
		if (this.fm.getScriptOnHelpCallback() == null)
			return;
		
	    new Thread()
	    {
	        public void run()
	        {
	    		try
	    		{
	    			fm.invokeOnHelpCallback(nHelpCode, sHelp);
	    		} catch (Exception e) 
	    		{
	    			fm.handleError(e);
	    		}	        	
		    }
	    }.start();		
	}	
	
	@Override
	public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) 
	{
	    new Thread()
	    {
	        public void run()
	        {
	    		try
	    		{
	    			// The keys are read from the manager on the worker thread at the moment of
	    			// success.
	    			fm.invokeOnSuccessCallback(new BiometricAuthenticationResult(appContext, fm.getPublicKey(), fm.getPrivateKey()));
	    		} catch (Exception e) 
	    		{
	    			fm.handleError(e);
	    		}	        	
		    }
	    }.start();
	}

	@Override
	public void onAuthenticationFailed() 
	{
	    new Thread()
	    {
	        public void run()
	        {
	    		try
	    		{
	    			// The no-argument failure call handles a fingerprint that was read but not
	    			// recognised.
	    			fm.invokeOnFailureCallback();
	    		} catch (Exception e) 
	    		{
	    			fm.handleError(e);
	    		}	        	
		    }
	    }.start();		
	}
}
