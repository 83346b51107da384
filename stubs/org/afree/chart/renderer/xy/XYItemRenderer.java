/*
 * Stand-in for AFreeChart (not served by any registry): draws the series of an XY plot.
 */
package org.afree.chart.renderer.xy;

import android.graphics.Canvas;

import org.afree.chart.plot.XYPlot;
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.RectShape;

public interface XYItemRenderer {
    void draw(Canvas canvas, XYPlot plot, RectShape dataArea);

    SolidColor getSeriesPaintType(int nSeries);

    void setSeriesPaintType(int nSeries, SolidColor paint);

    void setSeriesStroke(int nSeries, float nWidth);
}
