package com.google.android.gms.maps.model;

/** Stand-in for play-services-maps' Gap: a gap of a line's pattern. */
public final class Gap extends PatternItem {

    public final float length;

    public Gap(float length) {
        super(false, length);
        this.length = length;
    }
}
