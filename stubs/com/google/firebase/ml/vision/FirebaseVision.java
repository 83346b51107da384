/*
 * Stand-in for Firebase ML Kit vision (com.google.firebase:firebase-ml-vision, no longer served by any
 * registry): barcode detection, decoded on the device with ZXing (served), and text recognition, handed on to
 * tess-two (served).
 */
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;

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

	public FirebaseVisionTextRecognizer getOnDeviceTextRecognizer()
	{
		return new FirebaseVisionTextRecognizer();
	}
}
