package com.pelvera.maps.asynctasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;

import java.lang.ref.WeakReference;

/**
 * Runs the "selecteditem" node of the collection of a map marker's object for that object, then
 * asks the activity (when there is one) to refresh; errors go to the activity's handler, or are
 * only printed without one.
 */
public class ExecuteSelectedItemNodeAsyncTask extends AsyncTask<Void, Void, Exception>
{
	private final IXoneAndroidApp app;
	private final WeakReference<IXoneActivity> weakReferenceActivity;
	private final IXoneObject dataObject;
	private final Handler handler;

	public ExecuteSelectedItemNodeAsyncTask(IXoneAndroidApp app, WeakReference<IXoneActivity> weakReferenceActivity,
											IXoneObject dataObject, Handler handler)
	{
		this.app = app;
		this.weakReferenceActivity = weakReferenceActivity;
		this.dataObject = dataObject;
		this.handler = handler;
	}

	@Override
	protected Exception doInBackground(Void... params)
	{
		try
		{
			dataObject.ExecuteNode("selecteditem");
			return null;
		}
		catch (Exception e)
		{
			return e;
		}
	}

	@Override
	protected void onPostExecute(Exception e)
	{
		final IXoneApp appData = app == null ? null : app.appData();
		if (e != null || (appData != null && appData.ContainsError()))
		{
			if (handler != null)
				ErrorsJobs.ErrorMessage(handler, "", e, appData);
			else if (e != null)
				e.printStackTrace();
			return;
		}

		final IXoneActivity activity = weakReferenceActivity == null ? null : weakReferenceActivity.get();
		if (activity != null && handler != null && !activity.isDestroyedCompat())
		{
			final Message msg = handler.obtainMessage(Utils.REFRESH_VIEW);
			handler.sendMessage(msg);
		}
	}
}
