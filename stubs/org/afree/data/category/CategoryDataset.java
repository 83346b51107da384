/*
 * Stand-in for AFreeChart (not served by any registry): a table of values, one row per series and
 * one column per category.
 */
package org.afree.data.category;

public interface CategoryDataset {
    int getRowCount();

    int getColumnCount();

    Comparable getRowKey(int nRow);

    Comparable getColumnKey(int nColumn);

    /** The value of a cell, null when the cell has none. */
    Number getValue(int nRow, int nColumn);
}
