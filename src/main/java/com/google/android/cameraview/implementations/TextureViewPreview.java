/*
 * Hosts the camera preview in a TextureView that it adds to the parent at full size, and reports
 * surface changes to one callback. The texture listener stores the surface size, rebuilds the
 * display transform and only then notifies the callback, so the size and transform are current
 * when the callback runs. setDisplayOrientation and the listener both feed configureTransform,
 * which reads the shared orientation and size fields. The back end reads the SurfaceTexture or a
 * Surface wrapped around it; no SurfaceHolder is offered.
 */
package com.google.android.cameraview.implementations;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.cameraview.interfaces.CameraViewPreviewCallback;
import com.google.android.cameraview.interfaces.PreviewImpl;

/**
 * The camera preview drawn into a TextureView inside the camera view.
 */
public class TextureViewPreview implements PreviewImpl {

    private final TextureView mTextureView;
    private CameraViewPreviewCallback mCallback;
    /**
     * Display rotation in degrees as passed in; configureTransform acts on 90, 270 and 180 and
     * leaves any other value untransformed.
     */
    private int mDisplayOrientation;
    private int mWidth;
    private int mHeight;

    public TextureViewPreview(Context context, ViewGroup parent) {
        mTextureView = new TextureView(context);
        parent.addView(mTextureView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The size is stored before configureTransform, which reads it, and before the
                // callback, which may ask for it.
                setSize(width, height);
                configureTransform();
                dispatchSurfaceChanged();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                setSize(width, height);
                configureTransform();
                dispatchSurfaceChanged();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // A zero size makes configureTransform skip the quarter-turn mapping; returning
                // true lets the TextureView release the SurfaceTexture itself.
                setSize(0, 0);
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    @Override
    public Class getOutputClass() {
        return SurfaceTexture.class;
    }

    @Override
    public void setDisplayOrientation(int displayOrientation) {
        mDisplayOrientation = displayOrientation;
        configureTransform();
    }

    @Override
    public boolean isReady() {
        // Ready only while the view holds a SurfaceTexture; getSurface and setBufferSize depend on
        // that.
        return mTextureView.getSurfaceTexture() != null;
    }

    @Override
    public View getView() {
        return mTextureView;
    }

    @Override
    public Surface getSurface() {
        // Each call wraps the current texture in a new Surface.
        return new Surface(mTextureView.getSurfaceTexture());
    }

    @Override
    public Object getSurfaceTexture() {
        return mTextureView.getSurfaceTexture();
    }

    @Override
    public SurfaceHolder getSurfaceHolder() {
        return null;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public void setBufferSize(int width, int height) {
        // Needs isReady to be true, since it calls straight into the SurfaceTexture.
        mTextureView.getSurfaceTexture().setDefaultBufferSize(width, height);
    }

    @Override
    public void dispatchSurfaceChanged() {
        if (mCallback != null) {
            mCallback.onSurfaceChanged();
        }
    }

    @Override
    public void dispatchSurfaceDestroyed() {
        if (mCallback != null) {
            mCallback.onSurfaceDestroyed();
        }
    }

    @Override
    public void setCallback(CameraViewPreviewCallback callback) {
        mCallback = callback;
    }

    /** Turns the preview so that it stands upright in a landscape display. */
    private void configureTransform() {
        Matrix matrix = new Matrix();
        // Quarter turns (90 or 270) need a known, non-zero size; otherwise the identity matrix
        // stays.
        if (mDisplayOrientation % 180 == 90 && mWidth > 0 && mHeight > 0) {
            // Maps the view's corners (top-left, top-right, bottom-left, bottom-right) to turned
            // positions. For 90 with a 100x200 view: (0,0)->(0,200), (100,0)->(0,0),
            // (0,200)->(100,200), (100,200)->(100,0), so the top edge lands on the left side; 270
            // turns the other way.
            matrix.setPolyToPoly(
                    new float[] { 0.f, 0.f, mWidth, 0.f, 0.f, mHeight, mWidth, mHeight }, 0,
                    mDisplayOrientation == 90
                            ? new float[] { 0.f, mHeight, 0.f, 0.f, mWidth, mHeight, mWidth, 0.f }
                            : new float[] { mWidth, 0.f, mWidth, mHeight, 0.f, 0.f, 0.f, mHeight }, 0,
                    4);
        } else if (mDisplayOrientation == 180) {
            // Half turn about the centre; for a 100x200 view the pivot is (50,100).
            matrix.postRotate(180, mWidth / 2f, mHeight / 2f);
        }
        // Set on every call, so going back to 0 replaces an earlier transform with the identity.
        mTextureView.setTransform(matrix);
    }
}
