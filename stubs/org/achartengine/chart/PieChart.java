/*
 * Stand-in for AChartEngine (not served by any registry): a pie of a category series, each slice's
 * angle in the ratio of its value to the total, from the start angle clockwise, labelled with its
 * category, with title and legend.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

import java.util.ArrayList;
import java.util.List;

public class PieChart extends AbstractChart {
    private final CategorySeries series;
    private final DefaultRenderer renderer;

    public PieChart(CategorySeries series, DefaultRenderer renderer) {
        this.series = series;
        this.renderer = renderer;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int nWidth, int nHeight, Paint unused) {
        RectF area = new RectF(x, y, x + nWidth, y + nHeight);
        if (renderer.isApplyBackgroundColor())
            drawBackground(renderer, canvas, area, renderer.getBackgroundColor());
        List<String> lstTitles = new ArrayList<String>();
        List<Integer> lstColors = new ArrayList<Integer>();
        double nTotal = 0d;
        for (int i = 0; i < series.getItemCount(); i++) {
            lstTitles.add(series.getCategory(i));
            lstColors.add(renderer.getSeriesRendererAt(i).getColor());
            nTotal += Math.max(0d, series.getValue(i));
        }
        float nLegend = drawLegend(renderer, canvas, new RectF(area.left + GAP, area.top, area.right - GAP, area.bottom - GAP),
                lstTitles, lstColors);
        float nTitle = drawTitle(renderer, canvas, area);
        int[] anMargins = renderer.getMargins();
        RectF plot = new RectF(area.left + anMargins[1], area.top + anMargins[0] + nTitle, area.right - anMargins[3],
                area.bottom - anMargins[2] - nLegend);
        if (nTotal <= 0d || plot.width() <= 0 || plot.height() <= 0)
            return;

        float nLabelSize = renderer.isShowLabels() ? renderer.getLabelsTextSize() : 0f;
        // This stub ignores the Paint passed to draw and builds its own paints from the renderer's
        // antialiasing setting, whereas AChartEngine's PieChart sets up and draws with the Paint
        // it is given.
        Paint paint = paint(renderer);
        Paint text = paint(renderer);
        text.setTextSize(nLabelSize);
        text.setColor(Color.DKGRAY);
        float nLabelWidth = 0f;
        for (int i = 0; renderer.isShowLabels() && i < series.getItemCount(); i++)
            nLabelWidth = Math.max(nLabelWidth, text.measureText(series.getCategory(i)));
        float nRadius = Math.max(1f, Math.min(plot.width() / 2 - nLabelWidth - GAP, plot.height() / 2 - nLabelSize - GAP));
        RectF oval = new RectF(plot.centerX() - nRadius, plot.centerY() - nRadius, plot.centerX() + nRadius, plot.centerY() + nRadius);
        float nAngle = renderer.getStartAngle();
        for (int i = 0; i < series.getItemCount(); i++) {
            float nSweep = (float) (360d * Math.max(0d, series.getValue(i)) / nTotal);
            if (nSweep <= 0f)
                continue;
            paint.setColor(renderer.getSeriesRendererAt(i).getColor());
            canvas.drawArc(oval, nAngle, nSweep, true, paint);
            if (renderer.isShowLabels()) {
                double nMiddle = Math.toRadians(nAngle + nSweep / 2);
                float nX = (float) (plot.centerX() + (nRadius + GAP) * Math.cos(nMiddle));
                float nY = (float) (plot.centerY() + (nRadius + GAP) * Math.sin(nMiddle));
                text.setTextAlign(Math.cos(nMiddle) >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
                canvas.drawText(series.getCategory(i), nX, nY + (Math.sin(nMiddle) > 0 ? nLabelSize : 0), text);
            }
            nAngle += nSweep;
        }
    }
}
