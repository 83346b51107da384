/*
 * Stand-in for AFreeChart (not served by any registry): an XY dataset drawn by its renderer
 * between a horizontal domain axis and a vertical range axis, with grid lines at both axes' ticks.
 */
package org.afree.chart.plot;

import android.graphics.Canvas;

import org.afree.chart.axis.ValueAxis;
import org.afree.chart.renderer.xy.XYItemRenderer;
import org.afree.data.xy.XYDataset;
import org.afree.graphics.geom.RectShape;
import org.afree.ui.RectangleEdge;

import java.util.List;

public class XYPlot extends Plot {
    private final XYDataset dataset;
    private final ValueAxis domainAxis;
    private final ValueAxis rangeAxis;
    private final XYItemRenderer renderer;

    public XYPlot(XYDataset dataset, ValueAxis domainAxis, ValueAxis rangeAxis, XYItemRenderer renderer) {
        this.dataset = dataset;
        this.domainAxis = domainAxis;
        this.rangeAxis = rangeAxis;
        // Unlike AFreeChart, the renderer is not handed this plot here.
        this.renderer = renderer;
        configureAxes();
    }

    public XYDataset getDataset() {
        return dataset;
    }

    public ValueAxis getDomainAxis() {
        return domainAxis;
    }

    public ValueAxis getRangeAxis() {
        return rangeAxis;
    }

    public XYItemRenderer getRenderer() {
        return renderer;
    }

    private boolean isEmpty() {
        for (int s = 0; s < dataset.getSeriesCount(); s++)
            if (dataset.getItemCount(s) > 0)
                return false;
        return true;
    }

    private void configureAxes() {
        double nMinX = Double.NaN, nMaxX = Double.NaN, nMinY = Double.NaN, nMaxY = Double.NaN;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            for (int i = 0; i < dataset.getItemCount(s); i++) {
                double x = dataset.getXValue(s, i), y = dataset.getYValue(s, i);
                nMinX = Double.isNaN(nMinX) ? x : Math.min(nMinX, x);
                nMaxX = Double.isNaN(nMaxX) ? x : Math.max(nMaxX, x);
                nMinY = Double.isNaN(nMinY) ? y : Math.min(nMinY, y);
                nMaxY = Double.isNaN(nMaxY) ? y : Math.max(nMaxY, y);
            }
        }
        domainAxis.autoAdjustRange(nMinX, nMaxX);
        rangeAxis.autoAdjustRange(nMinY, nMaxY);
    }

    @Override
    public void draw(Canvas canvas, RectShape area) {
        configureAxes();
        float nLeft = rangeAxis.reserve(RectangleEdge.LEFT, area.getHeight());
        float nBottom = domainAxis.reserve(RectangleEdge.BOTTOM, area.getWidth());
        // room on the right for the last domain tick label
        RectShape axesArea = new RectShape(area.getMinX() + nLeft, area.getMinY(), area.getWidth() - nLeft - 24,
                area.getHeight() - nBottom);
        RectShape dataArea = axisOffset.shrink(axesArea);

        drawBackground(canvas, dataArea);
        domainAxis.drawGridlines(canvas, dataArea, RectangleEdge.BOTTOM, domainGridlinePaint);
        rangeAxis.drawGridlines(canvas, dataArea, RectangleEdge.LEFT, rangeGridlinePaint);
        domainAxis.draw(canvas, dataArea, RectangleEdge.BOTTOM);
        rangeAxis.draw(canvas, dataArea, RectangleEdge.LEFT);
        if (isEmpty())
            drawNoDataMessage(canvas, dataArea);
        else
            renderer.draw(canvas, this, dataArea);
    }

    @Override
    public void getLegendItems(List<String> lstLabels, List<Integer> lstColors) {
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            lstLabels.add(String.valueOf(dataset.getSeriesKey(s)));
            lstColors.add(renderer.getSeriesPaintType(s).getColor());
        }
    }
}
