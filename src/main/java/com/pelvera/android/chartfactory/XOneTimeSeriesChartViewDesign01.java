/*
 * Builds an AFreeChart time series line chart from the rows of a contents collection and hands it
 * to the ChartViews base class. createView first fills the dataset field: it uses a column-based
 * layout when the contents declare chart-serie-column props, and one point per row otherwise. It
 * then creates the chart over that dataset, styles it in setValues and calls setChart. The order
 * matters. The dataset builders set dataset, lowDate, sLastDate and bIsIntegerValues.
 * createTimeSeriesChart reads dataset and caches the plot, title, date axis and renderer.
 * setValues reads all of these.
 */
package com.pelvera.android.chartfactory;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.afree.chart.AFreeChart;
import org.afree.chart.ChartFactory;
import org.afree.chart.axis.DateAxis;
import org.afree.chart.axis.DateTickUnit;
import org.afree.chart.axis.NumberAxis;
import org.afree.chart.axis.TickUnits;
import org.afree.chart.plot.XYPlot;
import org.afree.chart.renderer.xy.XYItemRenderer;
import org.afree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.afree.chart.title.TextTitle;
import org.afree.data.time.Day;
import org.afree.data.time.Month;
import org.afree.data.time.RegularTimePeriod;
import org.afree.data.time.TimeSeries;
import org.afree.data.time.TimeSeriesCollection;
import org.afree.data.xy.XYDataset;
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.Font;
import org.afree.ui.RectangleInsets;

public class XOneTimeSeriesChartViewDesign01 extends ChartViews
{
	private String sProp;	
	private AFreeChart chart; //Línea de gráficos en el tiempo	
	private String sContentsName;
	private IXoneObject dataObject;
	private TextTitle timeSeriesTitle;//Propiedades de la cartula del grafico
	private XYPlot xyPlot; //todo lo que sea representacion grafica y etiqueta del grafico
	private DateAxis dateAxis; //Seleccionar como se ve la etiqueta del eje X
	private XYDataset dataset;
	private XYItemRenderer renderer;
	private String[] sMacros;
	/**
	 * Holds the last row's date in locale form; setValues only tests it for null, which shows
	 * whether the row-based builder read at least one row.
	 */
	private String sLastDate;
	private boolean bIsIntegerValues; //Check if all serie values are integer values
	/**
	 * Earliest row date, or earliest column period in the column-based dataset. The "week" time
	 * domain depends on it.
	 */
	private Date lowDate;
	
	public XOneTimeSeriesChartViewDesign01(Context oContext) 
	{
		super(oContext);		
		// The flag stays true until a row value that is not an Integer is seen; the column-based
		// builder never changes it.
		bIsIntegerValues = true;
	}
	
	public XOneTimeSeriesChartViewDesign01 createView(IXoneObject oContainer,PropData prop) throws Exception
	{		
		// Resolves the property name from the PropData and delegates to the String overload.
		return createView(oContainer, prop.getPropName());
	}
	/**
	 * Public method for generating view from the contents and view properties.
	 * Check if the column property exists and call to the proper method
	 */
	public XOneTimeSeriesChartViewDesign01 createView(IXoneObject oContainer, String sProp) throws Exception
	{
		this.dataObject = oContainer;
		this.sProp = sProp;
		sContentsName = this.dataObject.FieldPropertyValue(sProp, "contents");
		
		//Check if the column property exists 
		IXmlNode xChartColumns = this.dataObject.Contents(sContentsName).GetNode("prop", "chart-serie-column", "true");
		// A chart-serie-column node means each row holds one value per column, with the period
		// taken from the column's position; otherwise each row carries its own date and value.
		if (xChartColumns != null)
		{
			createColumnTimeSeriesDataset();
		}
		else
		{
			createTimeSeriesDataset();
		}		
		createTimeSeriesChart();
		setValues();
		setChart(chart);
		return this;
	}

	/**
	 * Create the time series chart
	 */
	private void createTimeSeriesChart() throws Exception
	{
		//the view property exposes labels for the x and y axis.
		chart =  ChartFactory.createTimeSeriesChart(getContext(), 
				"Titulo", 
				ChartUtils.getOneFromMultipleValues(dataObject.FieldPropertyValue(sProp, "axis-x-label"), "Eje X"), 
				ChartUtils.getOneFromMultipleValues(dataObject.FieldPropertyValue(sProp, "axis-y-label"), "Eje Y"), 
				dataset, 
				true, 
				StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "smooth-line"), true));		
		// The plot, title, domain axis and renderer are cached so setValues can style them; the
		// placeholder title passed above is replaced there from the title property.
		xyPlot = (XYPlot) chart.getPlot();
		timeSeriesTitle = chart.getTitle();
		dateAxis = (DateAxis) xyPlot.getDomainAxis();
		renderer = xyPlot.getRenderer();
	}
	
	/**
	 * Generate the series dataset for each value and date
	 */
	private void  createTimeSeriesDataset() throws Exception
	{
		String sSerieName, sValueKey, sDateKey;		
		Hashtable<String, TimeSeries> timeSeriesList = new Hashtable<String, TimeSeries>();
		IXoneCollection colElements;
		
		// Columns for the series title, date and value come from the collection's props flagged
		// chart-serie-title, chart-date and chart-value.
		colElements =  dataObject.Contents(sContentsName);

		IXmlNode xPropSerieTitle = colElements.getProperties().SelectSingleNode("prop", "chart-serie-title", "true");
		String sSerieTitleKey = ChartUtils.GetNodeAttr(xPropSerieTitle, "name");		
		IXmlNode xPropDate = colElements.getProperties().SelectSingleNode("prop", "chart-date", "true");
		sDateKey = ChartUtils.GetNodeAttr(xPropDate, "name");	
		IXmlNode xPropValue = colElements.getProperties().SelectSingleNode("prop", "chart-value", "true");
		sValueKey = ChartUtils.GetNodeAttr(xPropValue, "name");		
		sMacros = MacroUtils.createMacrosArray(dataObject, sProp);	
		
		if (sMacros != null)
			MacroUtils.EvaluateMacros(dataObject, dataObject.Contents(sContentsName), sMacros);
		
		colElements.StartBrowse();

		IXoneObject current = colElements.getCurrentItem();

		TimeSeries currentSerie;
		Object currentValue; 
		while (current != null)		
		{		    
		    // The date is cast to String, so a non-String date field throws ClassCastException.
		    // Its format is detected for each row, and a parse failure propagates out of
		    // createView.
		    sLastDate = (String) current.get(sDateKey);		    
		    String sDateFormat = ChartUtils.getCorrectFormatFromStringDate(sLastDate);		
			SimpleDateFormat dateFormat = new SimpleDateFormat(sDateFormat);
			Date dDate = dateFormat.parse(sLastDate);
			// sLastDate is overwritten on every row, so after the loop it holds the last row's
			// date.
			sLastDate = ChartUtils.getDateFormatLocale(getContext(), dDate);
		    currentValue = current.get(sValueKey);
		    // One non-Integer value, including a String converted below, clears the flag for good,
		    // so whole-number ticks are used only when every row value is an Integer.
		    bIsIntegerValues = bIsIntegerValues && currentValue instanceof Integer;
		    sSerieName = current.GetRawStringField(sSerieTitleKey);

		    // lowDate tracks the earliest row date across all series; for rows spread over three
		    // days it ends at the first of them.
		    if (lowDate == null)
		    	lowDate = dDate;
		    else
		    	lowDate = (lowDate.after(dDate) ? dDate : lowDate);
		    
		    // Each point is bucketed to the calendar day of its date, so the time of day is
		    // dropped.
		    Day timePeriod = new Day(dDate);
		    
		    // String values become doubles; any other value that is not a Number makes the Number
		    // cast below throw ClassCastException.
		    if (currentValue instanceof String)
		    	currentValue = NumberUtils.SafeToDouble(currentValue);
		    
		    // Series are keyed by their title text, so rows that share a title form one series.
		    if (!timeSeriesList.containsKey(sSerieName))
		    {
		    	currentSerie = new TimeSeries(sSerieName);
		    	currentSerie.add(timePeriod, (Number)currentValue);
		    	timeSeriesList.put(sSerieName, currentSerie);
		    }
		    else
		    {
		    	currentSerie = timeSeriesList.get(sSerieName);
		    	currentSerie.add(timePeriod, (Number)currentValue);
		    	timeSeriesList.put(sSerieName, currentSerie);
		    }
		    colElements.MoveNext(); //por cada elemento del elemento obtine el item corriente y te mueve al siguiente
		    
		    current = colElements.getCurrentItem();
		}
	
		colElements.EndBrowse();
		
		// Hashtable enumeration order is unspecified, so series can enter the collection, and the
		// legend, in any order.
		TimeSeriesCollection oDataset = new TimeSeriesCollection();
		Enumeration<String> seriesNames = timeSeriesList.keys();
		while (seriesNames.hasMoreElements())
		{
			oDataset.addSeries( timeSeriesList.get(seriesNames.nextElement()) );
		}
		dataset = oDataset;	
	}

	/**
	 * Generates a time series dataset by columns
	 * the time units are set in the View Property time-unit-type
	 */
	private void createColumnTimeSeriesDataset() throws Exception
	{
		String sSerieName, sValueKey;	
		Hashtable<String, TimeSeries> timeSeriesList = new Hashtable<String, TimeSeries>();
		IXoneCollection colElements;
		
		colElements = dataObject.Contents(sContentsName);

		IXmlNode xPropSerieTitle = colElements.getProperties().SelectSingleNode("prop", "chart-serie-title", "true");
		String sSerieTitleKey = ChartUtils.GetNodeAttr(xPropSerieTitle, "name");		
		// Each chart-serie-column prop names one value column; its position in this list, not its
		// name, fixes the period.
		IXmlNodeList oColumnDateList = colElements.GetNodeList("prop", "chart-serie-column", "true");		
		IXmlNode xPropValue = colElements.getProperties().SelectSingleNode("prop", "chart-value", "true");
		sValueKey = ChartUtils.GetNodeAttr(xPropValue, "name");

		// Type 0 gives days and any other value gives months; 1 is passed as the fallback
		// argument.
		int iTimeUnitType = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "time-unit-type"), 1);
		
		sMacros = MacroUtils.createMacrosArray(dataObject, sProp);	
		
		if (sMacros != null)
			MacroUtils.EvaluateMacros(dataObject, dataObject.Contents(sContentsName), sMacros);
		
		colElements.StartBrowse();

		IXoneObject current = colElements.getCurrentItem();
		
		TimeSeries currentSerie;
		while (current != null)
		{
			
			for (int iDate = 0; iDate < oColumnDateList.count(); ++iDate)
			{
				RegularTimePeriod timePeriod;
				// Example: with three columns and type 1, columns 0, 1 and 2 map to January,
				// February and March of the current year; with type 0 they map to days 1, 2 and 3
				// of the current month.
				if (iTimeUnitType == 0)
				{
					Calendar oDay = Calendar.getInstance();
					oDay.set(Calendar.DAY_OF_MONTH, iDate + 1);
					timePeriod = new Day(oDay.getTime());
				}
				else
				{
					timePeriod = new Month(iDate + 1, Calendar.getInstance().get(Calendar.YEAR));
				}
				// The first column's period starts earliest, so lowDate ends at its start; the
				// week domain relies on it.
				if (lowDate == null || timePeriod.getStart().before(lowDate))
					lowDate = timePeriod.getStart();
			    sSerieName = current.GetRawStringField(sSerieTitleKey);
			    // Each period takes the value of its own column
			    Double dValue = NumberUtils.SafeToDouble(current.get(ChartUtils.GetNodeAttr(oColumnDateList.get(iDate), "name")), 0.0F);
			    
			    // Series are keyed by title, so two rows with the same title add points to the
			    // same series.
			    if (!timeSeriesList.containsKey(sSerieName))
			    {
			    	currentSerie = new TimeSeries(sSerieName);
			    	currentSerie.add(timePeriod, dValue);
			    	timeSeriesList.put(sSerieName, currentSerie);
			    }
			    else
			    {				
			    	currentSerie = timeSeriesList.get(sSerieName);
			    	currentSerie.add(timePeriod, dValue);
			    	timeSeriesList.put(sSerieName, currentSerie);
			    }
			}
			    // The advance comes after the column loop, so each row contributes one point per
			    // column before the next row is read.
			    colElements.MoveNext(); //por cada elemento del elemento obtine el item corriente y te mueve al siguiente	
			    current = colElements.getCurrentItem();
		}
		
		colElements.EndBrowse();
		
		TimeSeriesCollection oDataset = new TimeSeriesCollection();
		Enumeration<String> seriesNames = timeSeriesList.keys();
		while (seriesNames.hasMoreElements())
		{			
			oDataset.addSeries( timeSeriesList.get(seriesNames.nextElement()) );
		}
		dataset = oDataset;	
	}
	
	/**
	 * Method for setting the values of the time series chart.
	 */
	private void setValues() throws Exception
	{
		chart.setBorderVisible(false);
		// locked forces both axes locked; otherwise each axis reads its own lock property, and
		// false is passed as the default.
		if (StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "locked"), false))
		{
			isDomainAxesLocked = true;
			isRangeAxesLocked = true;
		}
		else
		{
			isDomainAxesLocked = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "chart-lock-x-axis"), false);
			isRangeAxesLocked = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "chart-lock-y-axis"), false);
		}
		
		timeSeriesTitle.setText(dataObject.FieldPropertyValue(sProp, "title"));
		// Only the text false hides the title, and height 0 removes its space; otherwise the title
		// gets a height of 50.
		if (dataObject.FieldPropertyValue(sProp,"showtitle").compareTo("false") == 0)
        {
			timeSeriesTitle.setVisible(false);
			timeSeriesTitle.setHeight(0);
	   	}
	   	else
	   	{
	   		timeSeriesTitle.setVisible(true);
			timeSeriesTitle.setHeight(50);
	   	}    	
		// View.setAlpha exists from API 11 on, so transparency is skipped on older devices; 1,
		// fully opaque, is passed as the fallback.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    	{
			setAlpha(NumberUtils.SafeToFloat(dataObject.FieldPropertyValue(sProp, "transparency"), 1));
    	}
        
        String sBgColor = dataObject.FieldPropertyValue(sProp, "bgcolor");
        // An empty or absent bgcolor keeps the library default. A value that Color.parseColor
        // rejects throws IllegalArgumentException out of createView.
        if (!TextUtils.isEmpty(sBgColor))
        {
        	SolidColor bgColor = new SolidColor(Color.parseColor(sBgColor));
            xyPlot.setBackgroundPaintType(     bgColor);
        	chart.setBackgroundPaintType(bgColor);
        }    	
        // The legend is hidden only for the text false.
        chart.getLegend().visible = dataObject.FieldPropertyValue(sProp,"showlegend").compareTo("false") == 0 ? false : true;
        
		xyPlot.setNoDataMessage(dataObject.FieldPropertyValue(sProp, "nodatamessage"));
			
        String sBkgImage = dataObject.FieldPropertyValue(sProp, "imgbk");
		// imgbk is read as a file path, and the background image is set only when that file
		// exists.
		if (new File(sBkgImage).exists())
		{
			xyPlot.setBackgroundImage(new BitmapDrawable(getContext().getResources(), sBkgImage)); 

		}
		
		timeSeriesTitle.setFont(new Font("Helvetica", Typeface.BOLD, 24));		
		
		xyPlot.setDomainGridlinePaintType(new SolidColor(Color.WHITE));
		xyPlot.setRangeGridlinePaintType(new SolidColor(Color.WHITE));
		xyPlot.setAxisOffset(new RectangleInsets(5.0D, 5.0D, 5.0D, 5.0D));
		xyPlot.setDomainCrosshairVisible(true);
		xyPlot.setRangeCrosshairVisible(true);
		
		// When every row value was an Integer, the value axis uses whole-number ticks and starts
		// at 0.
		if (bIsIntegerValues)
		{
			xyPlot.getRangeAxis().setStandardTickUnits(NumberAxis.createIntegerTickUnits());
			xyPlot.getRangeAxis().setLowerBound(0d);
		}
		
		String sTimeDomain = dataObject.FieldPropertyValue(sProp, "time-domain");
		// In the week domain, the axis starts one day after the week start at or before lowDate,
		// with a tick every seven days. Example with Sunday as the first day and lowDate a
		// Wednesday: the loop steps back three days to Sunday, then the add moves to Monday.
		if(StringUtils.StringsAreEqual("week", sTimeDomain))
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime( lowDate );
			int iStartdow = cal.getFirstDayOfWeek(); 
			
			while(cal.get(Calendar.DAY_OF_WEEK) > iStartdow)
				cal.add(Calendar.DAY_OF_MONTH,-1);

			cal.add(Calendar.DAY_OF_MONTH,+1);
			
			cal.getTimeInMillis(); 

			DateAxis ax = (DateAxis) xyPlot.getDomainAxis();
			// The upper end keeps the axis's current maximum date.
			ax.setRange(cal.getTime(), ax.getMaximumDate()); 	
			TickUnits standardUnits = new TickUnits();
			standardUnits.add(new DateTickUnit(DateTickUnit.DAY, 7, new SimpleDateFormat("MMM dd")));
			ax.setStandardTickUnits(standardUnits);
		}
		else if (StringUtils.StringsAreEqual("day", sTimeDomain))
		{
			DateAxis ax = (DateAxis) xyPlot.getDomainAxis();
			TickUnits standardUnits = new TickUnits();
			// Two single quotes in a SimpleDateFormat pattern print one apostrophe before the
			// two-digit year.
			standardUnits.add(new DateTickUnit(DateTickUnit.DAY, 1, new SimpleDateFormat("MMM dd''yy")));
			ax.setStandardTickUnits(standardUnits);
		}
		else if (StringUtils.StringsAreEqual("month", sTimeDomain))
		{
			DateAxis ax = (DateAxis) xyPlot.getDomainAxis();
			TickUnits standardUnits = new TickUnits();
			standardUnits.add(new DateTickUnit(DateTickUnit.MONTH, 1, new SimpleDateFormat("MMM ''yy")));
			ax.setStandardTickUnits(standardUnits);
		}
		else
		{
			// With no recognised domain, ticks use the default-locale SimpleDateFormat pattern,
			// but only when the row-based builder read a row.
			if(sLastDate != null)
				dateAxis.setDateFormatOverride(new SimpleDateFormat());						
		}

		// Shape settings apply only when the renderer is a line-and-shape renderer; points are
		// then drawn as filled shapes and each series line as one path.
		if(renderer instanceof XYLineAndShapeRenderer)
		{
			XYLineAndShapeRenderer lasrenderer = (XYLineAndShapeRenderer)renderer;
			lasrenderer.setBaseShapesVisible(true);
			lasrenderer.setBaseShapesFilled(true);
			lasrenderer.setDrawSeriesLineAsPath(true);
		}
	}
}
