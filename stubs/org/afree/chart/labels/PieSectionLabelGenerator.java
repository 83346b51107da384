/*
 * Stand-in for AFreeChart (not served by any registry): writes the label of a pie section.
 */
package org.afree.chart.labels;

import org.afree.data.general.DefaultPieDataset;

public interface PieSectionLabelGenerator {
    String generateSectionLabel(DefaultPieDataset dataset, Comparable key);
}
