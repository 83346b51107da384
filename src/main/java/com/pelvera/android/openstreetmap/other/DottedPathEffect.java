package com.pelvera.android.openstreetmap.other;

import android.graphics.Path;
import android.graphics.PathDashPathEffect;

public class DottedPathEffect extends PathDashPathEffect {

    /**
     * Creates a path effect that stamps small circles along the path, one every
     * <code>distanceBetweenDots</code> pixels, rotated to follow the path.
     */
    public DottedPathEffect(float distanceBetweenDots) {
        super(getNewPath(), distanceBetweenDots, 0, PathDashPathEffect.Style.ROTATE);
    }

    private static Path getNewPath() {
        // Dots are 12 px wide; a spacing under 12 makes neighbouring dots overlap.
        final int radius = 6;
        final Path path = new Path();
        // Centred on the origin so each stamped dot sits on the line itself.
        path.addCircle(0, 0, radius, Path.Direction.CW);
        return path;
    }

}
