/*
 * Runs the state machine for a Camera2 still capture: lock focus, settle auto-exposure (running a
 * precapture sequence when needed), then call Camera2.captureStillPicture. Partial and total
 * capture results both go through process, which reads mState to decide the next step. The owner
 * must set the state, typically STATE_LOCKING, before results arrive. The precapture step changes
 * Camera2's shared preview request builder, and mOptions holds capture options for the owner to
 * read back.
 */
package com.google.android.cameraview.callbacks;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import com.google.android.cameraview.data.ReadableHashMap;
import com.google.android.cameraview.implementations.Camera2;
import com.google.android.cameraview.other.CameraTools;

public class PictureCaptureCallback extends CameraCaptureSession.CaptureCallback {

    public static final int STATE_PREVIEW = 0;

    public static final int STATE_LOCKING = 1;

    public static final int STATE_LOCKED = 2;

    public static final int STATE_PRECAPTURE = 3;

    public static final int STATE_WAITING = 4;

    public static final int STATE_CAPTURING = 5;

    private final Camera2 cameraImpl;

    /**
     * Only STATE_LOCKING, STATE_PRECAPTURE and STATE_WAITING trigger work in process; results in
     * any other state are ignored.
     */
    private int mState;

    private ReadableHashMap mOptions;

    public PictureCaptureCallback(Camera2 camera2) {
        this.cameraImpl = camera2;
    }

    public void setState(int state) {
        mState = state;
    }

    public ReadableHashMap getOptions() {
        return mOptions;
    }

    public void setOptions(ReadableHashMap options) {
        mOptions = options;
    }

    @Override
    public void onCaptureProgressed(CameraCaptureSession session,
                                    CaptureRequest request,
                                    CaptureResult partialResult) {
        // Partial results are handled too, so a state change can happen before the full result for
        // a frame arrives.
        process(partialResult);
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session,
                                   CaptureRequest request,
                                   TotalCaptureResult result) {
        process(result);
    }

    /**
     * Called when the camera is ready to capture.
     */
    public void onReady() {
        cameraImpl.captureStillPicture();
    }

    /**
     * Called when it is necessary to run the precapture sequence.
     */
    public void onPrecaptureRequired() {
        // Writes to Camera2's shared preview builder, so the trigger must be put back to idle
        // afterwards, or later requests built from it would start precapture again.
        cameraImpl.getPreviewRequestBuilder().set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        // Set before submitting so the results of this capture are read under STATE_PRECAPTURE.
        setState(STATE_PRECAPTURE);
        try {
            cameraImpl.getCaptureSession().capture(cameraImpl.getPreviewRequestBuilder().build(), this, null);
            // Reached only if capture did not throw; on CameraAccessException the builder keeps
            // the START trigger and the state stays STATE_PRECAPTURE.
            cameraImpl.getPreviewRequestBuilder().set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            CameraTools.DebugLog("Failed to run precapture sequence.");
        }
    }

    private void process(CaptureResult result) {
        switch (mState) {
            case STATE_LOCKING: {
                final Integer af = result.get(CaptureResult.CONTROL_AF_STATE);
                // No AF state in this result, so the machine stays in STATE_LOCKING until a result
                // carries one.
                if (af == null) {
                    break;
                }
                // Only the two locked AF states move the machine on; any other AF state leaves it
                // in STATE_LOCKING.
                if (af == CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED
                        || af == CaptureRequest.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                    final Integer ae = result.get(CaptureResult.CONTROL_AE_STATE);
                    // A missing AE state counts as converged. Example: AF FOCUSED_LOCKED with AE
                    // CONVERGED captures at once, while AE SEARCHING moves to STATE_LOCKED and
                    // starts precapture.
                    if (ae == null || ae == CaptureRequest.CONTROL_AE_STATE_CONVERGED) {
                        // The state changes before onReady so that later results, now in
                        // STATE_CAPTURING, cannot start a second capture.
                        setState(PictureCaptureCallback.STATE_CAPTURING);
                        onReady();
                    } else {
                        setState(PictureCaptureCallback.STATE_LOCKED);
                        onPrecaptureRequired();
                    }
                }
                break;
            }
            case STATE_PRECAPTURE: {
                final Integer ae = result.get(CaptureResult.CONTROL_AE_STATE);
                // Any of these AE states, or none, means the precapture trigger has been picked
                // up, so the machine waits for it to finish.
                if (ae == null || ae == CaptureRequest.CONTROL_AE_STATE_PRECAPTURE
                        || ae == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED
                        || ae == CaptureRequest.CONTROL_AE_STATE_CONVERGED) {
                    setState(PictureCaptureCallback.STATE_WAITING);
                }
                break;
            }
            case STATE_WAITING: {
                final Integer ae = result.get(CaptureResult.CONTROL_AE_STATE);
                // Capture once AE has left PRECAPTURE. Example: PRECAPTURE keeps it waiting, then
                // CONVERGED or FLASH_REQUIRED leads to the capture.
                if (ae == null || ae != CaptureRequest.CONTROL_AE_STATE_PRECAPTURE) {
                    setState(PictureCaptureCallback.STATE_CAPTURING);
                    onReady();
                }
            }
            break;
        }
    }

}
