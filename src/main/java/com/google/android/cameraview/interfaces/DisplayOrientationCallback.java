/*
 * Reports a new display orientation alongside an orientation the caller suggests.
 */
package com.google.android.cameraview.interfaces;

public interface DisplayOrientationCallback {

    void onDisplayOrientationChanged(int displayOrientation, int callerSuggestedOrientation);
}
