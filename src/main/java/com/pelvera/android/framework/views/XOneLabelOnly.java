/*
 * Shows a field's title, or its caption when the title is empty, as a styled text. createView and
 * Refresh both apply the style, then set the text, then the visibility. Refresh falls back to
 * createView until the first build is done. An owner that embeds the label calls setEmbedded so
 * that visibility stays under its control.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IViewAssignable;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;

import java.util.List;

/**
 * Text label of a field (type TL), also used as the caption of other controls such as the check
 * box, where it is embedded and its visibility is left to the owner.
 */
public class XOneLabelOnly extends AppCompatTextView implements IXoneView, IViewAssignable
{
	private IXoneObject dataObject;
	private XoneDataLayout dataLayout;
	private String sProp;
	private XoneCSSTextBox cssItem;
	/**
	 * Set by an owning control through setEmbedded; while true, refreshVisibility leaves the
	 * visibility unchanged.
	 */
	private boolean bEmbedded;
	private boolean bIsCreated;

	public XOneLabelOnly(Context context)
	{
		super(context);
	}

	public XOneLabelOnly(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setEmbedded(boolean bEmbedded)
	{
		this.bEmbedded = bEmbedded;
	}

	@Override
	public void createView(Context context, IXoneAndroidApp app, IEditBaseContent vParent, IXoneObject dataObject,
						   XoneDataLayout dataLayout, Boolean bFloating, Boolean bIsSeparator, Boolean bIsHidden,
						   Boolean bIsDisabled, IXoneCSSBaseObject css, int nParentWidth, int nParentHeight,
						   int nScreenWidth, int nScreenHeight, int nCellIndex, List<FrameBitmapData> frameBitmaps,
						   int nZoomX, int nZoomY) throws Exception
	{
		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		this.sProp = dataLayout.getPropData().getPropName();
		setTag(sProp);
		// dataObject and sProp are set first because applyStyle may build a style from them.
		applyStyle(css);
		refreshValue(dataObject, sProp);
		refreshVisibility();
		bIsCreated = true;
	}

	@Override
	public void Refresh(Context context, IXoneAndroidApp app, IEditBaseContent vParent, IXoneObject dataObject,
						XoneDataLayout dataLayout, Boolean bIsDisabled, IXoneCSSBaseObject css, int nParentWidth,
						int nParentHeight, int nScreenWidth, int nScreenHeight, int nCellIndex,
						List<FrameBitmapData> frameBitmaps, int nZoomX, int nZoomY) throws Exception
	{
		if (!bIsCreated)
		{
			// First call on an unbuilt view: build it instead, with floating, separator and hidden
			// passed as false.
			createView(context, app, vParent, dataObject, dataLayout, false, false, false, bIsDisabled, css, nParentWidth,
					nParentHeight, nScreenWidth, nScreenHeight, nCellIndex, frameBitmaps, nZoomX, nZoomY);
			return;
		}

		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		applyStyle(css);
		refreshValue(dataObject, sProp);
		refreshVisibility();
	}

	private void applyStyle(IXoneCSSBaseObject css) throws Exception
	{
		// Unlike the text views, a given text-box style is also taken on Refresh; anything else is
		// rebuilt from the object.
		if (css instanceof XoneCSSTextBox)
			cssItem = (XoneCSSTextBox) css;
		else
			cssItem = new XoneCSSTextBox(dataObject, sProp, 1);

		XoneCSS.applyFormatToTextView(this, cssItem, true, false);
	}

	private void refreshVisibility() throws Exception
	{
		// An embedded label is shown or hidden by the control that owns it.
		if (bEmbedded)
			return;

		setVisibility(ControlsUtils.isPropertyHidden(dataObject, dataLayout, sProp) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void refreshValue(IXoneObject obj, String sPropName) throws Exception
	{
		// Example: a property with an empty title and caption "Total" shows "Total".
		String sText = obj.PropertyTitle(sPropName);
		if (TextUtils.isEmpty(sText))
			sText = obj.FieldPropertyValue(sPropName, "caption");
		setText(sText);
	}

	@Override
	public boolean isCreated()
	{
		return bIsCreated;
	}

	@Override
	public void setExternalEnabled(boolean bEnabled)
	{
		// Enables or disables the text view at once, instead of storing a flag for the next
		// refresh.
		setEnabled(bEnabled);
	}

	@Override
	public IXoneCSSBaseObject getCSSItem()
	{
		// Null until createView has run.
		return cssItem;
	}
}
