package com.pelvera.android.framework.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Header of one group (tab) of the edit screen, tagged with the group's id; the selected one is
 * drawn in bold on a darker background.
 */
public class EditTabHeaderItem extends AppCompatTextView
{
	private String sGroupId;

	public EditTabHeaderItem(Context context)
	{
		super(context);
	}

	public EditTabHeaderItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void init(String sGroupId, CharSequence sTitle)
	{
		this.sGroupId = sGroupId;
		setTag(sGroupId);
		setText(sTitle);
		setGravity(Gravity.CENTER);
		setPadding(24, 16, 24, 16);
		setClickable(true);
		setTabSelected(false);
	}

	public String getGroupId()
	{
		return sGroupId;
	}

	public void setTabSelected(boolean bSelected)
	{
		setSelected(bSelected);
		setTypeface(null, bSelected ? Typeface.BOLD : Typeface.NORMAL);
		setBackgroundColor(bSelected ? Color.LTGRAY : Color.TRANSPARENT);
	}
}
