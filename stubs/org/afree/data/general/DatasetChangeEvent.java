/*
 * Stand-in for AFreeChart (not served by any registry): tells a listener which dataset changed.
 */
package org.afree.data.general;

public class DatasetChangeEvent {
    private final Object source;

    public DatasetChangeEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
