/*
 * Stand-in for AFreeChart (not served by any registry): what the axes share, their label (drawn
 * beside the axis) and the fonts of the label and of the tick labels.
 */
package org.afree.chart.axis;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import org.afree.graphics.geom.Font;
import org.afree.graphics.geom.RectShape;
import org.afree.ui.RectangleEdge;

public abstract class Axis {
    static final float GAP = 4f;

    private String sLabel;
    private final Font labelFont = new Font("SansSerif", Typeface.BOLD, 12);
    private final Font tickLabelFont = new Font("SansSerif", Typeface.NORMAL, 10);
    private boolean bTickLabelsVisible = true;

    protected Axis(String sLabel) {
        this.sLabel = sLabel;
    }

    public void setLabel(String sLabel) {
        this.sLabel = sLabel;
    }

    public Font getLabelFont() {
        return labelFont;
    }

    public Font getTickLabelFont() {
        return tickLabelFont;
    }

    public void setTickLabelsVisible(boolean bVisible) {
        bTickLabelsVisible = bVisible;
    }

    public boolean isTickLabelsVisible() {
        return bTickLabelsVisible;
    }

    protected Paint tickPaint() {
        Paint paint = tickLabelFont.applyTo(new Paint(Paint.ANTI_ALIAS_FLAG));
        paint.setColor(Color.DKGRAY);
        return paint;
    }

    /** Room the label takes beside the axis. */
    protected float labelSpace() {
        return TextUtils.isEmpty(sLabel) ? 0f : labelFont.getSize() + GAP;
    }

    /** Room the tick labels take: their height under a horizontal axis, their width beside a vertical one. */
    protected float tickSpace(RectangleEdge edge, String[] asTickLabels) {
        if (!bTickLabelsVisible)
            return GAP;
        Paint paint = tickPaint();
        if (edge == RectangleEdge.BOTTOM)
            return tickLabelFont.getSize() + 2 * GAP;
        float nWidth = 0f;
        for (String sText : asTickLabels)
            nWidth = Math.max(nWidth, paint.measureText(sText));
        return nWidth + 2 * GAP;
    }

    /** Draws the axis line on the edge of the data area and its label beyond the tick labels. */
    protected void drawLineAndLabel(Canvas canvas, RectShape dataArea, RectangleEdge edge, float nTickSpace) {
        Paint line = new Paint();
        line.setColor(Color.GRAY);
        if (edge == RectangleEdge.BOTTOM)
            canvas.drawLine(dataArea.getMinX(), dataArea.getMaxY(), dataArea.getMaxX(), dataArea.getMaxY(), line);
        else
            canvas.drawLine(dataArea.getMinX(), dataArea.getMinY(), dataArea.getMinX(), dataArea.getMaxY(), line);
        if (TextUtils.isEmpty(sLabel))
            return;
        Paint paint = labelFont.applyTo(new Paint(Paint.ANTI_ALIAS_FLAG));
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        if (edge == RectangleEdge.BOTTOM) {
            canvas.drawText(sLabel, (dataArea.getMinX() + dataArea.getMaxX()) / 2,
                    dataArea.getMaxY() + nTickSpace + labelFont.getSize(), paint);
        } else {
            float x = dataArea.getMinX() - nTickSpace - GAP;
            float y = (dataArea.getMinY() + dataArea.getMaxY()) / 2;
            canvas.save();
            canvas.rotate(-90, x, y);
            canvas.drawText(sLabel, x, y, paint);
            canvas.restore();
        }
    }
}
