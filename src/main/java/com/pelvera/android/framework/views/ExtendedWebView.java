package com.pelvera.android.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view inside XOneWebView; scripts reach it through getInnerWebView (InjectJavascript).
 */
public class ExtendedWebView extends WebView
{
	public ExtendedWebView(Context context)
	{
		super(context);
	}

	public ExtendedWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
