/*
 * Carries the camera view's settings through Android's view save and restore, on top of the base
 * view state. The owner fills the fields with the setters before writeToParcel, and the Parcel
 * constructor reads them back for the getters. Reads must follow the exact order and types of the
 * writes: facing, ratio, autoFocus, flash, exposure, focusDepth, zoom, whiteBalance, scanning,
 * pictureSize. Fields that are never set keep Java defaults (0, false, null) and are written as
 * such.
 */
package com.google.android.cameraview.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public class CameraViewSavedState extends View.BaseSavedState {

    private int facing;

    private AspectRatio ratio;

    private boolean autoFocus;

    private int flash;

    private int exposure;

    private float focusDepth;

    private float zoom;

    private int whiteBalance;

    private boolean scanning;

    private Size pictureSize;

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public int getFacing() {
        return this.facing;
    }

    public void setRatio(AspectRatio ratio) {
        this.ratio = ratio;
    }

    public AspectRatio getRatio() {
        return this.ratio;
    }

    public void setAutoFocus(boolean flag) {
        this.autoFocus = flag;
    }

    public boolean getAutoFocus() {
        return this.autoFocus;
    }

    public void setFlash(int flash) {
        this.flash = flash;
    }

    public int getFlash() {
        return this.flash;
    }

    public void setExposure(int exposure) {
        this.exposure = exposure;
    }

    public int getExposure() {
        return this.exposure;
    }

    public void setFocusDepth(float depth) {
        this.focusDepth = depth;
    }

    public float getFocusDepth() {
        return this.focusDepth;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public float getZoom() {
        return this.zoom;
    }

    public void setWhiteBalance(int whiteBalance) {
        this.whiteBalance = whiteBalance;
    }

    public int getWhiteBalance() {
        return this.whiteBalance;
    }

    public void setScanning(boolean flag) {
        this.scanning = flag;
    }

    public boolean getScanning() {
        return this.scanning;
    }

    public void setPictureSize(Size size) {
        this.pictureSize = size;
    }

    public Size getPictureSize() {
        return this.pictureSize;
    }

    /**
     * Required by the Parcelable contract; the framework uses it to rebuild the state from a
     * Parcel.
     */
    public static final Creator<CameraViewSavedState> CREATOR
            = new Creator<CameraViewSavedState>() {
        @Override
        public CameraViewSavedState createFromParcel(Parcel source) {
            return new CameraViewSavedState(source);
        }

        @Override
        public CameraViewSavedState[] newArray(int size) {
            return new CameraViewSavedState[size];
        }
    };

    public CameraViewSavedState(Parcel source) {
        // The base state comes first because super.writeToParcel wrote it first.
        super(source);
        facing = source.readInt();
        // AspectRatio's class loader lets the parcelable be rebuilt; a null ratio that was written
        // comes back as null.
        ratio = source.readParcelable(AspectRatio.class.getClassLoader());
        // Booleans travel as one byte, 1 for true and 0 for false; any nonzero byte reads as true.
        autoFocus = source.readByte() != 0;
        flash = source.readInt();
        exposure = source.readInt();
        this.focusDepth = source.readFloat();
        this.zoom = source.readFloat();
        this.whiteBalance = source.readInt();
        this.scanning = source.readByte() != 0;
        // The last value read, matching the last value written; adding a field means adding it at
        // the same position on both sides.
        pictureSize = source.readParcelable(Size.class.getClassLoader());
    }

    /**
     * Used on save; every custom field keeps its default until its setter is called.
     */
    public CameraViewSavedState(Parcelable superState) {
        super(superState);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(facing);
        // Written with flags 0, while pictureSize below gets the caller's flags.
        out.writeParcelable(ratio, 0);
        out.writeByte((byte) (autoFocus ? 1 : 0));
        out.writeInt(flash);
        out.writeInt(exposure);
        out.writeFloat(focusDepth);
        out.writeFloat(zoom);
        out.writeInt(whiteBalance);
        out.writeByte((byte) (scanning ? 1 : 0));
        // A null pictureSize is written as a null marker and read back as null.
        out.writeParcelable(pictureSize, flags);
    }

}
