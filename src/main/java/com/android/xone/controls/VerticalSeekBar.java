/*
 * Hands the AppCompat seek bar a turned frame: measuring and size changes give the superclass
 * swapped sides, drawing turns the canvas back upright, and touches are turned into progress here
 * from the vertical position, never by the superclass.
 */
package com.android.xone.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * SeekBar drawn upright: the minimum at the bottom, the maximum at the top. Width and height are
 * swapped when measuring and the canvas is turned a quarter turn when drawing.
 */
public class VerticalSeekBar extends AppCompatSeekBar
{
	public VerticalSeekBar(Context context)
	{
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		// Together the two steps map a point (x, y) of the flat bar to (y, height - x), so x = 0,
		// the minimum, lands at the bottom edge.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public synchronized void setProgress(int progress)
	{
		super.setProgress(progress);
		// Re-runs the swapped size pass so the superclass lays the bar out again for the new
		// progress.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!isEnabled())
			return false;

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				final int nHeight = getHeight();
				if (nHeight > 0)
				{
					// Measured up from the bottom and clamped to 0..1: a height of 200 and y of 50
					// give 0.75, so a max of 100 gives progress 75.
					final float fPosition = Math.max(0f, Math.min(1f, (nHeight - event.getY()) / nHeight));
					setProgress((int) (getMax() * fPosition));
				}
				if (event.getAction() == MotionEvent.ACTION_UP)
					performClick();
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	@Override
	public boolean performClick()
	{
		return super.performClick();
	}
}
