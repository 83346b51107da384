/*
 * Stops the camera view's CameraView and then the manager from getScanditManager() when run. The
 * view is held weakly and resolved through getXOneCamera(), which gives null if the view was
 * collected, has no activity, or its activity reports itself destroyed; in that case nothing
 * happens. Exceptions from either stop go to the view's handleError.
 */
package com.pelvera.android.framework.runnables;

import com.google.android.cameraview.views.CameraView;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.XOneCameraView;
import com.pelvera.interfaces.IScanditManager;

import java.lang.ref.WeakReference;

public class StopCameraRunnable implements Runnable {
    private final WeakReference<XOneCameraView> weakReferenceXOneCamera;

    public StopCameraRunnable(final XOneCameraView xOneCamera) {
        this.weakReferenceXOneCamera = new WeakReference<>(xOneCamera);
    }

    @Override
    public void run() {
        XOneCameraView xOneCamera = getXOneCamera();
        if (xOneCamera == null) {
            return;
        }

        try {
            CameraView googleCamera = xOneCamera.getGoogleCamera();

            // stop() is called without checking isCameraOpened(), unlike the start path, so it
            // also runs when the camera is already closed.
            if (googleCamera != null) {
                googleCamera.stop();
            }

            IScanditManager scanditManager = xOneCamera.getScanditManager();
            if (scanditManager != null)
                scanditManager.stop();
        } catch (Exception e) {
            xOneCamera.handleError(e);
        }
    }

    private XOneCameraView getXOneCamera() {
        XOneCameraView xOneCamera = weakReferenceXOneCamera.get();
        if (xOneCamera == null) {
            return null;
        }

        XoneBaseActivity destActivity = (XoneBaseActivity) xOneCamera.getActivity();
        if (destActivity == null) {
            return null;
        }

        if (destActivity.isDestroyedCompat()) {
            return null;
        }

        return xOneCamera;
    }
}
