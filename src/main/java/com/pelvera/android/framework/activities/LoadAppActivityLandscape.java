package com.pelvera.android.framework.activities;

/**
 * LoadAppActivity locked to landscape (android:screenOrientation in the manifest), started when
 * the app's screen orientation is "landscape".
 */
public class LoadAppActivityLandscape extends LoadAppActivity {
}
