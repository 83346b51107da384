/*
 * Stand-in for AFreeChart (not served by any registry), in the form the chart views call it: a
 * cell may also hold the ChartCategoryIcon that the bar painters draw over its bar.
 */
package org.afree.data.category;

import com.pelvera.android.chartfactory.ChartCategoryIcon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultCategoryDataset implements CategoryDataset {
    private final List<Comparable> lstRowKeys = new ArrayList<Comparable>();
    private final List<Comparable> lstColumnKeys = new ArrayList<Comparable>();
    private final Map<String, Number> mapValues = new HashMap<String, Number>();
    private final Map<String, ChartCategoryIcon> mapIcons = new HashMap<String, ChartCategoryIcon>();

    /** Sets the value of the cell (row, column); rows and columns keep the order they came in. */
    public void addValue(double value, Comparable rowKey, Comparable columnKey) {
        addValue(value, null, rowKey, columnKey);
    }

    public void addValue(double value, ChartCategoryIcon icon, Comparable rowKey, Comparable columnKey) {
        if (!lstRowKeys.contains(rowKey))
            lstRowKeys.add(rowKey);
        if (!lstColumnKeys.contains(columnKey))
            lstColumnKeys.add(columnKey);
        String sCell = cell(lstRowKeys.indexOf(rowKey), lstColumnKeys.indexOf(columnKey));
        mapValues.put(sCell, value);
        if (icon != null)
            mapIcons.put(sCell, icon);
        else
            mapIcons.remove(sCell);
    }

    private static String cell(int nRow, int nColumn) {
        return nRow + ":" + nColumn;
    }

    /** The icon of the cell, null when it has none. */
    public ChartCategoryIcon getIconValue(int nRow, int nColumn) {
        return mapIcons.get(cell(nRow, nColumn));
    }

    /** Index of the row with this key, -1 when there is none. */
    public int getRowIndex(Comparable rowKey) {
        return lstRowKeys.indexOf(rowKey);
    }

    @Override
    public int getRowCount() {
        return lstRowKeys.size();
    }

    @Override
    public int getColumnCount() {
        return lstColumnKeys.size();
    }

    @Override
    public Comparable getRowKey(int nRow) {
        return lstRowKeys.get(nRow);
    }

    @Override
    public Comparable getColumnKey(int nColumn) {
        return lstColumnKeys.get(nColumn);
    }

    @Override
    public Number getValue(int nRow, int nColumn) {
        return mapValues.get(cell(nRow, nColumn));
    }
}
