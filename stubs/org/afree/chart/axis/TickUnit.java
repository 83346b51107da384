/*
 * Stand-in for AFreeChart (not served by any registry): the step between the ticks of a value
 * axis and how their labels are written.
 */
package org.afree.chart.axis;

import java.text.NumberFormat;

public class TickUnit {
    private final double nSize;
    private final NumberFormat format;

    public TickUnit(double nSize, NumberFormat format) {
        this.nSize = nSize;
        this.format = format;
    }

    public double getSize() {
        return nSize;
    }

    public double firstTick(double nLower) {
        return Math.ceil(nLower / nSize - 1e-9) * nSize;
    }

    public double nextTick(double nValue) {
        return nValue + nSize;
    }

    public String valueToString(double nValue) {
        return format.format(nValue);
    }
}
