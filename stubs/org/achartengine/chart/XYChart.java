/*
 * Stand-in for AChartEngine (not served by any registry): a line chart of XY series: the axes'
 * ranges as the renderer sets them or fitted to the data, numbers along the axes with grid lines,
 * the axes' titles, each series as a line with its point markers (and the area under it filled
 * where asked), title and legend.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike AChartEngine, where XYChart is abstract and getLineChartView builds a LineChart, this
 * stub's XYChart is concrete and draws the lines itself in its own drawSeries.
 */
public class XYChart extends AbstractChart {
    protected final XYMultipleSeriesDataset dataset;
    protected final XYMultipleSeriesRenderer renderer;
    /** The range drawn: min x, max x, min y, max y. */
    protected final double[] anRange = new double[4];

    public XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    /** How far the data's x range is widened on each side (bars need room around their x). */
    protected double xPadding() {
        return 0d;
    }

    private void computeRange() {
        double nMinX = Double.NaN, nMaxX = Double.NaN, nMinY = Double.NaN, nMaxY = Double.NaN;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                nMinX = Double.isNaN(nMinX) ? series.getX(i) : Math.min(nMinX, series.getX(i));
                nMaxX = Double.isNaN(nMaxX) ? series.getX(i) : Math.max(nMaxX, series.getX(i));
                nMinY = Double.isNaN(nMinY) ? series.getY(i) : Math.min(nMinY, series.getY(i));
                nMaxY = Double.isNaN(nMaxY) ? series.getY(i) : Math.max(nMaxY, series.getY(i));
            }
        }
        anRange[0] = pick(renderer.getXAxisMin(), nMinX - xPadding(), 0d);
        anRange[1] = pick(renderer.getXAxisMax(), nMaxX + xPadding(), 1d);
        anRange[2] = pick(renderer.getYAxisMin(), nMinY, 0d);
        anRange[3] = pick(renderer.getYAxisMax(), nMaxY, 1d);
        for (int i = 0; i < 4; i += 2) {
            if (anRange[i + 1] <= anRange[i]) {
                anRange[i] -= 1d;
                anRange[i + 1] += 1d;
            }
        }
    }

    private static double pick(double nSet, double nData, double nNone) {
        return !Double.isNaN(nSet) ? nSet : !Double.isNaN(nData) ? nData : nNone;
    }

    protected float toX(double x, RectF plot) {
        return (float) (plot.left + (x - anRange[0]) / (anRange[1] - anRange[0]) * plot.width());
    }

    protected float toY(double y, RectF plot) {
        return (float) (plot.bottom - (y - anRange[2]) / (anRange[3] - anRange[2]) * plot.height());
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int nWidth, int nHeight, Paint unused) {
        canvas.save();
        RectF area = new RectF(x, y, x + nWidth, y + nHeight);
        if (renderer.getOrientation() == XYMultipleSeriesRenderer.Orientation.VERTICAL) {
            // a quarter turn about the centre, the chart laid out in the turned rectangle
            canvas.rotate(90, area.centerX(), area.centerY());
            area = new RectF(area.centerX() - nHeight / 2f, area.centerY() - nWidth / 2f,
                    area.centerX() + nHeight / 2f, area.centerY() + nWidth / 2f);
        }
        drawBackground(renderer, canvas, area, renderer.getMarginsColor());
        computeRange();

        List<String> lstTitles = new ArrayList<String>();
        List<Integer> lstColors = new ArrayList<Integer>();
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            lstTitles.add(dataset.getSeriesAt(s).getTitle());
            lstColors.add(renderer.getSeriesRendererAt(s).getColor());
        }
        float nLegend = drawLegend(renderer, canvas, new RectF(area.left + GAP, area.top, area.right - GAP, area.bottom - GAP),
                lstTitles, lstColors);
        drawTitle(renderer, canvas, area);
        int[] anMargins = renderer.getMargins();
        RectF plot = new RectF(area.left + anMargins[1], area.top + anMargins[0], area.right - anMargins[3],
                area.bottom - anMargins[2] - nLegend);
        if (renderer.isApplyBackgroundColor())
            drawBackground(renderer, canvas, plot, renderer.getBackgroundColor());

        drawAxes(canvas, plot);
        canvas.save();
        canvas.clipRect(plot.left - 6, plot.top - 6, plot.right + 6, plot.bottom + 1);
        for (int s = 0; s < dataset.getSeriesCount(); s++)
            drawSeries(canvas, plot, s);
        canvas.restore();
        canvas.restore();
    }

    private List<Double> ticks(double nMin, double nMax, int nCount) {
        List<Double> lstTicks = new ArrayList<Double>();
        if (nCount <= 0)
            return lstTicks;
        double nRaw = (nMax - nMin) / nCount;
        double nMagnitude = Math.pow(10, Math.floor(Math.log10(nRaw)));
        double nStep = nRaw / nMagnitude > 5 ? 10 * nMagnitude : nRaw / nMagnitude > 2 ? 5 * nMagnitude
                : nRaw / nMagnitude > 1 ? 2 * nMagnitude : nMagnitude;
        for (double t = Math.ceil(nMin / nStep) * nStep; t <= nMax + nStep * 1e-6; t += nStep)
            lstTicks.add(Math.abs(t) < nStep * 1e-6 ? 0d : t);
        return lstTicks;
    }

    private void drawAxes(Canvas canvas, RectF plot) {
        Paint paint = paint(renderer);
        paint.setColor(Color.GRAY);
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
        float nSize = renderer.getLabelsTextSize();
        paint.setTextSize(nSize);
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(2);
        Paint grid = new Paint();
        grid.setColor(renderer.getGridColor());
        if (renderer.isShowLabels()) {
            paint.setTextAlign(Paint.Align.CENTER);
            for (double t : ticks(anRange[0], anRange[1], renderer.getXLabels())) {
                canvas.drawLine(toX(t, plot), plot.top, toX(t, plot), plot.bottom, grid);
                canvas.drawText(format.format(t), toX(t, plot), plot.bottom + nSize + GAP, paint);
            }
            paint.setTextAlign(Paint.Align.RIGHT);
            for (double t : ticks(anRange[2], anRange[3], renderer.getYLabels())) {
                canvas.drawLine(plot.left, toY(t, plot), plot.right, toY(t, plot), grid);
                canvas.drawText(format.format(t), plot.left - GAP, toY(t, plot) + nSize / 3, paint);
            }
        }
        paint.setTextSize(renderer.getAxisTitleTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        if (!TextUtils.isEmpty(renderer.getXTitle()))
            canvas.drawText(renderer.getXTitle(), plot.centerX(), plot.bottom + nSize + 2 * GAP + renderer.getAxisTitleTextSize(), paint);
        if (!TextUtils.isEmpty(renderer.getYTitle())) {
            float x = plot.left - 2 * GAP - paint.measureText("0000");
            canvas.save();
            canvas.rotate(-90, x, plot.centerY());
            canvas.drawText(renderer.getYTitle(), x, plot.centerY(), paint);
            canvas.restore();
        }
    }

    /** A line through the series' points, the area under it and its markers. */
    protected void drawSeries(Canvas canvas, RectF plot, int nSeries) {
        XYSeries series = dataset.getSeriesAt(nSeries);
        if (series.getItemCount() == 0)
            return;
        XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(nSeries) instanceof XYSeriesRenderer
                ? (XYSeriesRenderer) renderer.getSeriesRendererAt(nSeries) : new XYSeriesRenderer();
        Path line = new Path();
        for (int i = 0; i < series.getItemCount(); i++) {
            if (i == 0)
                line.moveTo(toX(series.getX(i), plot), toY(series.getY(i), plot));
            else
                line.lineTo(toX(series.getX(i), plot), toY(series.getY(i), plot));
        }
        Paint paint = paint(renderer);
        if (seriesRenderer.isFillBelowLine()) {
            Path fill = new Path(line);
            fill.lineTo(toX(series.getX(series.getItemCount() - 1), plot), plot.bottom);
            fill.lineTo(toX(series.getX(0), plot), plot.bottom);
            fill.close();
            paint.setColor(seriesRenderer.getFillBelowLineColor());
            canvas.drawPath(fill, paint);
        }
        paint.setColor(renderer.getSeriesRendererAt(nSeries).getColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        canvas.drawPath(line, paint);
        if (seriesRenderer.getPointStyle() == PointStyle.CIRCLE) {
            paint.setStyle(seriesRenderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
            for (int i = 0; i < series.getItemCount(); i++)
                canvas.drawCircle(toX(series.getX(i), plot), toY(series.getY(i), plot), 4f, paint);
        }
    }
}
