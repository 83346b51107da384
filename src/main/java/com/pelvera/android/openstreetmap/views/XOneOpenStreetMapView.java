package com.pelvera.android.openstreetmap.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.views.MapView;

import java.util.List;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * OpenStreetMap of a contents field (type Z, viewmode="openstreetmap"): an osmdroid map sized by
 * the field's width and height, opened at its "start-zoom".
 */
public class XOneOpenStreetMapView extends FrameLayout implements IXoneView
{
	private MapView vMapView;
	private String sProp;
	private boolean bIsCreated;

	public XOneOpenStreetMapView(Context context)
	{
		super(context);
	}

	public XOneOpenStreetMapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MapView getOpenStreetMap()
	{
		return vMapView;
	}

	@Override
	public void createView(Context context, IXoneAndroidApp app, IEditBaseContent parent, IXoneObject dataObject,
						   XoneDataLayout dataLayout, Boolean bFloating, Boolean bIsSeparator, Boolean bIsHidden,
						   Boolean bIsDisabled, IXoneCSSBaseObject cssItem, int nParentWidth, int nParentHeight,
						   int nScreenWidth, int nScreenHeight, int nCellIndex, List<FrameBitmapData> lstFrameBitmaps,
						   int nZoomX, int nZoomY) throws Exception
	{
		sProp = dataLayout.getPropData().getPropName();
		setTag(sProp);

		Configuration.getInstance().setUserAgentValue(getContext().getPackageName());
		vMapView = new MapView(getContext());
		vMapView.setTileSource(TileSourceFactory.MAPNIK);
		vMapView.setMultiTouchControls(true);
		vMapView.getController().setZoom(NumberUtils.SafeToDouble(dataObject.FieldPropertyValue(sProp, "start-zoom"), 12d));

		final int nWidth = Utils.getDimensionFromString(getContext(), StringUtils.getString(dataObject.FieldPropertyValue(sProp, "width"), "-1"),
				xoneApp.get().getBaseWidth(), nParentWidth, nScreenWidth);
		final int nHeight = Utils.getDimensionFromString(getContext(), StringUtils.getString(dataObject.FieldPropertyValue(sProp, "height"), "300"),
				xoneApp.get().getBaseHeight(), nParentHeight, nScreenHeight);
		addView(vMapView, new LayoutParams(nWidth, nHeight));

		Refresh(context, app, parent, dataObject, dataLayout, bIsDisabled, cssItem, nParentWidth, nParentHeight,
				nScreenWidth, nScreenHeight, nCellIndex, lstFrameBitmaps, nZoomX, nZoomY);
		bIsCreated = true;
	}

	@Override
	public void Refresh(Context context, IXoneAndroidApp app, IEditBaseContent parent, IXoneObject dataObject,
						XoneDataLayout dataLayout, Boolean bIsDisabled, IXoneCSSBaseObject cssItem, int nParentWidth,
						int nParentHeight, int nScreenWidth, int nScreenHeight, int nCellIndex,
						List<FrameBitmapData> lstFrameBitmaps, int nZoomX, int nZoomY) throws Exception
	{
		if (vMapView == null)
		{
			createView(context, app, parent, dataObject, dataLayout, false, false, false, bIsDisabled, cssItem,
					nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nCellIndex, lstFrameBitmaps, nZoomX, nZoomY);
			return;
		}
		setVisibility(ControlsUtils.isPropertyVisible(dataObject, dataLayout, sProp) ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean isCreated()
	{
		return bIsCreated;
	}

	@Override
	public void setExternalEnabled(boolean bEnabled)
	{
		if (vMapView != null)
			vMapView.setEnabled(bEnabled);
	}

	@Override
	public IXoneCSSBaseObject getCSSItem()
	{
		return null;
	}
}
