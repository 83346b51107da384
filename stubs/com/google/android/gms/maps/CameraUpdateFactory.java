package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Stand-in for play-services-maps' CameraUpdateFactory: the camera moves the code asks for. */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float nZoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int nWidth, int nHeight) {
                return new CameraPosition(latLng, nZoom);
            }
        };
    }

    /** The box in the middle of the map's view, at the zoom that shows it whole inside the padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int nPadding) {
        return newLatLngBounds(bounds, 0, 0, nPadding);
    }

    /** As above, for a view of this size (0: the map's own size once it has one). */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int nGivenWidth, final int nGivenHeight, final int nPadding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int nWidth, int nHeight) {
                int w = nGivenWidth > 0 ? nGivenWidth : nWidth, h = nGivenHeight > 0 ? nGivenHeight : nHeight;
                if (w <= 0 || h <= 0)
                    return null;
                return new CameraPosition(bounds.getCenter(), Projection.zoomToFit(bounds.southwest, bounds.northeast, w, h, nPadding));
            }
        };
    }
}
