/*
 * Stand-in for AFreeChart (not served by any registry): a named series of values by time period,
 * x being the first millisecond of the period; a period added again takes the new value.
 */
package org.afree.data.time;

import org.afree.data.xy.XYSeries;

public class TimeSeries extends XYSeries {
    public TimeSeries(Comparable key) {
        super(key);
    }

    public void add(RegularTimePeriod period, Number value) {
        remove(period.getFirstMillisecond());
        add(period.getFirstMillisecond(), value);
    }
}
