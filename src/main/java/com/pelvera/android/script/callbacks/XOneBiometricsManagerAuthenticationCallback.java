/*
 * Passes androidx BiometricPrompt results on to XOneBiometricsManager. Success calls its success
 * callback, an error calls the failure callback with the error's code and message, and a rejected
 * attempt calls it with -1 and an empty message. Exceptions from these calls go to the manager's
 * handleError.
 */
package com.pelvera.android.script.callbacks;

import androidx.biometric.BiometricPrompt;

import com.pelvera.android.script.runtimeobjects.XOneBiometricsManager;

public class XOneBiometricsManagerAuthenticationCallback extends BiometricPrompt.AuthenticationCallback
{
	private final XOneBiometricsManager bm;
	
	public XOneBiometricsManagerAuthenticationCallback(final XOneBiometricsManager biometricsManager)
	{
		this.bm = biometricsManager;
	}
	
	@Override
	public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult ar)
	{
		try
		{
			this.bm.invokeOnSuccessCallback();
		} catch (Exception e) 
		{
			this.bm.handleError(e);
		}		
	}
	
	@Override
	public void onAuthenticationError(int nErrCode, CharSequence message)
	{
		try
		{
			// Replaced with an empty string so the manager never gets a null message.
			if (message == null)
				message = "";
			
			this.bm.invokeOnFailureCallback(nErrCode, message);
		} catch (Exception e) 
		{
			this.bm.handleError(e);
		}
	}	
	
	@Override
	public void onAuthenticationFailed()
	{
		try
		{
			this.bm.invokeOnFailureCallback(-1, "");
		} catch (Exception e) 
		{
			this.bm.handleError(e);
		}
	}
}
