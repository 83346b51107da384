/*
 * Builds ratios only through of(), which divides both parts by their greatest common divisor, so
 * equal shapes get equal fields and work as map keys through equals and hashCode. compareTo orders
 * ratios by the float x / y. A parcel holds the two reduced ints, and the creator rebuilds the
 * ratio through of().
 */
package com.google.android.cameraview.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A width:height ratio kept in lowest terms ("4:3"), ordered by its value.
 */
public class AspectRatio implements Comparable<AspectRatio>, Parcelable
{
	private final int x;
	private final int y;

	public static AspectRatio of(int x, int y)
	{
		// Example: of(1920, 1080) finds a gcd of 120 and gives 16:9; of(0, 0) gets 1 from gcd, so
		// no division by zero.
		final int nGcd = gcd(x, y);
		return new AspectRatio(x / nGcd, y / nGcd);
	}

	private AspectRatio(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	private static int gcd(int a, int b)
	{
		while (b != 0)
		{
			final int c = b;
			b = a % b;
			a = c;
		}
		return a == 0 ? 1 : a;
	}

	public float toFloat()
	{
		return (float) x / y;
	}

	@Override
	public int compareTo(AspectRatio other)
	{
		return Float.compare(toFloat(), other.toFloat());
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof AspectRatio && ((AspectRatio) o).x == x && ((AspectRatio) o).y == y;
	}

	@Override
	public int hashCode()
	{
		return y ^ ((x << (Integer.SIZE / 2)) | (x >>> (Integer.SIZE / 2)));
	}

	@Override
	public String toString()
	{
		return x + ":" + y;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(x);
		dest.writeInt(y);
	}

	public static final Creator<AspectRatio> CREATOR = new Creator<AspectRatio>()
	{
		@Override
		public AspectRatio createFromParcel(Parcel source)
		{
			return AspectRatio.of(source.readInt(), source.readInt());
		}

		@Override
		public AspectRatio[] newArray(int size)
		{
			return new AspectRatio[size];
		}
	};
}
