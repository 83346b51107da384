package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in for play-services-maps' Polygon: an area drawn on the map. */
public final class Polygon extends Shape {

    private final PolygonOptions options;

    public Polygon(PolygonOptions options, Collection<Shape> owner, Runnable redraw) {
        super(owner, redraw);
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(options.points);
    }

    public float getStrokeWidth() {
        return options.strokeWidth;
    }

    public int getStrokeColor() {
        return options.strokeColor;
    }

    public int getFillColor() {
        return options.fillColor;
    }

    public boolean isGeodesic() {
        return options.geodesic;
    }

    public List<PatternItem> getStrokePattern() {
        return options.strokePattern;
    }

    @Override
    public void draw(Canvas canvas, Projection projection, Context context) {
        // Edges are straight screen lines even when geodesic is set, where the Maps SDK follows
        // great circles.
        Path path = Polyline.path(options.points, projection);
        path.close();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(options.fillColor);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(options.strokeColor);
        paint.setStrokeWidth(options.strokeWidth);
        paint.setPathEffect(PatternItem.effect(options.strokePattern, options.strokeWidth));
        canvas.drawPath(path, paint);
    }
}
