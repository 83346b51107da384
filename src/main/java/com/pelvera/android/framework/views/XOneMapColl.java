package com.pelvera.android.framework.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Linked field not shown inline (linkedto + linkedfield without showinline): like the inline
 * one, its text and button open the activity's list of the linked rows, whose choice is written
 * into the linked field.
 */
public class XOneMapColl extends XOneEditInline
{
	public XOneMapColl(Context context)
	{
		super(context);
	}

	public XOneMapColl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
