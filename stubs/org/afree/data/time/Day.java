/*
 * Stand-in for AFreeChart (not served by any registry): the calendar day of a date (today by
 * default); its time of day is dropped.
 */
package org.afree.data.time;

import java.util.Calendar;
import java.util.Date;

public class Day extends RegularTimePeriod {
    private final long lFirst;

    public Day() {
        this(new Date());
    }

    public Day(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        lFirst = calendar.getTimeInMillis();
    }

    @Override
    public long getFirstMillisecond() {
        return lFirst;
    }
}
