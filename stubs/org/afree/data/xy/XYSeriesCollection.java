/*
 * Stand-in for AFreeChart (not served by any registry): the series of an XY chart.
 */
package org.afree.data.xy;

import java.util.ArrayList;
import java.util.List;

public class XYSeriesCollection implements XYDataset {
    private final List<XYSeries> lstSeries = new ArrayList<XYSeries>();

    /**
     * The series is appended unchecked and no listener is told. The library instead rejects null
     * and fires a dataset change event.
     */
    public void addSeries(XYSeries series) {
        lstSeries.add(series);
    }

    @Override
    public int getSeriesCount() {
        return lstSeries.size();
    }

    @Override
    public Comparable getSeriesKey(int nSeries) {
        return lstSeries.get(nSeries).getKey();
    }

    @Override
    public int getItemCount(int nSeries) {
        return lstSeries.get(nSeries).getItemCount();
    }

    @Override
    public double getXValue(int nSeries, int nItem) {
        return lstSeries.get(nSeries).getX(nItem);
    }

    @Override
    public double getYValue(int nSeries, int nItem) {
        return lstSeries.get(nSeries).getY(nItem);
    }
}
