/*
 * Builds an AFreeChart line chart from the rows of the collection named by the property's contents
 * attribute. createView first reads the rows into a DefaultCategoryDataset and into two tables
 * that hold a color and a line width for each series. It then builds the chart around that
 * dataset, hands it to the inherited setChart, applies the property's display attributes and,
 * last, pushes the colors and widths onto the renderer. Each row becomes one series, titled by the
 * column flagged chart-serie-title, and each column flagged chart-serie-column becomes one
 * category on the X axis. The chart fields are filled only by createLineChart, so the later steps
 * depend on that call having run.
 */
package com.pelvera.android.chartfactory;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;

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
import org.afree.chart.axis.CategoryAxis;
import org.afree.chart.axis.ValueAxis;
import org.afree.chart.plot.CategoryPlot;
import org.afree.chart.plot.PlotOrientation;
import org.afree.chart.renderer.AbstractRenderer;
import org.afree.chart.renderer.category.CategoryItemRenderer;
import org.afree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.afree.chart.title.TextTitle;
import org.afree.data.category.DefaultCategoryDataset;
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.Font;
import org.afree.ui.RectangleInsets;

public class XOneLineChartViewDesign01 extends ChartViews {
    /**
     * Fallback palette for series whose row gives no color. It is handed out in this order by
     * getNextTemplateColor.
     */
    private static final int[] COLORS_TEMPLATE = new int[] {
        Color.RED,
        Color.BLUE,
        Color.GREEN,
        Color.BLACK,
        Color.CYAN,
        Color.MAGENTA,
        Color.YELLOW,
        Color.DKGRAY,
        Color.GRAY
    };

    /**
     * Set by createView; every attribute lookup in this class reads through the source object and
     * its property name.
     */
    private IXoneObject dataObject = null;
    private String sProp = null;
    private String sContentsName = null;
    /**
     * Color and width for each series, keyed by series title. They are created lazily while the
     * dataset is built and filled at most once per title, so the first row seen with a title
     * decides its color and width.
     */
    private Hashtable<String, SolidColor> lineSeriesColors;
    private Hashtable<String, Double> lineSeriesLineWidth;

    /**
     * Set by createLineChart from the chart's own plot, title, axes and renderer, so the other
     * setup steps can change them without asking the chart again.
     */
    private AFreeChart chart = null;
    private DefaultCategoryDataset defaultCategoryDataset;
    private CategoryItemRenderer renderer;
    private ValueAxis valueAxis;
    private TextTitle chartTitle;
    private CategoryPlot categoryPlot;
    private CategoryAxis categoryAxis;

    public XOneLineChartViewDesign01(final Context ctx) {
        super(ctx);
    }

    public XOneLineChartViewDesign01 createView(final IXoneObject dataObject,
                                                final PropData propData)
        throws Exception {
        return createView(dataObject, propData.getPropName());
    }

    public XOneLineChartViewDesign01 createView(final IXoneObject dataObject,
                                                final String sProp) throws Exception {
        this.dataObject = dataObject;
        this.sProp = sProp;
        // The contents attribute names the collection that supplies the rows.
        sContentsName = this.dataObject.FieldPropertyValue(sProp, "contents");

        // The dataset has to exist before createLineChart, which passes it to the factory. Colors
        // and widths go last because they need both the renderer and the tables filled by the
        // dataset step.
        createLineDataset();
        createLineChart();
        setChart(chart);
        setValues();
        setDatasetColorsAndLineWidth();

        return this;
    }

    private void createLineChart() {
        // The title given to the factory is a placeholder; setValues later replaces its text.
        chart = ChartFactory.createLineChart(getContext(),
            "Titulo",
            "Eje X",
            "Eje Y",
            defaultCategoryDataset,
            PlotOrientation.VERTICAL,
            true);

        categoryPlot = (CategoryPlot) chart.getPlot();
        chartTitle = chart.getTitle();
        categoryAxis = categoryPlot.getDomainAxis();
        valueAxis = categoryPlot.getRangeAxis();
        renderer = categoryPlot.getRenderer();
    }

    private void createLineDataset() throws Exception {
        defaultCategoryDataset = new DefaultCategoryDataset();

        IXoneCollection dataContents = dataObject.Contents(sContentsName);
        // Every property flagged chart-serie-column names one value column, and each of these
        // columns becomes one category.
        IXmlNodeList lstNode = dataContents.getProperties().
            SelectNodes("prop",
                "chart-serie-column",
                "true");

        // The title, width and color columns are each found through the name attribute of their
        // flagged property.
        String serieTitleColumnName = ChartUtils.GetNodeAttr(dataContents.getProperties().
            SelectSingleNode("prop",
                "chart-serie-title",
                "true"),
            "name");

        String serieLineWidthColumnName = ChartUtils.GetNodeAttr(dataContents.getProperties().
            SelectSingleNode("prop", "chart-serie-line-width", "true"),
            "name");

        String serieColorColumnName = ChartUtils.GetNodeAttr(dataContents.getProperties().
            SelectSingleNode("prop", "chart-serie-color", "true"), "name");

        // The property's macros are evaluated against the collection before the rows are browsed.
        String[] arrMacros = MacroUtils.createMacrosArray(dataObject, sProp);

        if (arrMacros != null)
            MacroUtils.EvaluateMacros(dataObject,
                dataObject.Contents(sContentsName), arrMacros);

        // EndBrowse sits in the finally block, so the browse is closed even when a row throws, for
        // example on a color text that cannot be parsed.
        dataContents.StartBrowse();
        try {

        IXoneObject currentItem = dataContents.getCurrentItem();
        AtomicInteger colorIdx = new AtomicInteger(0);
        SolidColor lineSerieColor;
        double serieLineNumWidth;
        Object serieLineWidthDoubleValue;
        String serieAsElement;
        String serieValueElement;

        while (currentItem != null) {
            serieAsElement = currentItem.GetRawStringField(serieTitleColumnName);

            for (int i = 0; i < lstNode.count(); i++) {
                serieValueElement = ChartUtils.GetNodeAttr(lstNode.get(i), "name");

                // A value that cannot be read as a number is plotted as 0.
                double value = NumberUtils.SafeToDouble(
                    currentItem.GetRawStringField(serieValueElement),
                    0.0f);

                // The row key is the series title and the column key is the value column name, so
                // a later row with the same title puts its values into the same series.
                defaultCategoryDataset.addValue(value, serieAsElement,
                    serieValueElement);

                if (lineSeriesColors == null)
                    lineSeriesColors = new Hashtable<>();

                // Only the first row of a series sets its color. A value in the color column wins;
                // otherwise the next template color is taken, so series without colors get RED,
                // BLUE, GREEN and so on in the order they first appear.
                if (!lineSeriesColors.containsKey(serieAsElement)) {
                    if (!TextUtils.isEmpty(serieColorColumnName)) {
                        // Color.parseColor throws IllegalArgumentException for text it does not
                        // recognise, and that ends the whole dataset build.
                        String serieColorValue = (String) currentItem.get(serieColorColumnName);

                        if (!TextUtils.isEmpty(serieColorValue)) {
                            lineSerieColor = new SolidColor(Color.parseColor(
                                serieColorValue));
                        } else
                            lineSerieColor = getNextTemplateColor(colorIdx);

                    } else
                        lineSerieColor = getNextTemplateColor(colorIdx);

                    lineSeriesColors.put(serieAsElement, lineSerieColor);
                }

                if (lineSeriesLineWidth == null)
                    lineSeriesLineWidth = new Hashtable<>();

                if (!lineSeriesLineWidth.containsKey(serieAsElement)) {
                    serieLineWidthDoubleValue = currentItem.get(serieLineWidthColumnName);
                    // 4 is passed as the fallback width for a row whose width cannot be read as a
                    // number.
                    serieLineNumWidth = NumberUtils.SafeToDouble(serieLineWidthDoubleValue, 4f);

                    lineSeriesLineWidth.put(serieAsElement, serieLineNumWidth);
                }
            }
            dataContents.MoveNext();
            currentItem = dataContents.getCurrentItem();
        }

        } finally {
            dataContents.EndBrowse();
        }
    }

    // Cycles through the template colors, starting over once all have been used
    private SolidColor getNextTemplateColor(AtomicInteger idx) {
        // Example: after the ninth color, GRAY, the index is 9, which equals the length, so it
        // resets to 0. The tenth series then gets RED and the index moves on to 1.
        if (idx.get() >= COLORS_TEMPLATE.length)
            idx.set(0);

        return new SolidColor(COLORS_TEMPLATE[idx.getAndIncrement()]);
    }

    /**
     * Applies the collected colors and widths to each series, found by its title in the dataset.
     */
    private void setDatasetColorsAndLineWidth() {
        // Colors and strokes are applied only when the renderer is an AbstractRenderer. The empty
        // tables created here cover a dataset build that saw no rows.
        if (renderer instanceof AbstractRenderer) {
            if (lineSeriesColors == null)
                lineSeriesColors = new Hashtable<>();

            if (lineSeriesLineWidth == null)
                lineSeriesLineWidth = new Hashtable<>();

            Enumeration<String> colorNames = lineSeriesColors.keys();
            Enumeration<String> lineWidthNames = lineSeriesLineWidth.keys();
            int serieIdx;
            String serieName;
            String lineWidthSerieName;
            SolidColor lineColor;
            double lineWidth;

            // Both tables receive exactly the same titles in createLineDataset, so the width
            // enumeration runs out at the same time as the color enumeration.
            while (colorNames.hasMoreElements()) {
                serieName = colorNames.nextElement();
                lineWidthSerieName = lineWidthNames.nextElement();

                // getRowIndex turns the title into the series index that the renderer uses for
                // per-series paint and stroke.
                serieIdx = defaultCategoryDataset.getRowIndex(serieName);
                lineColor = lineSeriesColors.get(serieName);
                lineWidth = lineSeriesLineWidth.get(lineWidthSerieName);

                renderer.setSeriesPaintType(serieIdx, lineColor);
                // The double width is narrowed to float for the stroke, so the default of 4 gives
                // a 4.0 stroke.
                renderer.setSeriesStroke(serieIdx, (float) lineWidth);
            }
        }
    }

    private void setValues() throws Exception {
        chart.setBorderVisible(false);
        String isLocked = dataObject.FieldPropertyValue(sProp, "locked");

        // A true locked attribute locks both axes and ignores the per-axis attributes. Otherwise
        // each axis follows its own attribute, and any text other than true, in any letter case,
        // leaves that axis unlocked.
        if (Boolean.parseBoolean(isLocked)) {
            isDomainAxesLocked = true;
            isRangeAxesLocked = true;

        } else {
            isDomainAxesLocked = Boolean.parseBoolean(dataObject.FieldPropertyValue(sProp, "chart-lock-x-axis"));
            isRangeAxesLocked = Boolean.parseBoolean(dataObject.FieldPropertyValue(sProp, "chart-lock-y-axis"));
        }

        String gridLinesColor = dataObject.FieldPropertyValue(sProp,
                "chart-grid-lines-color");

        // The property's title text is used; if reading it throws, the literal Title is shown
        // instead.
        try {
            chartTitle.setText(dataObject.PropertyTitle(sProp));
        } catch (Exception ex) {
            chartTitle.setText("Title");
        }

        // Only the exact text false hides the title. Its height is then set to 0 so it takes no
        // space; otherwise a band 50 high is reserved.
        if (dataObject.FieldPropertyValue(sProp, "showtitle").compareTo("false") == 0) {
            chartTitle.setVisible(false);
            chartTitle.setHeight(0);
        } else {
            chartTitle.setVisible(true);
            chartTitle.setHeight(50);
        }

        // View.setAlpha exists from API 11 on. Transparency is read as a float, with 1.0, fully
        // opaque, as the fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setAlpha(NumberUtils.SafeToFloat(dataObject.FieldPropertyValue(sProp, "transparency"), 1.0f));

        String bgColor = dataObject.FieldPropertyValue(sProp,
                "bgcolor");

        // The same background color is set on both the plot and the chart, so the two areas match.
        if (!TextUtils.isEmpty(bgColor)) {
            SolidColor s = new SolidColor(Color.parseColor(bgColor));
            categoryPlot.setBackgroundPaintType(s);
            chart.setBackgroundPaintType(s);
        }

        // The legend stays visible unless showlegend is exactly false, and the tick labels of both
        // axes default to visible.
        chart.getLegend().visible = (dataObject.FieldPropertyValue(sProp, "showlegend").compareTo("false") != 0);
        categoryAxis.setTickLabelsVisible(StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "chart-show-x-axis-label"), true));
        valueAxis.setTickLabelsVisible(StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "chart-show-y-axis-label"), true));
        categoryPlot.setNoDataMessage(dataObject.FieldPropertyValue(sProp, "nodatamessage"));

        String strImgPath = dataObject.FieldPropertyValue(sProp, "imgbk");
        // The background image is loaded only when a file exists at the imgbk path.
        File fPath = new File(strImgPath);

        if (fPath.exists()) {
            categoryPlot.setBackgroundImage(new BitmapDrawable(getContext().getResources(), strImgPath));
        }

        chartTitle.setFont(new Font("Helvetica", Typeface.BOLD, 24));

        // One grid color is used for both the domain and the range gridlines.
        if (!TextUtils.isEmpty(gridLinesColor)) {
            int c = Color.parseColor(gridLinesColor);

            categoryPlot.setDomainGridlinePaintType(new SolidColor(c));
            categoryPlot.setRangeGridlinePaintType(new SolidColor(c));
        }

        categoryPlot.setAxisOffset(new RectangleInsets(5D, 5D, 5D, 5D));
        categoryPlot.setDomainCrosshairVisible(true);
        categoryPlot.setRangeCrosshairVisible(true);

        if (renderer instanceof XYLineAndShapeRenderer) {
            XYLineAndShapeRenderer lineandshaperenderer = (XYLineAndShapeRenderer) renderer;
            lineandshaperenderer.setBaseShapesVisible(true);
            lineandshaperenderer.setBaseShapesFilled(true);
            lineandshaperenderer.setDrawSeriesLineAsPath(true);
        }
    }
}
