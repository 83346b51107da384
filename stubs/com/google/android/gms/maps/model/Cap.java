package com.google.android.gms.maps.model;

/** Stand-in for play-services-maps' Cap: how a line's end is drawn. */
public class Cap {

    final android.graphics.Paint.Cap paintCap;

    Cap(android.graphics.Paint.Cap paintCap) {
        this.paintCap = paintCap;
    }
}
