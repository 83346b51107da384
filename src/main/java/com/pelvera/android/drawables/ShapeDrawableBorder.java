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
		this.nLeftBorder = nBorderWidth;
		this.nTopBorder = nTopBorder;
		this.nRightBorder = nRightBorder;
		this.nBottomBorder = nBottomBorder;
	}

	@Override
	protected void onDraw(Shape shape, Canvas canvas, Paint paint) {

		final Paint paintPaint = new Paint();
		final Rect paddingRect = new Rect();

		getPadding(paddingRect);

		final float nHeight = shape.getHeight();
		final float nWidth = shape.getWidth();

		// When all four sides are positive, the shape's outline is stroked once with nBorderWidth;
		// otherwise each positive side is drawn as its own line.
		if ((nLeftBorder > 0) && (nTopBorder > 0) && (nRightBorder > 0) && (nBottomBorder > 0)) { //Pintado en 4 lados

			paintPaint.setAntiAlias(true);
			paintPaint.setColor(nBackgroundColor);
			paintPaint.setStyle(Style.FILL);
			paintPaint.setStrokeWidth(nBorderWidth);

			// The fill is drawn before the stroke so the border stays on top of the background.
			shape.draw(canvas, paintPaint);

			paintPaint.setColor(nForecolor);
			paintPaint.setStyle(Style.STROKE);
			paintPaint.setStrokeWidth(nBorderWidth);

			shape.draw(canvas, paintPaint);

		} else {

			paintPaint.setColor(nBackgroundColor);
			paintPaint.setStyle(Style.FILL);
			paintPaint.setStrokeWidth(1.0f);

			shape.draw(canvas, paintPaint);

			paintPaint.setColor(nForecolor);
			paintPaint.setStyle(Style.STROKE);

			if (nLeftBorder > 0) { //-- left side
				paintPaint.setStrokeWidth(nLeftBorder);
				canvas.drawLine(0, 0, 0, nHeight, paintPaint);
			}

			if (nTopBorder > 0) { //-- top side
				paintPaint.setStrokeWidth(nTopBorder);
				canvas.drawLine(0, 0, nWidth, 0, paintPaint);
			}

			if (nRightBorder > 0) { //-- right side
				paintPaint.setStrokeWidth(nRightBorder);
				canvas.drawLine( nWidth - nRightBorder, 0, shape.getWidth() - nRightBorder, nHeight, paintPaint);
			}

			if (nBottomBorder > 0) { //-- bottom side
				paintPaint.setStrokeWidth(nBottomBorder);
				// The bottom line is lifted by the bottom padding read above, so it sits above any
				// padding area.
				canvas.drawLine(0, nHeight - paddingRect.bottom , nWidth, nHeight - paddingRect.bottom, paintPaint);
			}

		}

	}

	@Override
	public Drawable mutate() {

		// Only below API 21: when getPadding reports no padding, the rect it filled is set back as
		// explicit padding before mutating.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

			final Rect paddingRect = new Rect();

			if (!getPadding(paddingRect))
				setPadding(paddingRect);

		}

		return super.mutate();

	}

}
