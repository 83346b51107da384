/*
 * Static helpers that load images as Bitmaps at a requested size, write resized and EXIF-rotated
 * JPEG copies to a destination file, and shrink images toward a size budget by lowering JPEG
 * quality step by step. Loading has three stages. A bounds-only decode reads the stored
 * dimensions, a power-of-two inSampleSize keeps the real decode cheap, and createScaledBitmap then
 * produces the exact size. Most File and byte[] entry points have parallel overloads that follow
 * the same path. The getPicture overloads share one static cache keyed by source and requested
 * size, and intermediate bitmaps are recycled as soon as each step is done.
 */
package com.pelvera.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.exifinterface.media.ExifInterface;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.pelvera.android.interfaces.BitmapCache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class PicturesUtils
{
	/**
	 * Shared by all getPicture calls. A key is the absolute path or URL followed by "_WxH" of the
	 * requested size, e.g. "/data/a.jpg_200X0", so each requested size of one source is cached
	 * separately.
	 */
	private static final BitmapCache bitmapCache = new LruBitmapCache();
	
	private PicturesUtils()
	{
		super();
	}
	
	public static Bitmap getPicture(String sFile, int nWidth, int nHeight, boolean bIgnoreSize)
	{
		return getPicture(new File(sFile), nWidth, nHeight, bIgnoreSize);
	}

	/**
	 * Picks one of three sizing rules. It decodes at full size when bIgnoreSize is set or both
	 * sizes are negative, stretches exactly when both sizes are positive, and otherwise scales
	 * proportionally from the larger requested side. Non-null results are cached under the
	 * path-and-size key. bIgnoreSize is not part of that key, so calls that differ only in that
	 * flag share one entry.
	 */
	public static Bitmap getPicture(File oFile, int nWidth, int nHeight, boolean bIgnoreSize)
	{
		String sBitmapKey = oFile.getAbsolutePath()+"_"+nWidth+"X"+nHeight;
		Bitmap oBitmap = bitmapCache.get(sBitmapKey);

		if (oBitmap != null)
			return oBitmap;

		if ((nWidth < 0 && nHeight < 0) || bIgnoreSize)
		{
			oBitmap = BitmapFactory.decodeFile(oFile.getAbsolutePath());

			if (oBitmap == null) return null;

			bitmapCache.add(sBitmapKey, oBitmap);

			return oBitmap;			
		}
		
		// Both sizes positive: resizeBitmap stretches to exactly nWidth x nHeight without keeping
		// the aspect ratio.
		if (nWidth > 0 && nHeight > 0)
		{
			oBitmap = resizeBitmap(oFile, nWidth, nHeight);

			if (oBitmap == null) return null;

			bitmapCache.add(sBitmapKey, oBitmap);

			return oBitmap;
		}

		// The remaining cases have a zero side, or one negative side and one larger side. The
		// request drives one axis, and the other axis is scaled from the stored size by the same
		// ratio.
		BitmapFactory.Options oOptions = getBitmapParameters(oFile);
		int nNewWidth;
		int nNewHeight;
		float fSizeRatio;
		float fWidthRatio;
		float fHeightRatio;

		// Example for an 800x600 image: 0x300 takes this branch with ratio 300/600 = 0.5 and gives
		// 400x300. 200x0 takes the else branch with ratio 0.25 and gives 200x150.
		if (nHeight > nWidth)
		{
			fSizeRatio = (float)nHeight / oOptions.outHeight;
			fWidthRatio = fSizeRatio;
			fHeightRatio = 1.0F;

			nNewWidth = (int)(oOptions.outWidth * fSizeRatio);
			nNewHeight = nHeight;
		}
		else
		{
			fSizeRatio = (float)nWidth / oOptions.outWidth;
			fWidthRatio = 1.0F;
			fHeightRatio = fSizeRatio;

			nNewWidth = nWidth;
			nNewHeight = (int)(oOptions.outHeight * fSizeRatio);
		}

		// These fallbacks handle a zero or negative result. With 0x0 requested, the else branch
		// gives ratio 0 and 0x0. Width then becomes 800*1.0 = 800, and height computes 600*0 = 0,
		// so it falls back to 600, which is the full size.
		if (nNewWidth <= 0)
		{
			nNewWidth = (int)(oOptions.outWidth * fWidthRatio);
		
			if (nNewWidth <= 0)
				nNewWidth = oOptions.outWidth;
		}

		if (nNewHeight <= 0)
		{
			nNewHeight = (int)(oOptions.outHeight * fHeightRatio);

			if (nNewHeight <= 0)
				nNewHeight = oOptions.outHeight;
		}

		oBitmap = resizeBitmap(oFile, nNewWidth, nNewHeight);
		bitmapCache.add(sBitmapKey, oBitmap);

		return oBitmap;
	}
	
	/**
	 * Uses the same sizing as getPicture(File) but without the cache, and only bIgnoreSize forces
	 * a full decode. A request of -1x-1 on 800x600 takes the proportional path. Width -1 becomes
	 * 800*1.0, and height truncates to 0 and falls back to 600.
	 */
	public static Bitmap getPictureNoCache(File oFile, int nWidth, int nHeight, boolean bIgnoreSize)
	{
		if (bIgnoreSize)
			return BitmapFactory.decodeFile(oFile.getAbsolutePath());
		
		if (nWidth > 0 && nHeight > 0)
			return resizeBitmap(oFile, nWidth, nHeight);

		BitmapFactory.Options oOptions = getBitmapParameters(oFile);
		int nNewWidth;
		int nNewHeight;
		float fSizeRatio;
		float fWidthRatio;
		float fHeightRatio;
		
		if (nHeight > nWidth)
		{
			fSizeRatio = (float)nHeight / oOptions.outHeight;
			fWidthRatio = fSizeRatio;
			fHeightRatio = 1.0F;
			
			nNewWidth = (int)(oOptions.outWidth * fSizeRatio);
			nNewHeight = nHeight;
		}
		else
		{
			fSizeRatio = (float)nWidth / oOptions.outWidth;
			fWidthRatio = 1.0F;
			fHeightRatio = fSizeRatio;
			
			nNewWidth = nWidth;
			nNewHeight = (int)(oOptions.outHeight * fSizeRatio);
		}
		
		if (nNewWidth <= 0)
			nNewWidth = (int)(oOptions.outWidth * fWidthRatio);
		
		if (nNewHeight <= 0)
			nNewHeight = (int)(oOptions.outHeight * fHeightRatio);

		if (nNewWidth <= 0)
			nNewWidth = oOptions.outWidth;
		
		if (nNewHeight <= 0)
			nNewHeight = oOptions.outHeight;

		return resizeBitmap(oFile, nNewWidth, nNewHeight);		
	}

	/**
	 * Downloads the whole body into memory by blocking on the future, then decodes it. The
	 * requested sizes go straight to the exact byte[] resize, so there is no full-size or
	 * proportional mode here.
	 */
	public static Bitmap getPicture(URL oURL, int nWidth, int nHeight)
		throws IOException
	{
		final String sURL = oURL.toExternalForm();
		String sBitmapKey = sURL+"_"+nWidth+"X"+nHeight;
		Bitmap oBitmap = bitmapCache.get(sBitmapKey);

		if (oBitmap != null)
			return oBitmap;

		AsyncHttpGet oRequest = new AsyncHttpGet(sURL);
		// The null argument passes no completion callback, because the result is taken
		// synchronously below.
		Future<ByteBufferList> oFutureResponse = AsyncHttpClient.getDefaultInstance().executeByteBufferList(
				oRequest, null);
		ByteBufferList oByteBufferList;
		
		try
		{
			oByteBufferList = oFutureResponse.get();
		}
		catch (Exception exUnchecked)
		{
			// Any failure from get(), including interruption, is passed to
			// ExceptionUtils.throwUnchecked, and what it returns is thrown.
			throw ExceptionUtils.throwUnchecked(exUnchecked);
		}
		
		byte[] aData = oByteBufferList.getAllByteArray();
		
		// An empty body returns null and caches nothing.
		if (aData == null || aData.length <= 0)
			return null;
		
		oBitmap = resizeBitmap(aData, nWidth, nHeight);

		if (oBitmap == null)
			return null;

		bitmapCache.add(sBitmapKey, oBitmap);

		return oBitmap;
	}
	
	/**
	 * Reads only the image header and compares an estimate of two bytes per pixel with lMaxSize;
	 * for example, 1000x800 gives 1,600,000. The stream is left advanced, so callers reset it
	 * before reading it again.
	 */
	private static boolean isSizeCorrect(InputStream oInput, long lMaxSize)
	{
		BitmapFactory.Options oOptions = new BitmapFactory.Options();
		
		oOptions.inJustDecodeBounds = true;

		BitmapFactory.decodeStream(oInput, null, oOptions);

		int nHeight = oOptions.outHeight;
		int nWidth = oOptions.outWidth;

		return (nHeight * nWidth * 2 <= lMaxSize);
	}
	
	/**
	 * Compares the file's byte length, not its pixel count, with lMaxSize. A file already within
	 * the limit is copied unchanged; otherwise recompression starts at JPEG quality 90.
	 */
	public static void resizeImageBySize(File oSourceFile, File oDestFile, long lMaxSize) throws Exception
	{
		if (oSourceFile.length() <= lMaxSize) {
			Utils.copyFile(oSourceFile, oDestFile);
		}
		else {
			resizeImageBySize(oSourceFile, oDestFile, lMaxSize, 90);
		}
	}
	
	// Recompresses the source file in place with decreasing quality until it fits, then copies it
	public static void resizeImageBySize(File oSourceFile, File oDestFile, long lMaxSize, int nQuality) throws Exception
	{
		InputStream oInputStream = null;
		OutputStream oOutputStream = null;
		Bitmap oBitmap = null;
		
		try
		{
			// Null files return silently, and a non-positive limit means no limit, so the file is
			// just copied.
			if (oSourceFile == null || oDestFile == null)
				return;

			if (lMaxSize <= 0)
			{
				Utils.copyFile(oSourceFile, oDestFile);
				return;
			}
			else
			{
				oInputStream = new FileInputStream(oSourceFile);
			}
			
			// Each pass re-reads the source length, which changes because the previous pass
			// rewrote the file. Starting from 90, quality goes 90, 80, ... 0, and the pass that
			// reaches -10 throws.
			if (oSourceFile.length() <= lMaxSize)
			{
				Utils.copyFile(oSourceFile, oDestFile);
				return;
			}

			if (nQuality < 0)
				throw new IOException("resizeImageBySize(): Cannot reduce image below the size limit");

			// This is a full-resolution decode with sample size 1, so only JPEG quality is lowered
			// and the pixel dimensions stay the same.
			BitmapFactory.Options oOptions = new BitmapFactory.Options();
			oOptions.inJustDecodeBounds = false;
			oOptions.inSampleSize = 1;
			oOptions.inPurgeable = true;
			oOptions.inInputShareable = true;

			oBitmap = BitmapFactory.decodeStream(oInputStream, null, oOptions);

			if (oBitmap == null)
				throw new IOException("resizeImageBySize(): Cannot decode image input stream");

			// Opening this stream truncates the source file, so the caller's original is replaced
			// by the recompressed JPEG. The bitmap is already fully decoded, so the input stream
			// is not needed any more.
			oOutputStream = new FileOutputStream(oSourceFile);
			oBitmap.compress(CompressFormat.JPEG, nQuality, oOutputStream);
			recycleBitmapSafely(oBitmap);
			oBitmap = null;
			
			// The streams and bitmap are released and nulled before recursing. Deeper levels then
			// run without this level's handles or pixels, and the finally block has nothing left
			// to close.
			Utils.closeSafely(oInputStream, oOutputStream);
			oInputStream = null;
			oOutputStream = null;

			resizeImageBySize(oSourceFile, oDestFile, lMaxSize, nQuality - 10);
		}
		finally
		{
			recycleBitmapSafely(oBitmap);
			Utils.closeSafely(oInputStream, oOutputStream);
		}	
	}
	
	/**
	 * Writes a JPEG that is exactly nWidth x nHeight once the EXIF rotation is applied, without
	 * keeping the aspect ratio. For example, 640x480 with a rotate-90 tag is resized to 480x640 in
	 * stored orientation, and the 90-degree rotation then yields 640x480.
	 */
	public static void resizeImageByWidthAndHeight(File oFile, File oDest, int nWidth,
			int nHeight, int nQuality) throws Exception
	{
		int nOrientation;

		ExifInterface oExifInterface = readExifInterface(oFile);

		if (oExifInterface != null)
		{
			nOrientation = oExifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			// Tag values outside the table, including 0, mean no rotation, and so does a missing
			// EXIF block.
			if (nOrientation <= 0 || nOrientation >= ORIENTATION_VALUE.length)
				nOrientation = 0;
			else
				nOrientation = ORIENTATION_VALUE[nOrientation];
		}
		else
		{
			nOrientation = 0;
		}

		Size oSize = getSizeByWidthAndHeight(nWidth, nHeight, nOrientation);
		int nTargetWidth = oSize.getWidth();
		int nTargetHeight = oSize.getHeight();
		Utils.DebugLog("XoneAndroidFramework", "resizeImageByWidthAndHeight():\nTarget width: "+nTargetWidth+"\nTarget height: "+nTargetHeight+"\nOrientation: "+nOrientation);

		resizeAndRotateImage(oFile, oDest, nOrientation, nTargetWidth, nTargetHeight, nQuality);
	}

	/**
	 * Same steps as the File overload, with EXIF data and pixels both read from the array.
	 */
	public static void resizeImageByWidthAndHeight(byte[] aData, File oDest, int nWidth,
			int nHeight, int nQuality) throws Exception
	{
		int nOrientation;

		ExifInterface oExifInterface = readExifInterface(aData);

		if (oExifInterface != null)
		{
			nOrientation = oExifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			if (nOrientation <= 0 || nOrientation >= ORIENTATION_VALUE.length)
				nOrientation = 0;
			else
				nOrientation = ORIENTATION_VALUE[nOrientation];
		}
		else
		{
			nOrientation = 0;
		}

		Size oSize = getSizeByWidthAndHeight(nWidth, nHeight, nOrientation);
		int nTargetWidth = oSize.getWidth();
		int nTargetHeight = oSize.getHeight();
		Utils.DebugLog("XoneAndroidFramework", "resizeImageByWidthAndHeight():\nTarget width: "+nTargetWidth+"\nTarget height: "+nTargetHeight+"\nOrientation: "+nOrientation);

		resizeAndRotateImage(aData, oDest, nOrientation, nTargetWidth, nTargetHeight, nQuality);
	}

	/**
	 * Returns the largest power of two that keeps the decoded image at least the requested size on
	 * both axes, and 1 if the image already fits. Example, 4000x3000 to 500x500: the halves are
	 * 2000x1500, so 1 passes and 2 passes, then 4 stops because 1500/4 = 375 < 500. The result is
	 * 4, which decodes to 1000x750.
	 */
	public static int getInSampleSizeValue(int nWidth, int nHeight, int nReqWidth, int nReqHeight)
	{
		int nInSampleSize = 1;

		if (nHeight > nReqHeight || nWidth > nReqWidth)
		{
			int nHalfHeight = nHeight / 2;
			int nHalfWidth = nWidth / 2;
		
			while ((nHalfHeight / nInSampleSize) >= nReqHeight &&
					(nHalfWidth / nInSampleSize) >= nReqWidth)
				nInSampleSize *= 2;
		}
		
		return nInSampleSize;
	}
	
	/**
	 * Resizes to the target in stored orientation, rotates only for 90 degrees or more, then saves
	 * as JPEG. Both targets must be positive.
	 */
	private static void resizeAndRotateImage(File oSourceFile, File oDestinationFile,
			int nOrientation, int nTargetWidth, int nTargetHeight, int nQuality) throws IOException
	{
		Bitmap oRotatedBitmap = null, oResizedBitmap = null;

		if (nTargetWidth <= 0)
			throw new IllegalArgumentException("resizeAndRotateImage(): Width must not be <= 0");

		if (nTargetHeight <= 0)
			throw new IllegalArgumentException("resizeAndRotateImage(): Height must not be <= 0");

		oResizedBitmap = resizeBitmap(oSourceFile, nTargetWidth, nTargetHeight);
		
		if (oResizedBitmap == null)
			throw new NullPointerException("resizeAndRotateImage(): Cannot obtain resized bitmap."+"\nTarget width: "+nTargetWidth+"\nTarget height: "+nTargetHeight);

		try
		{
			if (nOrientation >= 90)
			{
				oRotatedBitmap = rotateBitmap(oResizedBitmap, nOrientation);
				// Once rotated, the resized bitmap is no longer needed. The outer finally recycles
				// it again, which recycleBitmapSafely ignores. Without rotation both variables
				// point to one bitmap, and the same check turns the second recycle into a no-op.
				recycleBitmapSafely(oResizedBitmap);
			}
			else
			{
				oRotatedBitmap = oResizedBitmap;
			}

			if (oRotatedBitmap == null)
				throw new NullPointerException("resizeAndRotateImage(): Cannot obtain rotated bitmap."+"\nOrientation: "+nOrientation);

			try
			{
				// The nested finally blocks release both bitmaps even if saving throws.
				saveBitmap(oDestinationFile, oRotatedBitmap, nQuality);
			}
			finally
			{
				recycleBitmapSafely(oRotatedBitmap);
			}
		}
		finally
		{
			recycleBitmapSafely(oResizedBitmap);
		}
	}
	
	/**
	 * Same steps as the File overload, decoding from the byte array.
	 */
	private static void resizeAndRotateImage(byte[] aData, File oDestinationFile,
			int nOrientation, int nTargetWidth, int nTargetHeight, int nQuality) throws IOException
	{
		Bitmap oRotatedBitmap = null, oResizedBitmap = null;

		if (nTargetWidth <= 0)
			throw new IllegalArgumentException("resizeAndRotateImage(): Width must not be <= 0");

		if (nTargetHeight <= 0)
			throw new IllegalArgumentException("resizeAndRotateImage(): Height must not be <= 0");

		oResizedBitmap = resizeBitmap(aData, nTargetWidth, nTargetHeight);
		
		if (oResizedBitmap == null)
			throw new NullPointerException("resizeAndRotateImage(): Cannot obtain resized bitmap."+"\nTarget width: "+nTargetWidth+"\nTarget height: "+nTargetHeight);

		try
		{
			if (nOrientation >= 90)
			{
				oRotatedBitmap = rotateBitmap(oResizedBitmap, nOrientation);
				recycleBitmapSafely(oResizedBitmap);
			}
			else
			{
				oRotatedBitmap = oResizedBitmap;
			}

			if (oRotatedBitmap == null)
				throw new NullPointerException("resizeAndRotateImage(): Cannot obtain rotated bitmap."+"\nOrientation: "+nOrientation);

			try
			{
				saveBitmap(oDestinationFile, oRotatedBitmap, nQuality);
			}
			finally
			{
				recycleBitmapSafely(oRotatedBitmap);
			}
		}
		finally
		{
			recycleBitmapSafely(oResizedBitmap);
		}
	}
	
	/**
	 * A bounds-only decode gives the stored size, a subsampled decode keeps memory low, and
	 * createScaledBitmap then stretches to the exact size. An undecodable file throws
	 * IllegalArgumentException instead of returning null.
	 */
	private static Bitmap resizeBitmap(File oFile, int nWidth, int nHeight)
	{
		BitmapFactory.Options oOptions = getBitmapParameters(oFile);
		oOptions.inSampleSize = getInSampleSizeValue(oOptions.outWidth, oOptions.outHeight,
				nWidth, nHeight);
		oOptions.inJustDecodeBounds = false;

		Bitmap oBitmap = BitmapFactory.decodeFile(oFile.getAbsolutePath(), oOptions);

		if (oBitmap == null)
			throw new IllegalArgumentException("resizeBitmap(): Cannot decode image input stream");
		
		// This early return matters because createScaledBitmap can return its own source when the
		// sizes already match. The finally below would then recycle the bitmap being returned.
		if (oBitmap.getWidth() == nWidth && oBitmap.getHeight() == nHeight)
			return oBitmap;

		Bitmap oScaledBitmap = null;

		try
		{
			oScaledBitmap = Bitmap.createScaledBitmap(oBitmap, nWidth, nHeight, true);

			return oScaledBitmap;
		}
		finally
		{
			// The subsampled intermediate is always recycled, and only the scaled copy leaves this
			// method.
			recycleBitmapSafely(oBitmap);
		}
	}
	
	/**
	 * Byte-array version of the two-stage resize; a decode failure throws IOException.
	 */
	private static Bitmap resizeBitmap(byte[] aData, int nWidth, int nHeight) throws IOException
	{
		BitmapFactory.Options oOptions = getBitmapParameters(aData);
		oOptions.inSampleSize = getInSampleSizeValue(oOptions.outWidth, oOptions.outHeight,
				nWidth, nHeight);
		oOptions.inJustDecodeBounds = false;

		Bitmap oBitmap = BitmapFactory.decodeByteArray(aData, 0, aData.length, oOptions);

		if (oBitmap == null)
			throw new IOException("resizeBitmap(): Cannot decode image input stream");
		
		if (oBitmap.getWidth() == nWidth && oBitmap.getHeight() == nHeight)
			return oBitmap;

		Bitmap oScaledBitmap = null;

		try
		{
			oScaledBitmap = Bitmap.createScaledBitmap(oBitmap, nWidth, nHeight, true);

			return oScaledBitmap;
		}
		finally
		{
			recycleBitmapSafely(oBitmap);
		}
	}
	
	/**
	 * Rotates by nOrientation degrees into a new filtered bitmap and leaves the source for the
	 * caller to recycle. It rejects values below 90, the same threshold resizeAndRotateImage uses.
	 */
	public static Bitmap rotateBitmap(Bitmap oBitmap, int nOrientation)
	{
		if (nOrientation < 90)
			throw new IllegalArgumentException("rotateBitmap(): Orientation must not be lower than 90");

		Matrix oMatrix = new Matrix();
		oMatrix.postRotate(nOrientation);
		
		return Bitmap.createBitmap(oBitmap, 0, 0, oBitmap.getWidth(), oBitmap.getHeight(), oMatrix, true);
	}
	
	/**
	 * Creates any missing parent directories first and closes the stream even if compress fails.
	 * The output is always JPEG, whatever the destination's extension.
	 */
	private static void saveBitmap(File oFile, Bitmap oBitmap, int nQuality)
		throws FileNotFoundException
	{
		File oParent = oFile.getParentFile();

		if (oParent != null && !oParent.exists() && !oParent.mkdirs())
			throw new FileNotFoundException("saveBitmap(): Cannot create parent directory "+oFile.getAbsolutePath());
		
		OutputStream oOutput = new FileOutputStream(oFile);

		try
		{
			oBitmap.compress(CompressFormat.JPEG, nQuality, oOutput);
		}
		finally
		{
			Utils.closeSafely(oOutput);
		}
	}
	
	/**
	 * Scales to nTargetWidth in displayed orientation, keeps the aspect ratio, and returns the
	 * displayed height. Example: stored 4000x3000 with a rotate-90 tag is treated as 3000x4000, so
	 * width 600 gives height 800. The stored-orientation target is 800x600, which rotates to
	 * 600x800, and 800 is returned. Without rotation, 4000x3000 gives 600x450 and returns 450.
	 */
	public static int resizeImageByWidth(File oFile, File oDest, int nTargetWidth, int nQuality)
		throws IOException
	{
		Size oOriginalSize = getOriginalSize(oFile);
		int nOrientation;

		ExifInterface oExifInterface = readExifInterface(oFile);

		if (oExifInterface != null)
		{
			nOrientation = oExifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			// This test uses the raw EXIF tag constants, before the table maps them to degrees. It
			// swaps the original size into displayed orientation.
			if (nOrientation == ExifInterface.ORIENTATION_ROTATE_270 || nOrientation == ExifInterface.ORIENTATION_ROTATE_90)
				oOriginalSize = new Size(oOriginalSize.getHeight(), oOriginalSize.getWidth());

			if (nOrientation <= 0 || nOrientation >= ORIENTATION_VALUE.length)
				nOrientation = 0;
			else
				nOrientation = ORIENTATION_VALUE[nOrientation];
		}
		else
		{
			nOrientation = 0;
		}
		
		Size oSize = getProportionalSizeByWidth(oOriginalSize.getWidth(), oOriginalSize.getHeight(),
				nTargetWidth, nOrientation);
		int nNewWidth = oSize.getWidth();
		int nTargetHeight = oSize.getHeight();
		Utils.DebugLog("XoneAndroidFramework", "resizeImageByWidth(), target width: "+nNewWidth+", target height: "+nTargetHeight);

		resizeAndRotateImage(oFile, oDest, nOrientation, nNewWidth, nTargetHeight, nQuality);
		// By this point nOrientation is in degrees, and the helper swapped the size, so the
		// displayed height is the first component.
		if (nOrientation == 90 || nOrientation == 270)
			nTargetHeight = nNewWidth;
	
		return nTargetHeight;
	}
	
	/**
	 * Same steps as the File overload, with EXIF data and pixels read from the array.
	 */
	public static int resizeImageByWidth(byte[] aData, File oDest, int nTargetWidth, int nQuality)
			throws IOException
	{
		Size oOriginalSize = getOriginalSize(aData);
		int nOrientation;
		
		ExifInterface oExifInterface = readExifInterface(aData);
		
		if (oExifInterface != null)
		{
			nOrientation = oExifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			if (nOrientation == ExifInterface.ORIENTATION_ROTATE_270 || nOrientation == ExifInterface.ORIENTATION_ROTATE_90)
				oOriginalSize = new Size(oOriginalSize.getHeight(), oOriginalSize.getWidth());

			if (nOrientation <= 0 || nOrientation >= ORIENTATION_VALUE.length)
				nOrientation = 0;
			else
				nOrientation = ORIENTATION_VALUE[nOrientation];
		}
		else
		{
			nOrientation = 0;
		}
		
		Size oSize = getProportionalSizeByWidth(oOriginalSize.getWidth(), oOriginalSize.getHeight(),
				nTargetWidth, nOrientation);
		int nNewWidth = oSize.getWidth();
		int nTargetHeight = oSize.getHeight();
		Utils.DebugLog("XoneAndroidFramework", "resizeImageByWidth(), target width: "+nNewWidth+", target height: "+nTargetHeight);

		resizeAndRotateImage(aData, oDest, nOrientation, nNewWidth, nTargetHeight, nQuality);
		if (nOrientation == 90 || nOrientation == 270)
			nTargetHeight = nNewWidth;
		
		return nTargetHeight;
	}

	/**
	 * Height counterpart of resizeImageByWidth, returning the displayed width. Example: stored
	 * 4000x3000 with rotate-90 and height 800 is displayed 3000x4000, so the width is
	 * 800*3000/4000 = 600. The stored target is 800x600, and 600 is returned.
	 */
	public static int resizeImageByHeight(File oFile, File oDest, int nTargetHeight, int nQuality)
		throws IOException
	{
		Size oOriginalSize = getOriginalSize(oFile);
		int nOrientation;
		
		ExifInterface oExifInterface = readExifInterface(oFile);
		
		if (oExifInterface != null)
		{
			nOrientation = oExifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			if (nOrientation == ExifInterface.ORIENTATION_ROTATE_270 || nOrientation == ExifInterface.ORIENTATION_ROTATE_90)
				oOriginalSize = new Size(oOriginalSize.getHeight(), oOriginalSize.getWidth());

			if (nOrientation <= 0 || nOrientation >= ORIENTATION_VALUE.length)
				nOrientation = 0;
			else
				nOrientation = ORIENTATION_VALUE[nOrientation];
		}
		else
		{
			nOrientation = 0;
		}
		
		Size oSize = getProportionalSizeByHeight(oOriginalSize.getWidth(), oOriginalSize.getHeight(),
				nTargetHeight, nOrientation);
		int nTargetWidth = oSize.getWidth();
		int nNewHeight = oSize.getHeight();
		Utils.DebugLog("XoneAndroidFramework", "resizeImageByHeight(), target width: "+nTargetWidth+", target height: "+nNewHeight);
		
		resizeAndRotateImage(oFile, oDest, nOrientation, nTargetWidth, nNewHeight, nQuality);
		if (nOrientation == 90 || nOrientation == 270)
			nTargetWidth = nNewHeight;
		
		return nTargetWidth;
	}
	
	/**
	 * Same steps as the File overload, with EXIF data and pixels read from the array.
	 */
	public static int resizeImageByHeight(byte[] aData, File oDest, int nTargetHeight, int nQuality)
			throws IOException
	{
		Size oOriginalSize = getOriginalSize(aData);
		int nOrientation;
		
		ExifInterface oExifInterface = readExifInterface(aData);
		
		if (oExifInterface != null)
		{
			nOrientation = oExifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			if (nOrientation == ExifInterface.ORIENTATION_ROTATE_270 || nOrientation == ExifInterface.ORIENTATION_ROTATE_90)
				oOriginalSize = new Size(oOriginalSize.getHeight(), oOriginalSize.getWidth());

			if (nOrientation <= 0 || nOrientation >= ORIENTATION_VALUE.length)
				nOrientation = 0;
			else
				nOrientation = ORIENTATION_VALUE[nOrientation];
		}
		else
		{
			nOrientation = 0;
		}
		
		Size oSize = getProportionalSizeByHeight(oOriginalSize.getWidth(), oOriginalSize.getHeight(),
				nTargetHeight, nOrientation);
		int nTargetWidth = oSize.getWidth();
		int nNewHeight = oSize.getHeight();
		Utils.DebugLog("XoneAndroidFramework", "resizeImageByHeight(), target width: "+nTargetWidth+", target height: "+nNewHeight);
		
		resizeAndRotateImage(aData, oDest, nOrientation, nTargetWidth, nNewHeight, nQuality);
		if (nOrientation == 90 || nOrientation == 270)
			nTargetWidth = nNewHeight;
		
		return nTargetWidth;
	}

	/**
	 * Stream version that starts at quality 90. The stream is read more than once, so it must
	 * support reset() back to the image's start.
	 */
	public static void resizeImageBySize(InputStream oFile, File oDest, long lMaxSize) throws Exception
	{
		resizeImageBySize(oFile, oDest, lMaxSize, 90);
	}
	
	/**
	 * Unlike the File version, this decides by the pixel estimate in isSizeCorrect, not by byte
	 * length. It writes each pass to the destination and leaves the source untouched.
	 */
	private static void resizeImageBySize(InputStream oSourceFile, File oDestFile, long lMaxSize, int nQuality)
			throws IOException
	{
		Bitmap oBitmap = null;
		
		try
		{
			if (oSourceFile == null || oDestFile == null)
				return;
			
			if (lMaxSize <= 0) {
				Utils.copyMediaFile(oSourceFile, oDestFile);
				return;
			}
			
			// The reset rewinds past the header that isSizeCorrect read, so the whole image is
			// copied.
			if (isSizeCorrect(oSourceFile, lMaxSize)) {
				oSourceFile.reset();
				Utils.copyMediaFile(oSourceFile, oDestFile);
				return;
			}
			
			BitmapFactory.Options oOptions = new BitmapFactory.Options();
			oOptions.inJustDecodeBounds = false;
			oOptions.inSampleSize = 1;
			oOptions.inPurgeable = true;
			oOptions.inInputShareable = true;

			// Rewinds again, because isSizeCorrect consumed the header.
			oSourceFile.reset();

			oBitmap = BitmapFactory.decodeStream(oSourceFile, null, oOptions);

			if (oBitmap == null)
				throw new IOException("resizeImageBySize(): Cannot decode bitmap");

			OutputStream oOutputStream = null;

			try
			{
				oOutputStream = new FileOutputStream(oDestFile);
				oBitmap.compress(CompressFormat.JPEG, nQuality, oOutputStream);
			}
			finally
			{
				Utils.closeSafely(oOutputStream);
			}
			
			// Recurses with quality lowered by ten.
			resizeImageBySize(oSourceFile, oDestFile, lMaxSize, nQuality - 10);
		}
		finally
		{
			recycleBitmapSafely(oBitmap);
		}			
	}

	/**
	 * Uses a bounds-only decode, so no pixel memory is allocated, and an undecodable file gives -1
	 * for each side. A missing file throws before any decode.
	 */
	public static Size getOriginalSize(File oFile) throws FileNotFoundException
	{
		FileInputStream oInputStream = null;
		int nWidth, nHeight;
		
		oInputStream = new FileInputStream(oFile);

		try
		{			
			BitmapFactory.Options oOptions = new BitmapFactory.Options();
			oOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(oInputStream, null, oOptions);
			nWidth = oOptions.outWidth;
			nHeight = oOptions.outHeight;
		}
		finally
		{
			Utils.closeSafely(oInputStream);
		}
		
		return new Size(nWidth, nHeight);
	}
	
	public static Size getOriginalSize(byte[] aData)
	{
		ByteArrayInputStream oInputStream = new ByteArrayInputStream(aData);
		int nWidth, nHeight;

		try
		{			
			BitmapFactory.Options oOptions = new BitmapFactory.Options();
			oOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(oInputStream, null, oOptions);
			nWidth = oOptions.outWidth;
			nHeight = oOptions.outHeight;
		}
		finally
		{
			Utils.closeSafely(oInputStream);
		}
		
		return new Size(nWidth, nHeight);
	}
	
	/**
	 * Returns null, after printing the stack trace, when the EXIF data cannot be read; callers
	 * treat that as no rotation.
	 */
	public static ExifInterface readExifInterface(File oFile)
	{
		try
		{
			return new ExifInterface(oFile.getAbsolutePath());
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			return null;			
		}
	}
	
	/**
	 * Reads the EXIF data from a stream over the array, which is closed in the finally block.
	 */
	public static ExifInterface readExifInterface(byte[] aData)
	{
		ExifInterface oExifInterface = null;
		ByteArrayInputStream oInputStream = null;

		try
		{
			oInputStream = new ByteArrayInputStream(aData);
			oExifInterface = new ExifInterface(oInputStream);

			return oExifInterface;
		}
		catch (IOException ex)
		{
			ex.printStackTrace();

			return null;
		}
		finally
		{
			if (oInputStream != null)
				Utils.closeSafely(oInputStream);
		}
	}
	
	/**
	 * For 90 or 270 degrees, swaps the requested size into stored orientation so that the later
	 * rotation restores it.
	 */
	private static Size getSizeByWidthAndHeight(int nWidth, int nHeight, int nOrientation)
	{
		if (nOrientation == 90 || nOrientation == 270)
			return new Size(nHeight, nWidth);

		return new Size(nWidth, nHeight);
	}
	
	/**
	 * Integer division truncates; for example, 4000x3000 to width 600 gives 3000*600/4000 = 450.
	 * An original width of zero throws ArithmeticException.
	 */
	private static Size getProportionalSizeByWidth(int nOriginalWidth, int nOriginalHeight, int nTargetWidth, int nOrientation)
	{
		if (nOrientation == 90 || nOrientation == 270)
			return new Size(((nOriginalHeight * nTargetWidth) / nOriginalWidth), nTargetWidth);
		
		return new Size(nTargetWidth, ((nOriginalHeight * nTargetWidth) / nOriginalWidth));
	}
	
	/**
	 * Mirror of the width version; an original height of zero throws ArithmeticException.
	 */
	private static Size getProportionalSizeByHeight(int nOriginalWidth, int nOriginalHeight, int nTargetHeight, int nOrientation)
	{
		if (nOrientation == 90 || nOrientation == 270)
			return new Size(nTargetHeight, ((nOriginalWidth * nTargetHeight) / nOriginalHeight));

		return new Size(((nOriginalWidth * nTargetHeight) / nOriginalHeight), nTargetHeight);
	}
	
	/**
	 * Immutable width and height pair.
	 */
	public static class Size
	{
		private int nWidth;
		private int nHeight;
		
		public Size(int nWidth, int nHeight)
		{
			this.nWidth = nWidth;
			this.nHeight = nHeight;
		}
		
		public int getWidth()
		{
			return this.nWidth;
		}
		
		public int getHeight()
		{
			return this.nHeight;
		}
	}
	
	/**
	 * Ignores null and already-recycled bitmaps, so cleanup paths may call this more than once on
	 * the same bitmap.
	 */
	public static void recycleBitmapSafely(Bitmap oBitmap)
	{
		if (oBitmap == null)
			return;

		if (oBitmap.isRecycled())
			return;

		oBitmap.recycle();
	}

	/**
	 * Nulls each array slot it recycles; a caller passing its own array sees that, but the
	 * caller's separate variables stay unchanged. A single Bitmap argument resolves to the
	 * non-varargs overload.
	 */
	public static void recycleBitmapSafely(Bitmap ... aoBitmap)
	{         
		if (aoBitmap == null)
			return;

		if (aoBitmap.length <= 0)
			return;
                
		for (int nInd=0;nInd<aoBitmap.length;nInd++) {
			Bitmap oBitmap = aoBitmap[nInd];

			if (oBitmap == null)
				continue;
			
			if (!oBitmap.isRecycled())
			{
				oBitmap.recycle();
				aoBitmap[nInd] = null;
			}
		}
	}

	/**
	 * Applies the same proportional math as getPictureNoCache to an existing bitmap's size; for
	 * example, 800x600 with 0x300 gives 400x300. It only computes the size and scales nothing.
	 */
	public static Size getProportionalSize(Bitmap oOriginalBitmap, int nWidth, int nHeight)
	{
		float fSizeRatio;
		float fWidthRatio;
		float fHeightRatio;

		int nOriginalWidth = oOriginalBitmap.getWidth();
		int nOriginalHeight = oOriginalBitmap.getHeight();

		int nNewWidth;
		int nNewHeight;

		if (nHeight > nWidth)
		{
			fSizeRatio = (float)nHeight / nOriginalHeight;
			fWidthRatio = fSizeRatio;
			fHeightRatio = 1.0F;

			nNewWidth = (int)(nOriginalWidth * fSizeRatio);
			nNewHeight = nHeight;
		}
		else
		{
			fSizeRatio = (float)nWidth / nOriginalWidth;
			fWidthRatio = 1.0F;
			fHeightRatio = fSizeRatio;

			nNewWidth = nWidth;
			nNewHeight = (int)(nOriginalHeight * fSizeRatio);
		}

		if (nNewWidth <= 0)
			nNewWidth = (int)(nOriginalWidth * fWidthRatio);

		if (nNewHeight <= 0)
			nNewHeight = (int)(nOriginalHeight * fHeightRatio);

		if (nNewWidth <= 0)
			nNewWidth = nOriginalWidth;

		if (nNewHeight <= 0)
			nNewHeight = nOriginalHeight;

		return new Size(nNewWidth, nNewHeight);
	}

	/**
	 * Bounds-only decode; callers reuse the returned options for the real decode after clearing
	 * inJustDecodeBounds.
	 */
	private static BitmapFactory.Options getBitmapParameters(File oFile)
	{
		BitmapFactory.Options oOptions = new BitmapFactory.Options();
		oOptions.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(oFile.getAbsolutePath(), oOptions);

		return oOptions;
	}

	private static BitmapFactory.Options getBitmapParameters(byte[] aData)
	{
		BitmapFactory.Options oOptions = new BitmapFactory.Options();
		oOptions.inJustDecodeBounds = true;

		BitmapFactory.decodeByteArray(aData, 0, aData.length, oOptions);

		return oOptions;
	}

	/**
	 * Checks the extension first: a MIME type containing "image", such as image/png for "png",
	 * returns true without reading the file. Otherwise a header decode decides, and -1 dimensions
	 * mean the file is not a decodable image.
	 */
	public static boolean isImageFile(File oFile)
	{			
		String sExtension = Utils.getFileExtension(oFile.getAbsolutePath());

		if (TextUtils.isEmpty(sExtension) == false)
		{
			MimeTypeMap oMimeTypeMap = MimeTypeMap.getSingleton();
			String sMimeType = oMimeTypeMap.getMimeTypeFromExtension(sExtension);

			if (TextUtils.isEmpty(sMimeType) == false &&
					sMimeType.contains("image"))
				return true;
		}

		BitmapFactory.Options oOptions = new BitmapFactory.Options();			
		oOptions.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(oFile.getAbsolutePath(), oOptions);

		if (oOptions.outWidth == -1 ||
				oOptions.outHeight == -1)
			return false;

		return true;
	}

	/**
	 * Renders the drawable at its intrinsic size onto a new ARGB_8888 bitmap, wrapping and
	 * mutating it through DrawableCompat below Lollipop. A drawable without an intrinsic size
	 * reports -1, and Bitmap.createBitmap throws for that.
	 */
	public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId)
	{
		Drawable drawable = ContextCompat.getDrawable(context, drawableId);

		if (drawable == null)
			return null;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			drawable = DrawableCompat.wrap(drawable).mutate();
		}

		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}
        
	/**
	 * Returns 0 for null or recycled bitmaps. From KitKat it reports the allocation size, which
	 * can exceed the pixel data of a reused bitmap; older versions use getByteCount or rowBytes
	 * times height.
	 */
	public static int getBitmapSize(Bitmap bitmap)
	{
		if (bitmap == null)
			return 0;

		if (bitmap.isRecycled())
			return 0;
                        
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			return bitmap.getAllocationByteCount();
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
			return bitmap.getByteCount();
		else
			return (bitmap.getRowBytes() * bitmap.getHeight());
	}
	
	// Maps EXIF orientation tag values (by index) to rotation degrees
	private static final int[] ORIENTATION_VALUE =
	{
		0,
		0,
		1,
		180,
		2,
		0,
		90,
		0,
		270,
		0,
		0,
		0,
		0
	};
}
