/*
 * Starts camera capture for a camera view when run, then starts the manager returned by
 * getScanditManager() if there is one. The view is held weakly and resolved through
 * getXOneCamera(). That returns null when the view was collected, has no activity, or its activity
 * reports itself destroyed, so a late run is a no-op. The file preview is hidden first, and an
 * exception from any step goes to the view's handleError.
 */
package com.pelvera.android.framework.runnables;

import com.google.android.cameraview.views.CameraView;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.XOneCameraView;
import com.pelvera.interfaces.IScanditManager;

import java.lang.ref.WeakReference;

public class StartCameraRunnable implements Runnable {
    private final WeakReference<XOneCameraView> weakReferenceXOneCamera;

    public StartCameraRunnable(final XOneCameraView xOneCamera) {
        weakReferenceXOneCamera = new WeakReference<>(xOneCamera);
    }

    @Override
    public void run() {
        XOneCameraView xOneCamera = getXOneCamera();
        if (xOneCamera == null) {
            return;
        }

        try {
            xOneCamera.hideFilePreviewView();

            CameraView googleCamera = xOneCamera.getGoogleCamera();
            if (googleCamera != null) {
                // Start and the follow-up calls run only when the camera is not already open, so
                // repeated runs do not restart it. refreshMaxCameraZoomValue and
                // restoreModifiedValues come after start(), so they act on the camera just opened.
                if (!googleCamera.isCameraOpened()) {
                    googleCamera.start();
                    xOneCamera.refreshMaxCameraZoomValue();
                    xOneCamera.restoreModifiedValues();
                }
            }

            IScanditManager scanditManager = xOneCamera.getScanditManager();
            if (scanditManager != null)
                scanditManager.start();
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
