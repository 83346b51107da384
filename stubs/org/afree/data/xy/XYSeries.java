/*
 * Stand-in for AFreeChart (not served by any registry): a named series of (x, y) points kept in
 * the order of x.
 */
package org.afree.data.xy;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    private final Comparable key;
    private final List<double[]> lstPoints = new ArrayList<double[]>();

    public XYSeries(Comparable key) {
        this.key = key;
    }

    public Comparable getKey() {
        return key;
    }

    /** Adds a point; a missing x or y counts as 0. */
    public void add(Number x, Number y) {
        double[] point = { x == null ? 0 : x.doubleValue(), y == null ? 0 : y.doubleValue() };
        int nIndex = 0;
        while (nIndex < lstPoints.size() && lstPoints.get(nIndex)[0] <= point[0])
            nIndex++;
        lstPoints.add(nIndex, point);
    }

    /** Removes the point at this x, if any. */
    protected void remove(double x) {
        for (int i = lstPoints.size() - 1; i >= 0; i--)
            if (lstPoints.get(i)[0] == x)
                lstPoints.remove(i);
    }

    public int getItemCount() {
        return lstPoints.size();
    }

    public double getX(int nItem) {
        return lstPoints.get(nItem)[0];
    }

    public double getY(int nItem) {
        return lstPoints.get(nItem)[1];
    }
}
