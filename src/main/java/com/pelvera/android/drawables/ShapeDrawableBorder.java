/*
 * Draws a shape filled with a background colour and bordered in a foreground colour. When all four
 * side widths are positive, the shape's own outline is stroked once at nBorderWidth. Otherwise a
 * separate straight line is drawn for each side with a positive width. Padding is read during
 * drawing to place the bottom line, and mutate() sets padding explicitly on versions before API
 * 21.
 */
package com.pelvera.android.drawables;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;

public class ShapeDrawableBorder extends ShapeDrawable {

	private final int nForecolor;
	private final int nBackgroundColor;
	private final int nBorderWidth;
	private final int nLeftBorder;
	private final int nTopBorder;
	private final int nRightBorder;
	private final int nBottomBorder;

	public ShapeDrawableBorder(Shape shape, int nForecolor, int nBackgroundColor, int nBorderWidth, int nTopBorder, int nRightBorder, int nBottomBorder) {
		super(shape);
		this.nForecolor = nForecolor;
		this.nBackgroundColor = nBackgroundColor;
		this.nBorderWidth = nBorderWidth;
		// The left side takes its width from nBorderWidth, as the constructor has no separate left
		// parameter.
		this.nLeftBorder = nBorderWidth;
		this.nTopBorder = nTopBorder;
		this.nRightBorder = nRightBorder;
		this.nBottomBorder = nBottomBorder;
	}

	@Override
	protected void onDraw(Shape shape, Canvas canvas, Paint paint) {

		final Paint borderPaint = new Paint();
		final Rect paddingRect = new Rect();

		getPadding(paddingRect);

		// The shape's size, not the canvas size, sets the length of each side line.
		final float nHeight = shape.getHeight();
		final float nWidth = shape.getWidth();

		// A zero on any single side switches from stroking the whole outline to drawing separate
		// lines.
		if ((nLeftBorder > 0) && (nTopBorder > 0) && (nRightBorder > 0) && (nBottomBorder > 0)) { //Pintado en 4 lados

			borderPaint.setAntiAlias(true);
			borderPaint.setColor(nBackgroundColor);
			borderPaint.setStyle(Style.FILL);
			borderPaint.setStrokeWidth(nBorderWidth);

			// The fill is drawn before the stroke, so the border lies on top of the background.
			shape.draw(canvas, borderPaint);

			borderPaint.setColor(nForecolor);
			borderPaint.setStyle(Style.STROKE);
			borderPaint.setStrokeWidth(nBorderWidth);

			shape.draw(canvas, borderPaint);

		} else {

			borderPaint.setColor(nBackgroundColor);
			borderPaint.setStyle(Style.FILL);
			// A fill-only pass does not use the stroke width, so the per-side widths are set on
			// each line below.
			borderPaint.setStrokeWidth(1.0f);

			shape.draw(canvas, borderPaint);

			borderPaint.setColor(nForecolor);
			borderPaint.setStyle(Style.STROKE);

			if (nLeftBorder > 0) { //-- left side
				borderPaint.setStrokeWidth(nLeftBorder);
				canvas.drawLine(0, 0, 0, nHeight, borderPaint);
			}

			if (nTopBorder > 0) { //-- top side
				borderPaint.setStrokeWidth(nTopBorder);
				canvas.drawLine(0, 0, nWidth, 0, borderPaint);
			}

			if (nRightBorder > 0) { //-- right side
				borderPaint.setStrokeWidth(nRightBorder);
				// The right line is pulled in by its own width; with a shape width of 100 and
				// nRightBorder 4 it is drawn at x = 96.
				canvas.drawLine( nWidth - nRightBorder, 0, shape.getWidth() - nRightBorder, nHeight, borderPaint);
			}

			if (nBottomBorder > 0) { //-- bottom side
				borderPaint.setStrokeWidth(nBottomBorder);
				// The bottom line is raised by the bottom padding; with a height of 50 and padding
				// bottom 2 it is drawn at y = 48.
				canvas.drawLine(0, nHeight - paddingRect.bottom , nWidth, nHeight - paddingRect.bottom, borderPaint);
			}

		}

	}

	@Override
	public Drawable mutate() {

		// Below API 21, when getPadding reports no padding, the rect it filled is set as explicit
		// padding before super.mutate() runs.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

			final Rect paddingRect = new Rect();

			if (!getPadding(paddingRect))
				setPadding(paddingRect);

		}

		return super.mutate();

	}

}
