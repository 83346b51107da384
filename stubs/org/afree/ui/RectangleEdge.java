/*
 * Stand-in for AFreeChart (not served by any registry): the side of the data area a bar grows
 * from (its base): BOTTOM for vertical bars, LEFT for horizontal ones.
 */
package org.afree.ui;

public enum RectangleEdge {
    BOTTOM,
    LEFT
}
