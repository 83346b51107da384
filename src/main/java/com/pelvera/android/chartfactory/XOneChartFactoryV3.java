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

/**
 * A view that holds one chart wrapper. createView adds it once, and Refresh rebuilds the chart
 * inside it.
 */
public class XOneChartFactoryV3 extends LinearLayout implements IXoneView {
	private boolean isCreated = false;
	
	public XOneChartFactoryV3(Context context) {
		super(context);
	}

	@Override
	public void createView(Context context, IXoneAndroidApp application, IEditBaseContent content, IXoneObject objItem, 
			XoneDataLayout itemLayout, Boolean bShowText,Boolean bShowAsBlue, Boolean bCreateNew, Boolean bDisableEdit,
			IXoneCSSBaseObject objCSSItem, int iGridItems_Width, int iGridItems_Height, int iExtraHorizontalSpacing,
			int iExtraVerticalSpacing, int iMaxTextFontSize,List<com.pelvera.absclass.FrameBitmapData> inPos, int inTextWidth, int inTextHeight) 
	throws Exception 
	{
		// A hidden item returns before building, so isCreated stays false and a later Refresh
		// creates the chart.
		refreshVisibility(itemLayout);
		if (itemLayout.isHidden())
			return;

		PropData prop = itemLayout.getPropData();

		// The last three values land in the randomId, inPos and outPos parameters of
		// XOneChartFactory.createView.
		View chart = XOneChartFactory.createView(context,
				application,content,
				objItem,
				prop,
				bShowText,
				bShowAsBlue, 
				bCreateNew,
				bDisableEdit, 
				objCSSItem,
				iGridItems_Width, 
				iGridItems_Height, 
				iExtraHorizontalSpacing, 
				iExtraVerticalSpacing, 
				iMaxTextFontSize, 
				inTextWidth, 
				inTextHeight);
		
		addView(chart, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		isCreated = true;
	}

	@Override
	public void Refresh(Context context, IXoneAndroidApp application, IEditBaseContent content, IXoneObject objItem,
			XoneDataLayout itemLayout, Boolean cssProperty,
			IXoneCSSBaseObject objCSSItem, int iGridItems_Width, int iGridItems_Height,int iExtraHorizontalSpacing,
			int iExtraVerticalSpacing, int iMaxTextFontSize,List<com.pelvera.absclass.FrameBitmapData> inPos, int cssRefresh, int posFrame) 
	throws Exception 
	{
		refreshVisibility(itemLayout);
		if (itemLayout.isHidden())
			return;
		
		if (!isCreated())
		{
			// Positional reuse: cssProperty fills bDisableEdit, and cssRefresh and posFrame fill
			// inTextWidth and inTextHeight.
			createView(context, application, content, objItem, itemLayout, true, true, true, cssProperty, objCSSItem, iGridItems_Width, iGridItems_Height, iExtraHorizontalSpacing,
					iExtraVerticalSpacing, iMaxTextFontSize, inPos, cssRefresh, posFrame);
			return;
		}
		
		View chartView = null;			
		PropData prop = itemLayout.getPropData(); 
		String sViewMode = objItem.FieldPropertyValue(prop.getPropName(), "viewmode");		
		String sPropName = prop.getPropName();
	
		int width = ChartUtils.getDimensionFromString(getContext(), objItem.FieldPropertyValue(sPropName, "width"),
				application.getBaseWidth(), iGridItems_Width, iExtraHorizontalSpacing, -1);
		int height = ChartUtils.getDimensionFromString(getContext(), objItem.FieldPropertyValue(sPropName, "height"),
				application.getBaseHeight(), iGridItems_Height, iExtraVerticalSpacing, -1);

		// The wrapper is found by the tag XOneChartFactory gave it, "##ITEM##" + property name.
		// With no matching view, nothing is rebuilt.
		StringBuilder sbViewKey = new StringBuilder(ChartUtils.EDIT_PROPITEM_TAG_PREFIX + prop.getPropName());
		LinearLayout layout = (LinearLayout) ((ViewGroup) content).findViewWithTag(sbViewKey.toString());
		if (null != layout) {
			layout.setTag(sbViewKey.toString());
			
			// These overloads take the property name instead of PropData.
			if (sViewMode.compareToIgnoreCase("barchart") == 0)
				chartView = new XOneBarsChartViewDesign01(getContext()).createView(content, objItem,sPropName, sViewMode);
			else if (sViewMode.compareToIgnoreCase("3dbarchart") == 0)
				chartView = new XOneBarsChartViewDesign01(getContext()).createView(content, objItem,sPropName, sViewMode);
			else if (sViewMode.compareToIgnoreCase("slidingbarchart") == 0)
				chartView = new XOneBarsChartViewDesign01(getContext()).createView(content, objItem,sPropName, sViewMode);
			else if (sViewMode.compareToIgnoreCase("piechart") == 0)
				chartView =  new XOnePieChartViewDesign01(getContext()).createView(objItem, sPropName);
			else if (sViewMode.compareToIgnoreCase("barchart2") == 0)
				chartView =  new XOneBarsChartViewDesign02().createView(getContext(), objItem, sPropName);
			else if (sViewMode.compareToIgnoreCase("piechart2") == 0)
				chartView =  new XOnePieChartViewDesign02().createView(getContext(), objItem, sPropName);
			else if (sViewMode.compareToIgnoreCase("timeserieschart") == 0)
				chartView = new XOneTimeSeriesChartViewDesign01(getContext()).createView(objItem, sPropName);
			else if (sViewMode.compareToIgnoreCase("pointschart") == 0)
				chartView = new XOnePointsChartViewDesign02(getContext()).createView(objItem, sPropName, iGridItems_Width, iGridItems_Height, iExtraHorizontalSpacing, iExtraVerticalSpacing);
			else if (sViewMode.compareToIgnoreCase("xylinechart") == 0)
				chartView = new XOneXYLineChartViewDesign01(getContext()).createView(objItem, sPropName);
			else if (sViewMode.compareToIgnoreCase("linechart") == 0)
				chartView = new XOneLineChartViewDesign01(getContext()).createView(objItem, sPropName);
			
			// The previous chart is removed only once its replacement exists. The layer type
			// follows the same API-level rule as XOneChartFactory.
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
     * Visibility mirrors itemLayout.isHidden() and is reapplied on every create and refresh.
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
		return null;
	}

	@Override
	public void setExternalEnabled(boolean bDisable) {
	}
}
