/*
 * Stand-in for Firebase ML Kit vision (com.google.firebase:firebase-ml-vision, no longer served by any
 * registry): barcode detection only, decoded on the device with ZXing (served).
 */
package com.google.firebase.ml.vision.common;

/** A camera frame (NV21 or YV12: the luminance plane comes first). */
public class FirebaseVisionImage
{
	private final byte[] data;
	private final FirebaseVisionImageMetadata metadata;

	private FirebaseVisionImage(byte[] data, FirebaseVisionImageMetadata metadata)
	{
		this.data = data;
		this.metadata = metadata;
	}

	public static FirebaseVisionImage fromByteArray(byte[] data, FirebaseVisionImageMetadata metadata)
	{
		return new FirebaseVisionImage(data, metadata);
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
