/*
 * Bundles marker creation options with an arbitrary script tag so that both can be attached to a
 * marker and passed through a Parcel. Writing stores the options, then a type marker string, then
 * the tag in the form that string names. Reading consumes the same items in the same order, so the
 * two methods must change together.
 */
package com.pelvera.maps.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.MarkerOptions;

import java.io.Serializable;

public class MarkerOptionsWrapper implements Parcelable {

    private final MarkerOptions markerOptions;
    private final Object scriptTag;

    public MarkerOptionsWrapper(MarkerOptions markerOptions, Object scriptTag) {
        this.markerOptions = markerOptions;
        this.scriptTag = scriptTag;
    }

    public MarkerOptions getMarkerOptions() {
        return markerOptions;
    }

    public Object getScriptTag() {
        return scriptTag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(markerOptions, i);
        // The tag is written as a Parcelable when it is one, otherwise as a Serializable,
        // otherwise only the marker string is written and the tag is lost.
        if (scriptTag instanceof Parcelable) {
            parcel.writeString("isParcelable");
            parcel.writeParcelable((Parcelable) scriptTag, i);
        } else if (scriptTag instanceof Serializable) {
            parcel.writeString("isSerializable");
            parcel.writeSerializable((Serializable) scriptTag);
        } else {
            parcel.writeString("isNothing");
        }
    }

    protected MarkerOptionsWrapper(Parcel in) {
        markerOptions = in.readParcelable(MarkerOptions.class.getClassLoader());
        // The marker string chooses how the tag is read back; an unknown string is handled like
        // the no-tag case, leaving the tag null.
        switch (in.readString()) {
            case "isParcelable":
                scriptTag = in.readParcelable(MarkerOptions.class.getClassLoader());
                break;
            case "isSerializable":
                scriptTag = in.readSerializable();
                break;
            case "isNothing":
            default:
                scriptTag = null;
        }
    }

    public static final Creator<MarkerOptionsWrapper> CREATOR = new Creator<MarkerOptionsWrapper>() {
        @Override
        public MarkerOptionsWrapper createFromParcel(Parcel in) {
            return new MarkerOptionsWrapper(in);
        }

        @Override
        public MarkerOptionsWrapper[] newArray(int size) {
            return new MarkerOptionsWrapper[size];
        }
    };

}
