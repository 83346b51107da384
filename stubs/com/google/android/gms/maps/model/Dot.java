package com.google.android.gms.maps.model;

/** Stand-in for play-services-maps' Dot: a dot of a line's pattern (as long as the line is wide). */
public final class Dot extends PatternItem {

    public Dot() {
        super(true, 0);
    }
}
