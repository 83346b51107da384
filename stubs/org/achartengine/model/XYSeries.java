/*
 * Stand-in for AChartEngine (not served by any registry), written from the chart views of
 * com.pelvera.android.chartfactory: a titled series of (x, y) points in the order added.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    private final String sTitle;
    private final List<double[]> lstPoints = new ArrayList<double[]>();

    public XYSeries(String sTitle) {
        this.sTitle = sTitle;
    }

    public void add(double x, double y) {
        lstPoints.add(new double[] { x, y });
    }

    public String getTitle() {
        return sTitle;
    }

    public int getItemCount() {
        return lstPoints.size();
    }

    public double getX(int nIndex) {
        return lstPoints.get(nIndex)[0];
    }

    public double getY(int nIndex) {
        return lstPoints.get(nIndex)[1];
    }
}
