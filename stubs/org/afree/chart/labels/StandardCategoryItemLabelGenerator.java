/*
 * Stand-in for AFreeChart (not served by any registry): writes an item's label from a
 * java.text.MessageFormat pattern, {0} being the row key, {1} the column key and {2} the value
 * written with the number format.
 */
package org.afree.chart.labels;

import org.afree.data.category.CategoryDataset;

import java.text.MessageFormat;
import java.text.NumberFormat;

public class StandardCategoryItemLabelGenerator {
    private final String sFormat;
    private final NumberFormat numberFormat;

    public StandardCategoryItemLabelGenerator(String sFormat, NumberFormat numberFormat) {
        this.sFormat = sFormat;
        this.numberFormat = numberFormat;
    }

    public String generateLabel(CategoryDataset dataset, int nRow, int nColumn) {
        Number value = dataset.getValue(nRow, nColumn);
        return MessageFormat.format(sFormat, String.valueOf(dataset.getRowKey(nRow)),
                String.valueOf(dataset.getColumnKey(nColumn)), value == null ? "" : numberFormat.format(value));
    }
}
