/*
 * Stand-in for AFreeChart (not served by any registry): the axis of the categories, each one in an
 * equal slot of the axis with its key as tick label.
 */
package org.afree.chart.axis;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.afree.graphics.geom.RectShape;
import org.afree.ui.RectangleEdge;

public class CategoryAxis extends Axis {
    public CategoryAxis(String sLabel) {
        super(sLabel);
    }

    /** Start of the slot of category nIndex of nCount along [nStart, nEnd]. */
    public static float slotStart(int nIndex, int nCount, float nStart, float nEnd) {
        return nStart + (nEnd - nStart) * nIndex / Math.max(1, nCount);
    }

    public static float slotWidth(int nCount, float nStart, float nEnd) {
        return (nEnd - nStart) / Math.max(1, nCount);
    }

    public float reserve(RectangleEdge edge, String[] asKeys) {
        return tickSpace(edge, asKeys) + labelSpace();
    }

    public void draw(Canvas canvas, RectShape dataArea, RectangleEdge edge, String[] asKeys) {
        float nTickSpace = tickSpace(edge, asKeys);
        if (isTickLabelsVisible()) {
            Paint paint = tickPaint();
            for (int i = 0; i < asKeys.length; i++) {
                if (edge == RectangleEdge.BOTTOM) {
                    float x = slotStart(i, asKeys.length, dataArea.getMinX(), dataArea.getMaxX())
                            + slotWidth(asKeys.length, dataArea.getMinX(), dataArea.getMaxX()) / 2;
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(asKeys[i], x, dataArea.getMaxY() + GAP + getTickLabelFont().getSize(), paint);
                } else {
                    float y = slotStart(i, asKeys.length, dataArea.getMinY(), dataArea.getMaxY())
                            + slotWidth(asKeys.length, dataArea.getMinY(), dataArea.getMaxY()) / 2;
                    paint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(asKeys[i], dataArea.getMinX() - GAP, y + getTickLabelFont().getSize() / 3f, paint);
                }
            }
        }
        drawLineAndLabel(canvas, dataArea, edge, nTickSpace);
    }
}
