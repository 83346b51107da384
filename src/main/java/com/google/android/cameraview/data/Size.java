/*
 * Holds an immutable width and height. equals and hashCode use both values, but compareTo uses
 * only the area, so a TreeSet of sizes treats two shapes with the same area as one. A parcel holds
 * the width and then the height, and the creator reads them back in that order.
 */
package com.google.android.cameraview.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picture or preview size in pixels, ordered by area.
 */
public class Size implements Comparable<Size>, Parcelable
{
	private final int nWidth;
	private final int nHeight;

	public Size(int nWidth, int nHeight)
	{
		this.nWidth = nWidth;
		this.nHeight = nHeight;
	}

	public int getWidth()
	{
		return nWidth;
	}

	public int getHeight()
	{
		return nHeight;
	}

	@Override
	public int compareTo(Size other)
	{
		// Example: 1920x1080 against 1280x720 gives 2073600 − 921600 = 1152000, so the larger area
		// sorts last.
		return nWidth * nHeight - other.nWidth * other.nHeight;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Size && ((Size) o).nWidth == nWidth && ((Size) o).nHeight == nHeight;
	}

	@Override
	public int hashCode()
	{
		return nHeight ^ ((nWidth << (Integer.SIZE / 2)) | (nWidth >>> (Integer.SIZE / 2)));
	}

	@Override
	public String toString()
	{
		return nWidth + "x" + nHeight;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(nWidth);
		dest.writeInt(nHeight);
	}

	public static final Creator<Size> CREATOR = new Creator<Size>()
	{
		@Override
		public Size createFromParcel(Parcel source)
		{
			return new Size(source.readInt(), source.readInt());
		}

		@Override
		public Size[] newArray(int size)
		{
			return new Size[size];
		}
	};
}
