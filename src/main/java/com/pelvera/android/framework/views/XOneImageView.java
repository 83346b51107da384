/*
 * Shows the picture whose file name is the field's value, turned into an absolute path under the
 * app's execution path and loaded at the width and height the field declares. createView computes
 * those sizes once and resizes any existing layout params by the zoom factors. refresh then stores
 * the object and layout, works out the disabled flag and shows or hides the view. refreshValue
 * reloads only when the file name changes or no drawable is set, and falls back to the no_picture
 * resource. Subclasses use the protected fields and can change which file is shown by overriding
 * getImageFile.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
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
 * Read-only image field (type IMG): shows the image file the field names, from the app's files,
 * sized by the field's width and height; "no picture" when the field is empty or the file is
 * missing.
 */
public class XOneImageView extends AppCompatImageView implements IXoneView, IViewAssignable
{
	protected IXoneObject dataObject;
	protected XoneDataLayout dataLayout;
	protected String sProp;
	/**
	 * Protected so subclasses can read the disabled state worked out on each refresh.
	 */
	protected boolean bDisableEdit;
	private boolean bExternalEnabled = true;
	private boolean bIsCreated;
	/**
	 * Target size from the field's width and height, passed to the loader; computed only in
	 * createView.
	 */
	private int nWidth;
	private int nHeight;
	/**
	 * Name of the last file loaded, compared in refreshValue to skip loading the same file again.
	 */
	private String sLoaded;

	public XOneImageView(Context context)
	{
		super(context);
	}

	public XOneImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void createView(Context context, IXoneAndroidApp app, IEditBaseContent parent, IXoneObject dataObject,
						   XoneDataLayout dataLayout, Boolean bFloating, Boolean bIsSeparator, Boolean bIsHidden,
						   Boolean bIsDisabled, IXoneCSSBaseObject cssItem, int nParentWidth, int nParentHeight,
						   int nScreenWidth, int nScreenHeight, int nCellIndex, List<FrameBitmapData> lstFrameBitmaps,
						   int nZoomX, int nZoomY) throws Exception
	{
		this.sProp = dataLayout.getPropData().getPropName();
		setTag(sProp);
		// Lets the view's bounds follow the picture's aspect ratio.
		setAdjustViewBounds(true);

		// The "-2" text is used when the field declares no width; base, parent and screen widths
		// are passed to resolve the value.
		nWidth = Utils.getDimensionFromString(getContext(), StringUtils.getString(dataObject.FieldPropertyValue(sProp, "width"), "-2"),
				xoneApp.get().getBaseWidth(), nParentWidth, nScreenWidth);
		nHeight = Utils.getDimensionFromString(getContext(), StringUtils.getString(dataObject.FieldPropertyValue(sProp, "height"), "-2"),
				xoneApp.get().getBaseHeight(), nParentHeight, nScreenHeight);
		final ViewGroup.LayoutParams lp = getLayoutParams();
		// Without layout params yet, the sizes only steer the loading of the file.
		if (lp != null)
		{
			lp.width = Utils.getZoom(nWidth, nZoomX);
			lp.height = Utils.getZoom(nHeight, nZoomY);
			setLayoutParams(lp);
		}

		refresh(dataObject, dataLayout, bIsDisabled);
		bIsCreated = true;
	}

	@Override
	public void Refresh(Context context, IXoneAndroidApp app, IEditBaseContent parent, IXoneObject dataObject,
						XoneDataLayout dataLayout, Boolean bIsDisabled, IXoneCSSBaseObject cssItem, int nParentWidth,
						int nParentHeight, int nScreenWidth, int nScreenHeight, int nCellIndex,
						List<FrameBitmapData> lstFrameBitmaps, int nZoomX, int nZoomY) throws Exception
	{
		// First call on an unbuilt view: build it instead, with floating, separator and hidden
		// passed as false.
		if (!bIsCreated)
		{
			createView(context, app, parent, dataObject, dataLayout, false, false, false, bIsDisabled, cssItem,
					nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nCellIndex, lstFrameBitmaps, nZoomX, nZoomY);
			return;
		}
		refresh(dataObject, dataLayout, bIsDisabled);
	}

	private void refresh(IXoneObject dataObject, XoneDataLayout dataLayout, Boolean bIsDisabled) throws Exception
	{
		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		// Disabled when the caller says so, when setExternalEnabled(false) was called, or when the
		// property is disabled; recomputed in full on every refresh.
		bDisableEdit = (bIsDisabled != null && bIsDisabled) || !bExternalEnabled
				|| ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);
		refreshValue(dataObject, sProp);
		setVisibility(ControlsUtils.isPropertyHidden(dataObject, dataLayout, sProp) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void refreshValue(IXoneObject obj, String sPropName) throws Exception
	{
		final String sFile = getImageFile(obj, sPropName);
		// Same file and a drawable already set: nothing to do. A view whose drawable was cleared
		// loads again.
		if (TextUtils.equals(sFile, sLoaded) && getDrawable() != null)
			return;

		// The name is stored before loading, so after a failed load the no_picture drawable that
		// is set keeps the same name from being loaded again.
		sLoaded = sFile;
		final IXoneAndroidApp app = xoneApp.get();
		Drawable drawable = null;
		// An empty name skips the load and shows no_picture.
		if (!TextUtils.isEmpty(sFile))
			drawable = app.loadExternalFixedDrawableFile(getContext(),
					Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), sFile, false, 1),
					R.drawable.no_picture, nWidth, nHeight);
		if (drawable == null)
			setImageResource(R.drawable.no_picture);
		else
			setImageDrawable(drawable);
	}

	/** Name of the image file to show: the field's value. */
	protected String getImageFile(IXoneObject obj, String sPropName) throws Exception
	{
		// Subclasses override this to take the file name from elsewhere.
		return StringUtils.SafeToString(obj.GetRawStringField(sPropName));
	}

	protected XoneBaseActivity getBaseActivity()
	{
		Context context = getContext();
		// Walks the wrapper chain up from the view's context until an XoneBaseActivity is found;
		// null when the chain ends at a context that is not a wrapper.
		while (context instanceof ContextWrapper)
		{
			if (context instanceof XoneBaseActivity)
				return (XoneBaseActivity) context;
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	@Override
	public boolean isCreated()
	{
		return bIsCreated;
	}

	@Override
	public void setExternalEnabled(boolean bEnabled)
	{
		bExternalEnabled = bEnabled;
	}

	@Override
	public IXoneCSSBaseObject getCSSItem()
	{
		// No style object is kept for images, so null is returned.
		return null;
	}
}
