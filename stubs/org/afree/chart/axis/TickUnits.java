/*
 * Stand-in for AFreeChart (not served by any registry): the tick units an axis may choose from.
 */
package org.afree.chart.axis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TickUnits {
    private final List<TickUnit> lstUnits = new ArrayList<TickUnit>();

    public void add(TickUnit unit) {
        lstUnits.add(unit);
        Collections.sort(lstUnits, new Comparator<TickUnit>() {
            @Override
            public int compare(TickUnit a, TickUnit b) {
                return Double.compare(a.getSize(), b.getSize());
            }
        });
    }

    /** The smallest unit that gives at most nMaxTicks ticks over nRange, else the largest. */
    TickUnit select(double nRange, int nMaxTicks) {
        for (TickUnit unit : lstUnits)
            if (nRange / unit.getSize() <= nMaxTicks)
                return unit;
        return lstUnits.isEmpty() ? null : lstUnits.get(lstUnits.size() - 1);
    }
}
