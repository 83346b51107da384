/*
 * Holds a marker's position, icon, alpha, anchor, rotation and its draggable and visible flags,
 * and parcels only those. Unlike the library's class, it has no title, snippet, z-index or flat
 * setting.
 */
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for play-services-maps' MarkerOptions: where a marker stands and how it is drawn. It
 * parcels its position, its look and its flags (a file icon by its path).
 */
public final class MarkerOptions implements Parcelable {

    private LatLng position;
    private BitmapDescriptor icon;
    private float alpha = 1f, anchorU = 0.5f, anchorV = 1f, rotation;
    private boolean draggable, visible = true;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAlpha() {
        return alpha;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public float getRotation() {
        return rotation;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(position != null ? 1 : 0);
        if (position != null) {
            parcel.writeDouble(position.latitude);
            parcel.writeDouble(position.longitude);
        }
        parcel.writeString(icon != null ? icon.sPath : null);
        parcel.writeInt(icon != null ? icon.nResource : 0);
        parcel.writeFloatArray(new float[] { alpha, anchorU, anchorV, rotation });
        parcel.writeBooleanArray(new boolean[] { draggable, visible });
    }

    public static final Creator<MarkerOptions> CREATOR = new Creator<MarkerOptions>() {
        @Override
        public MarkerOptions createFromParcel(Parcel in) {
            MarkerOptions options = new MarkerOptions();
            if (in.readInt() == 1)
                options.position = new LatLng(in.readDouble(), in.readDouble());
            String sPath = in.readString();
            int nResource = in.readInt();
            if (sPath != null || nResource != 0)
                options.icon = new BitmapDescriptor(sPath, nResource);
            float[] values = in.createFloatArray();
            boolean[] flags = in.createBooleanArray();
            // Reads back in the order writeToParcel wrote.
            options.alpha(values[0]).anchor(values[1], values[2]).rotation(values[3]).draggable(flags[0]).visible(flags[1]);
            return options;
        }

        @Override
        public MarkerOptions[] newArray(int size) {
            return new MarkerOptions[size];
        }
    };
}
