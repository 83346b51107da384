package com.google.android.gms.maps;

/** Stand-in for play-services-maps' OnMapReadyCallback: told when the map can be used. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
