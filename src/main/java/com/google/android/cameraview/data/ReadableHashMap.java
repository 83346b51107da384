package com.google.android.cameraview.data;

import java.util.HashMap;

/**
 * Options of a camera request (takePicture), by name.
 */
public class ReadableHashMap extends HashMap<String, Object>
{
}
