/*
 * Drives one camera2 device in a fixed order: start picks a camera id by facing, reads its preview
 * and JPEG sizes into two SizeMaps, builds the two ImageReaders and asks the CameraManager to open
 * the device. onOpened then calls startCaptureSession, and the session's onConfigured applies
 * focus, flash, zoom and exposure to the shared preview request builder and starts the repeating
 * request. Setters for focus, flash, zoom and exposure edit that one builder and call
 * resumePreview, while changes to the surfaces (ratio, picture size, scanning, recording) rebuild
 * the whole session. A still starts in takePicture, either by locking focus with the
 * PictureCaptureCallback attached or by calling captureStillPicture at once. JPEG and YUV images
 * both come back through onImageAvailable on the main-thread handler.
 */
package com.google.android.cameraview.implementations;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.view.Surface;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.cameraview.callbacks.PictureCaptureCallback;
import com.google.android.cameraview.data.AspectRatio;
import com.google.android.cameraview.data.ReadableHashMap;
import com.google.android.cameraview.data.Size;
import com.google.android.cameraview.data.SizeMap;
import com.google.android.cameraview.interfaces.CameraCallback;
import com.google.android.cameraview.interfaces.CameraViewImpl;
import com.google.android.cameraview.interfaces.CameraViewPreviewCallback;
import com.google.android.cameraview.interfaces.PreviewImpl;
import com.google.android.cameraview.other.CameraTools;
import com.google.android.cameraview.other.SensorRotationValues;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

/**
 * Camera back end over android.hardware.camera2: opens the camera of the chosen facing, keeps a
 * capture session with the preview surface, a JPEG reader for pictures and a YUV reader for the
 * frames a scan reads, and records video through MediaRecorder.
 */
@SuppressLint("MissingPermission")
public class Camera2 implements CameraViewImpl, ImageReader.OnImageAvailableListener {

    /**
     * Values of mFacing; chooseCameraIdByFacing maps them to the LENS_FACING constants of the
     * camera characteristics.
     */
    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;

    /**
     * Values of mFlash, read by updateFlash for the preview and by captureStillPicture for the
     * still; any other value is handled like off.
     */
    public static final int FLASH_OFF = 0;
    public static final int FLASH_ON = 1;
    public static final int FLASH_TORCH = 2;
    public static final int FLASH_AUTO = 3;

    /**
     * Widest preview size, in pixels, that chooseScanSize will pick for the YUV scan reader.
     */
    private static final int MAX_SCAN_WIDTH = 1280;

    private final Context mContext;
    private final CameraCallback mCallback;
    private final PreviewImpl mPreview;
    private final CameraManager mCameraManager;
    /** The camera's callbacks and images arrive on the main thread. */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Given this instance; lockFocus sets its state to locking, and unlockFocus sets it back to
     * preview.
     */
    private final PictureCaptureCallback mCaptureCallback = new PictureCaptureCallback(this);
    /**
     * Both maps are cleared and refilled by collectCameraInfo on each start; preview sizes fall
     * back to the picture sizes when the camera lists none.
     */
    private final SizeMap mPreviewSizes = new SizeMap();
    private final SizeMap mPictureSizes = new SizeMap();

    private String mCameraId;
    private CameraCharacteristics mCameraCharacteristics;
    private CameraDevice mCamera;
    private CameraCaptureSession mCaptureSession;
    /**
     * The one builder that all preview settings are written into; each startCaptureSession
     * replaces it, so onConfigured applies the stored focus, flash, zoom and exposure to the new
     * builder again.
     */
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private ImageReader mImageReader;
    private ImageReader mScanImageReader;
    private MediaRecorder mMediaRecorder;
    private String mVideoPath;
    private int mVideoOrientation;
    /**
     * Set once mMediaRecorder.start has run in onConfigured and cleared in releaseMediaRecorder;
     * it decides whether the recorder is started and whether stop() calls the recorder's stop.
     */
    private boolean mRecorderStarted;

    /**
     * Picture size chosen by the caller; when null, getPictureSize takes the largest size of
     * mAspectRatio. setAspectRatio clears it.
     */
    private Size mPictureSize;
    /**
     * Default ratio; collectCameraInfo replaces it when the camera has no picture sizes of that
     * ratio.
     */
    private AspectRatio mAspectRatio = AspectRatio.of(4, 3);
    private int mFacing = FACING_BACK;
    private int mFlash = FLASH_OFF;
    private int mExposure;
    private int mWhiteBalance;
    private int mDisplayOrientation;
    private int mDeviceOrientation;
    private boolean mAutoFocus;
    private boolean mScanning;
    /**
     * Fraction of the lens's minimum focus distance, used only while auto focus is off;
     * updateAutoFocus multiplies the two.
     */
    private float mFocusDepth;
    /**
     * Requested zoom factor; updateZoom clamps it into 1..getMaxZoom when it uses it.
     */
    private float mZoom;

    private final CameraDevice.StateCallback mCameraDeviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            // Stored before startCaptureSession is called, because that method returns at once
            // while mCamera is null.
            mCamera = camera;
            mCallback.onCameraOpened();
            startCaptureSession();
        }

        @Override
        public void onClosed(@NonNull CameraDevice camera) {
            mCallback.onCameraClosed();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // The device is closed and dropped, so isCameraOpened reports false; unlike onError,
            // no mount error is sent.
            camera.close();
            mCamera = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            CameraTools.DebugLog("Camera " + camera.getId() + " failed with error " + error);
            camera.close();
            mCamera = null;
            mCallback.onMountError();
        }
    };

    private final CameraCaptureSession.StateCallback mSessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            // A session that finishes configuring after stop has cleared the camera is not used.
            if (mCamera == null) {
                return;
            }
            mCaptureSession = session;
            updateAutoFocus();
            updateFlash();
            updateZoom();
            updateExposure();
            // The recorder starts only here, once its surface belongs to a configured session;
            // mRecorderStarted stops a later reconfiguration from starting it a second time.
            if (mMediaRecorder != null && !mRecorderStarted) {
                mMediaRecorder.start();
                mRecorderStarted = true;
            }
            resumePreview();
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
            CameraTools.DebugLog("Failed to configure capture session.");
            mCallback.onMountError();
        }

        @Override
        public void onClosed(@NonNull CameraCaptureSession session) {
            // Only the current session is cleared, so an older session that closes late does not
            // null out the session that replaced it.
            if (mCaptureSession != null && mCaptureSession.equals(session)) {
                mCaptureSession = null;
            }
        }
    };

    public Camera2(Context context, CameraCallback callback, PreviewImpl preview) {
        mContext = context;
        mCallback = callback;
        mPreview = preview;
        mCameraManager = CameraTools.getCameraManager(context);
        // A surface change rebuilds the session so the preview surface and its buffer size are
        // picked up; a destroyed surface stops the camera completely.
        mPreview.setCallback(new CameraViewPreviewCallback() {
            @Override
            public void onSurfaceChanged() {
                startCaptureSession();
            }

            @Override
            public void onSurfaceDestroyed() {
                stop();
            }
        });
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public View getView() {
        return mPreview.getView();
    }

    @Override
    public void setPreviewTexture(SurfaceTexture surfaceTexture) {
        // The texture is not stored; the session takes its surface from mPreview.
        startCaptureSession();
    }

    @Override
    public boolean isCameraOpened() {
        return mCamera != null;
    }

    /**
     * Chooses the camera, reads its sizes and asks for it to be opened; false when there is no
     * camera to open.
     */
    @Override
    public boolean start() {
        if (!chooseCameraIdByFacing()) {
            return false;
        }
        // Sizes must be read before prepareImageReaders, which needs a picture size for the
        // current ratio and throws when there is none.
        collectCameraInfo();
        prepareImageReaders();
        try {
            // Opening is asynchronous: true only means the request was made, and mCamera is set
            // later in onOpened on mHandler.
            mCameraManager.openCamera(mCameraId, mCameraDeviceCallback, mHandler);
            return true;
        } catch (CameraAccessException | SecurityException e) {
            CameraTools.DebugLog("Failed to open camera: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void stop() {
        // The session is closed before the device and before the readers whose surfaces it uses.
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mCamera != null) {
            mCamera.close();
            mCamera = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        if (mScanImageReader != null) {
            mScanImageReader.close();
            mScanImageReader = null;
        }
        // The recorder's stop is called only if the recorder was started; unlike stopRecording, no
        // onVideoRecorded callback is sent here.
        if (mRecorderStarted) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                CameraTools.DebugLog("Recording stopped without data: " + e.getMessage());
            }
        }
        releaseMediaRecorder();
    }

    private boolean chooseCameraIdByFacing() {
        try {
            // Maps the facing constant to the camera2 lens facing value it should match.
            int nLensFacing = mFacing == FACING_FRONT ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
            String[] ids = mCameraManager.getCameraIdList();
            if (ids.length == 0) {
                return false;
            }
            for (String id : ids) {
                CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(id);
                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // The first camera listed with the wanted facing is taken.
                if (lensFacing != null && lensFacing == nLensFacing) {
                    mCameraId = id;
                    mCameraCharacteristics = characteristics;
                    return true;
                }
            }
            // No camera of that facing: the first one is used, and the facing follows it.
            mCameraId = ids[0];
            mCameraCharacteristics = mCameraManager.getCameraCharacteristics(mCameraId);
            Integer lensFacing = mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            mFacing = (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT) ? FACING_FRONT : FACING_BACK;
            return true;
        } catch (CameraAccessException e) {
            // Listing or reading cameras fails with an unchecked exception instead of making start
            // return false.
            throw new RuntimeException("Failed to get a list of camera devices", e);
        }
    }

    private void collectCameraInfo() {
        StreamConfigurationMap map = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Without a stream configuration map there are no sizes, so start fails with an exception.
        if (map == null) {
            throw new IllegalStateException("Failed to get configuration map: " + mCameraId);
        }
        mPreviewSizes.clear();
        android.util.Size[] previewSizes = map.getOutputSizes(SurfaceTexture.class);
        if (previewSizes != null) {
            for (android.util.Size size : previewSizes) {
                mPreviewSizes.add(new Size(size.getWidth(), size.getHeight()));
            }
        }
        mPictureSizes.clear();
        collectPictureSizes(mPictureSizes, map);
        // When the camera reports no SurfaceTexture outputs, the JPEG sizes serve as preview sizes
        // too.
        if (mPreviewSizes.isEmpty()) {
            for (AspectRatio ratio : mPictureSizes.ratios()) {
                for (Size size : mPictureSizes.sizes(ratio)) {
                    mPreviewSizes.add(size);
                }
            }
        }
        // Example: a camera with only 16:9 and 1:1 picture sizes replaces the default 4:3 with
        // whichever ratio the HashMap key set yields first, so the choice follows no order.
        if (!mPictureSizes.ratios().contains(mAspectRatio) && !mPictureSizes.isEmpty()) {
            mAspectRatio = mPictureSizes.ratios().iterator().next();
        }
    }

    /**
     * Collects the JPEG picture sizes of the camera.
     *
     * @param sizes Sizes map
     * @param map Scaler stream configuration map
     */
    protected void collectPictureSizes(SizeMap sizes, StreamConfigurationMap map) {
        android.util.Size[] outputSizes = map.getOutputSizes(ImageFormat.JPEG);
        // A null array leaves the map empty, and prepareImageReaders later throws for lack of a
        // picture size.
        if (outputSizes == null) {
            return;
        }
        for (android.util.Size size : outputSizes) {
            sizes.add(new Size(size.getWidth(), size.getHeight()));
        }
    }

    private void prepareImageReaders() {
        if (mImageReader != null) {
            mImageReader.close();
        }
        Size pictureSize = getPictureSize();
        if (pictureSize == null) {
            throw new IllegalStateException("The camera " + mCameraId + " has no picture sizes");
        }
        // Room for two images; each one is delivered on mHandler to onImageAvailable.
        mImageReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.JPEG, 2);
        mImageReader.setOnImageAvailableListener(this, mHandler);

        if (mScanImageReader != null) {
            mScanImageReader.close();
        }
        Size scanSize = chooseScanSize();
        // YUV_420_888 frames, which onImageAvailable converts to NV21 for the frame callback.
        mScanImageReader = ImageReader.newInstance(scanSize.getWidth(), scanSize.getHeight(), ImageFormat.YUV_420_888, 2);
        mScanImageReader.setOnImageAvailableListener(this, mHandler);
    }

    /** The largest preview size of the current ratio that a scan can read quickly. */
    private Size chooseScanSize() {
        SortedSet<Size> sizes = mPreviewSizes.sizes(mAspectRatio);
        if (sizes == null || sizes.isEmpty()) {
            return getPictureSize();
        }
        // Sizes ascend by area, so the loop keeps the last size whose width is at most 1280, or
        // the smallest when every size is wider. Example: 640x480, 1280x960 and 1600x1200 at 4:3
        // give 1280x960.
        Size chosen = sizes.first();
        for (Size size : sizes) {
            if (size.getWidth() <= MAX_SCAN_WIDTH) {
                chosen = size;
            }
        }
        return chosen;
    }

    /**
     * Starts a capture session with the surfaces there are: the preview's once it is ready, the
     * picture reader and the scan reader (or the recorder while recording).
     */
    protected void startCaptureSession() {
        // Called from onOpened, surface changes, recording and several setters; it does nothing
        // until the device is open and the readers exist.
        if (mCamera == null || mImageReader == null) {
            return;
        }
        try {
            // The record template is used while a recorder exists, otherwise the preview template.
            mPreviewRequestBuilder = mCamera.createCaptureRequest(mMediaRecorder != null ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);
            List<Surface> surfaces = new ArrayList<>();
            Surface previewSurface = getPreviewSurface();
            if (previewSurface != null) {
                surfaces.add(previewSurface);
                mPreviewRequestBuilder.addTarget(previewSurface);
            }
            if (mMediaRecorder != null) {
                Surface recorderSurface = mMediaRecorder.getSurface();
                surfaces.add(recorderSurface);
                mPreviewRequestBuilder.addTarget(recorderSurface);
            } else {
                // The scan surface is in every session that is not recording, but it is a target
                // of the repeating request only while scanning, so setScanning has to rebuild the
                // session.
                surfaces.add(mScanImageReader.getSurface());
                if (mScanning) {
                    mPreviewRequestBuilder.addTarget(mScanImageReader.getSurface());
                }
            }
            // The JPEG reader is in every session but is never a target of the repeating request;
            // only captureStillPicture targets it.
            surfaces.add(mImageReader.getSurface());
            if (mCaptureSession != null) {
                mCaptureSession.close();
                mCaptureSession = null;
            }
            // Asynchronous: mCaptureSession is set later in mSessionCallback.onConfigured.
            mCamera.createCaptureSession(surfaces, mSessionCallback, mHandler);
        } catch (CameraAccessException e) {
            CameraTools.DebugLog("Failed to start capture session: " + e.getMessage());
            mCallback.onMountError();
        }
    }

    private Surface getPreviewSurface() {
        if (!mPreview.isReady()) {
            return null;
        }
        Size previewSize = getPreviewSize();
        if (previewSize != null) {
            // The buffer is sized to the chosen preview size before the surface is taken, so the
            // stream matches one of the camera's outputs.
            mPreview.setBufferSize(previewSize.getWidth(), previewSize.getHeight());
        }
        return mPreview.getSurface();
    }

    @Override
    public void resumePreview() {
        // With no configured session there is nothing to repeat yet; onConfigured calls this
        // again.
        if (mCaptureSession == null || mPreviewRequestBuilder == null) {
            return;
        }
        try {
            // The request is built from the builder on each call, so changes made to the builder
            // since the last call take effect here.
            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mCaptureCallback, mHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            CameraTools.DebugLog("Failed to start camera preview: " + e.getMessage());
        }
    }

    @Override
    public void pausePreview() {
        if (mCaptureSession == null) {
            return;
        }
        try {
            mCaptureSession.stopRepeating();
        } catch (CameraAccessException | IllegalStateException e) {
            CameraTools.DebugLog("Failed to pause camera preview: " + e.getMessage());
        }
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // try-with-resources closes each image after use, so a reader holding two images can hand
        // out the next one.
        try (Image image = reader.acquireNextImage()) {
            if (image == null) {
                return;
            }
            // Both readers share this listener, and the format tells a JPEG still apart from a YUV
            // scan frame.
            if (image.getFormat() == ImageFormat.JPEG) {
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] data = new byte[buffer.remaining()];
                buffer.get(data);
                mCallback.onPictureTaken(data, getOutputRotation());
            } else if (mScanning) {
                mCallback.onFramePreview(CameraTools.toNv21FromYuv420888(image), image.getWidth(), image.getHeight(), getOutputRotation());
            }
        }
    }

    @Override
    public void takePicture(ReadableHashMap options) {
        // The options are stored before the readiness check, so they are set even when the call
        // throws.
        mCaptureCallback.setOptions(options);
        if (mCaptureSession == null || mPreviewRequestBuilder == null) {
            throw new IllegalStateException("Camera capture failed. Camera is not ready.");
        }
        // With auto focus, the capture starts by locking focus; without it, the still is taken at
        // once.
        if (mAutoFocus) {
            lockFocus();
        } else {
            captureStillPicture();
        }
    }

    /** Locks the focus as the first step of a still capture; the capture callback goes on. */
    private void lockFocus() {
        // The start trigger stays set in the builder until unlockFocus replaces it.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        try {
            mCaptureCallback.setState(PictureCaptureCallback.STATE_LOCKING);
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mCaptureCallback, mHandler);
        } catch (CameraAccessException e) {
            CameraTools.DebugLog("Failed to lock focus: " + e.getMessage());
        }
    }

    /** Captures a still picture into the JPEG reader, then unlocks the focus. */
    public void captureStillPicture() {
        try {
            // A separate still request targets only the JPEG reader and copies the focus mode and
            // zoom crop from the preview builder, so the picture matches the preview.
            CaptureRequest.Builder captureRequestBuilder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureRequestBuilder.addTarget(mImageReader.getSurface());
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
            // Uses the same rotation that onImageAvailable passes along with the JPEG bytes.
            captureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, getOutputRotation());
            Rect crop = mPreviewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
            if (crop != null) {
                captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, crop);
            }
            switch (mFlash) {
                case FLASH_ON:
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                    break;
                case FLASH_AUTO:
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    break;
                // Torch sets only FLASH_MODE and leaves the AE mode that the still template gives.
                case FLASH_TORCH:
                    captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                    break;
                default:
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    break;
            }
            // When the still completes, focus is unlocked and the preview resumes.
            mCaptureSession.capture(captureRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                    unlockFocus();
                }
            }, mHandler);
        } catch (CameraAccessException e) {
            CameraTools.DebugLog("Cannot capture a still picture: " + e.getMessage());
        }
    }

    private void unlockFocus() {
        if (mCaptureSession == null) {
            return;
        }
        // One cancel trigger releases the focus lock; the trigger is then reset to idle so that
        // the repeating preview does not send a cancel with every frame.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        try {
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mCaptureCallback, mHandler);
            // Reapplies the focus and flash modes, because focus areas or the lock may have
            // changed them.
            updateAutoFocus();
            updateFlash();
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            mCaptureCallback.setState(PictureCaptureCallback.STATE_PREVIEW);
            resumePreview();
        } catch (CameraAccessException e) {
            CameraTools.DebugLog("Failed to restart camera preview: " + e.getMessage());
        }
    }

    public CaptureRequest.Builder getPreviewRequestBuilder() {
        return mPreviewRequestBuilder;
    }

    public CameraCaptureSession getCaptureSession() {
        return mCaptureSession;
    }

    @Override
    public boolean record(String path, int orientation, int maxDuration, boolean withAudio, CamcorderProfile profile, int maxSize) {
        // Refuses when no device is open or a recording is already set up.
        if (mCamera == null || mMediaRecorder != null) {
            return false;
        }
        mMediaRecorder = new MediaRecorder(mContext);
        try {
            // Follows the order MediaRecorder requires: sources first, then the output format,
            // then encoder settings and the output file, with prepare last.
            if (withAudio) {
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            }
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(profile.fileFormat);
            mMediaRecorder.setVideoFrameRate(profile.videoFrameRate);
            mMediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
            mMediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
            mMediaRecorder.setVideoEncoder(profile.videoCodec);
            if (withAudio) {
                mMediaRecorder.setAudioEncodingBitRate(profile.audioBitRate);
                mMediaRecorder.setAudioChannels(profile.audioChannels);
                mMediaRecorder.setAudioSamplingRate(profile.audioSampleRate);
                mMediaRecorder.setAudioEncoder(profile.audioCodec);
            }
            mMediaRecorder.setOutputFile(path);
            // An orientation of 0 uses the camera's output rotation as the hint, while
            // mVideoOrientation still keeps the 0 that was passed.
            mMediaRecorder.setOrientationHint(orientation != 0 ? orientation : getOutputRotation());
            // Zero or negative limits leave the recording without a duration or size limit.
            if (maxDuration > 0) {
                mMediaRecorder.setMaxDuration(maxDuration);
            }
            if (maxSize > 0) {
                mMediaRecorder.setMaxFileSize(maxSize);
            }
            mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    // Reaching either limit ends the recording through the same path as a manual
                    // stop.
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                            || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                        stopRecording();
                    }
                }
            });
            mMediaRecorder.prepare();
        } catch (IOException | RuntimeException e) {
            CameraTools.DebugLog("Cannot record video: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        }
        mVideoPath = path;
        mVideoOrientation = orientation;
        // Rebuilding the session adds the recorder's surface; recording itself begins in
        // onConfigured.
        startCaptureSession();
        return true;
    }

    @Override
    public void stopRecording() {
        if (mMediaRecorder == null) {
            return;
        }
        try {
            // A recorder that was never started, or that captured no data, throws here; the error
            // is logged and cleanup goes on.
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            CameraTools.DebugLog("Recording stopped without data: " + e.getMessage());
        }
        releaseMediaRecorder();
        // Reports the path and orientation given to record with the current facing, then rebuilds
        // the session without the recorder so the scan surface comes back.
        mCallback.onVideoRecorded(mVideoPath, mVideoOrientation, mFacing);
        mVideoPath = null;
        startCaptureSession();
    }

    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            // reset comes before release, and mRecorderStarted is cleared with the field so a new
            // recorder can be started.
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            mRecorderStarted = false;
        }
    }

    @Override
    public boolean getAutoFocus() {
        return mAutoFocus;
    }

    @Override
    public void setAutoFocus(boolean autoFocus) {
        if (mAutoFocus == autoFocus) {
            return;
        }
        mAutoFocus = autoFocus;
        // Before the first session the value is only stored; onConfigured applies it.
        if (mPreviewRequestBuilder != null) {
            updateAutoFocus();
            resumePreview();
        }
    }

    /** Continuous focus when asked for and the lens has it; else a fixed focus depth. */
    private void updateAutoFocus() {
        if (mAutoFocus) {
            // A lens whose only AF mode is OFF has fixed focus, so mAutoFocus is switched off and
            // the fixed-focus branch below runs.
            int[] modes = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (modes == null || modes.length == 0
                    || (modes.length == 1 && modes[0] == CameraCharacteristics.CONTROL_AF_MODE_OFF)) {
                mAutoFocus = false;
            } else {
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                return;
            }
        }
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        Float minimumLens = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        if (minimumLens != null) {
            // Example: a depth of 0.5 with a minimum focus distance of 10 diopters asks for 5
            // diopters; a depth of 0 focuses at infinity.
            mPreviewRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, mFocusDepth * minimumLens);
        }
    }

    @Override
    public boolean getScanning() {
        return mScanning;
    }

    /** Scanning adds the YUV reader to the preview's targets, so frames reach the callback. */
    @Override
    public void setScanning(boolean scanning) {
        if (mScanning == scanning) {
            return;
        }
        mScanning = scanning;
        // The session is rebuilt so the scan surface is added to or removed from the preview
        // targets.
        startCaptureSession();
    }

    @Override
    public int getFlash() {
        return mFlash;
    }

    @Override
    public void setFlash(int flash) {
        if (mFlash == flash) {
            return;
        }
        mFlash = flash;
        // Before the first session the value is only stored; onConfigured applies it.
        if (mPreviewRequestBuilder != null) {
            updateFlash();
            resumePreview();
        }
    }

    /**
     * For ON and AUTO the AE mode fires the flash only during capture, so the preview's FLASH_MODE
     * stays off; TORCH keeps the light on through FLASH_MODE with plain AE.
     */
    private void updateFlash() {
        switch (mFlash) {
            case FLASH_ON:
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            case FLASH_TORCH:
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                break;
            case FLASH_AUTO:
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            default:
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
        }
    }

    @Override
    public void setFocusArea(float x, float y, int width, int height) {
        // Needs a live session and a view size above zero.
        if (mCaptureSession == null || width <= 0 || height <= 0) {
            return;
        }
        Rect area = CameraTools.calculateFocusAreaNew(x, y, width, height);
        Rect sensor = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (sensor == null) {
            return;
        }
        // Maps the area from -1000..1000 onto the sensor's active array. Example: with a sensor
        // 4000 pixels wide, a left of -100 gives 900 * 4000 / 2000 = 1800, and max and min keep
        // the rectangle inside the sensor.
        Rect region = new Rect(
                Math.max(0, (area.left + 1000) * sensor.width() / 2000),
                Math.max(0, (area.top + 1000) * sensor.height() / 2000),
                Math.min(sensor.width(), (area.right + 1000) * sensor.width() / 2000),
                Math.min(sensor.height(), (area.bottom + 1000) * sensor.height() / 2000));
        MeteringRectangle[] rectangles = { new MeteringRectangle(region, MeteringRectangle.METERING_WEIGHT_MAX) };
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, rectangles);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, rectangles);
        // AUTO mode with a start trigger runs one focus scan on the region; AF stays in AUTO until
        // updateAutoFocus runs again.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        try {
            // The trigger goes out once in a single capture, and the builder is reset to idle
            // before the repeating preview resumes.
            mCaptureSession.capture(mPreviewRequestBuilder.build(), null, mHandler);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            resumePreview();
        } catch (CameraAccessException e) {
            CameraTools.DebugLog("Failed to focus on the area: " + e.getMessage());
        }
    }

    @Override
    public void setFocusDepth(float value) {
        mFocusDepth = value;
        // Focus depth matters only while auto focus is off.
        if (mPreviewRequestBuilder != null && !mAutoFocus) {
            updateAutoFocus();
            resumePreview();
        }
    }

    @Override
    public float getFocusDepth() {
        return mFocusDepth;
    }

    @Override
    public void setDeviceOrientation(int deviceOrientation) {
        mDeviceOrientation = deviceOrientation;
    }

    @Override
    public int getCurrentCameraDeviceOrientation() {
        return mDeviceOrientation;
    }

    /** Rotation of the pictures: the sensor's, turned by the device's and mirrored for the front camera. */
    @Override
    public int getOutputRotation() {
        int nSensor = getCameraOrientation();
        if (mFacing == FACING_FRONT) {
            // Example: a sensor at 270 with the device at 90 gives (270 + 90) % 360 = 0 for the
            // front camera and (270 − 90 + 360) % 360 = 180 for the back camera.
            return (nSensor + mDeviceOrientation) % 360;
        }
        return (nSensor - mDeviceOrientation + 360) % 360;
    }

    @Override
    public int getCameraOrientation() {
        // Returns 0 until start has read a camera's characteristics.
        if (mCameraCharacteristics == null) {
            return 0;
        }
        Integer orientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        return orientation == null ? 0 : orientation;
    }

    @Override
    public SensorRotationValues getSensorRotation() {
        switch (getCameraOrientation()) {
            case 90:
                return SensorRotationValues.Degrees90;
            case 180:
                return SensorRotationValues.Degrees180;
            case 270:
                return SensorRotationValues.Degrees270;
            // Any angle other than 90, 180 or 270 maps to 0 degrees.
            default:
                return SensorRotationValues.Degrees0;
        }
    }

    @Override
    public boolean setAspectRatio(@NonNull AspectRatio ratio) {
        // An unchanged ratio is refused, and so is a ratio the camera has no sizes for once sizes
        // are known; before start any ratio is accepted, and collectCameraInfo may replace it
        // later.
        if (ratio.equals(mAspectRatio) || (!mPictureSizes.isEmpty() && !mPictureSizes.ratios().contains(ratio))) {
            return false;
        }
        mAspectRatio = ratio;
        // Clearing the chosen size makes getPictureSize pick the largest size of the new ratio.
        mPictureSize = null;
        if (mCamera != null) {
            // The readers are rebuilt before the session so that it gets surfaces of the new
            // sizes.
            prepareImageReaders();
            startCaptureSession();
        }
        return true;
    }

    @Override
    public AspectRatio getAspectRatio() {
        return mAspectRatio;
    }

    @Override
    public void setDisplayOrientation(int displayOrientation) {
        mDisplayOrientation = displayOrientation;
        mPreview.setDisplayOrientation(displayOrientation);
    }

    /** The picture size chosen, else the largest of the current ratio. */
    @Override
    public Size getPictureSize() {
        if (mPictureSize != null) {
            return mPictureSize;
        }
        SortedSet<Size> sizes = mPictureSizes.sizes(mAspectRatio);
        // Sizes ascend by area, so last() is the largest; null when the ratio has no sizes, which
        // prepareImageReaders turns into an exception.
        return sizes == null || sizes.isEmpty() ? null : sizes.last();
    }

    @Override
    public void setPictureSize(Size pictureSize) {
        // Null goes back to the largest size of the current ratio.
        mPictureSize = pictureSize;
        if (mCamera != null) {
            prepareImageReaders();
            startCaptureSession();
        }
    }

    @Override
    public SortedSet<Size> getAvailablePictureSizes(@NonNull AspectRatio ratio) {
        return mPictureSizes.sizes(ratio);
    }

    /** The smallest preview size of the current ratio that covers the preview view. */
    @Override
    public Size getPreviewSize() {
        SortedSet<Size> sizes = mPreviewSizes.sizes(mAspectRatio);
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        // Example: a 1080x1920 portrait view needs width ≥ 1920 and height ≥ 1080, so 1920x1080
        // fits; when no size is large enough, the largest one is used.
        int nLonger = Math.max(mPreview.getWidth(), mPreview.getHeight());
        int nShorter = Math.min(mPreview.getWidth(), mPreview.getHeight());
        for (Size size : sizes) {
            if (size.getWidth() >= nLonger && size.getHeight() >= nShorter) {
                return size;
            }
        }
        return sizes.last();
    }

    @Override
    public PreviewImpl getPreviewImplementation() {
        return mPreview;
    }

    @Override
    public Set<AspectRatio> getSupportedAspectRatios() {
        // A copy, so callers cannot change the key set of mPictureSizes.
        return new HashSet<>(mPictureSizes.ratios());
    }

    @Override
    public float getMaxZoom() {
        // 0 before any characteristics are read; 1, meaning no zoom, when the camera reports no
        // maximum.
        if (mCameraCharacteristics == null) {
            return 0f;
        }
        Float maxZoom = mCameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        return maxZoom == null ? 1f : maxZoom;
    }

    @Override
    public void setZoom(float zoom) {
        mZoom = zoom;
        // Without a session the value is only stored; onConfigured applies it.
        if (mCaptureSession != null) {
            updateZoom();
            resumePreview();
        }
    }

    @Override
    public float getZoom() {
        return mZoom;
    }

    /** Crops the sensor to its centre, zoom 1 (or less) being the whole sensor. */
    private void updateZoom() {
        Rect sensor = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (sensor == null) {
            return;
        }
        // Example: a 4000x3000 sensor at zoom 2 gives a 2000x1500 crop at (1000, 750); a zoom of
        // 0.5 is raised to 1, which gives the whole sensor.
        float fZoom = Math.max(1f, Math.min(mZoom, getMaxZoom()));
        int nWidth = Math.round(sensor.width() / fZoom);
        int nHeight = Math.round(sensor.height() / fZoom);
        int nLeft = (sensor.width() - nWidth) / 2;
        int nTop = (sensor.height() - nHeight) / 2;
        mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(nLeft, nTop, nLeft + nWidth, nTop + nHeight));
    }

    @Override
    public void setWhiteBalance(int whiteBalance) {
        // Only stored; no request key is set from it.
        mWhiteBalance = whiteBalance;
    }

    @Override
    public int getWhiteBalance() {
        return mWhiteBalance;
    }

    @Override
    public void setExposureCompensation(int exposureLevel) {
        mExposure = exposureLevel;
        if (mCaptureSession != null) {
            updateExposure();
            resumePreview();
        }
    }

    private void updateExposure() {
        Range<Integer> range = getExposureRange();
        if (range != null) {
            // Clamped into the camera's compensation range; for example, a range of -12..12 turns
            // 20 into 12.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, range.clamp(mExposure));
        }
    }

    private Range<Integer> getExposureRange() {
        return mCameraCharacteristics == null ? null : mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
    }

    @Override
    public int getExposureCompensation() {
        return mExposure;
    }

    @Override
    public int getMaxExposureCompensation() {
        Range<Integer> range = getExposureRange();
        // Both bounds are 0 when the camera reports no compensation range.
        return range == null ? 0 : range.getUpper();
    }

    @Override
    public int getMinExposureCompensation() {
        Range<Integer> range = getExposureRange();
        return range == null ? 0 : range.getLower();
    }

    @Override
    public Set<String> getAvailableCameras() {
        try {
            return new HashSet<>(Arrays.asList(mCameraManager.getCameraIdList()));
        } catch (CameraAccessException e) {
            throw new RuntimeException("Failed to get a list of camera devices", e);
        }
    }

    @Override
    public void setFacing(int facing) {
        // When the camera is open, it is closed and reopened so the new facing takes effect; when
        // closed, the next start uses it.
        if (mFacing == facing) {
            return;
        }
        mFacing = facing;
        if (isCameraOpened()) {
            stop();
            start();
        }
    }

    @Override
    public int getFacing() {
        return mFacing;
    }

    @Override
    public int getCameraId() {
        try {
            // Camera ids are strings; an id that is not an integer, or no chosen camera, gives -1.
            return mCameraId == null ? -1 : Integer.parseInt(mCameraId);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
