/*
 * Stand-in for AChartEngine (not served by any registry): how the line of one series is drawn,
 * its point markers and the fill under it.
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private PointStyle pointStyle;
    private boolean bFillPoints;
    private boolean bFillBelowLine;
    private int nFillBelowLineColor;

    public void setPointStyle(PointStyle style) {
        pointStyle = style;
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }

    public void setFillPoints(boolean bFill) {
        bFillPoints = bFill;
    }

    public boolean isFillPoints() {
        return bFillPoints;
    }

    public void setFillBelowLine(boolean bFill) {
        bFillBelowLine = bFill;
    }

    public boolean isFillBelowLine() {
        return bFillBelowLine;
    }

    public void setFillBelowLineColor(int nColor) {
        nFillBelowLineColor = nColor;
    }

    public int getFillBelowLineColor() {
        return nFillBelowLineColor;
    }
}
