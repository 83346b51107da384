/*
 * Stand-in for the CameraView of the CameraView library (Google's cameraview sample, of which the
 * app keeps a modified copy under com.google.android.cameraview and which no registry serves). A
 * camera is a device this host does not have: the view keeps the settings it is given, never
 * opens a camera, and tells its callbacks that mounting failed when it is started.
 */
package com.google.android.cameraview.views;

import android.content.Context;
import android.media.CamcorderProfile;
import android.widget.FrameLayout;

import com.google.android.cameraview.data.AspectRatio;
import com.google.android.cameraview.data.ReadableHashMap;
import com.google.android.cameraview.other.SensorRotationValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class CameraView extends FrameLayout
{
	public interface Callback
	{
		void onCameraOpened(CameraView cameraView);

		void onCameraClosed(CameraView cameraView);

		void onPictureTaken(CameraView cameraView, byte[] data, int orientation);

		void onVideoRecorded(CameraView cameraView, String path, int width, int height);

		void onFramePreview(CameraView cameraView, byte[] data, int width, int height, int rotation);

		void onMountError(CameraView cameraView);
	}

	private final List<Callback> lstCallbacks = new ArrayList<>();
	private boolean bAutoFocus;
	private boolean bScanning;
	private int nFacing;
	private int nFlash;
	private float fZoom;
	private int nExposureCompensation;

	public CameraView(Context context)
	{
		super(context);
	}

	/** Chooses the camera API (true: Camera 1); there is no camera either way. */
	public void init(boolean bUseCamera1)
	{
	}

	public void addCallback(Callback callback)
	{
		if (callback != null && !lstCallbacks.contains(callback))
			lstCallbacks.add(callback);
	}

	public void start()
	{
		for (Callback callback : new ArrayList<>(lstCallbacks))
			callback.onMountError(this);
	}

	public void stop()
	{
	}

	public boolean isCameraOpened()
	{
		return false;
	}

	public void setAutoFocus(boolean bAutoFocus)
	{
		this.bAutoFocus = bAutoFocus;
	}

	public boolean getAutoFocus()
	{
		return bAutoFocus;
	}

	public void setAutoFocusPointOfInterest(float x, float y)
	{
	}

	public void setScanning(boolean bScanning)
	{
		this.bScanning = bScanning;
	}

	public void setFacing(int nFacing)
	{
		this.nFacing = nFacing;
	}

	public int getFacing()
	{
		return nFacing;
	}

	public void setFlash(int nFlash)
	{
		this.nFlash = nFlash;
	}

	public int getFlash()
	{
		return nFlash;
	}

	public void setZoom(float fZoom)
	{
		this.fZoom = fZoom;
	}

	public float getMaxZoom()
	{
		return 0f;
	}

	public void setExposureCompensation(int nExposureCompensation)
	{
		this.nExposureCompensation = nExposureCompensation;
	}

	public int getMinExposureCompensation()
	{
		return 0;
	}

	public int getMaxExposureCompensation()
	{
		return 0;
	}

	public int getCameraId()
	{
		return -1;
	}

	public int getOutputRotation()
	{
		return 0;
	}

	public SensorRotationValues getSensorRotation()
	{
		return SensorRotationValues.Degrees0;
	}

	public int getCurrentCameraDeviceOrientation()
	{
		return 0;
	}

	public boolean getAdjustViewBounds()
	{
		return true;
	}

	public Set<AspectRatio> getSupportedAspectRatios()
	{
		return Collections.emptySet();
	}

	/** Without a camera nothing is captured. */
	public void takePicture(ReadableHashMap options)
	{
		throw new IllegalStateException("No camera is available on this device");
	}

	public boolean record(String sPath, int nMaxDuration, int nMaxFileSize, boolean bWithAudio, CamcorderProfile profile, int nOrientation)
	{
		throw new IllegalStateException("No camera is available on this device");
	}

	public void stopRecording()
	{
	}
}
