/*
 * Applies a stored zoom level to the view's CameraView when run. The view is held only weakly, so
 * a queued task does not keep it alive. run() resolves it through getXOneCamera() and does nothing
 * if it is gone. Any exception from the zoom call goes to the view's handleError and does not
 * leave run().
 */
package com.pelvera.android.framework.runnables;

import com.google.android.cameraview.views.CameraView;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.XOneCameraView;

import java.lang.ref.WeakReference;

public class SetZoomRunnable implements Runnable {
    private final float nZoom;
    private final WeakReference<XOneCameraView> weakReferenceXOneCamera;

    public SetZoomRunnable(final XOneCameraView xOneCamera, float nZoom) {
        this.weakReferenceXOneCamera = new WeakReference<>(xOneCamera);
        this.nZoom = nZoom;
    }

    @Override
    public void run() {
        XOneCameraView xOneCamera = getXOneCamera();
        if (xOneCamera == null) {
            return;
        }


        try {
            CameraView googleCamera = xOneCamera.getGoogleCamera();
            if (googleCamera == null) {
                return;
            }

            googleCamera.setZoom(nZoom);
        } catch (Exception e) {
            xOneCamera.handleError(e);
        }
    }

    /**
     * Yields null when the view was collected, when it has no activity, or when that activity
     * reports itself destroyed, so a late run does nothing.
     */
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
