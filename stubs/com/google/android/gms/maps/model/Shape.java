package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Canvas;

import com.google.android.gms.maps.Projection;

import java.util.Collection;

/**
 * Part of the play-services-maps stand-in: what a marker, a line and an area share, the map that
 * holds them (its list of shapes and the redraw it asks for when one changes or goes).
 */
public abstract class Shape {

    private final Collection<Shape> owner;
    private final Runnable redraw;

    Shape(Collection<Shape> owner, Runnable redraw) {
        this.owner = owner;
        this.redraw = redraw;
    }

    void changed() {
        redraw.run();
    }

    /** Draws the shape at the screen positions of its points. */
    public abstract void draw(Canvas canvas, Projection projection, Context context);

    public void remove() {
        owner.remove(this);
        redraw.run();
    }
}
