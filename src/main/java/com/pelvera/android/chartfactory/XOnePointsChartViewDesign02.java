/*
 * Builds an achartengine line chart from the rows of a contents collection named by a view
 * property. createView records the property name and has setValues apply the property-driven
 * styling to the shared renderer. It then walks the collection once, grouping rows into XY series
 * and adding one point per row. Finally it sizes the chart from the width and height properties
 * and adds it as a child of this frame.
 */
package com.pelvera.android.chartfactory;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

import java.util.HashMap;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class XOnePointsChartViewDesign02 extends FrameLayout
{
	/**
	 * Name of the view property this chart draws; null until createView assigns it.
	 */
	private String sProp = null; 
	/**
	 * The dataset and renderer last as long as the view, so each createView call adds its series
	 * and renderers to any left by an earlier call.
	 */
	private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset(); //Modelos de Series
	private XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer(); // Estilos de las series
	
	public XOnePointsChartViewDesign02(Context ctx)
	{
		super(ctx);
	}	
	
	/**
	 * Resolves the property name from the PropData and delegates to the String overload.
	 */
	public XOnePointsChartViewDesign02 createView(IXoneObject oContainer, 
			PropData prop, 
			Integer iXDesignDefault, 
			Integer iYDesignDefault,	
			Integer iXMax, 
			Integer iYMax) 
					throws Exception
	{
		return createView(oContainer, prop.getPropName(), iXDesignDefault, iYDesignDefault,iXMax,iYMax);
	}
	public XOnePointsChartViewDesign02 createView(IXoneObject oContainer, 
							String sProp,
							Integer iXDesignDefault, 
							Integer iYDesignDefault,							
							Integer iXMax, 
							Integer iYMax) 
									throws Exception
	{
		this.sProp = sProp;
		String sContentsName = oContainer.FieldPropertyValue(sProp, "contents");		
		// Runs only after sProp is assigned, because setValues looks up every option by that name.
		setValues(oContainer);
		
		// Each chart role is mapped to a column name once, before browsing, from the collection's
		// property nodes flagged for that role.
		IXoneCollection colElements = oContainer.Contents(sContentsName);
		IXmlNode xPropChartSerie = colElements.getProperties().SelectSingleNode("prop", "chart-serie", "true");
		String sColName = ChartUtils.GetNodeAttr(xPropChartSerie, "name");
		IXmlNode xPropChartSerieTitle = colElements.getProperties().SelectSingleNode("prop", "chart-serie-title", "true");
		String sColTitleName = ChartUtils.GetNodeAttr(xPropChartSerieTitle, "name");
		IXmlNode xPropChartSerieX = colElements.getProperties().SelectSingleNode("prop", "chart-serie-x", "true");
		String sColXName = ChartUtils.GetNodeAttr(xPropChartSerieX, "name");
		IXmlNode xPropChartSerieY = colElements.getProperties().SelectSingleNode("prop", "chart-serie-y", "true");
		String sColYName = ChartUtils.GetNodeAttr(xPropChartSerieY, "name");
		IXmlNode xPropChartSerieColor = colElements.getProperties().SelectSingleNode("prop", "chart-serie-color", "true");
		String sColColorName = ChartUtils.GetNodeAttr(xPropChartSerieColor, "name");
		
		// Macro evaluation finishes before any row is read below.
		String[] sMacros = MacroUtils.createMacrosArray(oContainer, sProp);		
		if (sMacros != null)
			MacroUtils.EvaluateMacros(oContainer, oContainer.Contents(sContentsName), sMacros);
		
		colElements.StartBrowse();
		// An empty collection skips the loop and leaves the dataset with no series; StartBrowse
		// and EndBrowse are still paired.
		if (colElements.getCurrentItem() != null)
		{
			double fXValue, fYValue;
			// Maps each chart-serie key to its series, so rows that share a key land in one series
			// even when their titles differ; the first row with a key names the series.
			Map<String, XYSeries> dSeries = new HashMap<String, XYSeries>();
			while (colElements.getCurrentItem() != null) 
			{
				IXoneObject current = colElements.getCurrentItem();
			    
			    String sSerieKey = current.GetRawStringField(sColName);
			    String sSerieName = current.GetRawStringField(sColTitleName);
			    XYSeries series;
			    if (dSeries.containsKey(sSerieKey))
			    {
			    	series = dSeries.get(sSerieKey);
			    }
			    else
			    {
			    	series = new XYSeries(sSerieName);
			    	dSeries.put(sSerieKey, series);
			    	// Series and renderers are appended in the same order, and achartengine pairs
			    	// them by index, so series n is drawn with renderer n. The colour comes only
			    	// from the first row of each series.
			    	dataset.addSeries(series);			    	
			    	XYSeriesRenderer r = new XYSeriesRenderer();
			    	try
			    	{
			    		// A missing, empty or unrecognised color string falls back to black.
			    		r.setColor(Color.parseColor(current.GetRawStringField(sColColorName)));
			    	}
			    	catch (RuntimeException ex)
			    	{
			    		r.setColor(Color.BLACK);
			    		System.out.println("Invalid color for series: " + sSerieName + ". Defaulting to black color");
			    	}
			    	// Every series gets filled circle markers and a white fill below its line.
			    	r.setPointStyle(PointStyle.CIRCLE);
			    	r.setFillBelowLine(true);
			    	r.setFillBelowLineColor(Color.WHITE);
			    	r.setFillPoints(true);
				    renderer.addSeriesRenderer(r); //Renderer relationed with the series to show different colours
			    }
			    // X and Y go through SafeToDouble with 0 given as the fallback argument.
			    fXValue = NumberUtils.SafeToDouble(current.get(sColXName), 0.0F);
			    fYValue = NumberUtils.SafeToDouble(current.get(sColYName), 0.0F);
			    
			    series.add(fXValue, fYValue);
			    // MoveNext is the only advance, so the loop ends once getCurrentItem returns null
			    // after the last row.
			    colElements.MoveNext();
			}
		}
		colElements.EndBrowse();
		// Width resolves the width property against the app's base width, the design default and
		// the maximum, with MATCH_PARENT passed as the last argument; height does the same with
		// its own values.
		int iWidth = ChartUtils.getDimensionFromString(
    		getContext(),
    		oContainer.FieldPropertyValue(sProp,"width"),
			getApp().getBaseWidth(),    		 
    		iXDesignDefault,  
    		iXMax, 
    		ViewGroup.LayoutParams.MATCH_PARENT);
    	
    	int iHeight = ChartUtils.getDimensionFromString(
    		getContext(),
    		oContainer.FieldPropertyValue(sProp,"height"),
			getApp().getBaseHeight(),
			iYDesignDefault,   
    		iYMax, 
    		ViewGroup.LayoutParams.MATCH_PARENT);
		
		// Builds the line chart view over the filled dataset and styled renderer, then adds it to
		// this frame at the computed size.
		GraphicalView chartView = ChartFactory.getLineChartView(getContext(), dataset, renderer);
		addView(chartView,iWidth, iHeight);
        return this;
	}
	
	/**
	 * Requires the application object to implement IXoneAndroidApp; otherwise the cast throws
	 * ClassCastException.
	 */
	private IXoneAndroidApp getApp(){  
        return (IXoneAndroidApp)getContext().getApplicationContext(); 
    }
	
	private void setValues(IXoneObject oContainer)
    {    	
		// achartengine reads the margins in the order top, left, bottom, right.
		renderer.setMargins(new int[] {60, 30, 15, 30});
		
		// Each font size is parsed as an integer. A missing or non-numeric value makes parseInt
		// throw, which selects the fallback: 20 for labels, 40 for the title and 20 for the
		// legend.
		try
		{
			renderer.setLabelsTextSize(Integer.parseInt(oContainer.FieldPropertyValue(sProp,"fontsize")));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			renderer.setLabelsTextSize(20);
		}
		try
		{
		    renderer.setChartTitleTextSize(Integer.parseInt(oContainer.FieldPropertyValue(sProp,"fontsize-title")));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		    renderer.setChartTitleTextSize(40);
		}
		// Legend Font Size
		try
		{
		    renderer.setLegendTextSize(Integer.parseInt(oContainer.FieldPropertyValue(sProp,"fontsize-legend")));
		}
		catch (Exception ex)
		{
			renderer.setLegendTextSize(20);
		    ex.printStackTrace();
		}
		
		// Define si el grafico es mas suavizado o tiene dientes
        try
        {
        	// Only the exact text false turns this option off. Any other text, or any exception
        	// while reading or comparing it, keeps it on. The same rule holds for showlabels,
        	// showlegend and showzoombuttons.
        	if (oContainer.FieldPropertyValue(sProp,"antialiasing").compareTo("false") == 0)
            	renderer.setAntialiasing(false);
            else
            	renderer.setAntialiasing(true);
        }
        catch (Exception ignored)
        {
        	renderer.setAntialiasing(true);
        }
        
        // Titulo del gráfico
        try
        {
        	// If reading the title fails, the renderer's title stays unset and only the stack
        	// trace is printed.
        	renderer.setChartTitle(oContainer.PropertyTitle(sProp));
		}
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
        // Titulo del eje X y del Y
        try
        {
        	// Each axis title is set only when its property is non-null, so an absent one keeps
        	// the renderer's existing axis title.
        	if ( oContainer.FieldPropertyValue(sProp,"chart-x-title") != null)
        		renderer.setXTitle(oContainer.FieldPropertyValue(sProp,"chart-x-title"));
        	if (oContainer.FieldPropertyValue(sProp,"chart-y-title") != null)
        		renderer.setYTitle(oContainer.FieldPropertyValue(sProp,"chart-y-title"));
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
        
        // Define si muestra o no las etiquetas
        try
        {
        	if (oContainer.FieldPropertyValue(sProp,"showlabels").compareTo("false") == 0)        	        	 
            	renderer.setShowLabels(false);
            else        
            	renderer.setShowLabels(true);
        }
        catch (Exception ignored)
        {
        	renderer.setShowLabels(true);
        }
        // Define si muestra o no la leyenda
        try
        {
        	if (oContainer.FieldPropertyValue(sProp,"showlegend").compareTo("false") == 0)        	        	 
                renderer.setShowLegend(false);
            else
                renderer.setShowLegend(true);
        }
        catch (Exception ignored)
        {
        	renderer.setShowLegend(true);
        }

        // The background colour is always applied. A bgcolor that Color.parseColor rejects, or any
        // other exception, falls back to white.
        renderer.setApplyBackgroundColor(true);
        try
        {
            renderer.setBackgroundColor(Color.parseColor(oContainer.FieldPropertyValue(sProp,"bgcolor")));
        }
        catch (Exception ignored)
        {
        	renderer.setBackgroundColor(Color.WHITE);
        }
        
        // Zoom
        try
        {
            // Zoom buttons and zoom gestures are switched together, so this one property controls
            // both.
            if (oContainer.FieldPropertyValue(sProp,"showzoombuttons").compareTo("false") == 0)
            {
                renderer.setZoomButtonsVisible(false);
                renderer.setZoomEnabled(false);         	 
            }
            else
            {
                renderer.setZoomButtonsVisible(true);
                renderer.setZoomEnabled(true);
            }
        }
        catch (Exception ignored)
        {
            renderer.setZoomButtonsVisible(true);
            renderer.setZoomEnabled(true);
        }
    }
		
}
