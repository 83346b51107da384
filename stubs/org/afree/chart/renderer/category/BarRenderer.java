/*
 * Stand-in for AFreeChart (not served by any registry): draws each cell of a category dataset as
 * a bar from zero (or the nearest end of the range) to its value, the bars of one category side
 * by side in its slot, through the bar painter; item labels at the bars' ends where visible.
 */
package org.afree.chart.renderer.category;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.afree.chart.axis.CategoryAxis;
import org.afree.chart.axis.ValueAxis;
import org.afree.chart.labels.StandardCategoryItemLabelGenerator;
import org.afree.chart.plot.CategoryPlot;
import org.afree.chart.plot.PlotOrientation;
import org.afree.chart.renderer.AbstractRenderer;
import org.afree.data.category.CategoryDataset;
import org.afree.graphics.geom.Font;
import org.afree.graphics.geom.RectShape;
import org.afree.ui.RectangleEdge;

public class BarRenderer extends AbstractRenderer implements CategoryItemRenderer {
    private CategoryPlot plot;
    private BarPainter barPainter = new GradientBarPainter();

    @Override
    public void setPlot(CategoryPlot plot) {
        this.plot = plot;
    }

    public CategoryPlot getPlot() {
        return plot;
    }

    public void setBarPainter(BarPainter painter) {
        barPainter = painter;
    }

    @Override
    public void draw(Canvas canvas, CategoryPlot plot, RectShape dataArea) {
        CategoryDataset dataset = plot.getDataset();
        boolean bVertical = plot.getOrientation() == PlotOrientation.VERTICAL;
        RectangleEdge base = bVertical ? RectangleEdge.BOTTOM : RectangleEdge.LEFT;
        float nStart = bVertical ? dataArea.getMinX() : dataArea.getMinY();
        float nEnd = bVertical ? dataArea.getMaxX() : dataArea.getMaxY();
        int nRows = dataset.getRowCount(), nColumns = dataset.getColumnCount();
        float nSlot = CategoryAxis.slotWidth(nColumns, nStart, nEnd);
        // Bars of one category touch with no gap between them here; AFreeChart leaves an item
        // margin between them.
        float nBarWidth = nSlot * 0.8f / Math.max(1, nRows);
        ValueAxis axis = plot.getRangeAxis();
        double nBaseValue = Math.max(axis.getLowerBound(), Math.min(0d, axis.getUpperBound()));
        float nBase = plot.valueToJava2D(nBaseValue, dataArea);

        for (int c = 0; c < nColumns; c++) {
            for (int r = 0; r < nRows; r++) {
                Number value = dataset.getValue(r, c);
                if (value == null)
                    continue;
                float nFrom = CategoryAxis.slotStart(c, nColumns, nStart, nEnd) + nSlot * 0.1f + r * nBarWidth;
                float nValue = plot.valueToJava2D(value.doubleValue(), dataArea);
                RectShape bar = bVertical
                        ? new RectShape(nFrom, Math.min(nBase, nValue), nBarWidth, Math.abs(nValue - nBase))
                        : new RectShape(Math.min(nBase, nValue), nFrom, Math.abs(nValue - nBase), nBarWidth);
                drawBar(canvas, r, c, bar, base);
                drawItemLabel(canvas, dataset, r, c, bar, bVertical);
            }
        }
    }

    protected void drawBar(Canvas canvas, int nRow, int nColumn, RectShape bar, RectangleEdge base) {
        barPainter.paintBar(canvas, this, nRow, nColumn, bar, base);
    }

    private void drawItemLabel(Canvas canvas, CategoryDataset dataset, int nRow, int nColumn, RectShape bar, boolean bVertical) {
        StandardCategoryItemLabelGenerator generator = getSeriesItemLabelGenerator(nRow);
        if (!isSeriesItemLabelsVisible(nRow) || generator == null)
            return;
        Font font = getSeriesItemLabelFont(nRow);
        Paint paint = (font != null ? font : new Font()).applyTo(new Paint(Paint.ANTI_ALIAS_FLAG));
        // Fixed dark grey here, unlike AFreeChart, whose item label paint can be set per series
        // and is black by default.
        paint.setColor(Color.DKGRAY);
        String sLabel = generator.generateLabel(dataset, nRow, nColumn);
        if (bVertical) {
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(sLabel, (bar.getMinX() + bar.getMaxX()) / 2, bar.getMinY() - 3, paint);
        } else {
            canvas.drawText(sLabel, bar.getMaxX() + 3, (bar.getMinY() + bar.getMaxY() + paint.getTextSize()) / 2, paint);
        }
    }
}
