/*
 * Stand-in for Firebase ML Kit vision (com.google.firebase:firebase-ml-vision, no longer served by any
 * registry): barcode detection only, decoded on the device with ZXing (served).
 */
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;

/** Entry point of the vision detectors. */
public class FirebaseVision
{
	private static final FirebaseVision instance = new FirebaseVision();

	public static FirebaseVision getInstance()
	{
		return instance;
	}

	public FirebaseVisionBarcodeDetector getVisionBarcodeDetector(FirebaseVisionBarcodeDetectorOptions options)
	{
		return new FirebaseVisionBarcodeDetector(options);
	}
}
