package com.google.android.gms.maps;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for play-services-maps' GoogleMapOptions: the map type a map starts with and its UI
 * flags (kept, though the stand-in draws no buttons and takes every gesture it knows).
 */
public final class GoogleMapOptions implements Parcelable {

    private int nMapType = GoogleMap.MAP_TYPE_NORMAL;
    /**
     * Unset flags read as false here, whereas Google's options leave them unset so the map keeps
     * its own defaults.
     */
    private final boolean[] flags = new boolean[5];

    public GoogleMapOptions() {
    }

    public GoogleMapOptions mapType(int nMapType) {
        this.nMapType = nMapType;
        return this;
    }

    public int getMapType() {
        return nMapType;
    }

    public GoogleMapOptions compassEnabled(boolean b) {
        flags[0] = b;
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean b) {
        flags[1] = b;
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean b) {
        flags[2] = b;
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean b) {
        flags[3] = b;
        return this;
    }

    public GoogleMapOptions useViewLifecycleInFragment(boolean b) {
        flags[4] = b;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int nFlags) {
        parcel.writeInt(nMapType);
        parcel.writeBooleanArray(flags);
    }

    public static final Creator<GoogleMapOptions> CREATOR = new Creator<GoogleMapOptions>() {
        @Override
        public GoogleMapOptions createFromParcel(Parcel in) {
            GoogleMapOptions options = new GoogleMapOptions().mapType(in.readInt());
            in.readBooleanArray(options.flags);
            return options;
        }

        @Override
        public GoogleMapOptions[] newArray(int size) {
            return new GoogleMapOptions[size];
        }
    };
}
