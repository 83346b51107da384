/*
 * Displays a web field in a web view with JavaScript enabled, inside a frame sized once from the
 * field's width and height attributes. The field's raw text is either loaded as a URL or rendered
 * as HTML. sLoaded remembers the last text, so repeated refreshes do not reload the page.
 * createView builds the inner view; Refresh calls it until bIsCreated is set and afterwards only
 * updates the value and the visibility.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IViewAssignable;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;

import java.util.List;

import xone.utils.StringUtils;

/**
 * Web field (type WEB): shows the page whose address the field holds, or the HTML the field
 * holds, sized by the field's width and height.
 */
public class XOneWebView extends FrameLayout implements IXoneView, IViewAssignable
{
	private IXoneObject dataObject;
	private XoneDataLayout dataLayout;
	private String sProp;
	private ExtendedWebView vWebView;
	/**
	 * The text last handed to the web view; it is null before the first load.
	 */
	private String sLoaded;
	private boolean bIsCreated;

	public XOneWebView(Context context)
	{
		super(context);
	}

	public XOneWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Null until createView has run.
	 */
	public ExtendedWebView getInnerWebView()
	{
		return vWebView;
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

		vWebView = new ExtendedWebView(getContext());
		vWebView.getSettings().setJavaScriptEnabled(true);
		// The width and height attributes are resolved by Utils.getDimensionFromString against the
		// base, parent and screen sizes. MATCH_PARENT is passed as the last argument for the width
		// and WRAP_CONTENT for the height.
		final int nWidth = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sProp, "width"),
				xoneApp.get().getBaseWidth(), nParentWidth, nScreenWidth, LayoutParams.MATCH_PARENT);
		final int nHeight = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sProp, "height"),
				xoneApp.get().getBaseHeight(), nParentHeight, nScreenHeight, LayoutParams.WRAP_CONTENT);
		addView(vWebView, new LayoutParams(nWidth, nHeight));

		refreshValue(dataObject, sProp);
		setVisibility(ControlsUtils.isPropertyHidden(dataObject, dataLayout, sProp) ? View.GONE : View.VISIBLE);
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
			createView(context, app, vParent, dataObject, dataLayout, false, false, false, bIsDisabled, css, nParentWidth,
					nParentHeight, nScreenWidth, nScreenHeight, nCellIndex, frameBitmaps, nZoomX, nZoomY);
			return;
		}
		// The size is not computed again here; the width and height set in createView stay.
		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		refreshValue(dataObject, sProp);
		setVisibility(ControlsUtils.isPropertyHidden(dataObject, dataLayout, sProp) ? View.GONE : View.VISIBLE);
	}

	/** Loads the field's address or HTML again only when it changed. */
	@Override
	public void refreshValue(IXoneObject obj, String sPropName) throws Exception
	{
		final String sValue = StringUtils.SafeToString(obj.GetRawStringField(sPropName));
		// Equal text returns early, so a refresh with an unchanged value keeps the page and its
		// scroll position.
		if (TextUtils.equals(sValue, sLoaded))
			return;

		sLoaded = sValue;
		// Only these three prefixes load as an address. An address without a scheme is rendered as
		// HTML text, with no base URL.
		if (sValue.startsWith("http://") || sValue.startsWith("https://") || sValue.startsWith("file://"))
			vWebView.loadUrl(sValue);
		else
			vWebView.loadDataWithBaseURL(null, sValue, "text/html", "UTF-8", null);
	}

	@Override
	public boolean isCreated()
	{
		return bIsCreated;
	}

	@Override
	public void setExternalEnabled(boolean bEnabled)
	{
		// Acts on the inner web view, so createView must have run first.
		vWebView.setEnabled(bEnabled);
	}

	@Override
	public IXoneCSSBaseObject getCSSItem()
	{
		return null;
	}
}
