package com.pelvera.android.framework.views;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.EditFramePageBackgroundLoadTask;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import xone.utils.StringUtils;

/**
 * One frame of the edit screen: lays out the elements of a layout node in rows, a control for each
 * &lt;prop&gt; (made by XoneViewFactory) and a nested EditFramePage for each frame. An element
 * whose layout is horizontal keeps the next element on its row. The frame is tagged "##FRAME##"
 * plus its name.
 */
public class EditFramePage extends LinearLayout
{
	private XoneDataLayout dataLayout;
	private IEditBaseContent vParent;
	private IXoneObject dataObject;
	private boolean bHidden;
	private int nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nMaxLines, nZoomX, nZoomY;
	private XoneCSSFrame cssFrame;
	private Bitmap bitmapMask;
	private OnClickListener onClickListener;
	private boolean bModal;
	private final LinkedHashMap<String, View> mapControls = new LinkedHashMap<>();
	private final LinkedHashMap<String, XoneDataLayout> mapControlLayouts = new LinkedHashMap<>();
	private final List<EditFramePage> lstFrames = new ArrayList<>();

	public EditFramePage(Context context)
	{
		super(context);
	}

	public EditFramePage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void initEditFrame(XoneDataLayout dataLayout, IEditBaseContent vParent, IXoneObject dataObject, boolean bHidden,
							  int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int nMaxLines,
							  int nZoomX, int nZoomY)
	{
		this.dataLayout = dataLayout;
		this.vParent = vParent;
		this.dataObject = dataObject;
		this.bHidden = bHidden;
		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
		this.nMaxLines = nMaxLines;
		this.nZoomX = nZoomX;
		this.nZoomY = nZoomY;
	}

	private String getFrameName()
	{
		return dataLayout.getPropData().getPropName();
	}

	private boolean isFrame()
	{
		return dataLayout.isContainer() && !dataLayout.isGroup();
	}

	public void createView() throws Exception
	{
		removeAllViews();
		mapControls.clear();
		mapControlLayouts.clear();
		lstFrames.clear();

		setOrientation(VERTICAL);
		setTag("##FRAME##" + getFrameName());
		setVisibility(bHidden ? View.GONE : View.VISIBLE);

		if (isFrame())
			applyFrameStyle();

		// Rows: an element whose layout is horizontal keeps the next element on its own row.
		final List<List<String>> lstRows = new ArrayList<>();
		List<String> lstRow = null;
		boolean bNewRow = true;
		for (String sKey : dataLayout.getOrderedKeys())
		{
			final XoneDataLayout child = dataLayout.get(sKey);
			if (child == null)
				continue;
			if (bNewRow || lstRow == null)
			{
				lstRow = new ArrayList<>();
				lstRows.add(lstRow);
			}
			lstRow.add(sKey);
			bNewRow = !child.isHorizontalLayout();
		}

		for (List<String> lstKeys : lstRows)
		{
			final LinearLayout vRow = new LinearLayout(getContext());
			vRow.setOrientation(HORIZONTAL);
			addView(vRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			final boolean bAlone = lstKeys.size() == 1;
			for (String sKey : lstKeys)
			{
				final XoneDataLayout child = dataLayout.get(sKey);
				if (child.isContainer())
					addFrame(vRow, child, bAlone);
				else
					addControl(vRow, child, bAlone);
			}
		}
	}

	private void addFrame(LinearLayout vRow, XoneDataLayout child, boolean bAlone) throws Exception
	{
		final EditFramePage vFrame = new EditFramePage(getContext());
		vFrame.initEditFrame(child, vParent, dataObject, child.isHidden(), nParentWidth, nParentHeight, nScreenWidth,
				nScreenHeight, nMaxLines, nZoomX, nZoomY);
		vRow.addView(vFrame, new LayoutParams(bAlone ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		vFrame.createView();
		lstFrames.add(vFrame);
	}

	private void addControl(LinearLayout vRow, XoneDataLayout child, boolean bAlone) throws Exception
	{
		final String sProp = child.getPropData().getPropName();
		final View vControl = XoneViewFactory.getViewInstance(getContext(), dataObject, sProp);

		// The controls size themselves on the params they find, so these go in first.
		vRow.addView(vControl, new LayoutParams(bAlone ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mapControls.put(sProp, vControl);
		mapControlLayouts.put(sProp, child);

		if (vControl instanceof IXoneView)
		{
			((IXoneView) vControl).createView(getContext(), xoneApp.get(), vParent, dataObject, child, false, false,
					false, child.isDisabled(), null, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nMaxLines,
					null, nZoomX, nZoomY);
		}
	}

	private void applyFrameStyle() throws Exception
	{
		cssFrame = new XoneCSSFrame(dataObject, getFrameName());

		if (!TextUtils.isEmpty(cssFrame.sBGColor))
			setBackgroundColor(StringUtils.SafeToColor(cssFrame.sBGColor, Color.TRANSPARENT));

		final int nMinWidth = Utils.getDimensionFromString(getContext(), cssFrame.width, xoneApp.get().getBaseWidth(),
				nParentWidth, nScreenWidth, -1);
		if (nMinWidth > 0)
			setMinimumWidth(Utils.getZoom(nMinWidth, nZoomX));
		final int nMinHeight = Utils.getDimensionFromString(getContext(), cssFrame.height, xoneApp.get().getBaseHeight(),
				nParentHeight, nScreenHeight, -1);
		if (nMinHeight > 0)
			setMinimumHeight(Utils.getZoom(nMinHeight, nZoomY));

		if (!TextUtils.isEmpty(cssFrame.imageBackground))
			new EditFramePageBackgroundLoadTask(this, null).execute();
	}

	/**
	 * Refreshes the controls of the given properties (or frames, by name), or all of them when
	 * the set is null, with the current values of the object.
	 */
	public void refresh(Set<String> lstProps) throws Exception
	{
		final boolean bAll = lstProps == null || lstProps.isEmpty() || lstProps.contains(getFrameName());

		final boolean bNowHidden = dataLayout.isHidden();
		if (bNowHidden != bHidden)
		{
			bHidden = bNowHidden;
			if (vParent != null)
				vParent.animateFrame(getContext(), this, dataObject, getFrameName(), bHidden, getVisibility());
			else
				setVisibility(bHidden ? View.GONE : View.VISIBLE);
		}

		for (Map.Entry<String, View> entry : mapControls.entrySet())
		{
			if (!bAll && !lstProps.contains(entry.getKey()))
				continue;

			final View vControl = entry.getValue();
			if (!(vControl instanceof IXoneView))
				continue;

			final XoneDataLayout child = mapControlLayouts.get(entry.getKey());
			final IXoneView xoneView = (IXoneView) vControl;
			xoneView.Refresh(getContext(), xoneApp.get(), vParent, dataObject, child, child.isDisabled(),
					xoneView.getCSSItem(), nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nMaxLines, null,
					nZoomX, nZoomY);
		}

		for (EditFramePage vFrame : lstFrames)
			vFrame.refresh(bAll ? null : lstProps);
	}

	public XoneCSSFrame getCssFrame()
	{
		return cssFrame;
	}

	@Override
	public void setOnClickListener(OnClickListener listener)
	{
		super.setOnClickListener(listener);
		this.onClickListener = listener;
	}

	public OnClickListener getOnClickListener()
	{
		return onClickListener;
	}

	/** A frame with "blend-color" tints its background image with its bgcolor. */
	public boolean getBlendColor()
	{
		return StringUtils.ParseBoolValue(getFrameAttribute("blend-color"), false);
	}

	public void setBitmapMask(Bitmap bitmapMask)
	{
		this.bitmapMask = bitmapMask;
	}

	/**
	 * True when the touch falls on a transparent pixel of the frame's background image, so the
	 * touch goes to what lies below.
	 */
	public boolean isTouchInTransparentArea(MotionEvent event)
	{
		if (bitmapMask == null || bitmapMask.isRecycled() || getWidth() <= 0 || getHeight() <= 0)
			return false;

		final int x = (int) (event.getX() * bitmapMask.getWidth() / getWidth());
		final int y = (int) (event.getY() * bitmapMask.getHeight() / getHeight());
		if (x < 0 || y < 0 || x >= bitmapMask.getWidth() || y >= bitmapMask.getHeight())
			return false;

		return Color.alpha(bitmapMask.getPixel(x, y)) == 0;
	}

	/** A frame with "drag-area" lets dragged frames be dropped anywhere on it. */
	public boolean isDragArea()
	{
		return StringUtils.ParseBoolValue(getFrameAttribute("drag-area"), false);
	}

	/** Name of the frame this frame snaps to when dropped ("drop-target"). */
	public String getDropTarget()
	{
		return getFrameAttribute("drop-target");
	}

	/** A modal frame takes every touch, so nothing under it can be used while it shows. */
	public void setModalView(boolean bModal)
	{
		this.bModal = bModal;
		setClickable(bModal);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return super.onTouchEvent(event) || bModal;
	}

	private String getFrameAttribute(String sAttribute)
	{
		if (dataObject == null || dataLayout == null)
			return null;
		try
		{
			return dataObject.NodePropertyValue("frame", getFrameName(), sAttribute);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends XoneBaseActivity> T getActivity()
	{
		return (T) findActivity(getContext());
	}

	/**
	 * The edit screen a view's context belongs to, through any wrappers; null outside one.
	 */
	public static XoneBaseActivity findActivity(Context context)
	{
		while (context instanceof ContextWrapper)
		{
			if (context instanceof XoneBaseActivity)
				return (XoneBaseActivity) context;
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	public void handleError(Exception e)
	{
		final XoneBaseActivity activity = getActivity();
		if (activity != null)
			activity.handleError(e);
		else
			e.printStackTrace();
	}
}
