/*
 * Stand-in for AFreeChart (not served by any registry): a span of time that starts at a given
 * millisecond of the local calendar.
 */
package org.afree.data.time;

public abstract class RegularTimePeriod {
    public abstract long getFirstMillisecond();

    public java.util.Date getStart() {
        return new java.util.Date(getFirstMillisecond());
    }
}
