package com.pelvera.android.framework.activities;

/**
 * List screen fixed in portrait (screen-orientation="portrait"); the manifest sets the orientation.
 */
public class MainListCollectionActivityPortrait extends MainListCollectionActivity {
}
