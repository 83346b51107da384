/*
 * Stand-in for Firebase ML Kit vision (com.google.firebase:firebase-ml-vision, no longer served by any
 * registry): barcode detection only, decoded on the device with ZXing (served).
 */
package com.google.firebase.ml.vision.barcode;

/** The barcode formats a detector looks for (a bit mask of FirebaseVisionBarcode.FORMAT_*). */
public class FirebaseVisionBarcodeDetectorOptions
{
	private final int nFormats;

	private FirebaseVisionBarcodeDetectorOptions(int nFormats)
	{
		this.nFormats = nFormats;
	}

	public int getBarcodeFormats()
	{
		return nFormats;
	}

	public static class Builder
	{
		private int nFormats = FirebaseVisionBarcode.FORMAT_ALL_FORMATS;

		public Builder setBarcodeFormats(int nFormat, int... nMoreFormats)
		{
			nFormats = nFormat;
			for (int n : nMoreFormats)
				nFormats |= n;
			return this;
		}

		public FirebaseVisionBarcodeDetectorOptions build()
		{
			return new FirebaseVisionBarcodeDetectorOptions(nFormats);
		}
	}
}
