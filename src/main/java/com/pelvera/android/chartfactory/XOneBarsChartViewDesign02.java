/*
 * Builds an AChartEngine bar chart view for one property of a data object, taking its rows from
 * the contents collection that the property names. createView records the context, object and
 * property. Then setValues copies the property's display settings into the shared renderer,
 * createBarsDataset turns each row into one single-point series per category with a matching
 * colour renderer, and createBarChart wraps dataset and renderer in a GraphicalView. The steps
 * must run in that order, because the stacked flag and the renderer list built first are read by
 * the later steps. Touches on the chart pass through a gesture detector whose listeners consume
 * nothing, so the chart keeps its own touch handling.
 */
package com.pelvera.android.chartfactory;

import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class XOneBarsChartViewDesign02 implements View.OnTouchListener {
	private Context _context = null;
	private IXoneObject _objItem = null;
    private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer(); // Holds a collection of XYSeriesRenderer and customizes the graph
    /**
     * Rebuilt on each createBarsDataset call; series are added row by row, category by category,
     * so series k pairs with renderer k in mRenderer.
     */
    private XYMultipleSeriesDataset dataset = null;
    /**
     * Cached after the first createBarChart, so a later call on the same instance returns this
     * view without reading dataset or renderer again.
     */
    private GraphicalView mChartView = null;
    /**
     * Set from the property's "stacked" value in setValues; it picks BarChart.Type.STACKED over
     * DEFAULT when the view is built.
     */
    private boolean stacked = false;
    private String sProp = null;
    /**
     * Name of the contents collection, read from the property's "contents" attribute; both the
     * dataset and macro evaluation use it.
     */
    private String _contentsName = null;
    private GestureDetector theChartTouchEventsDetector = null;
	
	/**
	 * Keys everything by the property's name and otherwise behaves like the String overload.
	 */
	public GraphicalView createView(Context context, IXoneObject objItem, PropData prop)
			throws Exception {
		return createView(context, objItem, prop.getPropName());
	}

	public GraphicalView createView(Context context, IXoneObject objItem, String sProp)
		throws Exception {
		
        // The detector is built first because onTouch forwards every event to it as soon as the
        // chart view exists.
        theChartTouchEventsDetector = new GestureDetector(context, new XOneChartGestureListener());
        theChartTouchEventsDetector.setOnDoubleTapListener(new XOneChartDoubleTapListener());

		_context = context; 
		_objItem = objItem;
		this.sProp = sProp;
		// These fields must be set before setValues and createBarsDataset run, since those read
		// sProp and _contentsName from the fields rather than from arguments.
		_contentsName = _objItem.FieldPropertyValue(sProp, "contents");
		
		setValues(objItem);
		createBarsDataset();
		return createBarChart();
	}//createView

	private GraphicalView createBarChart() {
		if (mChartView == null)
		{
			if (stacked) {
				mChartView = ChartFactory.getBarChartView(_context, dataset, mRenderer, BarChart.Type.STACKED);}
			else {
				mChartView = ChartFactory.getBarChartView(_context, dataset, mRenderer, BarChart.Type.DEFAULT);
			}
			// Registering this object means onTouch sees each event first; it returns false, so
			// the chart still handles the event.
			mChartView.setOnTouchListener(this);
		}
        return mChartView;
	}//createBarChart

	private void createBarsDataset() throws Exception {
        dataset  = new XYMultipleSeriesDataset();
         
        //Datos necesarios para montar las series
        IXoneCollection collContent = _objItem.Contents(_contentsName);
        // Each prop node flagged chart-category names a row field, and the node order gives the
        // bars their x positions 0, 1, 2 and so on.
        IXmlNodeList nodesChartCategory = collContent.getProperties().SelectNodes("prop", "chart-category", "true");
        // The field named by the chart-serie-title node supplies each row's series title.
        String strSerieTitle = ChartUtils.GetNodeAttr(collContent.getProperties().SelectSingleNode("prop", "chart-serie-title", "true"), "name");
        String strSerieColor = _objItem.FieldPropertyValue(sProp, "chart-serie-color");
        
        //Evaluamos macros
        String[] propMacros = MacroUtils.createMacrosArray(_objItem, sProp);
		// Macro evaluation runs on the collection before browsing starts, so it comes before every
		// field read below.
		if (propMacros != null) {
			MacroUtils.EvaluateMacros(_objItem, _objItem.Contents(_contentsName), propMacros);
		}
        
        //Montamos las series
        collContent.StartBrowse();
        // chart-serie-color is a comma list. Entry j colours category j, so "#FF0000,#00FF00"
        // serves two categories. Each entry must be a format Color.parseColor accepts, or it
        // throws IllegalArgumentException.
        String[] strColors = strSerieColor.split(",");
        IXoneObject xoneItem = collContent.getCurrentItem();
        int nRows = 0;
        // Walks the collection until getCurrentItem returns null; an empty collection leaves nRows
        // at 0, so no series and no renderers are created.
        while(xoneItem != null)
        {
        	String sTitle = xoneItem.GetRawStringField(strSerieTitle);
        	nRows++;
        	for (int j = 0; j < nodesChartCategory.count(); ++j)
			{
        		double dValue = NumberUtils.SafeToDouble(xoneItem.GetRawStringField(ChartUtils.GetNodeAttr(nodesChartCategory.get(j), "name")), 0);
			    // Each bar is its own series holding one point at x = j. With 2 rows and 3
			    // categories this loop adds 6 series: row 0 gives series 0 to 2 at x 0, 1, 2, and
			    // row 1 gives series 3 to 5 at the same positions.
			    XYSeries series = new XYSeries(sTitle);
			    series.add(j, dValue);
				dataset.addSeries(series);
			}
        	// MoveNext followed by getCurrentItem advances the cursor; EndBrowse below closes the
        	// browse opened by StartBrowse.
        	collContent.MoveNext();
        	xoneItem = collContent.getCurrentItem();
        }
        collContent.EndBrowse();
        
        // Renderers are added once per row and category, in the same order as the series.
        for (int i = 0; i < nRows; ++i)
        for (int j = 0; j < nodesChartCategory.count(); ++j)
		{
        	SimpleSeriesRenderer r = new SimpleSeriesRenderer();
            // Colour depends only on the category, so one category has the same colour in every
            // row. With 3 categories, row 1 category 2 is renderer 5 and uses strColors[2]. The
            // colour list therefore needs at least as many entries as there are categories.
            r.setColor(Color.parseColor(strColors[j]));
            r.setChartValuesSpacing(1f);
            
            mRenderer.addSeriesRenderer(r);
		}
	}//createBarsDataset

    private void setValues(IXoneObject objItem) throws Exception {	
    	// AChartEngine reads the margins as top, left, bottom, right.
    	mRenderer.setMargins(new int[] {60, 30, 45, 30});
        mRenderer.setFitLegend(true);

        //Cuesta creerlo pero puede que un property string efectivamente contenga 'false'
        try
        {
        	// parseBoolean gives true only for "true" in any letter case; null or any other text
        	// leaves the bars side by side.
        	stacked = Boolean.parseBoolean(objItem.FieldPropertyValue(sProp, "stacked"));
        }
        catch(Exception ex)
        {
        	stacked = false;
        }

		try
		{
			// A null orientation throws in compareTo and is caught, so only the exact text
			// "vertical" gives VERTICAL and every other value gives HORIZONTAL.
			if(objItem.FieldPropertyValue(sProp, "orientation").compareTo("vertical") == 0)
			{
				mRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.VERTICAL);
			}
			else
			{
				mRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
			}
		}
		catch(Exception ex)
		{
			mRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
		}
		
    	try
    	{
    		mRenderer.setChartTitle(objItem.PropertyTitle(sProp));
    	}
    	catch(Exception ex)
    	{
    		mRenderer.setChartTitle(" ");
    	}
    	
        try
        {
            // A missing or non-numeric size makes parseInt throw, so the caught default of 40
            // applies; the axis title size below falls back to 16 the same way.
            mRenderer.setChartTitleTextSize(Integer.parseInt(objItem.FieldPropertyValue(sProp, "fontsize-title")));
        }
        catch(Exception ex)
        {
        	mRenderer.setChartTitleTextSize(40);
        }
        
        try
        {
        	mRenderer.setAxisTitleTextSize(Integer.parseInt(objItem.FieldPropertyValue(sProp, "fontsize-axis-title")));
        }
        catch(Exception ex)
        {
        	mRenderer.setAxisTitleTextSize(16);
        }
        
        // Both axes default to the range 0 to 100, with the defaults given as the second argument
        // to SafeToFloat.
        mRenderer.setXAxisMin(NumberUtils.SafeToFloat(objItem.FieldPropertyValue(sProp, "chart-x-min"), 0));
        mRenderer.setXAxisMax(NumberUtils.SafeToFloat(objItem.FieldPropertyValue(sProp, "chart-x-max"), 100));
        
        mRenderer.setYAxisMin(NumberUtils.SafeToFloat(objItem.FieldPropertyValue(sProp, "chart-y-min"), 0));
        mRenderer.setYAxisMax(NumberUtils.SafeToFloat(objItem.FieldPropertyValue(sProp, "chart-y-max"), 100));
    	mRenderer.setClickEnabled(StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "clickable"), true));
        
        // Unlike the title sizes, these two have no fallback: a missing or non-numeric fontsize or
        // fontsize-legend makes parseInt throw, and the exception leaves createView.
        mRenderer.setLabelsTextSize(Integer.parseInt(objItem.FieldPropertyValue(sProp, "fontsize")));
        mRenderer.setLegendTextSize(Integer.parseInt(objItem.FieldPropertyValue(sProp, "fontsize-legend")));
        
        //Cuesta crearlo pero puede que un property string efectivamente contenga 'false'
        if ("false".equals(objItem.FieldPropertyValue(sProp, "antialiasing")))
        {
        	mRenderer.setAntialiasing(false);
        }
        else
        {
        	mRenderer.setAntialiasing(true);
        }
        
        // En ChartFactory x es el titulo del eje X
        String sTitle = objItem.FieldPropertyValue(sProp, "chart-x-title");
        if(sTitle == null)
        {
        	mRenderer.setXTitle(" ");
        }
        else
        	mRenderer.setXTitle(sTitle);
            
        // En ChartFactory y es el titulo del eje Y
        sTitle = objItem.FieldPropertyValue(sProp, "chart-y-title");
        if(sTitle == null)
        {
        	mRenderer.setYTitle(" ");
        }
        else
        	mRenderer.setYTitle(sTitle);
        
        mRenderer.setXLabels(0);
        mRenderer.setYLabels(0);
        
        //Cuesta crearlo pero puede que un property string efectivamente contenga 'false'
        if ("false".equals(objItem.FieldPropertyValue(sProp, "showlabels")))
        {
        	mRenderer.setShowLabels(false);
        }
        else
        {
        	mRenderer.setShowLabels(true);
        }
        
        //Cuesta crearlo pero puede que un property string efectivamente contenga 'false'
        if ("false".equals(objItem.FieldPropertyValue(sProp, "showlegend")))
        {
        	mRenderer.setShowLegend(false);
        }
        else
        {
        	mRenderer.setShowLegend(true);
        }
        
        // The three colours go through Color.parseColor with no fallback, so each property must
        // hold a format it accepts, such as "#RRGGBB", or createView throws.
        mRenderer.setBackgroundColor(Color.parseColor(objItem.FieldPropertyValue(sProp, "bgcolor")));
        mRenderer.setGridColor(Color.parseColor(objItem.FieldPropertyValue(sProp, "grid-bgcolor")));
        mRenderer.setMarginsColor(Color.parseColor(objItem.FieldPropertyValue(sProp, "margin-bgcolor")));
        
        String pr = objItem.FieldPropertyValue(sProp, "bars-width");
        // bars-width is parsed as a double with no fallback and passed to setBarSpacing; a missing
        // or non-numeric value throws.
        double dBarsWidth = Double.parseDouble(pr);
        mRenderer.setBarSpacing(dBarsWidth);
        mRenderer.setApplyBackgroundColor(true);
        
        // Panning is enabled on each axis only when its move property is "true" in any letter
        // case.
        boolean bMoveXaxis = Boolean.parseBoolean(objItem.FieldPropertyValue(sProp, "move-x-axis"));
        boolean bMoveYaxis = Boolean.parseBoolean(objItem.FieldPropertyValue(sProp, "move-y-axis"));
        mRenderer.setPanEnabled(bMoveXaxis, bMoveYaxis);
        
        //Cuesta crearlo pero puede que un property string efectivamente contenga 'false'
        if ("false".equals(objItem.FieldPropertyValue(sProp, "showzoombuttons")))
    	{
        	mRenderer.setZoomButtonsVisible(false);
    	}
    	else
    	{
    		mRenderer.setZoomButtonsVisible(true);
    	}
         
        //Cuesta crearlo pero puede que un property string efectivamente contenga 'false'
        if ("false".equals(objItem.FieldPropertyValue(sProp, "zoom-enabled")))
    	{
        	mRenderer.setZoomEnabled(false);
    	}
    	else
    	{
    		mRenderer.setZoomEnabled(true);
    	}
    }//setValues

	/**
	 * Every callback returns false, so no double tap or confirmed single tap is consumed.
	 */
	private class XOneChartDoubleTapListener implements GestureDetector.OnDoubleTapListener{

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}
	}//XOneChartDoubleTapListener
	
	/**
	 * Each callback returns false or does nothing, so the detector only observes events.
	 */
	private class XOneChartGestureListener implements GestureDetector.OnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		
	}//XOneChartGestureListener

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The detector's result is ignored and false is returned, so the GraphicalView's own touch
		// handling still receives the event.
		theChartTouchEventsDetector.onTouchEvent(event);
		return false;
	}

}//XOneBarsChartViewDesign02
