/*
 * Stand-in for AFreeChart (not served by any registry): a month (1 to 12) of a year.
 */
package org.afree.data.time;

import java.util.Calendar;

public class Month extends RegularTimePeriod {
    private final long lFirst;

    public Month(int nMonth, int nYear) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(nYear, nMonth - 1, 1);
        lFirst = calendar.getTimeInMillis();
    }

    @Override
    public long getFirstMillisecond() {
        return lFirst;
    }
}
