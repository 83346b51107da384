package com.pelvera.android.chartfactory;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.afree.chart.renderer.category.BarPainter;
import org.afree.chart.renderer.category.BarRenderer;
import org.afree.graphics.geom.RectShape;
import org.afree.ui.RectangleEdge;

/**
 * The "flat" chart-theme: each bar in the plain colour of its series, with the category icons
 * painted over it as NormalGradientBarPainter does.
 */
public class FlatBarPainter implements BarPainter {
	@Override
	public void paintBar(Canvas target, BarRenderer renderer, int row,
			int column, RectShape bar, RectangleEdge base) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(renderer.getSeriesPaintType(row).getColor());
		target.drawRect(bar.toRectF(), paint);
		ChartUtils.paintBarIcons(target, renderer, row, column, bar);
	}
}
