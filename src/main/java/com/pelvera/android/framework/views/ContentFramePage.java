/*
 * Keeps the row's layout, parent content and id from setData, and createView builds the row's
 * EditFramePage from them and the row's object. setData must come first, because createView reads
 * the layout. refreshView rebuilds the frame when the object has changed; otherwise it only
 * refreshes the changed properties. With bDisableEdit, every control in the frame is turned off,
 * at any depth.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneViewContainer;
import com.pelvera.layout.XoneDataLayout;

import java.util.HashSet;

/**
 * One row or cell of a contents list inside a form: the frame of the list's layout built for the
 * row's object, inside a scroll view unless the page is a ContentFramePageNotScrollable.
 */
public class ContentFramePage extends FrameLayout implements IXoneViewContainer
{
	private XoneDataLayout dataLayout;
	private Object dataId;
	private IEditBaseContent vParent;
	private IXoneObject dataObject;
	private EditFramePage vFrame;

	public ContentFramePage(Context context)
	{
		super(context);
	}

	public ContentFramePage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ContentFramePage(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public ContentFramePage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * createView checks which class was chosen here to decide whether the frame gets a ScrollView.
	 */
	public static ContentFramePage getNewContentFramePage(Context context, boolean bScrollable)
	{
		return bScrollable ? new ContentFramePage(context) : new ContentFramePageNotScrollable(context);
	}

	/**
	 * Only the layout, parent and id are kept; the sizes, line count, flags and zooms passed here
	 * are not stored.
	 */
	public void setData(Handler handler, XoneDataLayout dataLayout, IEditBaseContent vParent, Object dataId,
						int nScreenWidth, int nScreenHeight, int nMaxLines, boolean bFloating, boolean bIsContent,
						int nZoomX, int nZoomY)
	{
		this.dataLayout = dataLayout;
		this.vParent = vParent;
		this.dataId = dataId;
	}

	/** The id of the row's object in its contents, which the controls of the row report. */
	@Override
	public Object getObjectId()
	{
		return dataId;
	}

	/**
	 * setData alone leaves this false; the first createView makes it true.
	 */
	public boolean isCreated()
	{
		return vFrame != null;
	}

	public IXoneObject getDataObject()
	{
		return dataObject;
	}

	public void createView(IXoneObject dataObject, XoneCSSBaseObject frameItem, int nWidth, int nHeight, int nScreenWidth,
						   int nScreenHeight, boolean bDisableEdit, int nMaxLines, boolean bFloating, int nZoomX, int nZoomY,
						   boolean bFirstTime) throws Exception
	{
		this.dataObject = dataObject;
		removeAllViews();

		vFrame = new EditFramePage(getContext());
		vFrame.initEditFrame(dataLayout, vParent, dataObject, dataLayout.isHidden(), nWidth, nHeight, nScreenWidth,
				nScreenHeight, nMaxLines, nZoomX, nZoomY);

		// A width or height of zero or less means the page fills its parent's width or wraps its
		// content's height; a width of 300 gives exactly 300.
		final LayoutParams lp = new LayoutParams(nWidth > 0 ? nWidth : LayoutParams.MATCH_PARENT,
				nHeight > 0 ? nHeight : LayoutParams.WRAP_CONTENT);
		if (this instanceof ContentFramePageNotScrollable)
		{
			addView(vFrame, lp);
		}
		else
		{
			final ScrollView vScroll = new ScrollView(getContext());
			// Inside the scroll view the frame matches its width and takes its content's height,
			// so the fixed size goes on the scroll view instead.
			vScroll.addView(vFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			addView(vScroll, lp);
		}
		// Disabling comes after createView so that it reaches the controls just built.
		vFrame.createView();
		if (bDisableEdit)
			disableControls(vFrame);
	}

	public void refreshView(IXoneObject dataObject, XoneCSSBaseObject frameItem, int nWidth, int nHeight, int nScreenWidth,
							int nScreenHeight, boolean bDisableEdit, int nMaxLines, boolean bFloating, int nZoomX, int nZoomY,
							HashSet<String> lstChangedProps) throws Exception
	{
		// Another row's object means other controls and values: the frame is built again.
		if (vFrame == null || dataObject != this.dataObject)
		{
			// The object is compared by reference, so an equal but distinct object still causes a
			// full rebuild.
			createView(dataObject, frameItem, nWidth, nHeight, nScreenWidth, nScreenHeight, bDisableEdit, nMaxLines,
					bFloating, nZoomX, nZoomY, false);
			return;
		}

		vFrame.refresh(lstChangedProps);
		if (bDisableEdit)
			disableControls(vFrame);
	}

	private static void disableControls(View view)
	{
		// The walk goes into every ViewGroup, not only Xone views, so controls nested in plain
		// layouts are reached too.
		if (view instanceof com.pelvera.interfaces.IXoneView)
			((com.pelvera.interfaces.IXoneView) view).setExternalEnabled(false);
		if (view instanceof android.view.ViewGroup)
		{
			final android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				disableControls(group.getChildAt(i));
		}
	}
}
