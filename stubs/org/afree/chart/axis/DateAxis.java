/*
 * Stand-in for AFreeChart (not served by any registry): an axis of dates (milliseconds), with
 * ticks on whole days or months of the local calendar.
 */
package org.afree.chart.axis;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateAxis extends ValueAxis {
    private DateFormat dateFormatOverride;

    public DateAxis(String sLabel) {
        super(sLabel, false);
    }

    public void setRange(Date lower, Date upper) {
        setRange((double) lower.getTime(), (double) upper.getTime());
    }

    public Date getMaximumDate() {
        return new Date((long) getUpperBound());
    }

    /** A format for every tick label, whatever the tick unit. */
    public void setDateFormatOverride(DateFormat format) {
        dateFormatOverride = format;
    }

    @Override
    protected TickUnit defaultTickUnit(double nRange, int nMaxTicks) {
        TickUnits units = new TickUnits();
        for (int nDays : new int[] { 1, 2, 7, 14 })
            units.add(new DateTickUnit(DateTickUnit.DAY, nDays, new SimpleDateFormat("d MMM")));
        for (int nMonths : new int[] { 1, 3, 6, 12, 60 })
            units.add(new DateTickUnit(DateTickUnit.MONTH, nMonths, new SimpleDateFormat("MMM yy")));
        return units.select(nRange, nMaxTicks);
    }

    @Override
    protected String tickLabel(double nValue, TickUnit unit) {
        return dateFormatOverride != null ? dateFormatOverride.format(new Date((long) nValue)) : unit.valueToString(nValue);
    }
}
