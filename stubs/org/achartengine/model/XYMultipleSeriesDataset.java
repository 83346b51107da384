/*
 * Stand-in for AChartEngine (not served by any registry): the series of an XY chart.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
    private final List<XYSeries> lstSeries = new ArrayList<XYSeries>();

    public void addSeries(XYSeries series) {
        lstSeries.add(series);
    }

    public int getSeriesCount() {
        return lstSeries.size();
    }

    public XYSeries getSeriesAt(int nIndex) {
        return lstSeries.get(nIndex);
    }
}
