/*
 * Stand-in for the PhotoEditor drawing library (open-source ja.burhanrashid52 PhotoEditor, kept by the
 * app in this package with two members of its own: PhotoEditor.saveAsBitmapSync and
 * BrushDrawingView.resetPath). Only free-hand brush drawing over a source image is provided, which
 * is what XOneDrawingV2 uses.
 */
package com.pelvera.android.framework.photoeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * The source image with the brush layer over it.
 */
public class PhotoEditorView extends RelativeLayout
{
	private ImageView vSource;
	private BrushDrawingView vBrush;

	public PhotoEditorView(Context context)
	{
		super(context);
		init();
	}

	public PhotoEditorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public PhotoEditorView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public PhotoEditorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init()
	{
		vSource = new ImageView(getContext());
		vSource.setAdjustViewBounds(true);
		addView(vSource, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		vBrush = new BrushDrawingView(getContext());
		addView(vBrush, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public ImageView getSource()
	{
		return vSource;
	}

	public BrushDrawingView getBrushDrawingView()
	{
		return vBrush;
	}
}
