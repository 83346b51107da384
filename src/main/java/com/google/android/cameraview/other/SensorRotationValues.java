package com.google.android.cameraview.other;

/**
 * Rotation of the camera sensor, in quarter turns.
 */
public enum SensorRotationValues
{
	Degrees0,
	Degrees90,
	Degrees180,
	Degrees270
}
