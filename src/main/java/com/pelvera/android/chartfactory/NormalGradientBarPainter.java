/*
 * A gradient bar painter that, after the usual gradient fill, draws the category icons for each
 * bar through ChartUtils.paintBarIcons.
 */
package com.pelvera.android.chartfactory;

import android.graphics.Canvas;

import org.afree.chart.renderer.category.BarRenderer;
import org.afree.chart.renderer.category.GradientBarPainter;
import org.afree.graphics.geom.RectShape;
import org.afree.ui.RectangleEdge;

public class NormalGradientBarPainter extends GradientBarPainter {
	@Override
	public void paintBar(Canvas target, BarRenderer renderer, int row,
			int column, RectShape bar, RectangleEdge base) {
		super.paintBar(target, renderer, row, column, bar, base);
        // Called after the gradient fill so the icons are drawn on top of the bar rather than
        // hidden under it.
        ChartUtils.paintBarIcons(target, renderer, row, column, bar);
	}
}
