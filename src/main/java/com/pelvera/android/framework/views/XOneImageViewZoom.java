/*
 * Adds pinch zoom to the read-only image. A ScaleGestureDetector created on the first touch feeds
 * onScale, which clamps the running scale between 1 and the field's maximum and applies the change
 * to a shared matrix around the pinch centre.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import xone.utils.NumberUtils;

/**
 * Read-only image field with zoom="true": pinching scales the picture around the fingers, from its
 * own size up to "zoom-max-scale" times (3 by default).
 */
public class XOneImageViewZoom extends XOneImageView
{
	private final Matrix matrix = new Matrix();
	/**
	 * Running scale of the matrix; 1 is the picture's own size.
	 */
	private float fScale = 1f;
	private ScaleGestureDetector scaleDetector;

	public XOneImageViewZoom(Context context)
	{
		super(context);
	}

	public XOneImageViewZoom(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	private float getMaxScale()
	{
		try
		{
			// Any failure reading the property also gives 3.
			return (float) NumberUtils.SafeToDouble(dataObject.FieldPropertyValue(sProp, "zoom-max-scale"), 3d);
		}
		catch (Exception e)
		{
			return 3f;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (scaleDetector == null)
		{
			scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener()
			{
				@Override
				public boolean onScale(ScaleGestureDetector detector)
				{
					// Example: at scale 2 with a maximum of 3, a pinch factor of 2 asks for 4, is
					// clamped to 3, and the matrix is scaled by 1.5.
					final float fNewScale = Math.max(1f, Math.min(getMaxScale(), fScale * detector.getScaleFactor()));
					final float fFactor = fNewScale / fScale;
					fScale = fNewScale;
					setScaleType(ScaleType.MATRIX);
					matrix.postScale(fFactor, fFactor, detector.getFocusX(), detector.getFocusY());
					setImageMatrix(matrix);
					return true;
				}
			});
		}
		scaleDetector.onTouchEvent(event);
		// Every touch is consumed, whether or not it is part of a pinch.
		return true;
	}
}
