/*
 * Executes a named node (script) of a data object for an edit view, with optional saving and
 * closing steps chosen by the EXECUTENODE_* bit flags in nSave, and can be wrapped in an
 * EditViewExecuteNodeThread by getThread. run() resolves the node name, shows the script dialogs
 * the node describes, and executes the node. If the script pushed an object onto the owner app's
 * value stack, run() opens that object. Otherwise it handles any recorded error and applies the
 * after-flags. Errors carrying exit, exit-app or login markers set bExit. When bExit is false and
 * the node's "refresh" attribute allows it, the view is refreshed, either through a handler
 * message or through the field, prop, owner and global refresh steps.
 */
package com.pelvera.android.framework.runnables;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.android.framework.threads.EditViewExecuteNodeThread;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.data.LoadingDialogStatus;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.utils.MacroTools;

import java.lang.ref.WeakReference;
import java.util.HashSet;

import xone.utils.StringUtils;

public class EditViewExecuteNode implements Runnable
{
	/**
	 * The activity is held weakly so a long-running script does not keep a closed activity alive.
	 * Every use goes through getActivity() and tolerates null.
	 */
	private final WeakReference<IXoneActivity> weakReferenceActivity;

	private String sNodeName;
	private IXoneObject dataObject;
	/**
	 * Set when the edit view is being closed or the app is exiting. A true value suppresses the
	 * final refresh in run().
	 */
	private boolean bExit;
	private Handler handler;
	/**
	 * Bit mask built from the EXECUTENODE_* constants; for example 0x0003 saves both before and
	 * after execution.
	 */
	private int nSave;
	private boolean bCustomRefresh;
	private Object[] params;
	private HashSet<String> sRefreshFields;

	private EditViewExecuteNode(
			final IXoneActivity activity,
			final IXoneObject dataObject,
    		final Handler handler,
    		final String sNodeName,
    		final int nSave,
    		final boolean bCustomRefresh,
    		final Object[] params,
    		final HashSet<String> sRefreshFields
    )
    {
		this.weakReferenceActivity = new WeakReference<>(activity); 
		this.dataObject = dataObject;
		this.handler = handler;
		this.sNodeName = sNodeName;
		this.bExit = false;
		this.nSave = nSave;
		this.bCustomRefresh = bCustomRefresh;
		this.params = params;
		this.sRefreshFields = sRefreshFields;
    }
		
	public static EditViewExecuteNodeThread getThread(
			final IXoneActivity activity,
			final IXoneObject dataObject,
    		final Handler handler,
    		final String sNodeName,
    		final int nSave,
    		final boolean bCustomRefresh,
    		final Object[] params,
    		final HashSet<String> sRefreshFields
	)
	{
		final EditViewExecuteNode editViewExecuteNodeRunnable = getRunnable(activity, dataObject, handler, sNodeName, nSave, bCustomRefresh, params, sRefreshFields);
		
		return new EditViewExecuteNodeThread(editViewExecuteNodeRunnable);
	}
	
	public static EditViewExecuteNode getRunnable(
			final IXoneActivity activity,
			final IXoneObject dataObject,
    		final Handler handler,
    		final String sNodeName,
    		final int nSave,
    		final boolean bCustomRefresh,
    		final Object[] params,
    		final HashSet<String> sRefreshFields
	)
	{
		return new EditViewExecuteNode(activity, dataObject, handler, sNodeName, nSave, bCustomRefresh, params, sRefreshFields);
	}
	
	private IXoneAndroidApp getApp()
	{
		return xoneApp.get();
	}

	private IXoneApp getAppData()
	{
		return xoneApp.getAppData();
	}

	// Extracts the argument of an "executenode(...)" expression, otherwise returns the name unchanged
	private String getNodeName(final String sNodeName)
	{
		final String sLookFor = "executenode";
		
		int startIdx = sNodeName.toLowerCase().indexOf(sLookFor);
		
		if(startIdx >= 0)
		{
			startIdx = sNodeName.indexOf("(", startIdx);
			
			final int endIdx = sNodeName.lastIndexOf(")");
			
			// For "ExecuteNode(onsave)", "executenode" is found at 0, "(" at 11 and the last ")"
			// at 19, so "onsave" is returned. "executenode()" yields an empty inner text, so the
			// original string is returned.
			if(startIdx > 10 && startIdx < endIdx)
			{
				final String sNodeNameTemp = sNodeName.substring(startIdx + 1, endIdx);
				
				if(!StringUtils.IsEmptyString(sNodeNameTemp))return sNodeNameTemp;
				else return sNodeName;
			}
			else return sNodeName;
		}
		else return sNodeName;
	}
	
	private void refreshParentView()
	{
		IXmlNode iXmlNode;
		
		String sNodeName = getNodeName(this.sNodeName);
		
		if(TextUtils.isEmpty(sNodeName))return;
		
		final int indexOfParenthesis = sNodeName.indexOf("(");
		
		// A name such as "node(args)" is cut to "node" so GetNode looks up the bare node.
		if(indexOfParenthesis != -1)sNodeName = sNodeName.substring(0, indexOfParenthesis);
		
		iXmlNode = this.dataObject.GetNode(sNodeName);
		
		if(iXmlNode != null)
		{
    	// The order of the refresh steps matters. Props are refreshed only when explicit fields
    	// were not, the owner check always runs, and a global refresh happens only if none of
    	// these refreshed anything.
    	boolean bRefreshFields = refreshFields(sRefreshFields);
			
    	boolean bProps = !bRefreshFields ? refreshProps(iXmlNode) : false;
    	
    	boolean bOwner = refreshOwner(iXmlNode);
    	
    	refreshGlobal(iXmlNode, bRefreshFields, bProps, bOwner);
		}
	}
	
	private boolean refreshFields(HashSet<String> sRefreshFields)
	{
		if(sRefreshFields != null)
		{
			if(sRefreshFields.size() > 0)
			{
				try
				{
					// If an element taken from the set parses as an integer, the set is not
					// treated as field names. Returning false lets the later refresh steps run
					// instead. True is returned even when the activity is already gone.
					Integer.parseInt(sRefreshFields.iterator().next());
					
					return false;
				}
				catch(NumberFormatException e)
				{}
				
				final IXoneActivity activity = getActivity();
				if(activity != null) activity.Refresh(true, sRefreshFields);
				
				return true;
			}
		}
		
		return false;
	}
	
	private boolean refreshOwner(IXmlNode iXmlNode)
	{
		HashSet<String> sLook;
		String sAttr;
		
		// Uses the same integer and name rule as refreshFields, applied to the node's
		// "refresh-owner" attribute.
		sAttr = iXmlNode.getAttrValue("refresh-owner");
		sLook = Utils.getRefreshFields(sAttr, false);
		
		if(sLook != null)
		{
			if(sLook.size() > 0)
			{
				try
				{
					Integer.parseInt(sLook.iterator().next());
					
					return false;
				}
				catch(NumberFormatException e)
				{}
				
				final IXoneActivity activity = getActivity();
				if(activity != null) activity.Refresh(true, sLook);
				
				return true;
			}
		}
		
		return false;
	}

	private IXoneActivity getActivity()
	{
		return weakReferenceActivity.get();
	}
	
	private boolean refreshProps(IXmlNode iXmlNode)
	{
		HashSet<String> sLook;
		String sAttr;
		
		// Uses the same rule on the "refresh-prop" attribute; refreshParentView only calls this
		// when no explicit fields were refreshed.
		sAttr = iXmlNode.getAttrValue("refresh-prop");
		sLook = Utils.getRefreshFields(sAttr, false);
		
		if(sLook != null)
		{
			if(sLook.size() > 0)
			{
				try
				{
					Integer.parseInt(sLook.iterator().next());
					
					return false;
				}
				catch(NumberFormatException e)
				{}
				
				final IXoneActivity activity = getActivity();
				if(activity != null) activity.Refresh(true, sLook);
				
				return true;
			}
		}
		
		return false;
	}
	
	private void refreshGlobal(IXmlNode iXmlNode, boolean bRefreshFields, boolean bProps, boolean bOwner)
	{
		boolean bRefresh;
		
		final IXoneActivity activity = getActivity();
		
		if(activity == null)return;
		
		bRefresh = StringUtils.ParseBoolValue(iXmlNode.getAttrValue("refresh"), true);
		
		// The "refresh" attribute defaults to true when absent. A full refresh with no field
		// filter runs only if no targeted refresh ran.
		if(!bRefreshFields && !bProps && !bOwner && bRefresh) activity.Refresh(true, null);
	}
	
	private void refreshParentViewCustom()
	{
		// Posts REFRESH_VIEW_CUSTOM through the handler, so the refresh is performed by the
		// handler's thread rather than this runnable's thread.
		final Message message = handler.obtainMessage(Utils.REFRESH_VIEW_CUSTOM);

		message.what = Utils.REFRESH_VIEW_CUSTOM;
		message.arg2 = 4;

		handler.sendMessage(message);
	}
	
	private static IXoneError getAppDataError()
	{
		final IXoneApp iXoneApp = xoneApp.getAppData();
	
		if(iXoneApp == null)return null;
		else return iXoneApp.getError();
	}
	
	private void handleError(Exception exc)
	{
		final IXoneApp iXoneApp = getAppData();
		
		if(iXoneApp == null)return;
		
		final IXoneActivity activity = getActivity();
		
		final IXoneError error = getAppDataError();
		
		// Marker text in the error description decides the outcome. The error is cleared only
		// after a non-empty description was handled. With no error or an empty description, the
		// given exception is reported; it may be null when called from run().
		if(error != null)
		{
			final String sExc = error.getDescription();

			if(!StringUtils.IsEmptyString(sExc))
			{
				if(sExc.contains("##EXIT##") || sExc.contains("##END##"))
				{
					bExit = true;
					
					if(activity != null)activity.finishEditViewActivity(activity.getResultCode());
				}
				else if(sExc.contains("##EXITAPP##"))
				{
					if(activity != null)
					{
						// The replicator is started only when the exit-app marker is accompanied
						// by "##STARTREPLICA##".
						if(sExc.contains("##STARTREPLICA##"))activity.startReplicator();
					}
					
					bExit = true;
					
					getApp().setExitApp(true);
					
					if(activity != null)activity.finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_EXITAPP);
				}
				else if(sExc.contains("##LOGIN_START##"))
				{
					bExit = true;
					MacroTools.handleLoginStartMacro(dataObject, sExc, activity);
				}
				else
				{
					bExit = false;
					ErrorsJobs.ErrorMessage(handler, "", null, iXoneApp);
				}
				
				error.Clear();
			}
			else ErrorsJobs.ErrorMessage(handler, "", exc, iXoneApp);
		}
		else ErrorsJobs.ErrorMessage(handler, "", exc, iXoneApp);
	}
	
	private void saveObject() throws Exception
	{
		if(getAppData() == null)return;
		
		dataObject.Save();
	}

	@Override
	public void run()
	{
		if(getAppData() == null)return;
		
		if(dataObject == null)return;

		String sNodeName = getNodeName(this.sNodeName);
		
		if(TextUtils.isEmpty(sNodeName))return;
		
		final IXmlNode iXmlNode = dataObject.GetNode(sNodeName);
		
		if(iXmlNode == null)return;
		
		LoadingDialogStatus status;
		boolean bRefresh;
		
		status = new LoadingDialogStatus(iXmlNode);
		
		bRefresh = StringUtils.ParseBoolValue(iXmlNode.getAttrValue("refresh"), true);

		final IXoneActivity activity = getActivity();
		
		if(activity != null)activity.showScriptDialogs(status);
		
		try
    {		
			// Before-flags are checked in order: save, then close the edit view, then plain quit.
			// Each return passes through finally, which hides the dialogs, but skips the refresh
			// at the end of run().
			if((nSave& EXECUTENODE_SAVE_BEFORE) > 0)saveObject();
				
			if((nSave& EXECUTENODE_QUIT_EDITVIEW_BEFORE) > 0)
			{
				bExit = true;
				if(activity != null)activity.finishEditViewActivity(activity.getResultCode());
				return;
			}
			
			if((nSave& EXECUTENODE_QUIT_BEFORE) > 0)return;
	
			if(getAppData() == null)return;
			
			if(TextUtils.isEmpty(sNodeName)) return;

			if(dataObject == null) return;
			
			if(params != null)dataObject.ExecuteNode(dataObject.GetNode(sNodeName), params);
			else dataObject.ExecuteNode(sNodeName);
						
			// A non-null popped value is an object the script asked to open. Opening it returns
			// early, so SAVE_AFTER, the QUIT_*_AFTER flags and the refresh are all skipped.
			final IXoneObject iXoneObject = (IXoneObject)dataObject.getOwnerApp().PopValue();
			
			if(iXoneObject != null)
			{
				if(dataObject.getOwnerApp().getPushExit())
				{
					dataObject.getOwnerApp().setPushExit(false);
					
					if(activity != null)
					{
						// With push-exit set, the object is opened with mode 1 and this edit view
						// is then closed; the flag is reset first so it fires only once.
						activity.editCustomObject(iXoneObject, 1);
						activity.finishEditViewActivity(activity.getResultCode());
					}
				}
				else if(activity != null) activity.editCustomObject(iXoneObject);

				return;
			}
			else
			{
				if(dataObject == null)return;
				
				final IXoneApp app = dataObject.getOwnerApp();
				
				// An error can be recorded on the app without an exception being thrown. It is
				// handled here, and the after-flags still apply unless handleError closed the
				// view.
				if(app.getError() != null)handleError(null);

				if((nSave& EXECUTENODE_SAVE_AFTER) > 0)saveObject();
				
				if((nSave& EXECUTENODE_QUIT_EDITVIEW_AFTER) > 0)
				{
					bExit = true;
					if(activity != null)activity.finishEditViewActivity(activity.getResultCode());
					return;
				}
				
				if((nSave& EXECUTENODE_QUIT_AFTER) > 0)return;
			}
		}
		catch(Exception e)
		{
			final IXoneError error = getAppDataError();
			
			if(error != null)
			{
				// Error number -666 turns off the final refresh unless the raw node name is
				// exactly "selecteditem".
				if(error.getNumber() == -666)
				{
					if(!this.sNodeName.equals("selecteditem"))bRefresh = false;
				}
			}
			
			handleError(e);
		}
		finally
		{
			if(activity != null)activity.hideScriptDialogs(status);
		}
		
		// This is reached only when no early return happened inside try.
		if(!bExit && bRefresh)
		{
			if(bCustomRefresh)refreshParentViewCustom();
			else refreshParentView();
		}
	}
	
	/**
	 * Flags are single bits tested with & in run(), so they can be combined in nSave.
	 */
	public static int EXECUTENODE_SAVE_BEFORE = 0x0001;
	public static int EXECUTENODE_SAVE_AFTER = 0x0002;
	public static int EXECUTENODE_QUIT_BEFORE = 0x0008;
	public static int EXECUTENODE_QUIT_AFTER = 0x0010;
	public static int EXECUTENODE_QUIT_EDITVIEW_BEFORE = 0x0020;
	public static int EXECUTENODE_QUIT_EDITVIEW_AFTER = 0x0040;
}
