/*
 * Describes a package by display name, package name and download URL, plus a current version
 * string, and writes all four into an Android Parcel and reads them back so instances can be
 * passed between components.
 */
package com.pelvera.live.data;

import android.os.Parcel;
import android.os.Parcelable;

public class PackageData implements Parcelable {

    public String sName;
    public String sPackageName;
    public String sPackageUrl;
    /**
     * The public constructor does not set this field, so it stays empty until setCurrentVersion
     * runs, yet it is still written to and read from parcels.
     */
    public String sCurrentVersion = "";

    public static final Creator<PackageData> CREATOR = new Creator<PackageData>() {
        @Override
        public PackageData createFromParcel(Parcel in) {
            return new PackageData(in);
        }

        @Override
        public PackageData[] newArray(int size) {
            return new PackageData[size];
        }
    };

    public PackageData(String sName, String sPackageName, String sPackageUrl) {

        this.sName = sName;
        this.sPackageName = sPackageName;
        this.sPackageUrl = sPackageUrl;
    }

    /**
     * Reads the four strings in the same order writeToParcel writes them; changing one order
     * without the other would shift values into the wrong fields.
     */
    protected PackageData(Parcel in) {

        sName = in.readString();
        sPackageName = in.readString();
        sPackageUrl = in.readString();
        sCurrentVersion = in.readString();
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(sName);
        dest.writeString(sPackageName);
        dest.writeString (sPackageUrl);
        dest.writeString (sCurrentVersion);
    }

    public String getName () {
        return sName;
    }

    public String getPackageName () {
        return sPackageName;
    }

    public void setCurrentVersion(String sCurrentVersion) {
        this.sCurrentVersion = sCurrentVersion;
    }

    public String getPackageUrl() {
        return sPackageUrl;
    }
}
