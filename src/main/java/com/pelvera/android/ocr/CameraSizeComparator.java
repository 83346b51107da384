package com.pelvera.android.ocr;

import android.hardware.Camera;

import java.util.Comparator;

/**
 * Orders camera sizes from the smallest to the largest: by width, then by height.
 */
@SuppressWarnings({ "deprecation" })
public class CameraSizeComparator implements Comparator<Camera.Size> {

	@Override
	public int compare(Camera.Size lhs, Camera.Size rhs) {
		if(lhs.width != rhs.width) {
			return lhs.width < rhs.width ? -1 : 1;
		}
		return lhs.height < rhs.height ? -1 : (lhs.height == rhs.height ? 0 : 1);
	}
}
