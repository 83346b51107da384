/*
 * Bridges Android speech recognizer events either to a data property or to script functions. The
 * first constructor binds a data object and property: a result is stored in that property and also
 * shown in the matching edit text of the last edit view, and an error clears it. The second
 * constructor holds script functions, and each one runs with the event's data on its own
 * SpeechRecognitionCallbackThread while the global "self" is set to the given object. The activity
 * is held weakly and is used only for error reporting.
 */
package com.pelvera.android.framework.listeners;

import android.app.Activity;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

import xone.runtime.core.XoneDataObject;

/**
 * Each instance is set up for one of two modes: dataObject and sTargetProperty for binding, or the
 * script functions and selfObject; the fields of the other mode stay null.
 */
public class XOneSpeechRecognitionListener implements RecognitionListener{
	
// PRIVATE CONSTANTS

	private static final String	BASE_TAG					= "XoneAndroidFramework"; 
	
// PRIVATE PROPERTIES

	// Context
	private final WeakReference<IXoneActivity>	weakReferenceActivity;

	/**
	 * Target of bound mode; it is null in script mode, so onError skips clearing and the callback
	 * thread writes nothing.
	 */
	private final IXoneObject dataObject;
	/**
	 * The object that scripts see as self while a callback runs; it is not checked for null.
	 */
	private final IXoneObject selfObject;
	
	/**
	 * Property written with the recognized text.
	 */
	private final String	sTargetProperty;	
	/**
	 * Empty in bound mode; the shown code only returns it through getLanguage.
	 */
	private final String	sLanguage;	
	
	/**
	 * Script handlers, one per recognizer event, and any of them may be null; a null handler makes
	 * its event only log, except that onError and onResults then fall back to the bound property.
	 */
	private final Function jsOnRecognize;
	private final Function jsOnError;
	private final Function jsOnReadyForSpeech;
	private final Function jsOnBeginningOfSpeech;
	private final Function jsOnRmsChanged;
	private final Function jsOnBufferReceived;
	private final Function jsOnEndOfSpeech;
	private final Function jsOnPartialResults;
	private final Function jsOnEvent;
	
	/**
	 * Tag of the view that wraps the target field's edit text; it is set equal to sTargetProperty.
	 */
	private final String	sTag;

// PUBLIC METHODS
	public XOneSpeechRecognitionListener(IXoneActivity activityParam, XoneDataObject dataObjectParam, String sTargetPropertyParam){
		super();
		// Bound mode needs all three values; an empty property name is rejected with the same
		// exception type as a null one.
		if (activityParam == null){
			throw new NullPointerException("activity == null");
		}else if (dataObjectParam == null){
			throw new NullPointerException("dataObject == null");
		}else if (TextUtils.isEmpty(sTargetPropertyParam)){
			throw new NullPointerException("sTargetProperty == null");
		}
		
		// Held weakly so this listener does not keep a finished activity alive.
		weakReferenceActivity	= new WeakReference<IXoneActivity>(activityParam);
				
		dataObject			= dataObjectParam;
		selfObject 			= null;
		sTargetProperty			= sTargetPropertyParam;
		sTag					= sTargetProperty;
		sLanguage				= "";
		
		// Bound mode has no script handlers, so every invokeCallback call returns at once and only
		// onResults and onError do work.
		jsOnRecognize = null;
		jsOnError = null;
		jsOnReadyForSpeech = null;
		jsOnBeginningOfSpeech = null;
		jsOnRmsChanged = null;
		jsOnBufferReceived = null;
		jsOnEndOfSpeech = null;
		jsOnPartialResults = null;
		jsOnEvent = null;
	}

	public XOneSpeechRecognitionListener(
		IXoneActivity activityParam,
		IXoneObject selfObjectParam,
		String sLanguageParam,
		final Function jsOnRecognizeParam,
		final Function jsOnErrorParam,
		final Function jsOnReadyForSpeechParam,
		final Function jsOnBeginningOfSpeechParam,
		final Function jsOnRmsChangedParam,
		final Function jsOnBufferReceivedParam,
		final Function jsOnEndOfSpeechParam,
		final Function jsOnPartialResultsParam,
		final Function jsOnEventParam){
		super();
		// Only the activity is required; selfObject, language and every handler may be null.
		if (activityParam == null){
			throw new NullPointerException("activity == null");
		}
		
		weakReferenceActivity	= new WeakReference<IXoneActivity>(activityParam);		
		
		// There is no bound target here: without onRecognize, onResults still starts a thread, but
		// it writes nothing because sTargetProperty is null.
		dataObject	= null;
		selfObject	= selfObjectParam;
		sTargetProperty	= null;
		sTag					= null;
		sLanguage			= sLanguageParam;
		
		jsOnRecognize = jsOnRecognizeParam;
		jsOnError = jsOnErrorParam;
		jsOnReadyForSpeech = jsOnReadyForSpeechParam;
		jsOnBeginningOfSpeech = jsOnBeginningOfSpeechParam;
		jsOnRmsChanged = jsOnRmsChangedParam;
		jsOnBufferReceived = jsOnBufferReceivedParam;
		jsOnEndOfSpeech = jsOnEndOfSpeechParam;
		jsOnPartialResults = jsOnPartialResultsParam;
		jsOnEvent = jsOnEventParam;
	}

	// ---------------------------------------------------------------
	// RecognitionListener
	// Implementation
	// ---------------------------------------------------------------	
	@Override
	public void onReadyForSpeech(Bundle params) {
		Utils.DebugLog(BASE_TAG,"onReadyForSpeech()");
		
		invokeCallback(jsOnReadyForSpeech, new ScriptBundleWrapper(params));
	}

    @Override
    public void onBeginningOfSpeech(){
    	Utils.DebugLog(BASE_TAG,"onBeginningOfSpeech()");
    	
    	invokeCallback(jsOnBeginningOfSpeech);
    }

    @Override
    public void onRmsChanged(float rmsdB){
    	Utils.DebugLog(BASE_TAG,"onRmsChanged()");
    	
    	// This is called repeatedly while listening, and each call starts a new thread, so these
    	// callbacks can run concurrently and need not finish in order.
    	invokeCallback(jsOnRmsChanged, rmsdB);
    }

    @Override
    public void onBufferReceived(byte[] buffer){
    	Utils.DebugLog(BASE_TAG,"onBufferReceived()");
    	
    	// The byte array is passed as the callback's single argument.
    	invokeCallback(jsOnBufferReceived, new Object[]{buffer});
    }

    @Override
    public void onEndOfSpeech(){
    	Utils.DebugLog(BASE_TAG,"onEndOfSpeech()");
    	
    	invokeCallback(jsOnEndOfSpeech);
    }

    @Override
    public void onPartialResults(Bundle partialResults){
    	Utils.DebugLog(BASE_TAG,"onPartialResults()");
    	
    	invokeCallback(jsOnPartialResults, new ScriptBundleWrapper(partialResults));
    }

    @Override
    public void onEvent(int eventType, Bundle params){
    	Utils.DebugLog(BASE_TAG,"onEvent()");
    	
    	// The event type is added to the same bundle under "eventType", so the script reads it
    	// with the event's other values; for example, an eventType of 3 is read back as 3 under
    	// that key. A null bundle is wrapped without it.
    	if (params != null){
    		params.putInt("eventType", eventType);
    	}
    	
    	invokeCallback(jsOnEvent, new ScriptBundleWrapper(params));
    }

	// ---------------------------------------------------------------
	// Error handling.
	// ---------------------------------------------------------------	
	@Override
	public void onError(int error) {
		// Codes not listed below leave the message empty, and the empty text is still passed on to
		// the handler.
		String sErrorMsg = "";
		switch (error) {
			case SpeechRecognizer.ERROR_AUDIO:
				sErrorMsg = "Error while recording audio";
				break;
			case SpeechRecognizer.ERROR_CLIENT:
				sErrorMsg = "Unspecified client side error";
				break;            
			case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
				sErrorMsg = "Error, permissions to record audio not granted";
				break;
			case SpeechRecognizer.ERROR_NETWORK:
				sErrorMsg = "Unspecified network error";
				break;
			case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
				sErrorMsg = "Timeout while contacting network";
				break;
			case SpeechRecognizer.ERROR_NO_MATCH:
				sErrorMsg = "Error, no matchs found";
				break;
			case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
				sErrorMsg = "Error, speech recognizer is busy";
				break;
			case SpeechRecognizer.ERROR_SERVER:
				sErrorMsg = "Unspecified remote server error";
				break;
			case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
				sErrorMsg = "Timeout while waiting for user's speech";
				break;
		}
		
    	Utils.DebugLog(BASE_TAG,"onError(): " + sErrorMsg);

		// A script handler takes precedence; only when there is none is the bound property cleared
		// by storing an empty string, which also empties the edit text.
		if (jsOnError != null){
			invokeCallback(jsOnError, sErrorMsg);
		}else{
			if (dataObject != null){
				// This catch covers only starting the thread; failures while storing are reported
				// by the thread's own handleError.
				try{
					invokeSetValue("");
				}catch (Exception e) {
					handleError(e);
				}
			}	
		}
	}
	
	// ---------------------------------------------------------------
	// Results handling.
	// ---------------------------------------------------------------
	@Override
	public void onResults(Bundle results) {
		Utils.DebugLog(BASE_TAG,"onResults()");
		
		ArrayList<String> lstData = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		
		// Only the first (best) result is used.
		if (lstData != null){
			String sData = lstData.get(0);
			
			// The script handler wins over the bound property; in script mode without onRecognize,
			// the text goes to invokeSetValue but is dropped because there is no target property.
			if (jsOnRecognize != null){
				invokeCallback(jsOnRecognize, sData);
			}else{
				invokeSetValue(sData);						
			}
		}
	}
	
	/**
	 * Runs the handler on a new thread, not on the thread that delivered the event; a null handler
	 * makes the event a no-op.
	 */
	private void invokeCallback(Function fnCallback, Object... params){
		if (fnCallback == null){
			return;
		}
		
		new SpeechRecognitionCallbackThread(weakReferenceActivity, selfObject, fnCallback, params).start();
	}
	
	private void invokeSetValue(String sValue){
		// The value travels as the thread's single param; run writes it only when it is text and a
		// target property exists.
		new SpeechRecognitionCallbackThread(weakReferenceActivity, dataObject, sTargetProperty, sTag, sValue).start();
	}
	
	/**
	 * Reports through the live activity when there is one; otherwise it prints the stack trace.
	 */
	private void handleError(Exception e) {
		final IXoneActivity activity = getActivity();
		if (activity instanceof IXoneActivity) {
			(activity).handleError(e);
		}
		else {
			e.printStackTrace();
		}
	}	
	
	// ---------------------------------------------------------------
	// Getters
	// Internal data
	// ---------------------------------------------------------------
	public IXoneActivity getActivity(){
		// Returns null both when the activity has been collected and when it reports itself
		// destroyed, so callers never get a finished activity.
		IXoneActivity activity = weakReferenceActivity.get();

		if (activity == null)
		{
			return null;
		}else if (activity.isDestroyedCompat())
		{
			return null;
		}	
		
		return activity;
	}
	
	public String getLanguage(){
		return sLanguage;
	}
	
	/**
	 * Each thread carries either one callback or one property write, depending on the constructor
	 * used, and run checks callback first.
	 */
	private static class SpeechRecognitionCallbackThread extends Thread{
		private static final String TAG = "SpeechRecognitionCallbackThread";
		/**
		 * The lock is static, so every callback thread from every listener takes turns swapping
		 * self in the shared global scope; without it, two threads could interleave and restore
		 * each other's value.
		 */
		private static final Object SELF_LOCK = new Object();
		
		// Context
		private final WeakReference<IXoneActivity>	weakReferenceActivity;
		private final IXoneObject selfObject;	
		private final Function callback;
		private final Object[]	params;

		private final IXoneObject dataObject;
		private final String	sTargetProperty;	
		private final String	sTag;

		public SpeechRecognitionCallbackThread(
			WeakReference<IXoneActivity> weakReferenceActivityParam,
			final IXoneObject selfObjectParam,
			final Function callbackParam,
			Object... paramsParam){

			super();
			weakReferenceActivity	= weakReferenceActivityParam;
			selfObject = selfObjectParam;
			callback = callbackParam;
			params = paramsParam;
			
			dataObject		= null;
			sTargetProperty = null;
			sTag 			= null;
		}
		
		public SpeechRecognitionCallbackThread(
			WeakReference<IXoneActivity> weakReferenceActivityParam,
			final IXoneObject dataObjectParam,
			final String	sTargetPropertyParam,
			final String	sTagParam,
			Object... paramsParam){

			super();
			weakReferenceActivity	= weakReferenceActivityParam;
			selfObject = null;
			callback = null;
			params = paramsParam;
			
			dataObject		= dataObjectParam;
			sTargetProperty = sTargetPropertyParam;
			sTag 			= sTagParam;
		}
		
		@Override
		public void run(){
			try{
				Thread.currentThread().setName("SpeechRecognitionCallbackThread");

				if (callback != null){
					// When there is no global scope, the handler runs without self being set.
					ScriptableObject scope = XOneJavascript.getGlobalScope();
					
					if (scope == null){
						XOneJavascript.run(callback, params);
					}else{
				        synchronized (SELF_LOCK){
				        // The previous self is saved and put back in finally, so it is restored
				        // even if the script throws.
				        Object oJSSelf = ScriptableObject.getProperty(scope, "self");
						ScriptableObject.putProperty(scope, "self", selfObject);
						try{
							XOneJavascript.run(callback, params);
						}finally{
							ScriptableObject.putProperty(scope, "self", oJSSelf);
						}
				        }
					}
				}else if (!TextUtils.isEmpty(sTargetProperty) && params != null && params.length > 0 && params[0] instanceof CharSequence){
					setPropertyValue(params[0].toString());
				}
			}catch (Exception e){
				handleError(e);
			}
		}
		
		// ---------------------------------------------------------------
		// Stores the result and shows it in the last edit view.
		// ---------------------------------------------------------------
		private void setPropertyValue(String sResult) throws Exception{
			if (dataObject == null){
				return;
			}
		
			// The property is written first, so the data keeps the result even when no edit text
			// can be found.
			dataObject.put(sTargetProperty, sResult);
			
			// The visible update looks up the last edit view's content, then the view tagged with
			// the property name, then the edit text inside it; any missing step ends the method
			// quietly.
			final Activity lastEditView = xoneApp.get().getLastEditView();		
			if (lastEditView == null){
				return;
			}
			
			final View viewMain = lastEditView.findViewById(android.R.id.content);			

			final View vParent = viewMain.findViewWithTag(sTag);
			
			final EditText vEditText = (EditText) Utils.getViewFirstID(vParent, R.id.edittext);
			if (vEditText == null){
				return;
			}
			
			// setText is posted because this method runs on the callback thread, and views must be
			// changed on their own UI thread.
			vEditText.post(new Runnable() {
				@Override
				public void run() {			
					vEditText.setText(sResult);						
				}
			});				
		}
		

		
		// ---------------------------------------------------------------
		// Getters
		// Internal data
		// ---------------------------------------------------------------
		public IXoneActivity getActivity(){
			// Applies the same null rules as the listener's getActivity, using the shared weak
			// reference.
			IXoneActivity activity = weakReferenceActivity.get();

			if (activity == null)
			{
				return null;
			}else if (activity.isDestroyedCompat())
			{
				return null;
			}	
			
			return activity;
		}
		
	    private void handleError(Exception e)
	    {
	    	final IXoneActivity activity = getActivity();
	        if (activity instanceof IXoneActivity)
	        {
	            activity.handleError(e);
	        }
	        else
	        {
	            e.printStackTrace();
	        }
	    }
	    
	}
}
