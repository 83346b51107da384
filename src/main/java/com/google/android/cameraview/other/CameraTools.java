package com.google.android.cameraview.other;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.Image;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Static helpers for recording profiles, YUV buffers, rotation, focus areas and logging. The
 * private constructor blocks instances.
 */
@SuppressWarnings("WeakerAccess")
public class CameraTools {

    private static final String TAG = "ExampleCamera";

    private CameraTools() {

    }

    /**
     * Returns CamcorderProfile for desired quality of desired camera ID
     *
     * @param cameraId ID of camera to get CamcorderProfile for
     * @param quality  Quality of CamcorderProfile - "high", "low", "480p" etc...
     * @return CamcorderProfile object
     */
    public static CamcorderProfile getCamcorderProfile(int cameraId, @NonNull String quality) {
        // The name is resolved first, so an unknown quality fails with IllegalArgumentException
        // before any profile lookup.
        int id = getCamcorderProfileId(quality);
        return getCamcorderProfile(quality, cameraId, id);
    }

    public static int getCamcorderProfileId(final @NonNull String quality) {
        // TextUtils.isEmpty also returns true for null, so null throws here rather than failing
        // inside the switch.
        if (TextUtils.isEmpty(quality)) throw new IllegalArgumentException("Empty quality argument");
        // Names are case-sensitive. This set matches the names produced by
        // getAvailableCamcorderProfiles, so that list can be fed back here.
        switch (quality) {
            case "cif":
                return CamcorderProfile.QUALITY_CIF;
            case "high":
                return CamcorderProfile.QUALITY_HIGH;
            case "low":
                return CamcorderProfile.QUALITY_LOW;
            case "1080p":
                return CamcorderProfile.QUALITY_1080P;
            case "720p":
                return CamcorderProfile.QUALITY_720P;
            case "480p":
                return CamcorderProfile.QUALITY_480P;
            case "qcif":
                return CamcorderProfile.QUALITY_QCIF;
            case "qvga":
                return CamcorderProfile.QUALITY_QVGA;
            case "high_speed_1080p":
                return CamcorderProfile.QUALITY_HIGH_SPEED_1080P;
            case "high_speed_720p":
                return CamcorderProfile.QUALITY_HIGH_SPEED_720P;
            case "high_speed_480p":
                return CamcorderProfile.QUALITY_HIGH_SPEED_480P;
            case "high_speed_low":
                return CamcorderProfile.QUALITY_HIGH_SPEED_LOW;
            case "high_speed_high":
                return CamcorderProfile.QUALITY_HIGH_SPEED_HIGH;
            case "time_lapse_low":
                return CamcorderProfile.QUALITY_TIME_LAPSE_LOW;
            case "time_lapse_high":
                return CamcorderProfile.QUALITY_TIME_LAPSE_HIGH;
            case "time_lapse_qcif":
                return CamcorderProfile.QUALITY_TIME_LAPSE_QCIF;
            case "time_lapse_cif":
                return CamcorderProfile.QUALITY_TIME_LAPSE_CIF;
            case "time_lapse_480p":
                return CamcorderProfile.QUALITY_TIME_LAPSE_480P;
            case "time_lapse_720p":
                return CamcorderProfile.QUALITY_TIME_LAPSE_720P;
            case "time_lapse_1080p":
                return CamcorderProfile.QUALITY_TIME_LAPSE_1080P;
            case "time_lapse_qvga":
                return CamcorderProfile.QUALITY_TIME_LAPSE_QVGA;
            case "2160p":
                return CamcorderProfile.QUALITY_2160P;
            case "high_speed_2160p":
                return CamcorderProfile.QUALITY_HIGH_SPEED_2160P;
            case "time_lapse_2160p":
                return CamcorderProfile.QUALITY_TIME_LAPSE_2160P;
            default:
                throw new IllegalArgumentException("Unknown quality " + quality);
        }
    }

    /**
     * Returns CamcorderProfile object based on passed parameters and SDK version
     *
     * @param quality   "quality" name (for error message)
     * @param cameraId  ID of camera device
     * @param profileId ID of CamcorderProfile
     * @return CamcorderProfile object
     * @throws UnsupportedOperationException when the camera does not support the requested profile
     */
    private static CamcorderProfile getCamcorderProfile(final @NonNull String quality, final int cameraId, final int profileId) {
        final CamcorderProfile profile;

        // From Honeycomb on, support is checked first, so an unsupported camera and profile pair
        // throws with the quality name in the message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (CamcorderProfile.hasProfile(cameraId, profileId) == false) {
                throw new UnsupportedOperationException(String.format(Locale.US, "Selected camera does not support %s recording profile", quality));
            }
            profile = CamcorderProfile.get(cameraId, profileId);
        }
        // Android 2.3 up to 3.0: the profile cannot be checked beforehand
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            profile = CamcorderProfile.get(cameraId, profileId);
        }
        // Android 2.2 or lower: no camera ID can be given
        else {
            // cameraId is ignored on this path.
            profile = CamcorderProfile.get(profileId);
        }

        return profile;
    }

    /**
     * Returns list of quality names which the specified camera supports.
     *
     * @param cameraId ID of camera to get quality list for
     * @return ArrayList
     * @see #getCamcorderProfile(int, String)
     */
    public static @NonNull
    ArrayList<String> getAvailableCamcorderProfiles(int cameraId) {
        // List order follows the checks below, not resolution. The list is empty when nothing
        // matches, and always empty below Honeycomb because hasCamcorderProfile returns false
        // there.
        ArrayList<String> profileList = new ArrayList<>();

        if (hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
            profileList.add("480p");
        }

        if (hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_720P)) {
            profileList.add("720p");
        }

        if (hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_1080P)) {
            profileList.add("1080p");
        }

        if (hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_2160P)) {
            profileList.add("2160p");
        }

        if (hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_CIF)) {
            profileList.add("cif");
        }

        if (hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_HIGH)) {
            profileList.add("high");
        }

        if (hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_HIGH_SPEED_480P)) {
            profileList.add("high_speed_480p");
        }

        if (hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_HIGH_SPEED_720P)) {
            profileList.add("high_speed_720p");
        }

        if (hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_HIGH_SPEED_1080P)) {
            profileList.add("high_speed_1080p");
        }

        if (hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_HIGH_SPEED_2160P)) {
            profileList.add("high_speed_2160p");
        }

        if (hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_HIGH_SPEED_HIGH)) {
            profileList.add("high_speed_high");
        }

        if (hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_HIGH_SPEED_LOW)) {
            profileList.add("high_speed_low");
        }

        if (hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_LOW)) {
            profileList.add("low");
        }

        if (hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_QCIF)) {
            profileList.add("qcif");
        }

        if (hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_QVGA)) {
            profileList.add("qvga");
        }

        if (hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_480P)) {
            profileList.add("time_lapse_480p");
        }

        if (hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_720P)) {
            profileList.add("time_lapse_720p");
        }

        if (hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_1080P)) {
            profileList.add("time_lapse_1080p");
        }

        if (hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_2160P)) {
            profileList.add("time_lapse_2160p");
        }

        if (hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_CIF)) {
            profileList.add("time_lapse_cif");
        }

        if (hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_QCIF)) {
            profileList.add("time_lapse_qcif");
        }

        if (hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_QVGA)) {
            profileList.add("time_lapse_qvga");
        }

        if (hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_LOW)) {
            profileList.add("time_lapse_low");
        }

        if (hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_HIGH)) {
            profileList.add("time_lapse_high");
        }

        return (profileList);
    }

    /**
     * Returns true if specified camera id has recording profile specified in {@code quality} param.
     * Always returns false below Android 3.0.
     *
     * @param cameraId ID of camera
     * @param quality  Quality string
     * @return true if camera has specified quality recording profile
     */
    public static boolean hasCamcorderProfile(int cameraId, String quality) {
        // An empty or unknown name throws IllegalArgumentException instead of returning false.
        int id = getCamcorderProfileId(quality);
        return hasCamcorderProfile(cameraId, id);
    }

    public static boolean hasCamcorderProfile(int cameraId, int profileId) {
        // The version check short-circuits, so hasProfile is never called below Honeycomb.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && CamcorderProfile.hasProfile(cameraId, profileId);
    }

    /**
     * Extracts NV21 format (which is YUV_420) data from {@link Image}
     * Note that this method is not performance-optimized.
     *
     * @param image {@link Image} to be processed.
     * @return NV21-formatted byte array
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    @SuppressLint("NewApi")
    public static byte[] toNv21FromYuv420888(Image image) {

        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();
        // Relative reads below advance each buffer's position, so a second call on the same Image
        // would find nothing left to copy.
        int ySize = yBuffer.remaining();
        int uSize = uBuffer.remaining();
        int vSize = vBuffer.remaining();

        // Length is the sum of the planes' remaining bytes. Any row padding in the planes is
        // copied as it stands.
        byte[] nv21 = new byte[ySize + uSize + vSize];
        //U and V are swapped
        yBuffer.get(nv21, 0, ySize);
        // NV21 puts V before U, so the V plane is written right after Y.
        vBuffer.get(nv21, ySize, vSize);
        uBuffer.get(nv21, ySize + vSize, uSize);

        return nv21;
    }

    /**
     * Ranges: [0,90) rotates clockwise, [90,180) returns the input unchanged, [180,270) rotates by
     * 180, 270 and above rotates counter-clockwise. Negative values also return the input
     * unchanged.
     */
    public static byte[] rotateCameraPreview(int nPreviewOrientation, byte[] array, int width, int height) {
        if (nPreviewOrientation >= 0 && nPreviewOrientation < 90) {
            return rotateCW(array, width, height);
        } else if (nPreviewOrientation >= 90 && nPreviewOrientation < 180) {
            return array;
        } else if (nPreviewOrientation >= 180 && nPreviewOrientation < 270) {
            return rotate180(array, width, height);
        } else if (nPreviewOrientation >= 270) {
            return rotateCCW(array, width, height);
        }
        return array;
    }

    /**
     * Treats input as width x height single bytes. The output is height wide and width tall, and
     * bytes past width*height are not copied. Example 3x2 input "abc/def" becomes 2x3 "da/eb/fc".
     */
    public static byte[] rotateCW(byte[] input, int width, int height) {
        int iIndex = 0;
        byte[] output = new byte[width * height];
        for (int i = 0; i < width; i++)
            for (int j = height - 1; j >= 0; j--)
                output[iIndex++] = input[i + j * width];
        return output;
    }

    public static byte[] rotate180(byte[] input, int width, int height) {
        byte[] output = new byte[width * height];
        // A 180-degree turn of a row-major grid is the same as reversing the array.
        for (int i = 0, j = output.length - 1; i < output.length; i++, j--) output[j] = input[i];
        return output;
    }

    /**
     * Same walk as rotateCW but filled from the end. Example 3x2 "abc/def" becomes "cf/be/ad".
     */
    public static byte[] rotateCCW(byte[] input, int width, int height) {
        byte[] output = new byte[width * height];
        int iIndex = output.length - 1;
        for (int i = 0; i < width; i++)
            for (int j = height - 1; j >= 0; j--)
                output[iIndex--] = input[i + j * width];
        return output;
    }

    /**
     * Converts YUV_420_888 data to JPEG file.
     * Note that this method is not performance-optimized.
     *
     * @param file   {@link File} to write data.
     * @param data   Input YUV_420_888 array
     * @param width  Image width
     * @param height Image height
     * @throws IOException thrown when cannot open file or write to it.
     */
    @RequiresApi(Build.VERSION_CODES.FROYO)
    @SuppressLint("NewApi")
    public static void toJpgFileFromYuv420888(@NonNull File file, @NonNull byte[] data, int width, int height) throws IOException {
        // The file is created or truncated before conversion, so a conversion failure leaves it
        // empty. The finally block closes the stream on every path.
        FileOutputStream fos = new FileOutputStream(file);

        try {
            fos.write(toJpgBufferFromYuv420888(data, width, height));
        } finally {
            closeSafely(fos);
        }
    }

    /**
     * Converts YUV_420_888 data to JPEG array.
     * Note that this method is not performance-optimized.
     *
     * @param data   Input YUV_420_888 array
     * @param width  Image width
     * @param height Image height
     * @return JPEG array
     */
    @RequiresApi(Build.VERSION_CODES.FROYO)
    @SuppressLint("NewApi")
    public static byte[] toJpgBufferFromYuv420888(@NonNull byte[] data, int width, int height) {
        // Guard for callers that ignore the @RequiresApi annotation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            throw new UnsupportedOperationException();

        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        try {
            // quality 100 (max quality).
            yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, os);
            return os.toByteArray();
        } finally {
            closeSafely(os);
        }
    }

    /**
     * Converts NV21 (which is YUV_420 transform) data to JPEG file.
     * Note that this method is not performance-optimized.
     *
     * @param file   {@link File} to write data.
     * @param data   Input NV21 array
     * @param width  Image width
     * @param height Image height
     * @throws IOException thrown when cannot open file or write to it.
     */
    @RequiresApi(Build.VERSION_CODES.FROYO)
    @SuppressLint("NewApi")
    public static void toJpgFileFromNv21(@NonNull File file, @NonNull byte[] data, int width, int height) throws IOException {

        FileOutputStream fos = new FileOutputStream(file);

        try {
            fos.write(toJpgBufferFromNv21(data, width, height));
        } finally {
            closeSafely(fos);
        }
    }

    /**
     * Converts NV21 (which is YUV_420 transform) data to JPEG array.
     * Note that this method is not performance-optimized.
     *
     * @param data   Input NV21 array
     * @param width  Image width
     * @param height Image height
     * @return JPEG array
     */
    @RequiresApi(Build.VERSION_CODES.FROYO)
    @SuppressLint("NewApi")
    public static byte[] toJpgBufferFromNv21(@NonNull byte[] data, int width, int height) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            throw new UnsupportedOperationException();

        // Null strides make YuvImage derive them from width, so data must be tightly packed. For
        // 640x480 that means 307200 Y bytes followed by 153600 interleaved VU bytes.
        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        try {
            // quality 100 (max quality).
            yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, os);
            return os.toByteArray();
        } finally {
            closeSafely(os);
        }
    }

    /**
     * Null is ignored. Close errors are printed and never rethrown, so they cannot replace an
     * exception already raised in the caller's try block.
     */
    private static void closeSafely(Closeable closeable) {
        if (null == closeable) return;
        try {
            closeable.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a 200x200 box centred on (x, y) in view pixels, then maps it linearly from 0..width
     * and 0..height onto -1000..1000. Zero width or height throws ArithmeticException.
     */
    public static Rect calculateFocusAreaNew(float x, float y, int width, int height) {

        final int FOCUS_AREA_SIZE_DEFAULT = 100;

        Rect rectF = new Rect(
                (int) (x - FOCUS_AREA_SIZE_DEFAULT),
                (int) (y - FOCUS_AREA_SIZE_DEFAULT),
                (int) (x + FOCUS_AREA_SIZE_DEFAULT),
                (int) (y + FOCUS_AREA_SIZE_DEFAULT)
        );

        // Map view coordinates to the camera's -1000..1000 area space
        int left = rectF.left * 2000 / width - 1000;
        int top = rectF.top * 2000 / height - 1000;
        int right = rectF.right * 2000 / width - 1000;
        int bottom = rectF.bottom * 2000 / height - 1000;

        return new Rect(left, top, right, bottom);
    }

    public static CameraManager getCameraManager(Context context) {
        // Uses the application context, so the service is not tied to the caller's activity.
        final Object oObject = context.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
        // A missing service throws NullPointerException with a message instead of returning null.
        if (oObject == null) throw new NullPointerException("Cannot obtain service camera");
        if (!(oObject instanceof CameraManager)) throw new ClassCastException("Obtained service is not an instance of WindowManager");
        return (CameraManager) oObject;
    }


    public static void DebugLog(CharSequence oContent) {

        // Null or empty content is dropped. Everything else is logged at verbose level under TAG.
        if (TextUtils.isEmpty(oContent)) return;
        Log.v(TAG, oContent.toString());
    }

    /**
     * Any format not listed below maps to "unknown".
     */
    public static String toImageFormatString(int imageFormat) {
        switch (imageFormat) {
            case ImageFormat.PRIVATE:
                return "private";
            case ImageFormat.RGB_565:
                return "rgb_565";
            case ImageFormat.NV16:
                return "nv16";
            case ImageFormat.NV21:
                return "nv21";
            case ImageFormat.YUY2:
                return "yuy2";
            case ImageFormat.YV12:
                return "yv12";
            case ImageFormat.JPEG:
                return "jpeg";
            case ImageFormat.YUV_420_888:
                return "yuv_420_888";
            case ImageFormat.YUV_422_888:
                return "yuv_422_888";
            case ImageFormat.YUV_444_888:
                return "yuv_444_888";
            case ImageFormat.FLEX_RGB_888:
                return "flex_rgb_888";
            case ImageFormat.FLEX_RGBA_8888:
                return "flex_rgba_8888";
            case ImageFormat.RAW_SENSOR:
                return "raw_sensor";
            case ImageFormat.RAW_PRIVATE:
                return "raw_private";
            case ImageFormat.RAW10:
                return "raw10";
            case ImageFormat.RAW12:
                return "raw12";

            case ImageFormat.DEPTH_POINT_CLOUD:
                return "depth_point_cloud";
            case ImageFormat.DEPTH16:
                return "depth16";
        }
        return "unknown";
    }
}
