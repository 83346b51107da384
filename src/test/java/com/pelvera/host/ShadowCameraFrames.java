/*
 * Makes camera captures under Robolectric produce frames for image readers. addBackCamera
 * registers a camera. Each ImageReader built under DeviceImageReader joins the shared readers list
 * and leaves it when closed. capture and setRepeatingRequest call deliver, which queues
 * onImageAvailable for each listed reader whose surface the request targets. The listener's
 * acquireNextImage then gets a new Frame that renders the static scene at the reader's size and
 * format. A reader is only notified if setOnImageAvailableListener ran before the capture.
 */
package com.pelvera.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The camera device where Robolectric's camera shadows give no frame: a capture hands each image
 * reader it targets an image of the reader's size (a plain JPEG picture, or the scene as a YUV
 * frame) and then reports the capture completed.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCameraFrames extends ShadowCameraCaptureSessionImpl {

    /** What the camera sees; null for a plain grey scene. */
    static Bitmap scene;

    /**
     * The real session, passed back to onCaptureCompleted as the session whose capture finished.
     */
    @RealObject
    private CameraCaptureSessionImpl session;

    /** Adds a back camera taking pictures of 640x480. */
    static void addBackCamera() {
        // Characteristics come from Robolectric's factory so that their shadow accepts set calls
        // for each key below.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowCharacteristics = Shadow.extract(characteristics);
        shadowCharacteristics.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // Both sizes match, so a 640x480 reader of either listed format matches a stream the
        // camera offers.
        shadowCharacteristics.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(640, 480)) // JPEG, as the HAL names it (BLOB)
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
                .build());
        // Registered under id "0" with the app's own CameraManager.
        CameraManager manager = ProgramHost.app().getSystemService(CameraManager.class);
        ShadowCameraManager shadowManager = Shadow.extract(manager);
        shadowManager.addCamera("0", characteristics);
    }

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        // Image listeners are queued before the completion callback runs, but they only run when
        // their handler's looper is idled.
        deliver(request);
        if (callback != null)
            callback.onCaptureCompleted(session, request, TotalCaptureResultBuilder.newBuilder().build());
        return 1;
    }

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        // A repeating request delivers once, when it is set, and reports no completion; no later
        // frames follow.
        deliver(request);
        return 1;
    }

    /** Hands each image reader the request targets an image, on the reader's own callback. */
    private static void deliver(CaptureRequest request) {
        // The list is copy-on-write, so a reader added or closed meanwhile does not disturb this
        // loop.
        for (ImageReader reader : DeviceImageReader.readers) {
            // Each reader has its own Surface instance, so the request's target matches exactly
            // one reader.
            if (!request.containsTarget(reader.getSurface()))
                continue;
            // Reads the two fields that setOnImageAvailableListener stores; a reader without a
            // listener is skipped.
            ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(reader, "mListener");
            java.util.concurrent.Executor executor = ReflectionHelpers.getField(reader, "mListenerExecutor");
            if (listener != null)
                executor.execute(() -> listener.onImageAvailable(reader));
        }
    }

    /**
     * An image reader fed by the device: its surface only marks it as a capture's target, and its
     * next image is the camera's, of the reader's size and format.
     */
    @Implements(ImageReader.class)
    public static class DeviceImageReader {

        /**
         * Shared by every reader shadow and read by deliver; readers join in nativeInit and leave
         * in close.
         */
        static final List<ImageReader> readers = new CopyOnWriteArrayList<>();

        @RealObject
        private ImageReader reader;
        /**
         * A bare Surface serving only as the reader's identity in a request's targets.
         */
        private final Surface surface = new Surface();

        /**
         * Left empty so that ImageReader's native class setup does not run on the host.
         */
        @Implementation
        protected static void __staticInitializer__() {
        }

        /**
         * Whichever nativeInit overload the reader's constructor calls, the reader is registered
         * the same way.
         */
        @Implementation
        protected void nativeInit(Object weakSelf, int w, int h, int fmt, int maxImgs, long consumerUsage) {
            readers.add(reader);
        }

        @Implementation
        protected void nativeInit(Object weakSelf, int w, int h, int maxImgs, long consumerUsage, int hardwareBufferFormat, int dataSpace) {
            readers.add(reader);
        }

        @Implementation
        protected Surface nativeGetSurface() {
            return surface;
        }

        @Implementation
        protected Surface getSurface() {
            return surface;
        }

        @Implementation
        protected Image acquireNextImage() {
            // Each call renders a new Frame, so any number of acquisitions always yield an image.
            return new Frame(reader.getWidth(), reader.getHeight(), reader.getImageFormat());
        }

        @Implementation
        protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
            // Without a handler the listener runs on the main looper, so tests see it once that
            // looper is idled.
            Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
            ReflectionHelpers.setField(reader, "mListener", listener);
            // The executor posts each runnable to the chosen handler; deliver runs listeners
            // through it.
            ReflectionHelpers.setField(reader, "mListenerExecutor", (java.util.concurrent.Executor) target::post);
        }

        @Implementation
        protected void close() {
            // Once removed, the reader gets no further deliveries.
            readers.remove(reader);
        }
    }

    /** A JPEG picture of the scene, or the scene as a YUV 4:2:0 frame. */
    private static final class Frame extends Image {
        private final int nWidth;
        private final int nHeight;
        private final int nFormat;

        Frame(int nWidth, int nHeight, int nFormat) {
            this.nWidth = nWidth;
            this.nHeight = nHeight;
            this.nFormat = nFormat;
        }

        @Override
        public int getFormat() {
            return nFormat;
        }

        @Override
        public int getWidth() {
            return nWidth;
        }

        @Override
        public int getHeight() {
            return nHeight;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public void close() {
        }

        /**
         * Renders anew on every call. For 640x480 YUV, the luminance plane holds 307200 bytes and
         * each chroma plane holds 76800.
         */
        @Override
        public Image.Plane[] getPlanes() {
            Bitmap frame = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
            // Without a scene the frame is uniform grey; a scene is stretched to the frame's size
            // without filtering.
            if (scene == null)
                frame.eraseColor(Color.GRAY);
            else
                new Canvas(frame).drawBitmap(Bitmap.createScaledBitmap(scene, nWidth, nHeight, false), 0, 0, null);
            if (nFormat == ImageFormat.JPEG) {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                // A JPEG image is one plane of compressed bytes with a row stride of 0.
                return new Image.Plane[] { plane(jpeg.toByteArray(), 0) };
            }
            byte[] luminance = new byte[nWidth * nHeight];
            for (int y = 0; y < nHeight; y++)
                for (int x = 0; x < nWidth; x++) {
                    int nColor = frame.getPixel(x, y);
                    // Luminance is the plain average of the channels: pure red (255, 0, 0) gives
                    // 85.
                    luminance[y * nWidth + x] = (byte) ((Color.red(nColor) + Color.green(nColor) + Color.blue(nColor)) / 3);
                }
            byte[] chroma = new byte[nWidth * nHeight / 4];
            // A value of 128 in both chroma planes means no colour, so the YUV frame is
            // grey-scale.
            Arrays.fill(chroma, (byte) 128);
            // The second chroma plane is a copy, so the two planes' buffers keep separate
            // positions. Both planes are planar, with a row stride of half the width and a pixel
            // stride of 1.
            return new Image.Plane[] { plane(luminance, nWidth), plane(chroma, nWidth / 2), plane(chroma.clone(), nWidth / 2) };
        }

        private static Image.Plane plane(byte[] data, int nRowStride) {
            return new Image.Plane() {
                // Wrapped once per plane, so every getBuffer call returns the same buffer and
                // shares its position.
                final ByteBuffer buffer = ByteBuffer.wrap(data);

                @Override
                public int getRowStride() {
                    return nRowStride;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            };
        }
    }
}
