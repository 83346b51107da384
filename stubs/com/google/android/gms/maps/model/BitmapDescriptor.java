package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Stand-in for play-services-maps' BitmapDescriptor: a marker's image, from a file or a resource. */
public final class BitmapDescriptor {

    final String sPath;
    final int nResource;

    BitmapDescriptor(String sPath, int nResource) {
        this.sPath = sPath;
        this.nResource = nResource;
    }

    /** The image, or null when it cannot be read. */
    Bitmap load(Context context) {
        return sPath != null ? BitmapFactory.decodeFile(sPath) : BitmapFactory.decodeResource(context.getResources(), nResource);
    }
}
