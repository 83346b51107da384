/*
 * Stand-in for AChartEngine (not served by any registry): how one series (or pie slice) is drawn.
 */
package org.achartengine.renderer;

import android.graphics.Color;

public class SimpleSeriesRenderer {
    private int nColor = Color.BLUE;
    private float nChartValuesSpacing = 5f;

    public void setColor(int nColor) {
        this.nColor = nColor;
    }

    public int getColor() {
        return nColor;
    }

    /** Space in pixels between an item and the value written beside it. */
    public void setChartValuesSpacing(float nSpacing) {
        nChartValuesSpacing = nSpacing;
    }

    public float getChartValuesSpacing() {
        return nChartValuesSpacing;
    }
}
