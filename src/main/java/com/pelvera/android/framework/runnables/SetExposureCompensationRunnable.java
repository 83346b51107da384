/*
 * Passes the stored exposure compensation value to the camera when run. Nothing happens when the
 * XOneCameraView has been collected, its activity is null or destroyed, or it has no underlying
 * CameraView. Exceptions from setExposureCompensation are reported through the view's handleError.
 */
package com.pelvera.android.framework.runnables;

import com.google.android.cameraview.views.CameraView;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.XOneCameraView;

import java.lang.ref.WeakReference;

public class SetExposureCompensationRunnable implements Runnable {

    /**
     * Weak, so a queued runnable does not keep the camera view alive.
     */
    private final WeakReference<XOneCameraView> weakReferenceXOneCamera;
    /**
     * Passed through unchanged; any range check is left to the camera.
     */
    private final int nExposureCompensation;

    public SetExposureCompensationRunnable(XOneCameraView xOneCameraView, int nExposureCompensation) {
        this.weakReferenceXOneCamera = new WeakReference<>(xOneCameraView);
        this.nExposureCompensation = nExposureCompensation;
    }

    @Override
    public void run() {
        XOneCameraView xOneCameraView = getXOneCamera();
        if (xOneCameraView == null) {
            return;
        }

        try {
            CameraView cameraView = xOneCameraView.getGoogleCamera();
            if(cameraView == null) {
                return;
            }

            cameraView.setExposureCompensation(nExposureCompensation);
        } catch (Exception oEx) {
            xOneCameraView.handleError(oEx);
        }
    }

    /**
     * Returns the view only while both the view and its activity are alive; the activity is cast
     * to XoneBaseActivity for its isDestroyedCompat check.
     */
    private XOneCameraView getXOneCamera() {
        XOneCameraView xOneCamera = weakReferenceXOneCamera.get();
        if(xOneCamera == null) {
            return null;
        }

        XoneBaseActivity baseActivity = (XoneBaseActivity)xOneCamera.getActivity();
        if(baseActivity == null) {
            return null;
        } else if(baseActivity.isDestroyedCompat()) {
            return null;
        }

        return xOneCamera;
    }
}
