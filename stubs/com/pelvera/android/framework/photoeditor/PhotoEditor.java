/*
 * Stand-in for the PhotoEditor drawing library (open-source ja.burhanrashid52 PhotoEditor, kept by the
 * app in this package with two members of its own: PhotoEditor.saveAsBitmapSync and
 * BrushDrawingView.resetPath). Only free-hand brush drawing over a source image is provided, which
 * is what XOneDrawingV2 uses.
 */
package com.pelvera.android.framework.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Drives the brush of a PhotoEditorView and renders the whole view (image and strokes) into a
 * bitmap.
 */
public class PhotoEditor
{
	private final PhotoEditorView parentView;
	private final BrushDrawingView brushDrawingView;
	private OnPhotoEditorListener listener;

	private PhotoEditor(Builder builder)
	{
		this.parentView = builder.parentView;
		this.brushDrawingView = builder.parentView.getBrushDrawingView();
	}

	public void setBrushDrawingMode(boolean bEnabled)
	{
		brushDrawingView.setBrushDrawingMode(bEnabled);
	}

	public BrushDrawingView getBrushDrawingView()
	{
		return brushDrawingView;
	}

	public void setBrushColor(int nColor)
	{
		brushDrawingView.setBrushColor(nColor);
	}

	public void setBrushSize(float fSize)
	{
		brushDrawingView.setBrushSize(fSize);
	}

	public void clearAllViews()
	{
		final boolean bHadStrokes = brushDrawingView.hasStrokes();
		brushDrawingView.clearAll();
		if (bHadStrokes && listener != null)
			listener.onRemoveViewListener(ViewType.BRUSH_DRAWING, 0);
	}

	public void setOnPhotoEditorListener(OnPhotoEditorListener listener)
	{
		this.listener = listener;
		brushDrawingView.setListener(listener);
	}

	/**
	 * The view as it shows now, image and strokes, or null while it has no size.
	 */
	public Bitmap saveAsBitmapSync(SaveSettings saveSettings)
	{
		if (parentView.getWidth() <= 0 || parentView.getHeight() <= 0)
			return null;

		final Bitmap bitmap = Bitmap.createBitmap(parentView.getWidth(), parentView.getHeight(), Bitmap.Config.ARGB_8888);
		parentView.draw(new Canvas(bitmap));
		if (saveSettings != null && saveSettings.isClearBrushEnabled())
			brushDrawingView.clearAll();
		return bitmap;
	}

	public static class Builder
	{
		private final PhotoEditorView parentView;

		public Builder(Context context, PhotoEditorView parentView)
		{
			this.parentView = parentView;
		}

		/** Text is not drawn by this stand-in, so its pinch scaling changes nothing. */
		public Builder setPinchTextScalable(boolean bScalable)
		{
			return this;
		}

		public PhotoEditor build()
		{
			return new PhotoEditor(this);
		}
	}
}
