/*
 * Stand-in for AFreeChart (not served by any registry): is told when a dataset changes.
 */
package org.afree.data.general;

public interface DatasetChangeListener {
    void datasetChanged(DatasetChangeEvent event);
}
