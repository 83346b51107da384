package com.google.android.gms.maps.model;

/** Stand-in for play-services-maps' ButtCap: a line end drawn butt. */
public final class ButtCap extends Cap {

    public ButtCap() {
        super(android.graphics.Paint.Cap.BUTT);
    }
}
