/*
 * Stand-in for AFreeChart (not served by any registry): space in pixels on the four sides of a
 * rectangle.
 */
package org.afree.ui;

import org.afree.graphics.geom.RectShape;

public class RectangleInsets {
    private final double top, left, bottom, right;

    public RectangleInsets(double top, double left, double bottom, double right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    /** The rectangle less these insets. */
    public RectShape shrink(RectShape area) {
        return new RectShape((float) (area.getMinX() + left), (float) (area.getMinY() + top),
                (float) (area.getWidth() - left - right), (float) (area.getHeight() - top - bottom));
    }
}
