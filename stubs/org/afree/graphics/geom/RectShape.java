/*
 * Stand-in for AFreeChart (not served by any registry): a rectangle in view pixels.
 */
package org.afree.graphics.geom;

import android.graphics.RectF;

public class RectShape {
    private final float x, y, width, height;

    public RectShape(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = Math.max(0f, width);
        this.height = Math.max(0f, height);
    }

    public float getMinX() {
        return x;
    }

    public float getMinY() {
        return y;
    }

    public float getMaxX() {
        return x + width;
    }

    public float getMaxY() {
        return y + height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public RectF toRectF() {
        return new RectF(x, y, x + width, y + height);
    }
}
