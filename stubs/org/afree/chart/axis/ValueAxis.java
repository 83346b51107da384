/*
 * Stand-in for AFreeChart (not served by any registry): an axis of values. Unless a range was set,
 * the range fits the data (taking in zero where the axis asks for it) with a margin at each end;
 * ticks come from the standard tick units when set, else at a 1-2-5 step.
 */
package org.afree.chart.axis;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.RectShape;
import org.afree.ui.RectangleEdge;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class ValueAxis extends Axis {
    private double nLower = 0d;
    private double nUpper = 1d;
    private boolean bAutoRange = true;
    private boolean bLowerFixed = false;
    private double nUpperMargin = 0.05d;
    private double nLowerMargin = 0.05d;
    private boolean bIncludesZero;
    private TickUnits standardTickUnits;

    protected ValueAxis(String sLabel, boolean bIncludesZero) {
        super(sLabel);
        this.bIncludesZero = bIncludesZero;
    }

    public void setAutoRangeIncludesZero(boolean bIncludesZero) {
        this.bIncludesZero = bIncludesZero;
    }

    /** Fixes the range: it no longer follows the data. */
    public void setRange(double nLower, double nUpper) {
        this.nLower = nLower;
        this.nUpper = nUpper;
        bAutoRange = false;
    }

    /**
     * Unlike AFreeChart, where setting the lower bound fixes the whole range and ends
     * auto-ranging, here only the lower end is pinned and the upper end still follows the data in
     * autoAdjustRange.
     */
    public void setLowerBound(double nLower) {
        this.nLower = nLower;
        bLowerFixed = true;
        if (nUpper <= nLower)
            nUpper = nLower + 1d;
    }

    public void setUpperMargin(double nMargin) {
        nUpperMargin = nMargin;
    }

    public void setStandardTickUnits(TickUnits units) {
        standardTickUnits = units;
    }

    public double getLowerBound() {
        return nLower;
    }

    public double getUpperBound() {
        return nUpper;
    }

    /** Fits the range to data from nMin to nMax (NaN when there is none, which keeps the range). */
    public void autoAdjustRange(double nMin, double nMax) {
        if (!bAutoRange || Double.isNaN(nMin) || Double.isNaN(nMax))
            return;
        if (bIncludesZero) {
            nMin = Math.min(nMin, 0d);
            nMax = Math.max(nMax, 0d);
        }
        if (bLowerFixed)
            nMin = nLower;
        boolean bFixedBase = bLowerFixed || (bIncludesZero && nMin == 0d);
        if (nMax - nMin <= 0d) {
            double nDelta = nMax == 0d ? 1d : Math.abs(nMax) * 0.1d;
            if (!bFixedBase)
                nMin -= nDelta;
            nMax += nDelta;
        }
        double nRange = nMax - nMin;
        nUpper = nMax + nRange * nUpperMargin;
        nLower = bFixedBase ? nMin : nMin - nRange * nLowerMargin;
    }

    /** Position of a value between nStart (the lower bound) and nEnd (the upper bound). */
    public float valueToJava2D(double nValue, float nStart, float nEnd) {
        // Always linear and never inverted, taking the two pixel ends directly; AFreeChart's
        // number axis maps a value into an area along an edge and honours an inverted axis.
        return (float) (nStart + (nValue - nLower) / (nUpper - nLower) * (nEnd - nStart));
    }

    private static float length(RectShape area, RectangleEdge edge) {
        return edge == RectangleEdge.BOTTOM ? area.getWidth() : area.getHeight();
    }

    private TickUnit tickUnit(float nLength, RectangleEdge edge) {
        int nMaxTicks = Math.max(2, (int) (nLength / (edge == RectangleEdge.BOTTOM ? 50f : 30f)));
        TickUnit unit = tickUnit(nMaxTicks);
        // along a horizontal axis, fewer ticks until their labels fit side by side
        while (edge == RectangleEdge.BOTTOM && nMaxTicks > 2 && labelsWidth(unit) > nLength * 0.8f)
            unit = tickUnit(--nMaxTicks);
        return unit;
    }

    private TickUnit tickUnit(int nMaxTicks) {
        double nRange = nUpper - nLower;
        // With no standard tick units set this stub falls back to a 1-2-5 step, whereas
        // AFreeChart's number axis starts with a standard set already in place.
        TickUnit unit = standardTickUnits == null ? null : standardTickUnits.select(nRange, nMaxTicks);
        return unit != null ? unit : defaultTickUnit(nRange, nMaxTicks);
    }

    private float labelsWidth(TickUnit unit) {
        Paint paint = tickPaint();
        float nWidth = 0f;
        for (double t = unit.firstTick(nLower); t <= nUpper + 1e-9 && nWidth < 1e5f; t = unit.nextTick(t))
            nWidth += paint.measureText(tickLabel(t, unit)) + 2 * GAP;
        return nWidth;
    }

    protected TickUnit defaultTickUnit(double nRange, int nMaxTicks) {
        double nRaw = nRange / nMaxTicks;
        double nMagnitude = Math.pow(10, Math.floor(Math.log10(nRaw)));
        double nSize = 10 * nMagnitude;
        for (double nStep : new double[] { 1, 2, 5 }) {
            if (nStep * nMagnitude >= nRaw) {
                nSize = nStep * nMagnitude;
                break;
            }
        }
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits((int) Math.max(0, -Math.floor(Math.log10(nSize))));
        return new TickUnit(nSize, format);
    }

    protected String tickLabel(double nValue, TickUnit unit) {
        return unit.valueToString(nValue);
    }

    /** The tick values inside the range for an axis of this length. */
    public List<Double> ticks(float nLength, RectangleEdge edge) {
        List<Double> lstTicks = new ArrayList<Double>();
        TickUnit unit = tickUnit(nLength, edge);
        for (double t = unit.firstTick(nLower); t <= nUpper + 1e-9 && lstTicks.size() < 100; t = unit.nextTick(t))
            lstTicks.add(t);
        return lstTicks;
    }

    private String[] tickLabels(float nLength, RectangleEdge edge) {
        TickUnit unit = tickUnit(nLength, edge);
        List<Double> lstTicks = ticks(nLength, edge);
        String[] asLabels = new String[lstTicks.size()];
        for (int i = 0; i < asLabels.length; i++)
            asLabels[i] = tickLabel(lstTicks.get(i), unit);
        return asLabels;
    }

    /** Room the axis takes beside a data area of about this length. */
    public float reserve(RectangleEdge edge, float nLength) {
        return tickSpace(edge, tickLabels(nLength, edge)) + labelSpace();
    }

    /** Lines across the data area at the ticks. */
    public void drawGridlines(Canvas canvas, RectShape dataArea, RectangleEdge edge, SolidColor color) {
        Paint paint = new Paint();
        paint.setColor(color.getColor());
        for (double t : ticks(length(dataArea, edge), edge)) {
            if (edge == RectangleEdge.BOTTOM) {
                float x = valueToJava2D(t, dataArea.getMinX(), dataArea.getMaxX());
                canvas.drawLine(x, dataArea.getMinY(), x, dataArea.getMaxY(), paint);
            } else {
                float y = valueToJava2D(t, dataArea.getMaxY(), dataArea.getMinY());
                canvas.drawLine(dataArea.getMinX(), y, dataArea.getMaxX(), y, paint);
            }
        }
    }

    public void draw(Canvas canvas, RectShape dataArea, RectangleEdge edge) {
        float nLength = length(dataArea, edge);
        String[] asLabels = tickLabels(nLength, edge);
        float nTickSpace = tickSpace(edge, asLabels);
        if (isTickLabelsVisible()) {
            Paint paint = tickPaint();
            Paint mark = new Paint();
            mark.setColor(Color.GRAY);
            List<Double> lstTicks = ticks(nLength, edge);
            for (int i = 0; i < lstTicks.size(); i++) {
                if (edge == RectangleEdge.BOTTOM) {
                    float x = valueToJava2D(lstTicks.get(i), dataArea.getMinX(), dataArea.getMaxX());
                    canvas.drawLine(x, dataArea.getMaxY(), x, dataArea.getMaxY() + GAP / 2, mark);
                    // kept inside the canvas at its ends
                    float nHalf = paint.measureText(asLabels[i]) / 2;
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(asLabels[i], Math.max(nHalf, Math.min(x, canvas.getWidth() - nHalf)),
                            dataArea.getMaxY() + GAP + getTickLabelFont().getSize(), paint);
                } else {
                    float y = valueToJava2D(lstTicks.get(i), dataArea.getMaxY(), dataArea.getMinY());
                    canvas.drawLine(dataArea.getMinX() - GAP / 2, y, dataArea.getMinX(), y, mark);
                    paint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(asLabels[i], dataArea.getMinX() - GAP, y + getTickLabelFont().getSize() / 3f, paint);
                }
            }
        }
        drawLineAndLabel(canvas, dataArea, edge, nTickSpace);
    }
}
