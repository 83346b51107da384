/*
 * Builds or rebuilds the chart view for one property and keeps it inside a wrapper LinearLayout
 * tagged "##ITEM##" plus the property name, so later calls can find it under the parent. Both
 * methods read the property's viewmode, evaluate its disablevisible formula to decide visibility,
 * and size the chart from its width and height attributes. createView makes the wrapper and chart
 * on first use and reuses the existing chart afterwards. refreshView only works on a wrapper
 * already in the parent's hierarchy and replaces its chart with a fresh one built from current
 * data.
 */
package com.pelvera.android.chartfactory;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

public class XOneChartFactory {
	public static LinearLayout createView(Context context, IXoneAndroidApp app, IEditBaseContent parent, IXoneObject dataObject, PropData prop,
		Boolean bFloating, Boolean bIsSeparator, Boolean bIsHidden, Boolean bIsDisabled, IXoneCSSBaseObject cssItem,
		Integer nParentWidth, Integer nParentHeight,Integer nScreenWidth,  Integer nScreenHeight, Integer nCellIndex, Integer nZoomX, Integer nZoomY)
	throws Exception {
		 
		// viewmode is compared, ignoring case, with ten names below; a null value throws once a
		// new chart has to be built.
		String sViewMode = dataObject.FieldPropertyValue(prop.getPropName(), "viewmode");		
		String sPropName = prop.getPropName();
    	
 		// A formula that evaluates to true hides the wrapper with GONE at the end of the method.
 		boolean bHidden = FormulaUtils.evalFormula(dataObject, dataObject.FieldPropertyValue(sPropName, "disablevisible"));

		
		// Width and height are resolved against the app's base size, the parent size and the
		// screen size, with -1 as the last argument for both.
		int width = ChartUtils.getDimensionFromString(
				context,
				dataObject.FieldPropertyValue(sPropName, "width"),
				app.getBaseWidth(),
				nParentWidth,
				nScreenWidth, 
				-1);
		int height = ChartUtils.getDimensionFromString(
				context,
				dataObject.FieldPropertyValue(sPropName, "height"),
				app.getBaseHeight(),
				nParentHeight,
				nScreenHeight, 
				-1);
 
		StringBuilder sViewKey = new StringBuilder("##ITEM##" + prop.getPropName());
		// parent must be a ViewGroup for this cast. The search covers its whole hierarchy, so the
		// wrapper is found only after a caller has attached it under parent, as XOneChartFactoryV3
		// does.
		LinearLayout layout = (LinearLayout)((ViewGroup)parent).findViewWithTag(sViewKey.toString());
		View chartView = null;
		if (null == layout)
		{
			// A new wrapper is tagged but not added to parent here; the caller receives it and
			// places it.
			layout = new LinearLayoutIRefreshable(context);
			layout.setTag(sViewKey.toString());
		
			if (sViewMode.compareToIgnoreCase("barchart") == 0) {
				// The three bar modes share one builder and differ only in the sViewMode they pass
				// on.
				chartView = new XOneBarsChartViewDesign01(context).createView(parent, dataObject, prop, sViewMode);
			} 
			else if (sViewMode.compareToIgnoreCase("3dbarchart") == 0) {
				chartView = new XOneBarsChartViewDesign01(context).createView(parent, dataObject, prop, sViewMode);
			}
			else if (sViewMode.compareToIgnoreCase("slidingbarchart") == 0) {
				chartView = new XOneBarsChartViewDesign01(context).createView(parent, dataObject, prop, sViewMode);
			}
			else if (sViewMode.compareToIgnoreCase("piechart") == 0) {
				chartView = new XOnePieChartViewDesign01(context).createView(dataObject, prop);
			} 
			else if (sViewMode.compareToIgnoreCase("barchart2") == 0)	{
				chartView = new XOneBarsChartViewDesign02().createView(context, dataObject, prop);
			} 
			else if (sViewMode.compareToIgnoreCase("piechart2") == 0) {
				chartView = new XOnePieChartViewDesign02().createView(context, dataObject, prop);
			} 
			else if (sViewMode.compareToIgnoreCase("timeserieschart") == 0) {
				chartView = new XOneTimeSeriesChartViewDesign01(context).createView(dataObject, prop);
			} 
			else if (sViewMode.compareToIgnoreCase("pointschart") == 0) {
				chartView = new XOnePointsChartViewDesign02(context).createView(dataObject, prop, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);	
			} 
			else if (sViewMode.compareToIgnoreCase("xylinechart") == 0) {
				chartView = new XOneXYLineChartViewDesign01(context).createView(dataObject, prop);		
			}
			else if (sViewMode.compareToIgnoreCase("linechart") == 0) {
				chartView = new XOneLineChartViewDesign01(context).createView(dataObject, prop);		
			}
			
			if (chartView != null) {
				// From Honeycomb on, the chart gets a layer type: software on Lollipop and later,
				// hardware on releases before Lollipop; older releases keep the default.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				 	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
				 		chartView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				 	else
				 		chartView.setLayerType(View.LAYER_TYPE_HARDWARE, null);}
				
				// The chart gets the resolved width and height as its size inside the wrapper.
				layout.addView(chartView, width, height);
			}
		}
		else
		{
			// An existing wrapper keeps its first child and the chart is not rebuilt, so data
			// changes show only through refreshView.
			if (layout.getChildCount() > 0)			
				chartView = layout.getChildAt(0);		
		}	
		
		// chartView is null here either for an unknown viewmode or for a found wrapper with no
		// children; both cases throw.
		if (chartView == null)		
			throw new IllegalArgumentException("XOneAndroidChartFactory: Tipo de grafico " + sViewMode + " no reconocido");

		if (!bHidden)
			     layout.setVisibility(LinearLayout.VISIBLE);
		else     layout.setVisibility(LinearLayout.GONE); 

		return layout;
	}
	
	/**
	 * Rebuilds the chart only when a wrapper with this property's tag already exists; otherwise
	 * nothing changes and no exception is raised.
	 */
	public static void refreshView(Context context, IXoneAndroidApp app, IEditBaseContent parent, IXoneObject dataObject, PropData prop,
			Boolean bFloating, Boolean bIsSeparator, Boolean bIsHidden, Boolean bIsDisabled, IXoneCSSBaseObject cssItem,
			Integer nParentWidth, Integer nParentHeight,Integer nScreenWidth,  Integer nScreenHeight, Integer nCellIndex, Integer nZoomX, Integer nZoomY)
	throws Exception {
		
		View chart = null;			
		String sViewMode = dataObject.FieldPropertyValue(prop.getPropName(), "viewmode");		
		String sPropName = prop.getPropName();
	
		boolean bHidden = FormulaUtils
				.evalFormula(dataObject, dataObject.FieldPropertyValue(sPropName,	"disablevisible"));

		int width = ChartUtils.getDimensionFromString(context, dataObject.FieldPropertyValue(sPropName, "width"),
				app.getBaseWidth(), nParentWidth, nScreenWidth, -1);
		int height = ChartUtils.getDimensionFromString(context, dataObject.FieldPropertyValue(sPropName, "height"),
				app.getBaseHeight(), nParentHeight, nScreenHeight, -1);

		StringBuilder sViewKey = new StringBuilder("##ITEM##" + prop.getPropName());
		LinearLayout layout = (LinearLayout) ((ViewGroup) parent).findViewWithTag(sViewKey.toString());
		if (null != layout) {
			layout.setTag(sViewKey.toString());
			
			if (sViewMode.compareToIgnoreCase("barchart") == 0) {
				chart = new XOneBarsChartViewDesign01(context).createView(parent, dataObject, prop, sViewMode);
			}
			else if (sViewMode.compareToIgnoreCase("3dbarchart") == 0) {
				chart = new XOneBarsChartViewDesign01(context).createView(parent, dataObject, prop, sViewMode);
			}
			else if (sViewMode.compareToIgnoreCase("slidingbarchart") == 0) {
				chart = new XOneBarsChartViewDesign01(context).createView(parent, dataObject, prop, sViewMode);
			}
			else if (sViewMode.compareToIgnoreCase("piechart") == 0) {
				chart =  new XOnePieChartViewDesign01(context).createView(dataObject, prop);
			}
			else if (sViewMode.compareToIgnoreCase("barchart2") == 0) {
				chart =  new XOneBarsChartViewDesign02().createView(context, dataObject, prop);
			}
			else if (sViewMode.compareToIgnoreCase("piechart2") == 0) {
				chart =  new XOnePieChartViewDesign02().createView(context, dataObject, prop);
			}
			else if (sViewMode.compareToIgnoreCase("timeserieschart") == 0) {
				chart = new XOneTimeSeriesChartViewDesign01(context).createView(dataObject, prop);
			}
			else if (sViewMode.compareToIgnoreCase("pointschart") == 0) {
				chart = new XOnePointsChartViewDesign02(context).createView(dataObject, prop, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);
			}
			else if (sViewMode.compareToIgnoreCase("xylinechart") == 0) {
				chart = new XOneXYLineChartViewDesign01(context).createView(dataObject, prop);
			}
			else if (sViewMode.compareToIgnoreCase("linechart") == 0) {
				chart = new XOneLineChartViewDesign01(context).createView(dataObject, prop);
			}
			
			// Old children are removed only once a new chart exists, so an unknown viewmode leaves
			// the previous chart in place.
			if (chart != null) {
				if (layout.getChildCount() > 0	)
					layout.removeAllViews();
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				 	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
				 		chart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				 	else
				 		chart.setLayerType(View.LAYER_TYPE_HARDWARE, null);}
				
				layout.addView(chart, width, height);
			}
		}		
		
		// Visibility is applied only when a chart was rebuilt; with no wrapper or an unknown mode,
		// the wrapper keeps its current visibility.
		if (chart != null) {
			if (!bHidden)
				layout.setVisibility(LinearLayout.VISIBLE);
			else
				layout.setVisibility(LinearLayout.GONE);
		}
	}
}
