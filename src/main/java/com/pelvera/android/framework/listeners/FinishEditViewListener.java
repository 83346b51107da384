/*
 * Dialog button handler that finishes the weakly held EditViewHyper, whichever button was pressed.
 * It does nothing once that activity has been collected or destroyed.
 */
package com.pelvera.android.framework.listeners;

import android.content.DialogInterface;

import com.pelvera.android.framework.activities.EditViewHyper;

import java.lang.ref.WeakReference;

public class FinishEditViewListener implements DialogInterface.OnClickListener
{
	private final WeakReference<EditViewHyper> weakReferenceEditView;

	public FinishEditViewListener(final EditViewHyper editView)
	{
		weakReferenceEditView = new WeakReference<EditViewHyper>(editView);
	}

	public void onClick(DialogInterface dialog, int which)
	{
		final EditViewHyper editView = getEditView();

		if (editView != null)
			editView.finish();
	}

	/**
	 * Returns the activity only while it is still referenced and not destroyed, otherwise null, so
	 * callers never act on a dead screen.
	 */
	public EditViewHyper getEditView()
	{
		final EditViewHyper editView = weakReferenceEditView.get();

		if (editView == null)
			return null;

		if (editView.isDestroyedCompat())
			return null;

		return editView;
	}
}
