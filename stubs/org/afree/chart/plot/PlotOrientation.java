/*
 * Stand-in for AFreeChart (not served by any registry): VERTICAL draws the values upwards from a
 * horizontal category axis, HORIZONTAL to the right from a vertical one.
 */
package org.afree.chart.plot;

public enum PlotOrientation {
    HORIZONTAL,
    VERTICAL
}
