/*
 * Stand-in for AChartEngine (not served by any registry): an XY chart whose points are bars from
 * zero (or the bottom of the range) to their y. DEFAULT puts the series side by side around each
 * x, STACKED draws them all at the same place, later series over earlier ones.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class BarChart extends XYChart {
    public enum Type {
        DEFAULT,
        STACKED
    }

    private final Type type;

    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        super(dataset, renderer);
        this.type = type;
    }

    @Override
    protected double xPadding() {
        return 0.5d;
    }

    @Override
    protected void drawSeries(Canvas canvas, RectF plot, int nSeries) {
        XYSeries series = dataset.getSeriesAt(nSeries);
        int nSeriesCount = type == Type.STACKED ? 1 : dataset.getSeriesCount();
        int nSlot = type == Type.STACKED ? 0 : nSeries;
        // one unit of x holds the bars of every series, each bar and its spacing
        float nUnit = toX(anRange[0] + 1, plot) - toX(anRange[0], plot);
        float nBarWidth = (float) (nUnit * 0.8f / nSeriesCount / (1 + renderer.getBarSpacing()));
        float nBase = toY(Math.max(anRange[2], Math.min(0d, anRange[3])), plot);
        Paint paint = paint(renderer);
        paint.setColor(renderer.getSeriesRendererAt(nSeries).getColor());
        for (int i = 0; i < series.getItemCount(); i++) {
            float nCenter = toX(series.getX(i), plot) + (nSlot - (nSeriesCount - 1) / 2f) * nUnit * 0.8f / nSeriesCount;
            float nTop = toY(series.getY(i), plot);
            canvas.drawRect(nCenter - nBarWidth / 2, Math.min(nTop, nBase), nCenter + nBarWidth / 2, Math.max(nTop, nBase), paint);
        }
    }
}
