package com.pelvera.android.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Panel of a group shown as a side drawer of the edit screen. Pages put in a pager inside it are
 * wrapped by EditContentAdapter, so the drawer keeps its own width.
 */
public class EditDrawerGroupView extends FrameLayout
{
	public EditDrawerGroupView(Context context)
	{
		super(context);
	}

	public EditDrawerGroupView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
