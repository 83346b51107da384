package com.pelvera.android.chartfactory;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import org.afree.chart.AFreeChart;
import org.afree.graphics.geom.RectShape;

/**
 * The view of the Design01 charts: each chart view builds its AFreeChart and hands it in with
 * setChart, and the chart is drawn over the whole view. The axis locks are set from the
 * property's locked, chart-lock-x-axis and chart-lock-y-axis attributes.
 */
public class ChartViews extends View {
	protected boolean isDomainAxesLocked;
	protected boolean isRangeAxesLocked;
	private AFreeChart chart;

	public ChartViews(Context context) {
		super(context);
	}

	public void setChart(AFreeChart chart) {
		this.chart = chart;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (chart != null)
			chart.draw(canvas, new RectShape(0, 0, getWidth(), getHeight()));
	}
}
