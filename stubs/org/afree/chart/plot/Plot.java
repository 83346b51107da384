/*
 * Stand-in for AFreeChart (not served by any registry): what the plots share: the background (a
 * colour and an image), the message shown when there is no data, and, for the plots with axes, the
 * offset of the axes from the data area, the grid lines and the crosshair flags.
 */
package org.afree.chart.plot;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.RectShape;
import org.afree.ui.RectangleInsets;

import java.util.List;

public abstract class Plot {
    /** Colours of the series (or sections) that were given none, in turn. */
    public static final int[] DEFAULT_COLORS = { 0xFFE53935, 0xFF1E88E5, 0xFF43A047, 0xFFFB8C00,
            0xFF8E24AA, 0xFF00ACC1, 0xFFFDD835, 0xFF6D4C41 };

    private SolidColor backgroundPaint = new SolidColor(0xFFF0F0F0);
    private Drawable backgroundImage;
    private String sNoDataMessage;
    protected RectangleInsets axisOffset = new RectangleInsets(0, 0, 0, 0);
    protected SolidColor domainGridlinePaint = new SolidColor(Color.LTGRAY);
    protected SolidColor rangeGridlinePaint = new SolidColor(Color.LTGRAY);
    protected boolean bDomainCrosshairVisible;
    protected boolean bRangeCrosshairVisible;

    public void setBackgroundPaintType(SolidColor paint) {
        backgroundPaint = paint;
    }

    public void setBackgroundImage(Drawable image) {
        backgroundImage = image;
    }

    public void setNoDataMessage(String sMessage) {
        sNoDataMessage = sMessage;
    }

    public void setAxisOffset(RectangleInsets offset) {
        axisOffset = offset;
    }

    public void setDomainGridlinePaintType(SolidColor paint) {
        domainGridlinePaint = paint;
    }

    public void setRangeGridlinePaintType(SolidColor paint) {
        rangeGridlinePaint = paint;
    }

    /** Kept for the crosshair of a selected item; this host selects none, so none is drawn. */
    public void setDomainCrosshairVisible(boolean bVisible) {
        bDomainCrosshairVisible = bVisible;
    }

    public void setRangeCrosshairVisible(boolean bVisible) {
        bRangeCrosshairVisible = bVisible;
    }

    /** Fills an area with the background colour and image. */
    protected void drawBackground(Canvas canvas, RectShape area) {
        Paint paint = new Paint();
        paint.setColor(backgroundPaint.getColor());
        canvas.drawRect(area.toRectF(), paint);
        if (backgroundImage != null) {
            backgroundImage.setBounds((int) area.getMinX(), (int) area.getMinY(), (int) area.getMaxX(), (int) area.getMaxY());
            backgroundImage.draw(canvas);
        }
    }

    /** The no-data message in the middle of the area, when there is one. */
    protected void drawNoDataMessage(Canvas canvas, RectShape area) {
        if (TextUtils.isEmpty(sNoDataMessage))
            return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(12);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(sNoDataMessage, (area.getMinX() + area.getMaxX()) / 2, (area.getMinY() + area.getMaxY()) / 2, paint);
    }

    public abstract void draw(Canvas canvas, RectShape area);

    /** The legend's entries: a label and a colour each. */
    public abstract void getLegendItems(List<String> lstLabels, List<Integer> lstColors);
}
