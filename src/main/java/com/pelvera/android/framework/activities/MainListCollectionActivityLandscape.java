package com.pelvera.android.framework.activities;

/**
 * List screen fixed in landscape (screen-orientation="landscape"); the manifest sets the orientation.
 */
public class MainListCollectionActivityLandscape extends MainListCollectionActivity {
}
