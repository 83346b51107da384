/*
 * Stand-in for AFreeChart (not served by any registry): a part of the chart outside the plot
 * (the title, the legend), drawn while visible.
 */
package org.afree.chart.title;

public class Title {
    public boolean visible = true;

    public void setVisible(boolean bVisible) {
        visible = bVisible;
    }
}
