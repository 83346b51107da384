/*
 * Stand-in for AChartEngine (not served by any registry): how an XY chart is drawn: the axes'
 * ranges (fitted to the data where not set), titles and number of labels, the grid and margins
 * colours, the bars' spacing and the orientation (VERTICAL turns the chart a quarter turn).
 */
package org.achartengine.renderer;

import android.graphics.Color;

public class XYMultipleSeriesRenderer extends DefaultRenderer {
    public enum Orientation {
        HORIZONTAL,
        VERTICAL
    }

    private float nAxisTitleTextSize = 12f;
    private double nBarSpacing;
    private boolean bFitLegend;
    private int nGridColor = Color.TRANSPARENT;
    private int nMarginsColor = Color.TRANSPARENT;
    private Orientation orientation = Orientation.HORIZONTAL;
    private double nXMin = Double.NaN, nXMax = Double.NaN, nYMin = Double.NaN, nYMax = Double.NaN;
    private int nXLabels = 5, nYLabels = 5;
    private String sXTitle = "", sYTitle = "";
    private boolean bPanX, bPanY;

    public void setAxisTitleTextSize(float nSize) {
        nAxisTitleTextSize = nSize;
    }

    public float getAxisTitleTextSize() {
        return nAxisTitleTextSize;
    }

    /** Space between the bars of one x, as a part of a bar's width. */
    public void setBarSpacing(double nSpacing) {
        nBarSpacing = nSpacing;
    }

    public double getBarSpacing() {
        return nBarSpacing;
    }

    /** The legend's entries go into as many lines as the width needs (always so here). */
    public void setFitLegend(boolean bFit) {
        bFitLegend = bFit;
    }

    public void setGridColor(int nColor) {
        nGridColor = nColor;
    }

    public int getGridColor() {
        return nGridColor;
    }

    public void setMarginsColor(int nColor) {
        nMarginsColor = nColor;
    }

    public int getMarginsColor() {
        return nMarginsColor;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public void setXAxisMin(double nMin) {
        nXMin = nMin;
    }

    public double getXAxisMin() {
        return nXMin;
    }

    public void setXAxisMax(double nMax) {
        nXMax = nMax;
    }

    public double getXAxisMax() {
        return nXMax;
    }

    public void setYAxisMin(double nMin) {
        nYMin = nMin;
    }

    public double getYAxisMin() {
        return nYMin;
    }

    public void setYAxisMax(double nMax) {
        nYMax = nMax;
    }

    public double getYAxisMax() {
        return nYMax;
    }

    /** About how many numbers to write along the axis (0: none). */
    public void setXLabels(int nCount) {
        nXLabels = nCount;
    }

    public int getXLabels() {
        return nXLabels;
    }

    public void setYLabels(int nCount) {
        nYLabels = nCount;
    }

    public int getYLabels() {
        return nYLabels;
    }

    public void setXTitle(String sTitle) {
        sXTitle = sTitle;
    }

    public String getXTitle() {
        return sXTitle;
    }

    public void setYTitle(String sTitle) {
        sYTitle = sTitle;
    }

    public String getYTitle() {
        return sYTitle;
    }

    public void setPanEnabled(boolean bX, boolean bY) {
        bPanX = bX;
        bPanY = bY;
    }
}
