package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** Stand-in for play-services-maps' CameraUpdate: a move of the camera, worked out on the map it is applied to. */
public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /** Where the camera goes from this position on a view of this size; null waits for the view's size. */
    abstract CameraPosition apply(CameraPosition current, int nWidth, int nHeight);
}
