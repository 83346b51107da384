/*
 * Stand-in for AFreeChart (not served by any registry): an axis of numbers.
 */
package org.afree.chart.axis;

import java.text.NumberFormat;

public class NumberAxis extends ValueAxis {
    public NumberAxis(String sLabel) {
        super(sLabel, true);
    }

    /** Whole-number steps 1, 2, 5, 10, 20, 50... */
    public static TickUnits createIntegerTickUnits() {
        TickUnits units = new TickUnits();
        NumberFormat format = NumberFormat.getIntegerInstance();
        for (double nMagnitude = 1; nMagnitude <= 1e9; nMagnitude *= 10)
            for (int nStep : new int[] { 1, 2, 5 })
                units.add(new TickUnit(nStep * nMagnitude, format));
        return units;
    }
}
