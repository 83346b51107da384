/*
 * Stand-in for AFreeChart (not served by any registry): paints one bar of a bar renderer.
 */
package org.afree.chart.renderer.category;

import android.graphics.Canvas;

import org.afree.graphics.geom.RectShape;
import org.afree.ui.RectangleEdge;

public interface BarPainter {
    void paintBar(Canvas target, BarRenderer renderer, int nRow, int nColumn, RectShape bar, RectangleEdge base);
}
