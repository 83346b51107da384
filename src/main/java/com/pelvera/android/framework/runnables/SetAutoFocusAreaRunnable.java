/*
 * Sets the camera's autofocus point of interest to the stored x and y when run. The call is
 * skipped when the XOneCameraView has been collected, its activity is null or destroyed, or it has
 * no underlying CameraView. Exceptions from the camera call go to the view's own handleError.
 */
package com.pelvera.android.framework.runnables;

import com.google.android.cameraview.views.CameraView;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.XOneCameraView;

import java.lang.ref.WeakReference;

public class SetAutoFocusAreaRunnable implements Runnable {

    /**
     * Weak, so a queued runnable does not keep the camera view alive.
     */
    private final WeakReference<XOneCameraView> weakReferenceXOneCamera;
    private final float nX;
    private final float nY;

    public SetAutoFocusAreaRunnable(XOneCameraView xOneCameraView, float nX, float nY) {
        weakReferenceXOneCamera = new WeakReference<>(xOneCameraView);
        this.nX = nX;
        this.nY = nY;
    }

    @Override
    public void run() {
        XOneCameraView xOneCameraView = getXOneCamera();
        if (xOneCameraView == null)
            return;

        try {
            CameraView cameraView = xOneCameraView.getGoogleCamera();
            if (cameraView == null)
                return;

            cameraView.setAutoFocusPointOfInterest(nX, nY);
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
