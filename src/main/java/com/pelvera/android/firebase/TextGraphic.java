/*
 * Draws one recognized text element on a graphic overlay: the outline of its bounding box and its
 * string along the box's bottom edge, both in one colour. The box is mapped from image to view
 * coordinates with the translateX and translateY helpers inherited from GraphicOverlay.Graphic.
 * The two constructors differ only in that colour, which is white by default or supplied by the
 * caller.
 */
package com.pelvera.android.firebase;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.firebase.ml.vision.text.FirebaseVisionText;

public class TextGraphic extends GraphicOverlay.Graphic {

    private final Paint rectPaint;
    private static final int TEXT_COLOR = Color.WHITE;
    private static final float STROKE_WIDTH = 4.0f;
    private static final float TEXT_SIZE = 54.0f;
    private final Paint textPaint;
    /**
     * The element whose box and string are drawn; it may be null at construction, and draw then
     * throws instead of drawing.
     */
    private final FirebaseVisionText.Element text;

    TextGraphic(GraphicOverlay overlay, FirebaseVisionText.Element text) {
        super(overlay);
        this.text = text;

        rectPaint = new Paint();
        rectPaint.setColor(TEXT_COLOR);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(STROKE_WIDTH);

        textPaint = new Paint();
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextSize(TEXT_SIZE);
    }

    TextGraphic(GraphicOverlay overlay, FirebaseVisionText.Element text, int color) {
        super(overlay);
        this.text = text;

        rectPaint = new Paint();
        rectPaint.setColor(color);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(STROKE_WIDTH);

        textPaint = new Paint();
        textPaint.setColor(color);
        textPaint.setTextSize(TEXT_SIZE);
    }

    @Override
    public void draw(Canvas canvas) {
        if (text == null) {
            throw new IllegalStateException("Attempting to draw a null text.");
        }

        // Each edge is converted on its own with the inherited translation, so the outline lands
        // over the element as shown in the overlay rather than at raw image pixels.
        RectF rect = new RectF(text.getBoundingBox());
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, rectPaint);
        // The text starts at the translated left edge with its baseline on the bottom edge, so the
        // glyphs sit inside the lower part of the outline.
        canvas.drawText(text.getText(), rect.left, rect.bottom, textPaint);
    }
}
