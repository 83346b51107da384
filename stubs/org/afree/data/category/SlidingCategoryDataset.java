/*
 * Stand-in for AFreeChart (not served by any registry): a window of at most nMaxColumns columns of
 * another dataset, starting at the first category index; moving the window tells the listeners.
 */
package org.afree.data.category;

import org.afree.data.general.DatasetChangeEvent;
import org.afree.data.general.DatasetChangeListener;

import java.util.ArrayList;
import java.util.List;

public class SlidingCategoryDataset implements CategoryDataset {
    private final CategoryDataset underlying;
    private final int nMaxColumns;
    private int nFirstCategoryIndex;
    private final List<DatasetChangeListener> lstListeners = new ArrayList<DatasetChangeListener>();

    public SlidingCategoryDataset(CategoryDataset underlying, int nFirstColumn, int nMaxColumns) {
        this.underlying = underlying;
        this.nFirstCategoryIndex = nFirstColumn;
        this.nMaxColumns = nMaxColumns;
    }

    public void addChangeListener(DatasetChangeListener listener) {
        lstListeners.add(listener);
    }

    public CategoryDataset getUnderlyingDataset() {
        return underlying;
    }

    public int getAllColumnCount() {
        return underlying.getColumnCount();
    }

    public int getFirstCategoryIndex() {
        return nFirstCategoryIndex;
    }

    public void setFirstCategoryIndex(int nFirst) {
        // The Math.max lets index 0 through on an empty underlying dataset. The library throws for
        // any index not below the column count.
        if (nFirst < 0 || nFirst >= Math.max(1, underlying.getColumnCount()))
            throw new IllegalArgumentException("Invalid index " + nFirst);
        nFirstCategoryIndex = nFirst;
        DatasetChangeEvent event = new DatasetChangeEvent(this);
        for (DatasetChangeListener listener : lstListeners)
            listener.datasetChanged(event);
    }

    @Override
    public int getRowCount() {
        return underlying.getRowCount();
    }

    @Override
    public int getColumnCount() {
        int nLast = Math.min(nFirstCategoryIndex + nMaxColumns, underlying.getColumnCount());
        return Math.max(0, nLast - nFirstCategoryIndex);
    }

    @Override
    public Comparable getRowKey(int nRow) {
        return underlying.getRowKey(nRow);
    }

    @Override
    public Comparable getColumnKey(int nColumn) {
        return underlying.getColumnKey(nFirstCategoryIndex + nColumn);
    }

    @Override
    public Number getValue(int nRow, int nColumn) {
        return underlying.getValue(nRow, nFirstCategoryIndex + nColumn);
    }
}
