/*
 * Finishes a still capture from XOneCameraView by writing the captured bytes to the view's target
 * photo file, resized when a width or height limit is set. It then stores the file name in the
 * given data object property, shows the file in the view's preview, and invokes the script
 * callback with that name. Any exception goes to the view's handleError. The target photo is
 * cleared at the end, so a new target must be set on the view before each capture. The EXIF
 * helpers turn the sensor rotation and the device orientation into an orientation tag.
 */
package com.pelvera.android.framework.callables;

import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import com.google.android.cameraview.other.DeviceOrientationValues;
import com.google.android.cameraview.other.GetOrientationFromSensor;
import com.google.android.cameraview.other.SensorRotationValues;
import com.pelvera.android.framework.views.XOneCameraView;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.mozilla.javascript.Function;

public class OnPictureTakenCallable implements Callable<Void>
{
	private final XOneCameraView vXOneCameraView;
	private final byte[] data;
	private final IXoneObject dataObject;
	private final String sPropName;
	private final Function jsOnTakePictureFinished;
	private final int nTakePictureWidth;
	private final int nTakePictureHeight;

	public OnPictureTakenCallable(final XOneCameraView vXOneCameraView,
								 final IXoneObject dataObject,
								 final String sPropName,
								 final Function jsOnTakePictureFinished,
                                 final byte[] data,
                                 final int nTakePictureWidth, int nTakePictureHeight)
    {
		this.vXOneCameraView = vXOneCameraView;
		this.dataObject = dataObject;
		this.sPropName = sPropName;
		this.jsOnTakePictureFinished = jsOnTakePictureFinished;
		this.data = data;
		this.nTakePictureWidth = nTakePictureWidth;
		this.nTakePictureHeight = nTakePictureHeight;
	}

	@Override
	public Void call()
	{
		try
        {
			final File targetPhoto = vXOneCameraView.getTargetPhoto();

			if(targetPhoto == null)
			{
				// Nothing is written without a target, and the exception reaches handleError
				// through the catch below.
				throw new IllegalStateException("Target photo path not set");
			}

			final File parentTargetPhoto = targetPhoto.getParentFile();

			// A null parent means the path has no directory part, so nothing needs creating.
			if(parentTargetPhoto != null && !parentTargetPhoto.exists())
			{
				if(!parentTargetPhoto.mkdirs())
				{
					throw new IOException("Cannot create parent directory " + parentTargetPhoto.getAbsolutePath());
				}
			}

			// When width and height are both positive, the two-dimension resize is used. When only
			// one is positive, the image is resized by that side alone. When neither is positive,
			// the bytes are saved unchanged. For example, width 1024 with height 0 calls
			// resizeImageByWidth.
			if((nTakePictureWidth > 0) && (nTakePictureHeight > 0))
			{
				PicturesUtils.resizeImageByWidthAndHeight(data, targetPhoto, nTakePictureWidth, nTakePictureHeight, 90);
			}
			else if(nTakePictureWidth > 0)
			{
				PicturesUtils.resizeImageByWidth(data, targetPhoto, nTakePictureWidth, 90);
			}
			else if(nTakePictureHeight > 0)
			{
				PicturesUtils.resizeImageByHeight(data, targetPhoto, nTakePictureHeight, 90);
			}
			else
			{
				FileOutputStream fileOutputStream = null;

				//Save the file to disk
				try
				{
					fileOutputStream = new FileOutputStream(targetPhoto);
					fileOutputStream.write(data);
				}
				finally
				{
					// Closes the stream even when write fails, and the exception still reaches the
					// outer catch.
					Utils.closeSafely(fileOutputStream);
				}
			}

			final String sPhotoName = targetPhoto.getName();

            // The property is written only when both a data object and a non-empty property name
            // are given. The preview and callback run either way.
            if(this.dataObject != null && !TextUtils.isEmpty(sPropName))
			{
                dataObject.put(sPropName, sPhotoName);
            }

			vXOneCameraView.showFilePreviewView(targetPhoto);
            vXOneCameraView.invokeCallback(jsOnTakePictureFinished, sPhotoName);
        }
        catch (Exception ex)
        {
            if (vXOneCameraView != null)
            {
                vXOneCameraView.handleError(ex);
            }
            else
            {
                ex.printStackTrace();
            }
        }
		finally
		{
			// Cleared whether or not the save succeeded, so a failed capture leaves no stale
			// target for the next one.
			vXOneCameraView.setTargetPhoto(null);
		}

		return null;
	}

	/**
	 * Writes an EXIF orientation tag into an already saved file, based on the device's current
	 * orientation and the camera sensor's rotation.
	 */
	private void addExifMetadata(final File targetPhotoFile) throws IOException
	{
		final DeviceOrientationValues currentDeviceOrientation = GetOrientationFromSensor.getDeviceOrientation(vXOneCameraView.getContext());
		final int nOrientationValue = getExifOrientationValue(vXOneCameraView.getSensorRotation(), currentDeviceOrientation);
		final ExifInterface exif = new ExifInterface(targetPhotoFile.getAbsolutePath());

		exif.setAttribute(ExifInterface.TAG_ORIENTATION,
				String.valueOf(nOrientationValue));

		exif.saveAttributes();
	}

	private static int getExifOrientationValue(final SensorRotationValues rotation,
											   final DeviceOrientationValues orientation)
	{
		// Sensor rotations 0 and 180 share one mapping, and 90 and 270 share another. For example,
		// a 90 sensor with the device in Portrait gives ORIENTATION_ROTATE_90, while a 0 sensor in
		// Landscape gives ORIENTATION_ROTATE_270.
		switch(rotation)
		{
			case Degrees0:
			case Degrees180:
			{
				switch(orientation)
				{
					case Portrait:
						return ExifInterface.ORIENTATION_NORMAL;
					case ReversePortrait:
						return ExifInterface.ORIENTATION_ROTATE_180;
					case Landscape:
						return ExifInterface.ORIENTATION_ROTATE_270;
					case ReverseLandscape:
						return ExifInterface.ORIENTATION_ROTATE_90;
					default:
						throw new RuntimeException("Dead code!");
				}
			}
			case Degrees90:
			case Degrees270:
			{
				switch(orientation)
				{
					case Portrait:
						return ExifInterface.ORIENTATION_ROTATE_90;
					case ReversePortrait:
						return ExifInterface.ORIENTATION_ROTATE_270;
					case Landscape:
						return ExifInterface.ORIENTATION_NORMAL;
					case ReverseLandscape:
						return ExifInterface.ORIENTATION_ROTATE_180;
					default:
						throw new RuntimeException("Dead code!");
				}
			}
			default:
				throw new RuntimeException("Dead code!");
		}
	}
}
