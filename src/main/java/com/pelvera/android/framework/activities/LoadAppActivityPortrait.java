package com.pelvera.android.framework.activities;

/**
 * LoadAppActivity locked to portrait (android:screenOrientation in the manifest), started when the
 * app's screen orientation is "portrait".
 */
public class LoadAppActivityPortrait extends LoadAppActivity {
}
