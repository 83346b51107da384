/*
 * Camera text-scan activity whose layout is built in code: a full-screen SurfaceView preview, a
 * GraphicOverlay on top, and a results ListView at the bottom that shares one ResultsAdapter with
 * the overlay. The camera is opened in onResume and released in onPause, while the surface comes
 * and goes through SurfaceHolder callbacks. The preview starts from whichever of onResume or
 * surfaceCreated runs second, once both the camera and the holder exist. Each preview frame goes
 * to the VisionImageProcessor together with the frame size and rotation, and the processor draws
 * into the overlay. Subclasses swap the processor and the crop area through createProcessor and
 * getCropRect, and results leave through sendResults.
 */
package com.pelvera.android.ocr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.firebase.ml.common.FirebaseMLException;
import com.pelvera.android.firebase.FrameMetadata;
import com.pelvera.android.firebase.GraphicOverlay;
import com.pelvera.android.firebase.ResultsAdapter;
import com.pelvera.android.firebase.TextRecognitionProcessor;
import com.pelvera.android.firebase.VisionImageProcessor;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Licence-plate scan: the camera preview, with the text recognised in each frame drawn over it. The
 * plate read in each text block is listed, most seen first; a tap on one sends it to XOneOCR and
 * closes. Back sends an empty result (cancelled).
 */
@SuppressWarnings("deprecation")
public class OcrV3Activity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback, AdapterView.OnItemClickListener {

    private static final String TAG = "XOneOCR";

    /**
     * Null while paused or when opening failed; onPause and surfaceCreated check for null before
     * use.
     */
    private Camera camera;
    /**
     * Sensor orientation in degrees, used both to rotate the preview display and in each
     * FrameMetadata given to the processor.
     */
    private int cameraRotation;
    /**
     * Read once in each onResume; every frame is described with this width and height.
     */
    private Camera.Size previewSize;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; non-null means a preview can be
     * attached.
     */
    private SurfaceHolder previewHolder;
    protected GraphicOverlay overlay;
    protected ResultsAdapter resultsAdapter;
    protected VisionImageProcessor processor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setKeepScreenOn(true);

        SurfaceView cameraPreview = new SurfaceView(this);
        cameraPreview.getHolder().addCallback(this);
        frameLayout.addView(cameraPreview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        overlay = new GraphicOverlay(this);
        resultsAdapter = new ResultsAdapter(this);
        // The overlay and the list share the same adapter, so both work on one set of results.
        overlay.resultsAdapter = resultsAdapter;
        frameLayout.addView(overlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ListView resultsList = new ListView(this);
        resultsList.setAdapter(resultsAdapter);
        resultsList.setOnItemClickListener(this);
        // WRAP_CONTENT height with BOTTOM gravity keeps the list as a strip along the bottom edge,
        // over the preview.
        frameLayout.addView(resultsList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        setContentView(frameLayout);
        // Created once per activity; onPreviewFrame and onDestroy both use it without a null
        // check.
        processor = createProcessor();
    }

    protected VisionImageProcessor createProcessor() {
        return new TextRecognitionProcessor();
    }

    /**
     * The area of the overlay where text is looked for; null for all of it.
     */
    protected Rect getCropRect() {
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open() takes the first back-facing camera; its orientation is then read from
            // camera id 0.
            camera = Camera.open();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(0, cameraInfo);
            cameraRotation = cameraInfo.orientation;
            camera.setDisplayOrientation(cameraRotation);
            previewSize = camera.getParameters().getPreviewSize();
            camera.setPreviewCallback(this);
            // When the surface already exists, as on a resume that kept it, the preview starts
            // here; otherwise surfaceCreated starts it.
            if (previewHolder != null) {
                startPreview();
            }
        } catch (RuntimeException e) {
            // A missing camera or one held by another app throws here. The activity stays open
            // with no preview and receives no frames.
            Log.e(TAG, "Cannot open the camera", e);
            camera = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The frame callback is removed before stopping and releasing, so no frame arrives for
            // a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        processor.stop();
    }

    /**
     * Requires both camera and previewHolder to be non-null; both callers check the other one
     * first.
     */
    private void startPreview() {
        try {
            camera.setPreviewDisplay(previewHolder);
            camera.startPreview();
        } catch (IOException e) {
            // Only logged; the screen then stays without a preview.
            Log.e(TAG, "Cannot show the camera preview", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        previewHolder = holder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the holder makes a later onResume wait for surfaceCreated instead of using a
        // surface that is gone.
        previewHolder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Set again on every frame because the overlay's size is 0 before layout and can change
        // later. A null rect from the base class means the whole overlay.
        processor.setCropRect(getCropRect(), overlay.getWidth(), overlay.getHeight());
        try {
            processor.process(ByteBuffer.wrap(data), new FrameMetadata(previewSize.width, previewSize.height, cameraRotation), overlay);
        } catch (FirebaseMLException e) {
            // Only that frame is lost; the next frame is tried again.
            Log.e(TAG, "Text recognition failed", e);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped adapter item becomes the result of the broadcast.
        sendResults(new Intent("com.pelvera.android.ocr.LicensePlateFound").putExtra("result", resultsAdapter.getItem(position)));
    }

    @Override
    public void onBackPressed() {
        // An empty result means cancelled. super is not called, so closing happens only through
        // sendResults.
        sendResults(new Intent("com.pelvera.android.ocr.LicensePlateFound").putExtra("result", ""));
    }

    protected void sendResults(Intent intent) {
        // Broadcast through the application context, not the local broadcast manager, and the
        // activity finishes right after.
        getApplicationContext().sendBroadcast(intent);
        finish();
    }
}
