/*
 * Stand-in for Firebase ML Kit vision (com.google.firebase:firebase-ml-vision, no longer served by any
 * registry): barcode detection only, decoded on the device with ZXing (served).
 */
package com.google.firebase.ml.vision.common;

/** Size and pixel format of a camera frame. */
public class FirebaseVisionImageMetadata
{
	private final int nWidth;
	private final int nHeight;
	private final int nFormat;

	private FirebaseVisionImageMetadata(Builder builder)
	{
		nWidth = builder.nWidth;
		nHeight = builder.nHeight;
		nFormat = builder.nFormat;
	}

	public int getWidth()
	{
		return nWidth;
	}

	public int getHeight()
	{
		return nHeight;
	}

	public int getFormat()
	{
		return nFormat;
	}

	public static class Builder
	{
		private int nWidth;
		private int nHeight;
		private int nFormat;

		public Builder setWidth(int nWidth)
		{
			this.nWidth = nWidth;
			return this;
		}

		public Builder setHeight(int nHeight)
		{
			this.nHeight = nHeight;
			return this;
		}

		public Builder setFormat(int nFormat)
		{
			this.nFormat = nFormat;
			return this;
		}

		public FirebaseVisionImageMetadata build()
		{
			return new FirebaseVisionImageMetadata(this);
		}
	}
}
