/*
 * Describes one installed app directory and detects whether its app.ini or license.ini has
 * changed. The public constructor derives both file paths from the app directory and records their
 * CRC32 checksums as a baseline; isSameCrcChecksum later recomputes them and compares. The object
 * also travels through Android parcels, where the constructor and writeToParcel must handle the
 * fields in the same order. The installed flag is the only field that can change after
 * construction.
 */
package com.pelvera.android.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class XOneApplicationInfo implements Parcelable {

    @SuppressWarnings({"UnusedDeclaration"})
    public static final Creator<XOneApplicationInfo> CREATOR = new Creator<XOneApplicationInfo>() {
        @Override
        public XOneApplicationInfo createFromParcel(Parcel in) {
            return new XOneApplicationInfo(in);
        }

        @Override
        public XOneApplicationInfo[] newArray(int size) {
            return new XOneApplicationInfo[size];
        }
    };
    private final String sTitle;
    private final boolean bShowNotify;
    private final File fAppPath;
    private final File fAppIniPath;
    private final File fLicenseIniPath;
    private final String sAppIniCrcChecksum;
    private final String sLicenseIniCrcChecksum;

    /**
     * Not set by the public constructor, so it starts false until setInstalled is called; it is
     * carried through parcels.
     */
    private boolean bIsInstalled;

    //region Parcelable implementation
    protected XOneApplicationInfo(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them; any mismatch would shift
        // every later value. Booleans travel as one byte, with nonzero meaning true.
        sTitle = in.readString();
        bShowNotify = in.readByte() != 0;
        // Paths are written as absolute path strings, so the rebuilt File objects are absolute
        // even when the original was relative.
        fAppPath = new File(in.readString());
        fAppIniPath = new File(in.readString());
        fLicenseIniPath = new File(in.readString());
        sAppIniCrcChecksum = in.readString();
        sLicenseIniCrcChecksum = in.readString();
        bIsInstalled = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sTitle);
        dest.writeByte((byte) (bShowNotify ? 1 : 0));
        dest.writeString(fAppPath.getAbsolutePath());
        dest.writeString(fAppIniPath.getAbsolutePath());
        dest.writeString(fLicenseIniPath.getAbsolutePath());
        dest.writeString(sAppIniCrcChecksum);
        dest.writeString(sLicenseIniCrcChecksum);
        dest.writeByte((byte) (bIsInstalled ? 1 : 0));
    }
    //endregion

    public XOneApplicationInfo(String sTitle, boolean bShowNotify, File fAppPath) throws IOException, NoSuchAlgorithmException {
        this.sTitle = sTitle;
        this.bShowNotify = bShowNotify;
        this.fAppPath = fAppPath;
        // Both ini files are expected directly inside the app directory; if reading either
        // checksum fails, the constructor throws and no object is created.
        this.fAppIniPath = new File(fAppPath, "app.ini");
        this.fLicenseIniPath = new File(fAppPath, "license.ini");
        this.sAppIniCrcChecksum = Utils.getFileChecksum(fAppIniPath, "crc32", false);
        this.sLicenseIniCrcChecksum = Utils.getFileChecksum(fLicenseIniPath, "crc32", false);
    }

    public String getTitle() {
        return sTitle;
    }

    public boolean getShowNotify() {
        return bShowNotify;
    }

    public File getPath() {
        return fAppPath;
    }

    public void setInstalled(boolean bInstalled) {
        bIsInstalled = bInstalled;
    }

    public boolean isInstalled() {
        return bIsInstalled;
    }

    /**
     * app.ini is checked first and any difference returns false at once, so license.ini is only
     * read when app.ini is unchanged; true means both match their construction-time checksums.
     */
    public boolean isSameCrcChecksum() throws IOException, NoSuchAlgorithmException {
        String sNewAppIniChecksum = Utils.getFileChecksum(fAppIniPath, "crc32", false);
        if (sAppIniCrcChecksum.compareTo(sNewAppIniChecksum) != 0) {
            return false;
        }

        String sNewLicenseIniChecksum = Utils.getFileChecksum(fLicenseIniPath, "crc32", false);
        return (sLicenseIniCrcChecksum.compareTo(sNewLicenseIniChecksum) == 0);
    }
}
