package com.google.android.gms.maps.model;

/** Stand-in for play-services-maps' SquareCap: a line end drawn square. */
public final class SquareCap extends Cap {

    public SquareCap() {
        super(android.graphics.Paint.Cap.SQUARE);
    }
}
