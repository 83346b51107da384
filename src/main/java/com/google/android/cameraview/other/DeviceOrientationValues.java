/*
 * The four device orientations that GetOrientationFromSensor maps sensor angles onto.
 */
package com.google.android.cameraview.other;

@SuppressWarnings("UnusedDeclaration")
public enum DeviceOrientationValues {
    Portrait,
    Landscape,
    ReversePortrait,
    ReverseLandscape
}
