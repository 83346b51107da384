/*
 * Handles a broadcast on its own thread. It calls the given script function with the wrapped
 * extras, or, when there is no function, runs the onmessage node of the first object in the
 * Empresas collection with the same extras. Errors go to the app's last edit view, or are printed
 * when there is none.
 */
package com.pelvera.android.script.threads;

import android.content.Context;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import org.mozilla.javascript.Function;

public class ScriptBroadcastReceiverThread extends Thread {
	private static final String TAG = "ScriptBroadcastReceiverThread";
	private final ScriptBundleWrapper extrasWrapper;
	private final Function jsOnReceive;
	private final IXoneAndroidApp app;
	
	public ScriptBroadcastReceiverThread(Context ctx,
										 final Function jsOnReceive,
										 final ScriptBundleWrapper extrasWrapper){
		super(TAG);
		// The application context must implement IXoneAndroidApp, or this cast throws.
		this.app = (IXoneAndroidApp) ctx.getApplicationContext();
        this.jsOnReceive = jsOnReceive;
		this.extrasWrapper = extrasWrapper;		
	}
	
	@Override
	public void run(){
		try {
			if (jsOnReceive != null){
				XOneJavascript.run(jsOnReceive,	extrasWrapper);
			}else{
				IXoneCollection oEmpresas = app.appData().GetCollection("Empresas");
				// The collection is loaded in full before its first object is read.
				oEmpresas.LoadAll();
				IXoneObject oEmpresa = oEmpresas.get(0);
				oEmpresa.ExecuteNode("onmessage", new Object[] {extrasWrapper});
			}
		} catch (Exception e) {
			IXoneActivity oActivity = (IXoneActivity) this.app.getLastEditView();
			if (oActivity != null){
				oActivity.handleError(e);
			}
			else 
				e.printStackTrace();
		}
	}	
}
