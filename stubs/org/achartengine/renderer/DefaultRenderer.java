/*
 * Stand-in for AChartEngine (not served by any registry): how a chart is drawn: title, labels,
 * legend, margins, background and a renderer per series. The click, pan and zoom settings are
 * kept; this stand-in draws no zoom buttons and takes no gestures.
 */
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {
    private String sChartTitle = "";
    private float nChartTitleTextSize = 15f;
    private float nLabelsTextSize = 10f;
    private float nLegendTextSize = 12f;
    private int[] anMargins = { 20, 30, 10, 20 };
    private boolean bAntialiasing = true;
    private boolean bApplyBackgroundColor;
    private int nBackgroundColor;
    private boolean bShowLabels = true;
    private boolean bShowLegend = true;
    private float nStartAngle;
    private boolean bClickEnabled;
    private boolean bPanEnabled;
    private boolean bZoomButtonsVisible;
    private boolean bZoomEnabled;
    private final List<SimpleSeriesRenderer> lstRenderers = new ArrayList<SimpleSeriesRenderer>();

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        lstRenderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return lstRenderers.size();
    }

    /** The renderer of series nIndex; with fewer renderers than series they are used in turn. */
    public SimpleSeriesRenderer getSeriesRendererAt(int nIndex) {
        return lstRenderers.isEmpty() ? new SimpleSeriesRenderer() : lstRenderers.get(nIndex % lstRenderers.size());
    }

    public void setChartTitle(String sTitle) {
        sChartTitle = sTitle;
    }

    public String getChartTitle() {
        return sChartTitle;
    }

    public void setChartTitleTextSize(float nSize) {
        nChartTitleTextSize = nSize;
    }

    public float getChartTitleTextSize() {
        return nChartTitleTextSize;
    }

    public void setLabelsTextSize(float nSize) {
        nLabelsTextSize = nSize;
    }

    public float getLabelsTextSize() {
        return nLabelsTextSize;
    }

    public void setLegendTextSize(float nSize) {
        nLegendTextSize = nSize;
    }

    public float getLegendTextSize() {
        return nLegendTextSize;
    }

    /** Margins in pixels: top, left, bottom, right. */
    public void setMargins(int[] anMargins) {
        this.anMargins = anMargins;
    }

    public int[] getMargins() {
        return anMargins;
    }

    public void setAntialiasing(boolean bAntialiasing) {
        this.bAntialiasing = bAntialiasing;
    }

    public boolean isAntialiasing() {
        return bAntialiasing;
    }

    public void setApplyBackgroundColor(boolean bApply) {
        bApplyBackgroundColor = bApply;
    }

    public boolean isApplyBackgroundColor() {
        return bApplyBackgroundColor;
    }

    public void setBackgroundColor(int nColor) {
        nBackgroundColor = nColor;
    }

    public int getBackgroundColor() {
        return nBackgroundColor;
    }

    public void setShowLabels(boolean bShow) {
        bShowLabels = bShow;
    }

    public boolean isShowLabels() {
        return bShowLabels;
    }

    public void setShowLegend(boolean bShow) {
        bShowLegend = bShow;
    }

    public boolean isShowLegend() {
        return bShowLegend;
    }

    /** Angle in degrees, clockwise from three o'clock, where the first pie slice starts. */
    public void setStartAngle(float nAngle) {
        nStartAngle = nAngle;
    }

    public float getStartAngle() {
        return nStartAngle;
    }

    public void setClickEnabled(boolean bEnabled) {
        bClickEnabled = bEnabled;
    }

    public void setPanEnabled(boolean bEnabled) {
        bPanEnabled = bEnabled;
    }

    public void setZoomButtonsVisible(boolean bVisible) {
        bZoomButtonsVisible = bVisible;
    }

    public void setZoomEnabled(boolean bEnabled) {
        bZoomEnabled = bEnabled;
    }
}
