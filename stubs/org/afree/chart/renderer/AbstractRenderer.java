/*
 * Stand-in for AFreeChart (not served by any registry): what the renderers keep per series, its
 * colour, line width and item labels.
 */
package org.afree.chart.renderer;

import org.afree.chart.labels.StandardCategoryItemLabelGenerator;
import org.afree.chart.plot.Plot;
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.Font;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractRenderer {
    private final Map<Integer, SolidColor> mapPaints = new HashMap<Integer, SolidColor>();
    private final Map<Integer, Float> mapStrokes = new HashMap<Integer, Float>();
    private final Map<Integer, Font> mapItemLabelFonts = new HashMap<Integer, Font>();
    private final Map<Integer, StandardCategoryItemLabelGenerator> mapItemLabelGenerators =
            new HashMap<Integer, StandardCategoryItemLabelGenerator>();
    private final Map<Integer, Boolean> mapItemLabelsVisible = new HashMap<Integer, Boolean>();

    public void setSeriesPaintType(int nSeries, SolidColor paint) {
        mapPaints.put(nSeries, paint);
    }

    /** The series' colour, or one of the default colours in turn. */
    public SolidColor getSeriesPaintType(int nSeries) {
        SolidColor paint = mapPaints.get(nSeries);
        // Never null here; AFreeChart's per-series getter gives null for an unset series and the
        // colour is looked up elsewhere.
        return paint != null ? paint : new SolidColor(Plot.DEFAULT_COLORS[nSeries % Plot.DEFAULT_COLORS.length]);
    }

    /** Width in pixels of the series' line. */
    public void setSeriesStroke(int nSeries, float nWidth) {
        mapStrokes.put(nSeries, nWidth);
    }

    public float getSeriesStroke(int nSeries) {
        Float nWidth = mapStrokes.get(nSeries);
        // An unset series gets width 2 here, while AFreeChart gives null for it and falls back to
        // a one-pixel stroke.
        return nWidth != null ? nWidth : 2f;
    }

    public Font getSeriesItemLabelFont(int nSeries) {
        return mapItemLabelFonts.get(nSeries);
    }

    public void setSeriesItemLabelFont(int nSeries, Font font) {
        mapItemLabelFonts.put(nSeries, font);
    }

    public void setSeriesItemLabelGenerator(int nSeries, StandardCategoryItemLabelGenerator generator) {
        mapItemLabelGenerators.put(nSeries, generator);
    }

    public StandardCategoryItemLabelGenerator getSeriesItemLabelGenerator(int nSeries) {
        return mapItemLabelGenerators.get(nSeries);
    }

    public void setSeriesItemLabelsVisible(int nSeries, boolean bVisible) {
        mapItemLabelsVisible.put(nSeries, bVisible);
    }

    public boolean isSeriesItemLabelsVisible(int nSeries) {
        return Boolean.TRUE.equals(mapItemLabelsVisible.get(nSeries));
    }
}
