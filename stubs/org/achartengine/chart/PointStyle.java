/*
 * Stand-in for AChartEngine (not served by any registry): the marker drawn at each point.
 */
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
