package com.pelvera.android.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Video player of a video field. Unless it keeps the video's aspect ratio, it fills the space it
 * is given instead of letterboxing.
 */
public class XOneExtendedVideoView extends VideoView
{
	private boolean bKeepAspectRatio = true;

	public XOneExtendedVideoView(Context context)
	{
		super(context);
	}

	public XOneExtendedVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void init(boolean bKeepAspectRatio)
	{
		this.bKeepAspectRatio = bKeepAspectRatio;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (bKeepAspectRatio)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
	}
}
