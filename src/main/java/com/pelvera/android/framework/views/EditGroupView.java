/*
 * Builds one group of the edit screen inside a scroll view. initEditGroupView stores the object,
 * group layout, id and maximum screen size, and createView must follow it, from a context that
 * leads to an XoneBaseActivity; it creates the pager and hands it an EditContentAdapter for the
 * group layout. refresh walks only the pages the pager holds at that moment and passes the
 * property set to each EditFramePage, whether it is a direct child or wrapped in a FrameLayout.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.adapters.EditContentAdapter;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;

import java.util.Set;

/**
 * One group (tab) of the edit screen: a scrolling EditContentPager whose pages
 * (EditContentAdapter) are the frames of the group.
 */
public class EditGroupView extends FrameLayout
{
	private IXoneObject dataObject;
	private XoneDataLayout groupLayout;
	private String sGroupId;
	private int nMaxScreenWidth;
	private int nMaxScreenHeight;
	private EditContentPager vPager;

	public EditGroupView(Context context)
	{
		super(context);
	}

	public EditGroupView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void initEditGroupView(Handler handler, IXoneObject dataObject, XoneDataLayout groupLayout, String sGroupId,
								  int nMaxScreenWidth, int nMaxScreenHeight)
	{
		this.dataObject = dataObject;
		this.groupLayout = groupLayout;
		this.sGroupId = sGroupId;
		this.nMaxScreenWidth = nMaxScreenWidth;
		this.nMaxScreenHeight = nMaxScreenHeight;
	}

	public String getGroupId()
	{
		return sGroupId;
	}

	public void createView(int nWidth, int nHeight, int nZoomX, int nZoomY) throws Exception
	{
		removeAllViews();
		// The old views are already removed at this point, so a group without a layout is left
		// empty when this throws.
		if (groupLayout == null)
			throw new NullPointerException("EditGroupView.createView(): no layout for group " + sGroupId);

		// The adapter is built with the activity, so the context's wrapper chain must reach one.
		final XoneBaseActivity activity = getBaseActivity();
		if (activity == null)
			throw new IllegalStateException("EditGroupView.createView(): the view is not inside an XoneBaseActivity");

		final ScrollView vScroll = new ScrollView(getContext());
		// Lets the pager stretch to the scroll view's full height even when its frames are
		// shorter.
		vScroll.setFillViewport(true);
		addView(vScroll, new LayoutParams(nWidth, nHeight));

		vPager = new EditContentPager(getContext());
		vPager.setId(View.generateViewId());
		vPager.setDataObject(dataObject);
		vScroll.addView(vPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// The maximum screen size is passed twice, both as the parent size and as the screen size
		// of the frames.
		vPager.setAdapter(new EditContentAdapter(activity, dataObject, groupLayout, nMaxScreenWidth, nMaxScreenHeight,
				nMaxScreenWidth, nMaxScreenHeight, nZoomX, nZoomY));
	}

	public EditContentPager getContentPager()
	{
		return vPager;
	}

	/** Refreshes the frames built so far; frames built later read current values anyway. */
	public void refresh(Set<String> lstProps) throws Exception
	{
		// Before createView there is no pager and nothing to refresh.
		if (vPager == null)
			return;

		// Only the pages attached as children right now are visited; pages the adapter has not
		// built yet are skipped.
		for (int i = 0; i < vPager.getChildCount(); i++)
		{
			final View vPage = vPager.getChildAt(i);
			// A page is either an EditFramePage itself or a FrameLayout whose first child is one;
			// any other child is ignored.
			if (vPage instanceof EditFramePage)
				((EditFramePage) vPage).refresh(lstProps);
			else if (vPage instanceof FrameLayout && ((FrameLayout) vPage).getChildAt(0) instanceof EditFramePage)
				((EditFramePage) ((FrameLayout) vPage).getChildAt(0)).refresh(lstProps);
		}
	}

	/**
	 * Strips ContextWrapper layers until an XoneBaseActivity is found, and returns null when the
	 * chain ends first.
	 */
	private XoneBaseActivity getBaseActivity()
	{
		Context context = getContext();
		while (context instanceof ContextWrapper)
		{
			if (context instanceof XoneBaseActivity)
				return (XoneBaseActivity) context;
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}
}
