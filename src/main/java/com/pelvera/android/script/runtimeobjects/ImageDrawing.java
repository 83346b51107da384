package com.pelvera.android.script.runtimeobjects;

import android.content.Context;

import androidx.exifinterface.media.ExifInterface;

import com.pelvera.interfaces.IXoneApp;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Script object ImageDrawing (xoneApp.CreateObject), and the EXIF copy the photo control uses.
 */
public class ImageDrawing extends BaseRuntimeObject
{
	private final IXoneApp appData;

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
