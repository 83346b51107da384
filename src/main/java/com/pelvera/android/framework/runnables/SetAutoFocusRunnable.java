/*
 * Turns the camera's autofocus on or off according to the stored flag when run. The call is
 * skipped when the XOneCameraView has been collected, its activity is null or destroyed, or
 * getGoogleCamera returns null. Exceptions from the camera call are passed to the view's
 * handleError.
 */
package com.pelvera.android.framework.runnables;

import com.google.android.cameraview.views.CameraView;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.XOneCameraView;

import java.lang.ref.WeakReference;

public class SetAutoFocusRunnable implements Runnable {

    /**
     * Weak, so a pending runnable does not keep the camera view alive.
     */
    private final WeakReference<XOneCameraView> weakReferenceXOneCamera;
    private final boolean bAutoFocus;

    public SetAutoFocusRunnable(XOneCameraView xOneCameraView, boolean bAutoFocus) {
        this.weakReferenceXOneCamera = new WeakReference<>(xOneCameraView);
        this.bAutoFocus = bAutoFocus;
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

            cameraView.setAutoFocus(bAutoFocus);
        } catch (Exception oEx) {
            xOneCameraView.handleError(oEx);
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
