package com.google.android.gms.maps.model;

/** Stand-in for play-services-maps' BitmapDescriptorFactory: marker images from a file or a resource. */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromPath(String absolutePath) {
        return new BitmapDescriptor(absolutePath, 0);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId);
    }
}
