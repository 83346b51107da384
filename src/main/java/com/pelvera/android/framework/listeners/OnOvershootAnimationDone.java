/*
 * Finishes an overshoot effect on an XOneDrawing. When an animation ends and the view's overshoot
 * flag is set, it animates the view back to scale 1 with the view's overshoot interpolator and
 * clears the flag. The view is held weakly and ignored once it is collected or its activity is
 * destroyed. Errors go to that activity's handleError, or to the stack trace when no live activity
 * is available.
 */
package com.pelvera.android.framework.listeners;

import android.animation.Animator;
import android.content.Context;

import com.pelvera.android.framework.views.XOneDrawing;
import com.pelvera.interfaces.IXoneActivity;

import java.lang.ref.WeakReference;

public class OnOvershootAnimationDone implements Animator.AnimatorListener
{
	private final WeakReference<XOneDrawing> weakReferenceView;

	public OnOvershootAnimationDone(final XOneDrawing view)
	{
		weakReferenceView = new WeakReference<XOneDrawing>(view);
	}

	public void onAnimationCancel(Animator animator)
	{
	}

	public void onAnimationEnd(Animator animator)
	{
		try
		{
			final XOneDrawing view = getView();
			if (view == null)
				return;

			if (view.getDoOvershoot())
			{
				view.animate().setInterpolator(view.getOvershooter()).scaleX(1f).scaleY(1f);
				// Clearing the flag makes the scale-back run once per time the flag is set.
				view.setDoOvershoot(false);
			}
		}
		catch (Exception ex)
		{
			handleError(ex);
		}
	}

	public void onAnimationRepeat(Animator animator)
	{
	}

	public void onAnimationStart(Animator animator)
	{
	}

	/**
	 * Rejects the view only when its context is a destroyed IXoneActivity; a context of any other
	 * type still yields the view.
	 */
	private XOneDrawing getView()
	{
		final XOneDrawing view = weakReferenceView.get();
		if (view == null)
			return null;

		final Context context = view.getContext();
		if (context instanceof IXoneActivity)
		{
			final IXoneActivity activity = (IXoneActivity) context;
			if (activity.isDestroyedCompat())
				return null;
		}

		return view;
	}

	private IXoneActivity getActivity()
	{
		final XOneDrawing view = weakReferenceView.get();
		if (view == null)
			return null;

		final Context context = view.getContext();
		if (!(context instanceof IXoneActivity))
			return null;

		final IXoneActivity activity = (IXoneActivity) context;
		if (activity.isDestroyedCompat())
			return null;

		return activity;
	}

	private void handleError(Throwable error)
	{
		if (error == null)
			return;

		// Uses the same liveness checks as getView, but also requires an IXoneActivity context.
		final IXoneActivity activity = getActivity();
		if (activity != null)
			activity.handleError(error);
		else
			error.printStackTrace();
	}
}
