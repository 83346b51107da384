package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for play-services-maps' Projection: screen pixels of a point and back, in the Web
 * Mercator projection of a world 256 pixels wide at zoom 0, the camera's target in the middle of
 * the view.
 */
public final class Projection {

    private final double dWorld, dCenterX, dCenterY;
    private final int nWidth, nHeight;

    Projection(LatLng target, float nZoom, int nWidth, int nHeight) {
        dWorld = 256 * Math.pow(2, nZoom);
        dCenterX = x(target.longitude);
        dCenterY = y(target.latitude);
        this.nWidth = nWidth;
        this.nHeight = nHeight;
    }

    private double x(double dLongitude) {
        return (dLongitude + 180) / 360 * dWorld;
    }

    private double y(double dLatitude) {
        double dSin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, dLatitude))));
        return (0.5 - Math.log((1 + dSin) / (1 - dSin)) / (4 * Math.PI)) * dWorld;
    }

    public Point toScreenLocation(LatLng point) {
        return new Point((int) Math.round(x(point.longitude) - dCenterX + nWidth / 2.0),
                (int) Math.round(y(point.latitude) - dCenterY + nHeight / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double dX = point.x - nWidth / 2.0 + dCenterX, dY = point.y - nHeight / 2.0 + dCenterY;
        double dLatitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * dY / dWorld))));
        return new LatLng(dLatitude, dX / dWorld * 360 - 180);
    }

    /** The zoom at which the box of these corners, with this padding, fills a view of this size. */
    static float zoomToFit(LatLng southwest, LatLng northeast, int nWidth, int nHeight, int nPadding) {
        Projection world = new Projection(new LatLng(0, 0), 0, 0, 0);
        double dX = world.x(northeast.longitude) - world.x(southwest.longitude);
        double dY = world.y(southwest.latitude) - world.y(northeast.latitude);
        double dScale = Math.min(Math.max(1, nWidth - 2 * nPadding) / Math.max(dX, 1e-9), Math.max(1, nHeight - 2 * nPadding) / Math.max(dY, 1e-9));
        return (float) Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, Math.log(dScale) / Math.log(2)));
    }
}
