/*
 * Stand-in for Firebase ML Kit vision (com.google.firebase:firebase-ml-vision, no longer served by any
 * registry): barcode detection only, decoded on the device with ZXing (served); text recognition hands the
 * image's bitmap on to tess-two (served).
 */
package com.google.firebase.ml.vision.common;

import android.graphics.Bitmap;

/** A camera frame (NV21 or YV12: the luminance plane comes first), or a bitmap. */
public class FirebaseVisionImage
{
	private final byte[] data;
	private final FirebaseVisionImageMetadata metadata;
	private Bitmap bitmap;

	private FirebaseVisionImage(byte[] data, FirebaseVisionImageMetadata metadata)
	{
		this.data = data;
		this.metadata = metadata;
	}

	public static FirebaseVisionImage fromByteArray(byte[] data, FirebaseVisionImageMetadata metadata)
	{
		return new FirebaseVisionImage(data, metadata);
	}

	public static FirebaseVisionImage fromBitmap(Bitmap bitmap)
	{
		FirebaseVisionImage image = new FirebaseVisionImage(null, null);
		image.bitmap = bitmap;
		return image;
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}

	public byte[] getData()
	{
		return data;
	}

	public FirebaseVisionImageMetadata getMetadata()
	{
		return metadata;
	}
}
