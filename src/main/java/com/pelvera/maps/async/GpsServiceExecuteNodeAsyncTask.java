/*
 * Runs one named node of an IXoneObject on a background thread and decrements a shared
 * AtomicInteger when the task ends. The constructor accepts either a plain node name or text
 * containing executenode(name) and reduces it to the name. Nothing is executed when the app has no
 * data or the name is empty. Exceptions raised by the node are routed to the app's last edit view
 * when it is an IErrorHandler.
 */
package com.pelvera.maps.async;

import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.util.concurrent.atomic.AtomicInteger;

import xone.utils.StringUtils;

public class GpsServiceExecuteNodeAsyncTask extends AsyncTask<Void, Void, Void> {
	private final IXoneObject dataObject;
	private final String sOnlyNodeName;
	private final AtomicInteger nCounter;
	private final IXoneAndroidApp app;
	
	private static final String TAG = "GpsServiceExecuteNodeAsyncTask";
	
	public GpsServiceExecuteNodeAsyncTask( IXoneAndroidApp app, final IXoneObject dataObject, 
			final String sOnlyNodeName, final AtomicInteger nCounter ) {		
		this.dataObject = dataObject;
		this.app = app;
		this.nCounter = nCounter;
		// Can be null when the given text is null, because the extraction below then fails and
		// returns null.
		this.sOnlyNodeName = getNodeName( sOnlyNodeName );
	}

	@Override
	protected Void doInBackground( Void... arg0 ) {
		// The worker thread is renamed after the node so a running task can be identified in
		// thread dumps.
		if ( !TextUtils.isEmpty( sOnlyNodeName ) ) {
			Thread.currentThread().setName( TAG + "::" + sOnlyNodeName );			
		}
		else {
			Thread.currentThread().setName( TAG );
		}

		final IXoneApp appData = getAppData();
		
		// Returning without executing still triggers onPostExecute, so the counter is decremented
		// anyway.
		if ( appData == null ) {
			return null;
		}

		try {
			if ( !TextUtils.isEmpty( sOnlyNodeName ) ) {
				dataObject.ExecuteNode( sOnlyNodeName );
			}
		}
		catch ( Exception e ) {
			handleErrors( e );
		}
		
		return null;
	}
	
    @Override
    protected void onPostExecute( Void result ) {
		// AsyncTask calls either this or onCancelled, so the shared counter drops exactly once per
		// task.
		nCounter.decrementAndGet();
    }
    
    @Override
    protected void onCancelled() {
		nCounter.decrementAndGet();
    }
	
	public IXoneApp getAppData() {
		return app.appData();
	}
	
	private String getNodeName( String sNodeText ) {
		try {
			String sNormalizeDataNode = sNodeText.toLowerCase();
			int nPos = sNormalizeDataNode.indexOf( "executenode" );
			if ( nPos >= 0 ) {
				int nInit = sNodeText.indexOf( "(", nPos );
				int nEnd = sNodeText.indexOf( ")", nInit );
				// The "(" is accepted only when it sits at index 11 or later. For example,
				// "ExecuteNode(foo)" gives nInit 11 and nEnd 15, which yields "foo". A missing ")"
				// makes nEnd -1, so the original text is returned.
				if ( nInit > 10 && nInit < nEnd ) {
					String nodeName = sNodeText.substring( nInit + 1, nEnd );
					if ( !StringUtils.IsEmptyString( nodeName ) ) {
						return nodeName;
					}
				}
			}
			return sNodeText;
		}
		catch ( Exception e ) {
			e.printStackTrace();
			return null;
		}
	}

	private void handleErrors( Exception e ) {
		final FragmentActivity activity = app.getLastEditView();

		// Errors go to the most recent edit view only when it can handle them. Otherwise they are
		// just printed.
		if ( activity instanceof IErrorHandler ) {
			final IErrorHandler errorHandler = (IErrorHandler)activity;
			errorHandler.handleError( e );
		}
    	else {
			e.printStackTrace();
    	}
	}
}
