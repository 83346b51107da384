/*
 * Runs a data object's node in response to a notification, passing the notification id, any
 * direct-reply text and parameters as script arguments. If the script pushes an object, it opens
 * that object in a new EditViewHyper activity. Failures are handed to the last edit view, else to
 * the main entry, else logged and sent as a bug report.
 */
package com.pelvera.android.framework.runnables;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.bugreporter.SendBugReportTask;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.Serializable;

public class NotificationExecuteNodeRunnable implements Runnable
{
	private final IXoneObject dataObject;
	private final CharSequence sNodeName;
	private CharSequence sReply;
	private Serializable parameters;
	private final int nId;
	
	public NotificationExecuteNodeRunnable(
			final IXoneObject dataObject,
			final CharSequence sNodeName,
			final int nId,
			final Serializable parameters
	)
	{
		this.dataObject = dataObject;
		this.sNodeName = sNodeName;
		this.sReply = "";
		this.parameters = parameters;
		this.nId = nId;
	}
	
	public void setDirectReply(final CharSequence sReply)
	{
		// The reply is never null, so the script always receives a CharSequence as its second
		// argument.
		this.sReply = sReply == null ? "" : sReply;
	}
	
	public void setParameters(final Serializable parameters)
	{
		this.parameters = parameters;
	}
	
	@Override
	public void run()
	{
        if(dataObject == null || TextUtils.isEmpty(sNodeName)) return;
        
        try
		{
			// The argument order is fixed: nId, then sReply, then parameters.
			dataObject.ExecuteNode(sNodeName.toString(), new Object[] {nId, sReply, parameters});

			final IXoneObject iXoneObject = (IXoneObject)dataObject.getOwnerApp().PopValue();
			
			if(iXoneObject != null)editCustomObject(iXoneObject);
		}
		catch(Exception e)
		{
			final IXoneAndroidApp app = xoneApp.get();
			// The cast assumes the last edit view implements IXoneActivity.
			final IXoneActivity activity = (IXoneActivity)app.getLastEditView();
			
			if(activity != null)activity.handleError(e);
			else
			{
				final IMainEntry entry = app.getMainEntry();
				
				if(entry != null)entry.handleError(e);
				else
				{
					final String sMessage = Utils.getThrowableMessage(e);
					final String sTrace = Utils.getThrowableStackTrace(e);
					
					e.printStackTrace();
					
					final SendBugReportTask sendBugReportTask = new SendBugReportTask(app, sMessage, sTrace);
					
					// From Honeycomb on, executeOnExecutor runs the report in the thread pool; the
					// plain execute() branch is used on older versions.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)sendBugReportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		      else sendBugReportTask.execute();
				}
			}			
		}
	}
	
	private static void editCustomObject(IXoneObject iXoneObject)
	{
		if(iXoneObject == null)return;

        final Intent intent = new Intent(xoneApp.get(), EditViewHyper.class);

        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context rather than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("collname", iXoneObject.getOwnerCollection().getName());
        intent.putExtra("saveandquit", true);
        intent.putExtra("index", Integer.valueOf(iXoneObject.getOwnerCollection().ObjectIndex(iXoneObject)));

        final Integer intParentID;

        // A child object cannot be found by collection name and index alone. It is stored in the
        // app under a random id, and that id is passed as "parentID" so the activity can retrieve
        // it.
        if(iXoneObject.getOwnerCollection().getOwnerObject() != null)
        {
            intent.putExtra("pushobject", true);

            intParentID = xoneApp.get().getRandomNumberGenerator().nextInt();

            intent.putExtra("parentID", intParentID);

            xoneApp.get().pushObject(iXoneObject, intParentID);
        }

        xoneApp.get().startActivity(intent);
	}
}
