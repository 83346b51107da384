/*
 * Acts as the container that the screen layout creates for a chart property: it shows or hides
 * itself from the data layout and hands chart building to XOneChartFactory. createView builds the
 * tagged wrapper through the factory, adds it as this view's child and marks the view as created.
 * Refresh builds the view on its first visible call. After that it looks up the tagged wrapper
 * under parent and swaps in a newly built chart sized from the property's width and height.
 */
package com.pelvera.android.chartfactory;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.properties.PropData;

import java.util.List;

public class XOneChartFactoryV3 extends LinearLayout implements IXoneView {
	/**
	 * Set only after a chart has been added; a layout that is hidden at creation leaves it false,
	 * so the first visible Refresh builds the chart.
	 */
	private boolean isCreated = false;
	
	public XOneChartFactoryV3(Context context) {
		super(context);
	}

	@Override
	public void createView(Context context, IXoneAndroidApp app, IEditBaseContent parent, IXoneObject dataObject, 
			XoneDataLayout dataLayout, Boolean bFloating,Boolean bIsSeparator, Boolean bIsHidden, Boolean bIsDisabled,
			IXoneCSSBaseObject cssItem, int nParentWidth, int nParentHeight, int nScreenWidth,
			int nScreenHeight, int nCellIndex,List<com.pelvera.absclass.FrameBitmapData> lstFrameBitmaps, int nZoomX, int nZoomY) 
	throws Exception 
	{
		// Visibility is applied before the hidden check, so a hidden layout still ends up GONE
		// even though nothing is built.
		refreshVisibility(dataLayout);
		if (dataLayout.isHidden())
			return;

		PropData prop = dataLayout.getPropData();

		View chart = XOneChartFactory.createView(context,
				app,parent,
				dataObject,
				prop,
				bFloating,
				bIsSeparator, 
				bIsHidden,
				bIsDisabled, 
				cssItem,
				nParentWidth, 
				nParentHeight, 
				nScreenWidth, 
				nScreenHeight, 
				nCellIndex, 
				nZoomX, 
				nZoomY);
		
		// The factory has already sized the chart inside the wrapper; here the wrapper itself only
		// wraps its content.
		addView(chart, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		isCreated = true;
	}

	@Override
	public void Refresh(Context context, IXoneAndroidApp app, IEditBaseContent parent, IXoneObject dataObject,
			XoneDataLayout dataLayout, Boolean bIsDisabled,
			IXoneCSSBaseObject cssItem, int nParentWidth, int nParentHeight,int nScreenWidth,
			int nScreenHeight, int nCellIndex,List<com.pelvera.absclass.FrameBitmapData> lstFrameBitmaps, int nZoomX, int nZoomY) 
	throws Exception 
	{
		refreshVisibility(dataLayout);
		if (dataLayout.isHidden())
			return;
		
		// A Refresh with no earlier successful createView, for example after a hidden one, builds
		// from scratch here instead of looking for a wrapper.
		if (!isCreated())
		{
			createView(context, app, parent, dataObject, dataLayout, true, true, true, bIsDisabled, cssItem, nParentWidth, nParentHeight, nScreenWidth,
					nScreenHeight, nCellIndex, lstFrameBitmaps, nZoomX, nZoomY);
			return;
		}
		
		View chartView = null;			
		PropData prop = dataLayout.getPropData(); 
		String sViewMode = dataObject.FieldPropertyValue(prop.getPropName(), "viewmode");		
		String sPropName = prop.getPropName();
	
		// Dimensions use this view's own context, and the chart builders below also use
		// getContext() rather than the context argument.
		int width = ChartUtils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sPropName, "width"),
				app.getBaseWidth(), nParentWidth, nScreenWidth, -1);
		int height = ChartUtils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sPropName, "height"),
				app.getBaseHeight(), nParentHeight, nScreenHeight, -1);

		// The wrapper is found by the tag XOneChartFactory gave it, "##ITEM##" + property name.
		// With no matching view, nothing is rebuilt.
		StringBuilder sbViewKey = new StringBuilder(ChartUtils.EDIT_PROPITEM_TAG_PREFIX + prop.getPropName());
		LinearLayout layout = (LinearLayout) ((ViewGroup) parent).findViewWithTag(sbViewKey.toString());
		if (null != layout) {
			layout.setTag(sbViewKey.toString());
			
			// Unlike the factory, these builders receive the property name instead of the PropData
			// object.
			if (sViewMode.compareToIgnoreCase("barchart") == 0)
				chartView = new XOneBarsChartViewDesign01(getContext()).createView(parent, dataObject,sPropName, sViewMode);
			else if (sViewMode.compareToIgnoreCase("3dbarchart") == 0)
				chartView = new XOneBarsChartViewDesign01(getContext()).createView(parent, dataObject,sPropName, sViewMode);
			else if (sViewMode.compareToIgnoreCase("slidingbarchart") == 0)
				chartView = new XOneBarsChartViewDesign01(getContext()).createView(parent, dataObject,sPropName, sViewMode);
			else if (sViewMode.compareToIgnoreCase("piechart") == 0)
				chartView =  new XOnePieChartViewDesign01(getContext()).createView(dataObject, sPropName);
			else if (sViewMode.compareToIgnoreCase("barchart2") == 0)
				chartView =  new XOneBarsChartViewDesign02().createView(getContext(), dataObject, sPropName);
			else if (sViewMode.compareToIgnoreCase("piechart2") == 0)
				chartView =  new XOnePieChartViewDesign02().createView(getContext(), dataObject, sPropName);
			else if (sViewMode.compareToIgnoreCase("timeserieschart") == 0)
				chartView = new XOneTimeSeriesChartViewDesign01(getContext()).createView(dataObject, sPropName);
			else if (sViewMode.compareToIgnoreCase("pointschart") == 0)
				chartView = new XOnePointsChartViewDesign02(getContext()).createView(dataObject, sPropName, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);
			else if (sViewMode.compareToIgnoreCase("xylinechart") == 0)
				chartView = new XOneXYLineChartViewDesign01(getContext()).createView(dataObject, sPropName);
			else if (sViewMode.compareToIgnoreCase("linechart") == 0)
				chartView = new XOneLineChartViewDesign01(getContext()).createView(dataObject, sPropName);
			
			// Old children are removed only after a replacement exists, so an unknown viewmode
			// leaves the current chart in place and raises no error, unlike the factory's
			// createView.
			if (chartView != null) {
				if (layout.getChildCount() > 0	)
					layout.removeAllViews();
					
				 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
						 chartView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					 else
						 chartView.setLayerType(View.LAYER_TYPE_HARDWARE, null);}
					
					layout.addView(chartView, width, height);
			}
		}
	}
	
    /**
     * Maps the layout's hidden flag onto VISIBLE or GONE for this whole container.
     */
    private void refreshVisibility(XoneDataLayout itemLayout) throws InterruptedException 
    {
		if (!itemLayout.isHidden())	
				setVisibility(LinearLayout.VISIBLE);		
		else 	
			setVisibility(LinearLayout.GONE);
    }

	@Override
	public boolean isCreated() {
		return isCreated;
	}

	@Override
	public IXoneCSSBaseObject getCSSItem() {
		// No CSS item is kept, so this always returns null.
		return null;
	}

	@Override
	public void setExternalEnabled(boolean bDisable) {
	}
}
