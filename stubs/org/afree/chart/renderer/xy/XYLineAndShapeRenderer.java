/*
 * Stand-in for AFreeChart (not served by any registry): draws each series as a line through its
 * points (as one path, smoothed when asked, or segment by segment) with a shape at each point
 * when shapes are visible. It draws the rows of a category plot the same way, one point per
 * category.
 */
package org.afree.chart.renderer.xy;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import org.afree.chart.axis.CategoryAxis;
import org.afree.chart.plot.CategoryPlot;
import org.afree.chart.plot.PlotOrientation;
import org.afree.chart.plot.XYPlot;
import org.afree.chart.renderer.AbstractRenderer;
import org.afree.chart.renderer.category.CategoryItemRenderer;
import org.afree.data.category.CategoryDataset;
import org.afree.data.xy.XYDataset;
import org.afree.graphics.geom.RectShape;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's XYLineAndShapeRenderer, which draws only XY plots, this class also draws
 * category plots, a job AFreeChart gives to LineAndShapeRenderer. Its constructor also takes a
 * smoothing flag, where the library has a two-flag constructor and leaves curves to a separate
 * spline renderer.
 */
public class XYLineAndShapeRenderer extends AbstractRenderer implements XYItemRenderer, CategoryItemRenderer {
    private static final float SHAPE_RADIUS = 4f;

    private final boolean bLinesVisible;
    private final boolean bSmooth;
    private boolean bShapesVisible;
    private boolean bShapesFilled;
    private boolean bDrawSeriesLineAsPath;

    public XYLineAndShapeRenderer(boolean bLinesVisible, boolean bShapesVisible, boolean bSmooth) {
        this.bLinesVisible = bLinesVisible;
        this.bShapesVisible = bShapesVisible;
        this.bSmooth = bSmooth;
    }

    public void setBaseShapesVisible(boolean bVisible) {
        bShapesVisible = bVisible;
    }

    public void setBaseShapesFilled(boolean bFilled) {
        bShapesFilled = bFilled;
    }

    /** One path per series (which a smooth line needs) rather than a segment per pair of points. */
    public void setDrawSeriesLineAsPath(boolean bAsPath) {
        bDrawSeriesLineAsPath = bAsPath;
    }

    /**
     * The plot is ignored here, where the library's category renderers keep it.
     */
    @Override
    public void setPlot(CategoryPlot plot) {
    }

    @Override
    public void draw(Canvas canvas, XYPlot plot, RectShape dataArea) {
        XYDataset dataset = plot.getDataset();
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            List<float[]> lstPoints = new ArrayList<float[]>();
            for (int i = 0; i < dataset.getItemCount(s); i++)
                lstPoints.add(new float[] {
                        plot.getDomainAxis().valueToJava2D(dataset.getXValue(s, i), dataArea.getMinX(), dataArea.getMaxX()),
                        plot.getRangeAxis().valueToJava2D(dataset.getYValue(s, i), dataArea.getMaxY(), dataArea.getMinY()) });
            drawSeries(canvas, s, lstPoints);
        }
    }

    @Override
    public void draw(Canvas canvas, CategoryPlot plot, RectShape dataArea) {
        CategoryDataset dataset = plot.getDataset();
        boolean bVertical = plot.getOrientation() == PlotOrientation.VERTICAL;
        float nStart = bVertical ? dataArea.getMinX() : dataArea.getMinY();
        float nEnd = bVertical ? dataArea.getMaxX() : dataArea.getMaxY();
        int nColumns = dataset.getColumnCount();
        for (int r = 0; r < dataset.getRowCount(); r++) {
            List<float[]> lstPoints = new ArrayList<float[]>();
            for (int c = 0; c < nColumns; c++) {
                Number value = dataset.getValue(r, c);
                if (value == null)
                    continue;
                float nCategory = CategoryAxis.slotStart(c, nColumns, nStart, nEnd) + CategoryAxis.slotWidth(nColumns, nStart, nEnd) / 2;
                float nValue = plot.valueToJava2D(value.doubleValue(), dataArea);
                lstPoints.add(bVertical ? new float[] { nCategory, nValue } : new float[] { nValue, nCategory });
            }
            drawSeries(canvas, r, lstPoints);
        }
    }

    private void drawSeries(Canvas canvas, int nSeries, List<float[]> lstPoints) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getSeriesPaintType(nSeries).getColor());
        paint.setStrokeWidth(getSeriesStroke(nSeries));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        if (bLinesVisible && lstPoints.size() > 1) {
            if (bDrawSeriesLineAsPath || bSmooth) {
                Path path = new Path();
                path.moveTo(lstPoints.get(0)[0], lstPoints.get(0)[1]);
                for (int i = 1; i < lstPoints.size(); i++) {
                    float[] a = lstPoints.get(i - 1), b = lstPoints.get(i);
                    if (bSmooth) {
                        // level tangents at the points: the curve passes through them and never
                        // goes beyond their values
                        float nMiddle = (a[0] + b[0]) / 2;
                        path.cubicTo(nMiddle, a[1], nMiddle, b[1], b[0], b[1]);
                    } else {
                        path.lineTo(b[0], b[1]);
                    }
                }
                canvas.drawPath(path, paint);
            } else {
                for (int i = 1; i < lstPoints.size(); i++)
                    canvas.drawLine(lstPoints.get(i - 1)[0], lstPoints.get(i - 1)[1], lstPoints.get(i)[0], lstPoints.get(i)[1], paint);
            }
        }
        if (bShapesVisible) {
            paint.setStyle(bShapesFilled ? Paint.Style.FILL : Paint.Style.STROKE);
            // Every point gets a circle of radius 4. The library instead draws a series shape from
            // its drawing supplier, which differs from series to series.
            paint.setStrokeWidth(1.5f);
            for (float[] point : lstPoints)
                canvas.drawCircle(point[0], point[1], SHAPE_RADIUS, paint);
        }
    }
}
