/*
 * Stand-in for AFreeChart (not served by any registry): draws the items of a category plot.
 */
package org.afree.chart.renderer.category;

import android.graphics.Canvas;

import org.afree.chart.labels.StandardCategoryItemLabelGenerator;
import org.afree.chart.plot.CategoryPlot;
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.Font;
import org.afree.graphics.geom.RectShape;

/**
 * Draws a whole plot in one draw call, unlike AFreeChart, whose renderer is called once per item
 * through drawItem.
 */
public interface CategoryItemRenderer {
    void setPlot(CategoryPlot plot);

    void draw(Canvas canvas, CategoryPlot plot, RectShape dataArea);

    SolidColor getSeriesPaintType(int nSeries);

    void setSeriesPaintType(int nSeries, SolidColor paint);

    void setSeriesStroke(int nSeries, float nWidth);

    Font getSeriesItemLabelFont(int nSeries);

    void setSeriesItemLabelFont(int nSeries, Font font);

    void setSeriesItemLabelGenerator(int nSeries, StandardCategoryItemLabelGenerator generator);

    void setSeriesItemLabelsVisible(int nSeries, boolean bVisible);
}
