package com.pelvera.android.transitions;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Rotates a view around the Y axis between two angles, seen in perspective from a camera; the
 * depth moves the view away from the camera (towards it again when reversed) as it turns.
 */
public class Rotate3dAnimation extends Animation
{
	private final float fFromDegrees;
	private final float fToDegrees;
	private final float fCenterX;
	private final float fCenterY;
	private final float fDepthZ;
	private final boolean bReverse;
	private Camera camera;

	public Rotate3dAnimation(float fFromDegrees, float fToDegrees, float fCenterX, float fCenterY, float fDepthZ, boolean bReverse)
	{
		this.fFromDegrees = fFromDegrees;
		this.fToDegrees = fToDegrees;
		this.fCenterX = fCenterX;
		this.fCenterY = fCenterY;
		this.fDepthZ = fDepthZ;
		this.bReverse = bReverse;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight)
	{
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float fInterpolatedTime, Transformation t)
	{
		final float fDegrees = fFromDegrees + ((fToDegrees - fFromDegrees) * fInterpolatedTime);
		final Matrix matrix = t.getMatrix();

		camera.save();
		camera.translate(0.0f, 0.0f, fDepthZ * (bReverse ? fInterpolatedTime : 1.0f - fInterpolatedTime));
		camera.rotateY(fDegrees);
		camera.getMatrix(matrix);
		camera.restore();

		matrix.preTranslate(-fCenterX, -fCenterY);
		matrix.postTranslate(fCenterX, fCenterY);
	}
}
