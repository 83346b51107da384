/*
 * Stand-in for AFreeChart (not served by any registry): the chart's title, a line of text centred
 * in a band at the top; the band is as high as set (its text's height when 0).
 */
package org.afree.chart.title;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import org.afree.graphics.geom.Font;
import org.afree.graphics.geom.RectShape;

public class TextTitle extends Title {
    private String sText;
    private Font font = new Font("SansSerif", Typeface.BOLD, 18);
    private float nHeight;

    public TextTitle(String sText) {
        this.sText = sText;
    }

    public void setText(String sText) {
        this.sText = sText;
    }

    public String getText() {
        return sText;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void setHeight(float nHeight) {
        this.nHeight = nHeight;
    }

    /** Draws the title at the top of the area; returns the height it took. */
    public float draw(Canvas canvas, RectShape area) {
        if (!visible || TextUtils.isEmpty(sText))
            return 0f;
        float nBand = nHeight > 0 ? nHeight : font.getSize() * 1.5f;
        Paint paint = font.applyTo(new Paint(Paint.ANTI_ALIAS_FLAG));
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(sText, (area.getMinX() + area.getMaxX()) / 2, area.getMinY() + (nBand + font.getSize()) / 2 - 2, paint);
        return nBand;
    }
}
