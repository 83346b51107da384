package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

import java.util.Collection;

/** Stand-in for play-services-maps' Marker: a point on the map with its id, flags and tag. */
public final class Marker extends Shape {

    private final String sId;
    private final MarkerOptions options;
    private LatLng position;
    private boolean bVisible, bDraggable;
    private Object tag;

    public Marker(String sId, MarkerOptions options, Collection<Shape> owner, Runnable redraw) {
        super(owner, redraw);
        this.sId = sId;
        this.options = options;
        position = options.getPosition();
        bVisible = options.isVisible();
        bDraggable = options.isDraggable();
    }

    public String getId() {
        return sId;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        changed();
    }

    public boolean isVisible() {
        return bVisible;
    }

    public void setVisible(boolean bVisible) {
        this.bVisible = bVisible;
        changed();
    }

    public boolean isDraggable() {
        return bDraggable;
    }

    public void setDraggable(boolean bDraggable) {
        this.bDraggable = bDraggable;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /** Radius of the dot that a marker without an image is drawn as. */
    public static final float DOT_RADIUS = 12;

    /** A red dot with a dark ring at its point, or its image standing on its anchor. */
    @Override
    public void draw(Canvas canvas, Projection projection, Context context) {
        if (!bVisible || position == null)
            return;
        Point screen = projection.toScreenLocation(position);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int nAlpha = (int) (options.getAlpha() * 255);
        paint.setAlpha(nAlpha);
        Bitmap image = options.getIcon() != null ? options.getIcon().load(context) : null;
        if (image != null) {
            canvas.save();
            canvas.rotate(options.getRotation(), screen.x, screen.y);
            canvas.drawBitmap(image, screen.x - options.getAnchorU() * image.getWidth(), screen.y - options.getAnchorV() * image.getHeight(), paint);
            canvas.restore();
            return;
        }
        // With no icon, or one that cannot be read, this stub draws a dot, where the Maps SDK
        // shows its default red pin.
        paint.setColor(Color.argb(nAlpha, 0x4E, 0x0B, 0x0B));
        canvas.drawCircle(screen.x, screen.y, DOT_RADIUS, paint);
        paint.setColor(Color.argb(nAlpha, 0xE5, 0x39, 0x35));
        canvas.drawCircle(screen.x, screen.y, DOT_RADIUS - 3, paint);
    }
}
