package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in for play-services-maps' Polyline: a line drawn on the map. */
public final class Polyline extends Shape {

    private final PolylineOptions options;

    public Polyline(PolylineOptions options, Collection<Shape> owner, Runnable redraw) {
        super(owner, redraw);
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(options.points);
    }

    public float getWidth() {
        return options.width;
    }

    public int getColor() {
        return options.color;
    }

    public boolean isGeodesic() {
        return options.geodesic;
    }

    public List<PatternItem> getPattern() {
        return options.pattern;
    }

    /** The path through the screen positions of points. */
    static Path path(List<LatLng> points, Projection projection) {
        Path path = new Path();
        for (LatLng point : points) {
            Point screen = projection.toScreenLocation(point);
            if (path.isEmpty())
                path.moveTo(screen.x, screen.y);
            else
                path.lineTo(screen.x, screen.y);
        }
        return path;
    }

    @Override
    public void draw(Canvas canvas, Projection projection, Context context) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(options.color);
        paint.setStrokeWidth(options.width);
        paint.setStrokeCap(options.startCap != null ? options.startCap.paintCap : Paint.Cap.BUTT);
        paint.setPathEffect(PatternItem.effect(options.pattern, options.width));
        // Points join by straight screen segments even when geodesic is set, unlike the Maps SDK,
        // which draws great-circle arcs.
        canvas.drawPath(path(options.points, projection), paint);
    }
}
