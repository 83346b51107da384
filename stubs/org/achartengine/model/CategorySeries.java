/*
 * Stand-in for AChartEngine (not served by any registry): the categories of a pie with their
 * values, in the order added.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {
    private final String sTitle;
    private final List<String> lstCategories = new ArrayList<String>();
    private final List<Double> lstValues = new ArrayList<Double>();

    public CategorySeries(String sTitle) {
        this.sTitle = sTitle;
    }

    public void add(String sCategory, double nValue) {
        lstCategories.add(sCategory);
        lstValues.add(nValue);
    }

    public int getItemCount() {
        return lstCategories.size();
    }

    public String getCategory(int nIndex) {
        return lstCategories.get(nIndex);
    }

    public double getValue(int nIndex) {
        return lstValues.get(nIndex);
    }
}
