/*
 * Stand-in for AFreeChart (not served by any registry): ticks every nMultiple days or months of
 * the local calendar, written with a date format.
 */
package org.afree.chart.axis;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Steps ticks by whole days or months of the local calendar; DAY and MONTH hold java.util.Calendar
 * field numbers here, unlike AFreeChart, where they are the class's own unit codes.
 */
public class DateTickUnit extends TickUnit {
    public static final int DAY = Calendar.DAY_OF_MONTH;
    public static final int MONTH = Calendar.MONTH;

    private static final double DAY_MS = 86400000d;

    private final int nUnit;
    private final int nMultiple;
    private final DateFormat format;

    public DateTickUnit(int nUnit, int nMultiple, DateFormat format) {
        super(nMultiple * (nUnit == MONTH ? 30.4375 * DAY_MS : DAY_MS), null);
        this.nUnit = nUnit;
        this.nMultiple = nMultiple;
        this.format = format;
    }

    @Override
    public double firstTick(double nLower) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis((long) nLower);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (nUnit == MONTH)
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        while (calendar.getTimeInMillis() < nLower)
            calendar.add(nUnit, 1);
        return calendar.getTimeInMillis();
    }

    @Override
    public double nextTick(double nValue) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis((long) nValue);
        calendar.add(nUnit, nMultiple);
        return calendar.getTimeInMillis();
    }

    @Override
    public String valueToString(double nValue) {
        return format.format(new Date((long) nValue));
    }
}
