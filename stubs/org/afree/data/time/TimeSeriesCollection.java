/*
 * Stand-in for AFreeChart (not served by any registry): the series of a time series chart.
 */
package org.afree.data.time;

import org.afree.data.xy.XYSeriesCollection;

public class TimeSeriesCollection extends XYSeriesCollection {
}
