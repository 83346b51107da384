/*
 * Stand-in for AFreeChart (not served by any registry): series of (x, y) points.
 */
package org.afree.data.xy;

public interface XYDataset {
    int getSeriesCount();

    Comparable getSeriesKey(int nSeries);

    int getItemCount(int nSeries);

    double getXValue(int nSeries, int nItem);

    double getYValue(int nSeries, int nItem);
}
