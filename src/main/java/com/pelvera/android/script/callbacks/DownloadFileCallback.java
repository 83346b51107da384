/*
 * Receives a file downloaded by the async HTTP client and reports the outcome to optional
 * JavaScript functions. Progress goes out as whole percentages, and only when the percentage
 * rises. When the download ends, a transport exception, a status other than 200 or a Content-Type
 * that fails the accepted MIME type check deletes the file and calls the error function. Otherwise
 * the file is optionally unzipped and its absolute path is passed to the success function.
 * isFinished tells whether onCompleted has run since the last onConnect.
 */
package com.pelvera.android.script.callbacks;

import android.text.TextUtils;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.HttpStatusCodes;
import com.pelvera.android.utils.Utils;

import java.io.File;
import java.net.HttpURLConnection;

import org.mozilla.javascript.Function;

public class DownloadFileCallback extends AsyncHttpClient.FileCallback 
{
	private final Function jsOnSuccess, jsOnProgress, jsOnError;
	private final String sAcceptedMimeType;
	private final boolean bUnzip;
	
	/**
	 * Progress-only variant: success and error stay null, so invokeCallback skips them, and no
	 * unzip happens.
	 */
	public DownloadFileCallback(String acceptedMimeType, Function progress) 
	{
		this.sAcceptedMimeType = acceptedMimeType;
		this.jsOnSuccess = null;
		this.jsOnProgress = progress;
		this.jsOnError = null;
		this.bUnzip =  false;
	}	

	public DownloadFileCallback(String acceptedMimeType, Function success, Function progress, Function error, boolean unzip) 
	{
		this.sAcceptedMimeType = acceptedMimeType;
		this.jsOnSuccess = success;
		this.jsOnProgress = progress;
		this.jsOnError = error;
		this.bUnzip =  unzip;
	}	
	
	/**
	 * Set false in onConnect and true in the finally of onCompleted; read through isFinished.
	 */
	private boolean bFinished;
	/**
	 * Highest whole percentage already reported; it starts at 0, so the first report needs a value
	 * strictly above 0.
	 */
	private int nPercent;
	
	@Override
	public void onConnect(AsyncHttpResponse response) 
	{
		bFinished = false;
	}
	
	@Override
	public void onProgress(AsyncHttpResponse response, long downloaded, long total)
	{
		if (this.jsOnProgress == null)
			return;
		
		// For example, 512 of 2048 bytes gives 25.0.
		final double nCurPercent = (((double)downloaded / (double)total) * 100d);
		// The fraction is compared with the truncated stored value, so 25.7 after a stored 25
		// passes and reports 25 again.
		if (nCurPercent > this.nPercent)
		{
			this.nPercent = (int) nCurPercent;
			invokeOnProgress(nPercent);
		}		
	}
	
	@Override
	public void onCompleted(Exception e, AsyncHttpResponse response, final File result) 
	{
		try
		{
			// Transport failures report code 0, unlike the -1 used for a missing response or a
			// MIME mismatch.
			if (e != null)
			{
				e.printStackTrace();
				
				if (result != null)
				{
					if (result.exists())
					{
						if (!result.delete())
							DebugLog("Cannot delete file " + result.getAbsolutePath() + "!");
					}
				}
					
				invokeOnError(0, Utils.getThrowableMessage(e));
				return;
			}
			
			// A null response gives -1, which fails the HTTP_OK check below.
			final int nStatusCode = response != null ? response.code() : -1;
			if (nStatusCode != HttpURLConnection.HTTP_OK)
			{
				DebugLog("Error, HTTP status code " + nStatusCode);
				
				if (result.exists())
				{
					if (!result.delete())
						DebugLog("Cannot delete file " + result.getAbsolutePath() + "!");
				}
				
				invokeOnError(nStatusCode, HttpStatusCodes.getStatusText(nStatusCode));
				return;
			}			
			
			// An empty accepted type turns the MIME check off.
			if (TextUtils.isEmpty(this.sAcceptedMimeType))
			{
				invokeOnSuccess(result);
				return;
			}
			
			final String sContentType = response.headers().get("Content-Type");
			// A missing header is accepted rather than rejected.
			if (TextUtils.isEmpty(sContentType))
			{
				DebugLog("Error, server didn't return Content-Type header in the response, skipping mime type check");
				invokeOnSuccess(result);
				return;
			}			
			
			final int nSeparator = sContentType.indexOf(';');
			// Parameters are cut off, so "application/zip; charset=binary" becomes
			// "application/zip".
			final String sMimeType = (nSeparator >= 0 ? sContentType.substring(0, nSeparator) : sContentType).trim();
			// The file passes if either the full header or the bare type equals the accepted type,
			// ignoring case.
			if (!sContentType.equalsIgnoreCase(this.sAcceptedMimeType) && !sMimeType.equalsIgnoreCase(this.sAcceptedMimeType))
			{
				DebugLog("Mime type doesn't match the accepted one, deleting file");
		    	
		    	if (result != null)
		    	{
		    		if (result.exists())
					{
						if (!result.delete())
							DebugLog("Error, cannot delete file " + result.getAbsolutePath());
					} else
					{
						DebugLog("Error, cannot delete file " + result.getAbsolutePath() + ", file doesn`t exist");
					}
		    	}
		    	
		    	invokeOnError(-1, "Mime type " + sContentType + " doesn't match the accepted one");
		    	return;
			}
			
			invokeOnSuccess(result);
		} finally
		{
			// Runs even when a callback throws, so isFinished still turns true.
			this.bFinished = true;
		}
	}

	/**
	 * The file is unzipped before the success call, and an exception from unzipping or from the
	 * success function goes to the error function with code -1.
	 */
	private void invokeOnSuccess(File result)
	{
		try
		{
			if (this.bUnzip)
			{
				Utils.unzipFile(result);
			}
			
			invokeCallback(jsOnSuccess, result.getAbsolutePath());
		} catch (Exception e) 
		{
			e.printStackTrace();
			invokeOnError(-1, Utils.getThrowableMessage(e));
		}
	}

	private void invokeOnProgress(int nPercent)
	{
		invokeCallback(this.jsOnProgress, nPercent);
	}
	
	private void invokeOnError(int nCode, String sMessage)
	{
		invokeCallback(this.jsOnError, nCode, sMessage);
	}
	
	/**
	 * A null function is skipped, so any of the three script callbacks may be left out.
	 */
	private void invokeCallback(final Function jsCallback, final Object... args)
	{
		if (jsCallback == null)
			return;
		
		XOneJavascript.run(jsCallback, args);
	}
	
	public boolean isFinished()
	{
		return this.bFinished;
	}
	
	private static void DebugLog(CharSequence message)
	{
		Utils.DebugLog("XoneAndroidFramework", message);
	}
}
