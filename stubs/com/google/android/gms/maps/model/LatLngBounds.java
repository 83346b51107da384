package com.google.android.gms.maps.model;

/**
 * Stand-in for play-services-maps' LatLngBounds: the south-west and north-east corners of a box,
 * built from the points it must include.
 */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() {
        return new Builder();
    }

    public LatLng getCenter() {
        return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2);
    }

    public static final class Builder {
        private double dSouth = Double.POSITIVE_INFINITY, dNorth = Double.NEGATIVE_INFINITY;
        private double dWest = Double.POSITIVE_INFINITY, dEast = Double.NEGATIVE_INFINITY;

        /**
         * Takes the plain longitude min and max, while the Maps SDK picks the narrower box, which
         * may cross the 180° meridian.
         */
        public Builder include(LatLng point) {
            dSouth = Math.min(dSouth, point.latitude);
            dNorth = Math.max(dNorth, point.latitude);
            dWest = Math.min(dWest, point.longitude);
            dEast = Math.max(dEast, point.longitude);
            return this;
        }

        public LatLngBounds build() {
            if (dSouth > dNorth)
                throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(dSouth, dWest), new LatLng(dNorth, dEast));
        }
    }
}
