/*
 * Stand-in for AFreeChart (not served by any registry), in the form the chart views call it
 * (a Context first): builds each kind of chart from its dataset, axis labels, orientation and
 * legend flag.
 */
package org.afree.chart;

import android.content.Context;

import org.afree.chart.axis.CategoryAxis;
import org.afree.chart.axis.DateAxis;
import org.afree.chart.axis.NumberAxis;
import org.afree.chart.plot.CategoryPlot;
import org.afree.chart.plot.PiePlot;
import org.afree.chart.plot.PlotOrientation;
import org.afree.chart.plot.XYPlot;
import org.afree.chart.renderer.category.BarRenderer;
import org.afree.chart.renderer.category.BarRenderer3D;
import org.afree.chart.renderer.category.CategoryItemRenderer;
import org.afree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.afree.data.category.CategoryDataset;
import org.afree.data.general.DefaultPieDataset;
import org.afree.data.xy.XYDataset;

public class ChartFactory {
    private static AFreeChart categoryChart(String sTitle, String sCategoryLabel, String sValueLabel, CategoryDataset dataset,
                                            CategoryItemRenderer renderer, PlotOrientation orientation, boolean bLegend) {
        CategoryPlot plot = new CategoryPlot(dataset, new CategoryAxis(sCategoryLabel), new NumberAxis(sValueLabel), renderer,
                orientation);
        return new AFreeChart(sTitle, plot, bLegend);
    }

    public static AFreeChart createBarChart(Context context, String sTitle, String sCategoryLabel, String sValueLabel,
                                            CategoryDataset dataset, PlotOrientation orientation, boolean bLegend) {
        return categoryChart(sTitle, sCategoryLabel, sValueLabel, dataset, new BarRenderer(), orientation, bLegend);
    }

    public static AFreeChart createBarChart3D(Context context, String sTitle, String sCategoryLabel, String sValueLabel,
                                              CategoryDataset dataset, PlotOrientation orientation, boolean bLegend) {
        // JFreeChart's createBarChart3D pairs BarRenderer3D with 3D axes (CategoryAxis3D,
        // NumberAxis3D); this stub passes plain CategoryAxis and NumberAxis through categoryChart.
        return categoryChart(sTitle, sCategoryLabel, sValueLabel, dataset, new BarRenderer3D(), orientation, bLegend);
    }

    /** A bar chart of the dataset it is handed (a SlidingCategoryDataset shows its window). */
    public static AFreeChart createSlidingBarChart(Context context, String sTitle, String sCategoryLabel, String sValueLabel,
                                                   CategoryDataset dataset, PlotOrientation orientation, boolean bLegend) {
        return categoryChart(sTitle, sCategoryLabel, sValueLabel, dataset, new BarRenderer(), orientation, bLegend);
    }

    public static AFreeChart createLineChart(Context context, String sTitle, String sCategoryLabel, String sValueLabel,
                                             CategoryDataset dataset, PlotOrientation orientation, boolean bLegend) {
        // JFreeChart's createLineChart draws with a category LineAndShapeRenderer showing lines
        // and no shapes; this stub hands an XYLineAndShapeRenderer to the category plot instead.
        return categoryChart(sTitle, sCategoryLabel, sValueLabel, dataset, new XYLineAndShapeRenderer(true, false, false),
                orientation, bLegend);
    }

    public static AFreeChart createPieChart(Context context, String sTitle, DefaultPieDataset dataset, boolean bLegend) {
        return new AFreeChart(sTitle, new PiePlot(dataset), bLegend);
    }

    /** Dates along the domain axis; bSmooth draws the lines as curves through the points. */
    public static AFreeChart createTimeSeriesChart(Context context, String sTitle, String sTimeLabel, String sValueLabel,
                                                   XYDataset dataset, boolean bLegend, boolean bSmooth) {
        NumberAxis valueAxis = new NumberAxis(sValueLabel);
        valueAxis.setAutoRangeIncludesZero(false);
        // JFreeChart's createTimeSeriesChart has no smoothing flag and takes tooltip and URL
        // flags; here bSmooth goes straight to the renderer.
        XYPlot plot = new XYPlot(dataset, new DateAxis(sTimeLabel), valueAxis, new XYLineAndShapeRenderer(true, false, bSmooth));
        return new AFreeChart(sTitle, plot, bLegend);
    }

    /** The plot is drawn with x across and y upwards; this host draws no tooltips. */
    public static AFreeChart createXYLineChart(Context context, String sTitle, String sXLabel, String sYLabel,
                                               XYDataset dataset, PlotOrientation orientation, boolean bLegend,
                                               boolean bTooltips) {
        NumberAxis domainAxis = new NumberAxis(sXLabel);
        domainAxis.setAutoRangeIncludesZero(false);
        XYPlot plot = new XYPlot(dataset, domainAxis, new NumberAxis(sYLabel), new XYLineAndShapeRenderer(true, false, false));
        return new AFreeChart(sTitle, plot, bLegend);
    }
}
