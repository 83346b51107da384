/*
 * Stand-in for AFreeChart (not served by any registry): a category dataset drawn by its renderer
 * between a category axis and a value axis, laid out by the plot's orientation.
 */
package org.afree.chart.plot;

import android.graphics.Canvas;

import org.afree.chart.axis.CategoryAxis;
import org.afree.chart.axis.ValueAxis;
import org.afree.chart.renderer.category.CategoryItemRenderer;
import org.afree.data.category.CategoryDataset;
import org.afree.graphics.geom.RectShape;
import org.afree.ui.RectangleEdge;

import java.util.List;

public class CategoryPlot extends Plot {
    private final CategoryDataset dataset;
    private final CategoryAxis domainAxis;
    private final ValueAxis rangeAxis;
    private final CategoryItemRenderer renderer;
    private final PlotOrientation orientation;

    /**
     * Unlike AFreeChart, the orientation is fixed here in the constructor; there it is set through
     * setOrientation and is vertical by default.
     */
    public CategoryPlot(CategoryDataset dataset, CategoryAxis domainAxis, ValueAxis rangeAxis,
                        CategoryItemRenderer renderer, PlotOrientation orientation) {
        this.dataset = dataset;
        this.domainAxis = domainAxis;
        this.rangeAxis = rangeAxis;
        this.renderer = renderer;
        this.orientation = orientation;
        renderer.setPlot(this);
        configureRangeAxis();
    }

    public CategoryDataset getDataset() {
        return dataset;
    }

    public CategoryAxis getDomainAxis() {
        return domainAxis;
    }

    public ValueAxis getRangeAxis() {
        return rangeAxis;
    }

    public CategoryItemRenderer getRenderer() {
        return renderer;
    }

    public PlotOrientation getOrientation() {
        return orientation;
    }

    private void configureRangeAxis() {
        double nMin = Double.NaN, nMax = Double.NaN;
        for (int r = 0; r < dataset.getRowCount(); r++) {
            for (int c = 0; c < dataset.getColumnCount(); c++) {
                Number value = dataset.getValue(r, c);
                if (value == null)
                    continue;
                double v = value.doubleValue();
                nMin = Double.isNaN(nMin) ? v : Math.min(nMin, v);
                nMax = Double.isNaN(nMax) ? v : Math.max(nMax, v);
            }
        }
        // Only the data values shape the range here; in AFreeChart a bar renderer's range bounds
        // also take in the bar base (zero) by default.
        rangeAxis.autoAdjustRange(nMin, nMax);
    }

    private String[] columnKeys() {
        String[] asKeys = new String[dataset.getColumnCount()];
        for (int c = 0; c < asKeys.length; c++)
            asKeys[c] = String.valueOf(dataset.getColumnKey(c));
        return asKeys;
    }

    @Override
    public void draw(Canvas canvas, RectShape area) {
        configureRangeAxis();
        String[] asKeys = columnKeys();
        boolean bVertical = orientation == PlotOrientation.VERTICAL;
        RectangleEdge domainEdge = bVertical ? RectangleEdge.BOTTOM : RectangleEdge.LEFT;
        RectangleEdge rangeEdge = bVertical ? RectangleEdge.LEFT : RectangleEdge.BOTTOM;
        float nLeft = bVertical ? rangeAxis.reserve(rangeEdge, area.getHeight()) : domainAxis.reserve(domainEdge, asKeys);
        float nBottom = bVertical ? domainAxis.reserve(domainEdge, asKeys) : rangeAxis.reserve(rangeEdge, area.getWidth());
        RectShape axesArea = new RectShape(area.getMinX() + nLeft, area.getMinY(), area.getWidth() - nLeft - 4,
                area.getHeight() - nBottom);
        RectShape dataArea = axisOffset.shrink(axesArea);

        drawBackground(canvas, dataArea);
        rangeAxis.drawGridlines(canvas, dataArea, rangeEdge, rangeGridlinePaint);
        domainAxis.draw(canvas, dataArea, domainEdge, asKeys);
        rangeAxis.draw(canvas, dataArea, rangeEdge);
        if (dataset.getRowCount() == 0 || dataset.getColumnCount() == 0)
            drawNoDataMessage(canvas, dataArea);
        else
            renderer.draw(canvas, this, dataArea);
    }

    /** Where the value lies across the data area (from the base of the values to their end). */
    public float valueToJava2D(double nValue, RectShape dataArea) {
        return orientation == PlotOrientation.VERTICAL
                ? rangeAxis.valueToJava2D(nValue, dataArea.getMaxY(), dataArea.getMinY())
                : rangeAxis.valueToJava2D(nValue, dataArea.getMinX(), dataArea.getMaxX());
    }

    @Override
    public void getLegendItems(List<String> lstLabels, List<Integer> lstColors) {
        for (int r = 0; r < dataset.getRowCount(); r++) {
            lstLabels.add(String.valueOf(dataset.getRowKey(r)));
            lstColors.add(renderer.getSeriesPaintType(r).getColor());
        }
    }
}
