/*
 * Stand-in for AFreeChart (not served by any registry): a text font (family name, Typeface style,
 * size in pixels) that is applied to an android.graphics.Paint.
 */
package org.afree.graphics.geom;

import android.graphics.Paint;
import android.graphics.Typeface;

public class Font {
    private final String sName;
    private final int nStyle;
    private int nSize;

    public Font() {
        this("SansSerif", Typeface.NORMAL, 12);
    }

    public Font(String sName, int nStyle, int nSize) {
        this.sName = sName;
        this.nStyle = nStyle;
        this.nSize = nSize;
    }

    public void setSize(int nSize) {
        this.nSize = nSize;
    }

    public int getSize() {
        return nSize;
    }

    /** Sets this font's typeface and size on the paint. */
    public Paint applyTo(Paint paint) {
        paint.setTypeface(Typeface.create(sName, nStyle));
        paint.setTextSize(nSize);
        return paint;
    }
}
