/*
 * Stand-in for AFreeChart (not served by any registry): the sections of a pie, a value per key in
 * the order the keys were first set.
 */
package org.afree.data.general;

import java.util.ArrayList;
import java.util.List;

public class DefaultPieDataset {
    private final List<Comparable> lstKeys = new ArrayList<Comparable>();
    private final List<Number> lstValues = new ArrayList<Number>();

    /** Sets the value of a key; a key already present keeps its place and takes the new value. */
    public void setValue(Comparable key, Number value) {
        int nIndex = lstKeys.indexOf(key);
        if (nIndex >= 0) {
            lstValues.set(nIndex, value);
        } else {
            lstKeys.add(key);
            lstValues.add(value);
        }
    }

    public int getItemCount() {
        return lstKeys.size();
    }

    public Comparable getKey(int nIndex) {
        return lstKeys.get(nIndex);
    }

    public Number getValue(int nIndex) {
        return lstValues.get(nIndex);
    }
}
