/*
 * Stand-in for the PhotoEditor drawing library (open-source ja.burhanrashid52 PhotoEditor, kept by the
 * app in this package with two members of its own: PhotoEditor.saveAsBitmapSync and
 * BrushDrawingView.resetPath). Only free-hand brush drawing over a source image is provided, which
 * is what XOneDrawingV2 uses.
 */
package com.pelvera.android.framework.photoeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Transparent layer that draws the strokes of a finger while brush mode is on.
 */
public class BrushDrawingView extends View
{
	private final List<Path> lstPaths = new ArrayList<>();
	private final List<Paint> lstPaints = new ArrayList<>();
	private Path currentPath;
	private int nColor = Color.BLACK;
	private float fSize = 10f;
	private boolean bEnabled;
	private OnPhotoEditorListener listener;

	BrushDrawingView(Context context)
	{
		super(context);
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	void setBrushDrawingMode(boolean bEnabled)
	{
		this.bEnabled = bEnabled;
		setVisibility(VISIBLE);
	}

	void setBrushColor(int nColor)
	{
		this.nColor = nColor;
	}

	void setBrushSize(float fSize)
	{
		this.fSize = fSize;
	}

	void setListener(OnPhotoEditorListener listener)
	{
		this.listener = listener;
	}

	void clearAll()
	{
		lstPaths.clear();
		lstPaints.clear();
		currentPath = null;
		invalidate();
	}

	boolean hasStrokes()
	{
		return !lstPaths.isEmpty();
	}

	/** Drops the stroke being drawn, as when the touches turn out to be a gesture. */
	public void resetPath()
	{
		if (currentPath != null)
		{
			final int nIndex = lstPaths.indexOf(currentPath);
			if (nIndex >= 0)
			{
				lstPaths.remove(nIndex);
				lstPaints.remove(nIndex);
			}
			currentPath = null;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		for (int i = 0; i < lstPaths.size(); i++)
			canvas.drawPath(lstPaths.get(i), lstPaints.get(i));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!bEnabled)
			return false;

		final float x = event.getX();
		final float y = event.getY();
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				currentPath = new Path();
				currentPath.moveTo(x, y);
				final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeJoin(Paint.Join.ROUND);
				paint.setStrokeCap(Paint.Cap.ROUND);
				paint.setStrokeWidth(fSize);
				paint.setColor(nColor);
				lstPaths.add(currentPath);
				lstPaints.add(paint);
				if (listener != null)
					listener.onStartViewChangeListener(ViewType.BRUSH_DRAWING);
				break;
			case MotionEvent.ACTION_MOVE:
				if (currentPath != null)
					currentPath.lineTo(x, y);
				break;
			case MotionEvent.ACTION_UP:
				if (currentPath != null)
					currentPath.lineTo(x, y);
				currentPath = null;
				if (listener != null)
					listener.onStopViewChangeListener(ViewType.BRUSH_DRAWING);
				break;
			default:
				return false;
		}
		invalidate();
		return true;
	}
}
