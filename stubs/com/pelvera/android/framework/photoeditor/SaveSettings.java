/*
 * Stand-in for the PhotoEditor drawing library (open-source ja.burhanrashid52 PhotoEditor, kept by the
 * app in this package with two members of its own: PhotoEditor.saveAsBitmapSync and
 * BrushDrawingView.resetPath). Only free-hand brush drawing over a source image is provided, which
 * is what XOneDrawingV2 uses.
 */
package com.pelvera.android.framework.photoeditor;

/** How the drawing is saved: whether the strokes are cleared afterwards. */
public class SaveSettings
{
	private final boolean bClearBrush;

	private SaveSettings(Builder builder)
	{
		this.bClearBrush = builder.bClearBrush;
	}

	public boolean isClearBrushEnabled()
	{
		return bClearBrush;
	}

	public static class Builder
	{
		private boolean bClearBrush = true;

		public Builder setClearBrushEnabled(boolean bClearBrush)
		{
			this.bClearBrush = bClearBrush;
			return this;
		}

		public SaveSettings build()
		{
			return new SaveSettings(this);
		}
	}
}
