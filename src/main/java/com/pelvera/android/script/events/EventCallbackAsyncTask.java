package com.pelvera.android.script.events;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.pelvera.android.events.EventHolder;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import xone.runtime.core.CXoneNameValuePair;

/**
 * Runs the script callbacks bound to an event of a control, in the order they were bound, off the
 * UI thread. A function callback gets the values of the named parameters (the event object "e")
 * as its arguments. Afterwards the screen is asked to refresh, the control that started it (if
 * any) is clickable again, and a failure is shown by the screen.
 */
public class EventCallbackAsyncTask extends AsyncTask<Void, Void, Exception>
{
	private final WeakReference<IXoneActivity> activityWeakReference;
	private final IXoneObject dataObject;
	private final Handler handler;
	private final EventHolderList events;
	private final Object[] params;
	private final WeakReference<View> viewWeakReference;
	private final ExecuteNodeAsyncTask.OnFinishedCallback onFinishedCallback;

	public EventCallbackAsyncTask(IXoneActivity activity, IXoneObject dataObject, Handler handler, EventHolderList events, Object[] params, View view, ExecuteNodeAsyncTask.OnFinishedCallback callback)
	{
		this.activityWeakReference = new WeakReference<>(activity);
		this.dataObject = dataObject;
		this.handler = handler;
		// A copy, so that callbacks bound while this runs wait for the next event.
		this.events = new EventHolderList();
		if (events != null)
			this.events.addAll(events);
		this.params = params;
		this.viewWeakReference = new WeakReference<>(view);
		this.onFinishedCallback = callback;
	}

	@Override
	protected Exception doInBackground(Void... voids)
	{
		try
		{
			Object[] args = getArguments();
			for (EventHolder eventHolder : events)
				dataObject.DoRunScriptFunction(eventHolder, args);

			if (handler != null && !handler.hasMessages(Utils.REFRESH_VIEW))
			{
				Message msg = handler.obtainMessage(Utils.REFRESH_VIEW);
				msg.arg2 = 2;
				handler.sendMessage(msg);
			}
			return null;
		}
		catch (Exception e)
		{
			return e;
		}
	}

	private Object[] getArguments()
	{
		if (params == null)
			return new Object[0];
		ArrayList<Object> args = new ArrayList<>(params.length);
		for (Object param : params)
			args.add(param instanceof CXoneNameValuePair ? ((CXoneNameValuePair) param).getValue() : param);
		return args.toArray();
	}

	@Override
	protected void onPostExecute(Exception ex)
	{
		View view = viewWeakReference.get();
		if (view != null)
			view.setClickable(true);

		if (ex != null)
		{
			IXoneActivity activity = activityWeakReference.get();
			if (activity != null)
				activity.handleError(ex);
			else
				ex.printStackTrace();
		}

		if (onFinishedCallback != null)
		{
			if (ex == null)
				onFinishedCallback.onSuccess();
			else
				onFinishedCallback.onFailure(ex);
		}
	}
}
