package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.exifinterface.media.ExifInterface;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Script object ImageDrawing (xoneApp.CreateObject): opens an image file, draws on it and saves it
 * (its EXIF data kept); and the EXIF copy the photo control uses.
 */
public class ImageDrawing extends BaseRuntimeObject
{
	private final IXoneApp appData;
	private File source;
	private Bitmap bitmap;

	public ImageDrawing(Context context, IXoneApp appData)
	{
		super(context, "ImageDrawing");
		this.appData = appData;
	}

	@Override
	protected BaseRuntimeObject newInstance()
	{
		return new ImageDrawing(context, appData);
	}

	@ScriptAllowed
	public ImageDrawing open(Object... args) throws IOException
	{
		Utils.CheckNullParameters("Open", args);
		Utils.CheckIncorrectParamCount("Open", args, 1);
		File file = getScriptFile((IXoneAndroidApp) context, StringUtils.SafeToString(args[0]));
		Bitmap image = null;
		if (file.isFile())
		{
			try (InputStream is = new FileInputStream(file))
			{
				image = BitmapFactory.decodeStream(is);
			}
		}
		if (image == null)
			throw new FileNotFoundException("Open(): " + file.getAbsolutePath() + " is not an image file");
		source = file;
		bitmap = image.copy(Bitmap.Config.ARGB_8888, true);
		return this;
	}

	/**
	 * drawRectangle(left, top, right, bottom, color): a filled rectangle in a colour such as
	 * "#FF0000" or "red".
	 */
	@ScriptAllowed
	public ImageDrawing drawRectangle(Object... args)
	{
		Utils.CheckNullParameters("DrawRectangle", args);
		Utils.CheckIncorrectParamCount("DrawRectangle", args, 5);
		if (bitmap == null)
			throw new IllegalStateException("DrawRectangle(): You must call open() first");
		Paint paint = new Paint();
		paint.setColor(Color.parseColor(StringUtils.SafeToString(args[4])));
		new Canvas(bitmap).drawRect(NumberUtils.SafeToFloat(args[0]), NumberUtils.SafeToFloat(args[1]),
				NumberUtils.SafeToFloat(args[2]), NumberUtils.SafeToFloat(args[3]), paint);
		return this;
	}

	/**
	 * save(file): writes the image, JPEG or PNG by the file's extension, with the EXIF data of the
	 * file opened.
	 */
	@ScriptAllowed
	public ImageDrawing save(Object... args) throws IOException
	{
		Utils.CheckNullParameters("Save", args);
		Utils.CheckIncorrectParamCount("Save", args, 1);
		if (bitmap == null)
			throw new IllegalStateException("Save(): You must call open() first");
		File target = getScriptFile((IXoneAndroidApp) context, StringUtils.SafeToString(args[0]));
		boolean bPng = target.getName().toLowerCase(Locale.US).endsWith(".png");
		boolean bJpegSource = source.getName().toLowerCase(Locale.US).matches(".*\\.jpe?g");
		ExifInterface sourceExif = !bPng && bJpegSource && target.equals(source) ? new ExifInterface(source.getAbsolutePath()) : null;
		// saveAttributes reads the thumbnail from the file, which compress overwrites: read it first.
		if (sourceExif != null)
			sourceExif.getThumbnailBytes();
		try (OutputStream os = new FileOutputStream(target))
		{
			bitmap.compress(bPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, os);
		}
		if (sourceExif != null)
			sourceExif.saveAttributes();
		else if (!bPng && !target.equals(source) && bJpegSource)
			copyExifMetadata(source, target).saveAttributes();
		return this;
	}

	/**
	 * Copies every EXIF attribute that the source image has onto the target image. The target's
	 * attributes are returned unsaved, for the caller to adjust and save.
	 */
	public static ExifInterface copyExifMetadata(File sourceFile, File targetFile) throws IOException
	{
		ExifInterface source = new ExifInterface(sourceFile.getAbsolutePath());
		ExifInterface target = new ExifInterface(targetFile.getAbsolutePath());

		for (Field field : ExifInterface.class.getFields())
		{
			if (!field.getName().startsWith("TAG_") || field.getType() != String.class || !Modifier.isStatic(field.getModifiers()))
				continue;
			try
			{
				String sTag = (String) field.get(null);
				String sValue = source.getAttribute(sTag);
				if (sValue != null)
					target.setAttribute(sTag, sValue);
			}
			catch (IllegalAccessException e)
			{
				// Public constants are always readable.
			}
		}
		return target;
	}
}
