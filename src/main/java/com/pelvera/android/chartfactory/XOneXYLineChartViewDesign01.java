/*
 * Builds a line chart view from the rows of a data object's child collection and that object's
 * field properties. createView picks one of two dataset builders and then runs four steps in
 * order: build the dataset, create the chart from it, apply display properties, then push
 * per-series colors and widths to the renderer. Both builders group rows by a title field into
 * named series in lineSeries, and keep a color and a width per title in two parallel Hashtables.
 * setDatasetColorsAndLineWidth later reads those tables by position. sType is only set by the
 * plain XY builder and is read by setValues.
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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

import org.afree.chart.AFreeChart;
import org.afree.chart.ChartFactory;
import org.afree.chart.axis.NumberAxis;
import org.afree.chart.axis.ValueAxis;
import org.afree.chart.plot.PlotOrientation;
import org.afree.chart.plot.XYPlot;
import org.afree.chart.renderer.xy.XYItemRenderer;
import org.afree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.afree.chart.title.TextTitle;
import org.afree.data.xy.XYDataset;
import org.afree.data.xy.XYSeries;
import org.afree.data.xy.XYSeriesCollection;
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.Font;
import org.afree.ui.RectangleInsets;

@SuppressWarnings("deprecation")
public class XOneXYLineChartViewDesign01 extends ChartViews {
	/**
	 * Created by createXYLineChart; setValues and setDatasetColorsAndLineWidth use it and the
	 * plot, title, axes and renderer fields below it, so they must run after it.
	 */
	private AFreeChart chart;
	private XYPlot xyPlot;
	private TextTitle chartTitle;

	private NumberAxis numberAxis;
	private ValueAxis valueAxis;

	private IXoneObject dataObject;

	private String sProp;
	private String sContentsName;
	private XYItemRenderer renderer;
	private XYDataset dataset;
	/**
	 * One series per distinct row title, built during the dataset pass; the two tables below hold
	 * the color and width picked from the first row seen for each title.
	 */
	private Hashtable<String, XYSeries> lineSeries;
	private Hashtable<String, SolidColor> lineSeriesColors;
	private Hashtable<String, Number> lineSeriesLineWidth;
	/**
	 * Type attribute of the x-series property node; setValues switches the x axis to integer ticks
	 * when it equals "N".
	 */
	private String sType;
	private String[] sMacros;

	private final static int[] COLORS_TEMPLATE = { Color.RED, Color.BLUE,
			Color.GREEN, Color.BLACK, Color.CYAN, Color.MAGENTA, Color.YELLOW,
			Color.DKGRAY, Color.GRAY };

	public XOneXYLineChartViewDesign01(Context context) {
		super(context);
	}

	/**
	 * Delegates with the property's name, which is then used as the key for every
	 * FieldPropertyValue lookup.
	 */
	public XOneXYLineChartViewDesign01 createView(IXoneObject dataObject,
			PropData prop) throws Exception {
		return createView(dataObject, prop.getPropName());
	}

	public XOneXYLineChartViewDesign01 createView(IXoneObject dataObject,
			String sProp) throws Exception {

		this.dataObject = dataObject;
		this.sProp = sProp;

		sContentsName = this.dataObject.FieldPropertyValue(sProp,
				"contents");

		final IXoneCollection dataCursor = dataObject
				.Contents(sContentsName);
		
		// A collection that declares any chart-serie-column node is drawn as one line per row
		// across those columns, otherwise as x/y pairs taken from two fields of each row.
		boolean bIsColumnLine = dataCursor.GetNode("prop",
				"chart-serie-column", "true") != null;
		
		if(bIsColumnLine)
			createColumnLineDataset();
		else
			createXYLineDataset();

		// The dataset has to exist before this call because the chart is created around it.
		createXYLineChart();
		setValues();

		setDatasetColorsAndLineWidth();
		setChart(chart);

		return this;
	}

	private void createXYLineChart() {
		// The placeholder title is replaced by the "title" property in setValues; the axis labels
		// are kept.
		chart = ChartFactory.createXYLineChart(getContext(), "Titulo", "Eje X",
				"Eje Y", dataset, PlotOrientation.VERTICAL, true, true);
		
		xyPlot = (XYPlot) chart.getPlot();
		chartTitle = chart.getTitle();
		// The cast requires the factory's domain axis to be a NumberAxis, since setValues calls
		// NumberAxis-only methods on it.
		numberAxis = (NumberAxis) xyPlot.getDomainAxis();
		valueAxis = xyPlot.getRangeAxis();
		renderer = xyPlot.getRenderer();

	}

	private void createXYLineDataset() throws Exception {

		final IXoneCollection dataCursor = dataObject
				.Contents(sContentsName);

		IXmlNode oProps = dataCursor.getProperties();

		IXmlNode titleSerieProp = oProps.SelectSingleNode(
				"prop", "chart-serie-title", "true");
		IXmlNode xSerieProp = oProps.SelectSingleNode("prop",
				"chart-serie-x", "true");
		IXmlNode colorsSerieProp = oProps.SelectSingleNode(
				"prop", "chart-serie-color", "true");
		IXmlNode lineWidthSerieProp = oProps.SelectSingleNode(
				"prop", "chart-serie-line-width",
				"true");
		IXmlNode ySerieProp = oProps.SelectSingleNode("prop",
				"chart-serie-y", "true");

		sType = ChartUtils.GetNodeAttr(xSerieProp, "type", "N2");

		String sTitleSerie = ChartUtils.GetNodeAttr(titleSerieProp,
				"name");
		String sXSerie = ChartUtils.GetNodeAttr(xSerieProp,
				"name");
		String sColorSerie = ChartUtils.GetNodeAttr(colorsSerieProp,
				"name");
		String sLineWidthSerie = ChartUtils.GetNodeAttr(lineWidthSerieProp,
				"name");
		String sYSerie = ChartUtils.GetNodeAttr(ySerieProp,
				"name");

		// Macros are evaluated against the collection before it is browsed, so the values read
		// below are the evaluated ones.
		sMacros = MacroUtils.createMacrosArray(dataObject, sProp);
		if (sMacros != null)
			MacroUtils.EvaluateMacros(dataObject,
					dataObject.Contents(sContentsName), sMacros);

		dataCursor.StartBrowse();

		try {
			IXoneObject item = dataCursor.getCurrentItem();
			String sItemTitle;
			Number nX;
			Number nY;
			AtomicInteger atomicInteger = new AtomicInteger(0);

			while (item != null) {
				// Rows sharing this title value land in the same series; a null title throws
				// NullPointerException because Hashtable rejects null keys.
				sItemTitle = item.GetRawStringField(sTitleSerie);
				// Both fields must hold Number values or the casts throw ClassCastException.
				nX = (Number) item.get(sXSerie);
				nY = (Number) item.get(sYSerie);

				if (lineSeriesColors == null)
					lineSeriesColors = new Hashtable<String, SolidColor>();

				if (!lineSeriesColors.containsKey(sItemTitle)) {
					// Only the first row of each title sets its color: a non-empty color field is
					// parsed with Color.parseColor, otherwise the next template color is used.
					String sColor = TextUtils.isEmpty(sColorSerie) ? null
							: (String) item.get(sColorSerie);
					SolidColor color = TextUtils.isEmpty(sColor) ? getNextTemplateColor(atomicInteger)
							: new SolidColor(Color.parseColor(sColor));
					lineSeriesColors.put(sItemTitle, color);
				}

				if (lineSeriesLineWidth == null)
					lineSeriesLineWidth = new Hashtable<String, Number>();

				if (!lineSeriesLineWidth.containsKey(sItemTitle)) {
					Number nWidth = TextUtils.isEmpty(sLineWidthSerie) ? null
							: (Number) item.get(sLineWidthSerie);
					// A missing width field or an empty value falls back to a width of 4.
					if (nWidth == null)
						nWidth = 4d;
					lineSeriesLineWidth.put(sItemTitle, nWidth);
				}

				if (lineSeries == null)
					lineSeries = new Hashtable<String, XYSeries>();

				if (!lineSeries.containsKey(sItemTitle)) {
					XYSeries serie = new XYSeries(sItemTitle);
					serie.add(nX, nY);
					lineSeries.put(sItemTitle, serie);
				} else {
					XYSeries serie = lineSeries.get(sItemTitle);
					serie.add(nX, nY);
					lineSeries.put(sItemTitle, serie);
				}

				dataCursor.MoveNext();
				item = dataCursor.getCurrentItem();
			}
		} finally {
			// EndBrowse runs even if a cast or parse inside the loop throws, so the cursor is
			// always closed.
			dataCursor.EndBrowse();
		}

		XYSeriesCollection dataset = new XYSeriesCollection();
		String sKey;

		if (lineSeries == null)
			lineSeries = new Hashtable<String, XYSeries>();

		// Series go into the dataset in Hashtable enumeration order, not in row order, and
		// renderer indices follow that order.
		Enumeration<String> keys = lineSeries.keys();

		while (keys.hasMoreElements()) {
			sKey = keys.nextElement();
			dataset.addSeries(lineSeries.get(sKey));
		}

		this.dataset = dataset;
	}

	private void createColumnLineDataset() throws Exception {

		final IXoneCollection dataCursor = dataObject
				.Contents(sContentsName);

		IXmlNode oProps = dataCursor.getProperties();

		IXmlNode titleSerieProp = oProps.SelectSingleNode(
				"prop", "chart-serie-title", "true");
		// Each node in this list becomes one point per row, read from the field named by its
		// "name" attribute.
		IXmlNodeList olstSeries = dataCursor.GetNodeList("prop",
				"chart-serie-column", "true");
		IXmlNode colorsSerieProp = oProps.SelectSingleNode(
				"prop", "chart-serie-color", "true");		
		IXmlNode lineWidthSerieProp = oProps.SelectSingleNode(
				"prop", "chart-serie-line-width",
				"true");
		
		String sTitleSerie = ChartUtils.GetNodeAttr(titleSerieProp,
				"name");
		String sColorSerie = ChartUtils.GetNodeAttr(colorsSerieProp,
				"name");		
		String sLineWidthSerie = ChartUtils.GetNodeAttr(lineWidthSerieProp,
				"name");

		sMacros = MacroUtils.createMacrosArray(dataObject, sProp);
		if (sMacros != null)
			MacroUtils.EvaluateMacros(dataObject,
					dataObject.Contents(sContentsName), sMacros);

		dataCursor.StartBrowse();

		try {
			IXoneObject item = dataCursor.getCurrentItem();
			String sItemTitle;
			double nX;
			double nY;

		    AtomicInteger atomicInteger = new AtomicInteger(0);
		    
			while (item != null) {
				// Every row is its own series unless several rows share a title, in which case
				// their column points are appended to the same series.
				sItemTitle = item.GetRawStringField(sTitleSerie);				

				for(int i=0; i<olstSeries.count(); i++) {
					
					IXmlNode xSerie = olstSeries.get(i);
					
					// Como el eje X es una serie discreta tomamos el indice actual
					nX = Double.valueOf(i+1);
					
					// A missing or non-numeric cell becomes 0. For example, with columns A, B, C
					// and a row "North" holding 5, 7 and 2, the series gets (1,5), (2,7) and
					// (3,2).
					nY = NumberUtils.SafeToDouble(
							item.get(xSerie.getAttrValue("name")), 0.0f);
					
	
					if (lineSeriesColors == null)
						lineSeriesColors = new Hashtable<String, SolidColor>();
	
					// Color and width are settled on the first column of a title's first row;
					// later iterations skip these blocks.
					if (!lineSeriesColors.containsKey(sItemTitle)) {
						SolidColor color;
						
						if(!TextUtils.isEmpty(sColorSerie)) {
							String sColor = item.GetRawStringField(sColorSerie);
							if(!TextUtils.isEmpty(sColor))
								color = new SolidColor(Color.parseColor(sColor));
							 else {								 
								 color = getNextTemplateColor(atomicInteger);
							 }
						}
						else {
							color = getNextTemplateColor(atomicInteger);
						}
						
						lineSeriesColors.put(sItemTitle, color);
					}
	
					if (lineSeriesLineWidth == null)
						lineSeriesLineWidth = new Hashtable<String, Number>();
	
					if (!lineSeriesLineWidth.containsKey(sItemTitle)) {
						double nWidth;
						
						if(!TextUtils.isEmpty(sLineWidthSerie)) 
							nWidth = NumberUtils.SafeToDouble(item.get(sLineWidthSerie), 4f);
						else
							nWidth = 4d;
						
						lineSeriesLineWidth.put(sItemTitle, nWidth);
					}
	
					if (lineSeries == null)
						lineSeries = new Hashtable<String, XYSeries>();
	
					if (!lineSeries.containsKey(sItemTitle)) {
						XYSeries serie = new XYSeries(sItemTitle);
						serie.add(nX, nY);
						lineSeries.put(sItemTitle, serie);
					} else {
						XYSeries serie = lineSeries.get(sItemTitle);
						serie.add(nX, nY);
						lineSeries.put(sItemTitle, serie);
					}
				}

				dataCursor.MoveNext();
				item = dataCursor.getCurrentItem();
			}
		} finally {
			dataCursor.EndBrowse();
		}

		XYSeriesCollection dataset = new XYSeriesCollection();
		String sKey;

		if (lineSeries == null)
			lineSeries = new Hashtable<String, XYSeries>();

		Enumeration<String> keys = lineSeries.keys();

		while (keys.hasMoreElements()) {
			sKey = keys.nextElement();
			dataset.addSeries(lineSeries.get(sKey));
		}

		this.dataset = dataset;
	}
	
	/**
	 * Each builder starts its own counter at 0. The first call increments to index 1, and calls
	 * advance one index at a time; after index 8 is returned the reset makes the next call return
	 * index 1 again, so colors restart with every dataset build.
	 */
	private SolidColor getNextTemplateColor(AtomicInteger atomicInteger) {
		
		// Wrap around before the incremented index would leave the template
		if(atomicInteger.get() >= COLORS_TEMPLATE.length - 1)
			atomicInteger.set(0);
		
		return new SolidColor(COLORS_TEMPLATE[atomicInteger.incrementAndGet()]);
	}

	private void setDatasetColorsAndLineWidth() {
		if (renderer instanceof XYLineAndShapeRenderer) {
			if (lineSeriesColors == null)
				lineSeriesColors = new Hashtable<String, SolidColor>();

			if (lineSeriesLineWidth == null)
				lineSeriesLineWidth = new Hashtable<String, Number>();

			// Color and width tables always receive the same titles in the same pass, so stepping
			// both enumerations together stays in step.
			Enumeration<String> keysLineSeriesColors = lineSeriesColors.keys();
			Enumeration<String> keysLineSeriesLineWidth = lineSeriesLineWidth
					.keys();
			String sItemTitle;
			String sWidthTitle;
			int idx = 0;
			SolidColor solidColor;
			Number nWidth;

			// Renderer index idx is paired with the idx-th title of the color table, which relies
			// on this table enumerating its keys in the same order as lineSeries did when the
			// dataset was filled.
			while (keysLineSeriesColors.hasMoreElements()) {
				sItemTitle = keysLineSeriesColors.nextElement();
				sWidthTitle = keysLineSeriesLineWidth.nextElement();
				solidColor = lineSeriesColors.get(sItemTitle);
				nWidth = lineSeriesLineWidth.get(sWidthTitle);
				renderer.setSeriesPaintType(idx, solidColor);
				renderer.setSeriesStroke(idx, nWidth.floatValue());
				idx++;
			}
		}
	}

	private void setValues() throws Exception {
		chart.setBorderVisible(false);

		// "locked" locks both axes and overrides the per-axis properties, which are only read when
		// it is false or unparseable.
		if (StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp,
				"locked"), false)) {
			isDomainAxesLocked = true;
			isRangeAxesLocked = true;
		} else {
			isDomainAxesLocked = StringUtils.ParseBoolValue(
					dataObject.FieldPropertyValue(sProp,
							"chart-lock-x-axis"), false);
			isRangeAxesLocked = StringUtils.ParseBoolValue(
					dataObject.FieldPropertyValue(sProp,
							"chart-lock-y-axis"), false);
		}

		// Titulo
		chartTitle.setText(dataObject.FieldPropertyValue(sProp,
				"title"));

		// Only the exact value "false" hides the title. A height of 0 frees its space, while any
		// other value shows it at height 50.
		if (dataObject.FieldPropertyValue(sProp, "showtitle").compareTo("false") == 0) {
			chartTitle.setVisible(false);
			chartTitle.setHeight(0);
		} else {
			chartTitle.setVisible(true);
			chartTitle.setHeight(50);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// View alpha exists only from Honeycomb on; a missing or bad "transparency" value
			// gives fully opaque 1.
			setAlpha(NumberUtils.SafeToFloat(
					dataObject.FieldPropertyValue(sProp, "transparency"), 1f));
		}

		String sBackColor = dataObject.FieldPropertyValue(sProp,
				"bgcolor");

		if (!TextUtils.isEmpty(sBackColor)) {
			SolidColor color = new SolidColor(Color.parseColor(sBackColor));

			// The same color is set on plot and chart so the area around the plot matches the plot
			// itself.
			xyPlot.setBackgroundPaintType(color);
			chart.setBackgroundPaintType(color);
		}
		
		// The legend and both axes' tick labels stay visible unless their properties parse as
		// false.
		chart.getLegend().visible = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp,
				"showlegend"), true);

		numberAxis.setTickLabelsVisible(StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp,
				"chart-show-x-axis-label"), true));
		
		valueAxis.setTickLabelsVisible(StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp,
				"chart-show-y-axis-label"), true));
		
		// Valor que se muestra cuando
		// no hay datos para dibujar el grafico
		xyPlot.setNoDataMessage(dataObject.FieldPropertyValue(sProp,
				"nodatamessage"));

		// Imagen para el background
		String sBmpPath = dataObject.FieldPropertyValue(sProp, "imgbk");

		File file = new File(sBmpPath);
		// An image is loaded only when the path names an existing file; otherwise the plot keeps
		// its plain background.
		if (file.exists()) {
			xyPlot.setBackgroundImage(new BitmapDrawable(getContext()
					.getResources(), sBmpPath));
		}

		// The column builder never sets sType, so integer ticks apply only to the XY builder with
		// type "N".
		if (!TextUtils.isEmpty(sType) && sType.compareTo("N") == 0) {
			numberAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		}

		// These styles are fixed and not read from any property.
		chartTitle.setFont(new Font("Helvetica", Typeface.BOLD, 24));
		xyPlot.setDomainGridlinePaintType(new SolidColor(Color.WHITE));
		xyPlot.setRangeGridlinePaintType(new SolidColor(Color.WHITE));

		xyPlot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
		xyPlot.setDomainCrosshairVisible(true);
		xyPlot.setRangeCrosshairVisible(true);

		if (renderer instanceof XYLineAndShapeRenderer) {
			XYLineAndShapeRenderer ren = (XYLineAndShapeRenderer) renderer;
			// Visible filled shapes mark every data point, and drawing each series as a single
			// path joins them into one line.
			ren.setBaseShapesVisible(true);
			ren.setBaseShapesFilled(true);
			ren.setDrawSeriesLineAsPath(true);
		}
	}
}
