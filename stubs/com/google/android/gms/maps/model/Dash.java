package com.google.android.gms.maps.model;

/** Stand-in for play-services-maps' Dash: a dash of a line's pattern. */
public final class Dash extends PatternItem {

    public final float length;

    public Dash(float length) {
        super(true, length);
        this.length = length;
    }
}
