/*
 * Tracks one asynchronous file download. onConnect clears the finished flag. onCompleted logs any
 * failure and deletes the downloaded file when an exception occurred or the status is not 200. It
 * sets the flag in a finally block, so a caller polling isFinished sees completion even when
 * cleanup throws.
 */
package com.pelvera.android.callbacks;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.pelvera.android.utils.Utils;

import java.io.File;
import java.net.HttpURLConnection;

public class DownloadFileCallback extends AsyncHttpClient.FileCallback {
	/**
	 * Volatile because the HTTP callback thread writes it while another thread polls isFinished.
	 */
	private volatile boolean bFinished = false;
	
	@Override
    public void onCompleted(Exception e, AsyncHttpResponse source, File result) {
        try{
	    	if (e != null) {
	    		e.printStackTrace();
				deleteFile(result);
				return;
	    	}

	    	int nCode = source.code(); 
	    	if (nCode != HttpURLConnection.HTTP_OK) {
				DebugLog("Error, HTTP status code " + nCode);
				deleteFile(result);
	    	}
        }
        finally{
        	bFinished = true;
        }
    }

	@Override
	public void onProgress(AsyncHttpResponse source, long downloaded, long total) {
	}
	
	private void deleteFile(File result){
		if (result != null 
			&& result.exists()
			&& !result.delete()) {
			DebugLog("Error, cannot delete file " + result.getAbsolutePath() + " after an exception happened while downloading");
		}
	}
	
	@Override
    public void onConnect(AsyncHttpResponse response) {
		bFinished = false;
    }

	public boolean isFinished(){
		return bFinished;
	}
	
    private static void DebugLog(CharSequence s){
    	Utils.DebugLog("XoneAndroidFramework", s);
    }
}
