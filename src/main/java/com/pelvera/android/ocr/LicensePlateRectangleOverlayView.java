package com.pelvera.android.ocr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.opencv.core.Point;

/**
 * Transparent view over the camera preview that outlines the licence plate found, given by its
 * four corners. Nothing is drawn while there are no points.
 */
public class LicensePlateRectangleOverlayView extends View {
	
	private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Point[] rectanglePoints;

	public LicensePlateRectangleOverlayView(Context context, Point[] rectanglePoints) {
		super(context);
		this.rectanglePoints=rectanglePoints;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		paint.setColor(Color.GREEN);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Point[] points=rectanglePoints;
		if(points == null || points.length == 0 || points[0] == null) {
			return;
		}
		
		Path path=new Path();
		path.moveTo((float) points[0].x, (float) points[0].y);
		for(int i = 1; i < points.length; i++) {
			path.lineTo((float) points[i].x, (float) points[i].y);
		}
		path.close();
		canvas.drawPath(path, paint);
	}
}
