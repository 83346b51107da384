/*
 * Applies the stored flash mode to the camera when run. The call is skipped when the
 * XOneCameraView has been collected, its activity is null or destroyed, or getGoogleCamera returns
 * null. Exceptions from setFlash are handed to the view's handleError.
 */
package com.pelvera.android.framework.runnables;

import com.google.android.cameraview.views.CameraView;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.XOneCameraView;

import java.lang.ref.WeakReference;

public class SetFlashRunnable implements Runnable {

    /**
     * Weak, so a pending runnable does not keep the camera view alive.
     */
    private final WeakReference<XOneCameraView> weakReferenceXOneCamera;
    private final int nFlashMode;

    public SetFlashRunnable(XOneCameraView xOneCameraView, int nFlashMode) {
        this.weakReferenceXOneCamera = new WeakReference<>(xOneCameraView);
        this.nFlashMode = nFlashMode;
    }

    @Override
    public void run() {
        XOneCameraView xOneCamera = getXOneCamera();
        if (xOneCamera == null) {
            return;
        }

        try {
            CameraView cameraView = xOneCamera.getGoogleCamera();
            if(cameraView == null) {
                return;
            }

            cameraView.setFlash(nFlashMode);
        } catch (Exception oEx) {
            xOneCamera.handleError(oEx);
        }
    }

    /**
     * Returns the view only while both the view and its activity are alive; the activity is cast
     * to XoneBaseActivity to reach isDestroyedCompat.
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
