/*
 * Stand-in for Firebase ML Kit vision (com.google.firebase:firebase-ml-vision, no longer served by any
 * registry): barcode detection only, decoded on the device with ZXing (served).
 */
package com.google.firebase.ml.vision.barcode;

/** A barcode found in an image: its text and its format. */
public class FirebaseVisionBarcode
{
	public static final int FORMAT_UNKNOWN = -1;
	public static final int FORMAT_ALL_FORMATS = 0;
	public static final int FORMAT_CODE_128 = 1;
	public static final int FORMAT_CODE_39 = 2;
	public static final int FORMAT_CODE_93 = 4;
	public static final int FORMAT_CODABAR = 8;
	public static final int FORMAT_DATA_MATRIX = 16;
	public static final int FORMAT_EAN_13 = 32;
	public static final int FORMAT_EAN_8 = 64;
	public static final int FORMAT_ITF = 128;
	public static final int FORMAT_QR_CODE = 256;
	public static final int FORMAT_UPC_A = 512;
	public static final int FORMAT_UPC_E = 1024;
	public static final int FORMAT_PDF417 = 2048;
	public static final int FORMAT_AZTEC = 4096;

	private final String sRawValue;
	private final int nFormat;

	FirebaseVisionBarcode(String sRawValue, int nFormat)
	{
		this.sRawValue = sRawValue;
		this.nFormat = nFormat;
	}

	public String getRawValue()
	{
		return sRawValue;
	}

	public int getFormat()
	{
		return nFormat;
	}
}
