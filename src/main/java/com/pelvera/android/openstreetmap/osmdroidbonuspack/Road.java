package com.pelvera.android.openstreetmap.osmdroidbonuspack;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

/**
 * A route between two points: its shape as a list of points, its length in km and its duration
 * in seconds.
 */
public class Road {

    public final ArrayList<GeoPoint> mRouteHigh = new ArrayList<>();
    public double mLength;
    public double mDuration;
}
