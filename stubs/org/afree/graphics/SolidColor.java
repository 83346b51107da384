/*
 * Stand-in for AFreeChart (not served by any registry), written from the chart views of
 * com.pelvera.android.chartfactory: a paint of one ARGB colour.
 */
package org.afree.graphics;

public class SolidColor {
    private final int nColor;

    public SolidColor(int nColor) {
        this.nColor = nColor;
    }

    public int getColor() {
        return nColor;
    }
}
