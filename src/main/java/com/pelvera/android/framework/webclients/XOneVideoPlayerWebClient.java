package com.pelvera.android.framework.webclients;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvera.interfaces.IXoneObject;

/**
 * Web client of the embedded player of a video field (YouTube and similar pages): the player's
 * pages stay inside the field's web view, and the view is shown once its page has loaded.
 */
public class XOneVideoPlayerWebClient extends WebViewClient
{
	private final ViewGroup vContainer;

	public XOneVideoPlayerWebClient(IXoneObject dataObject, String sProp, ViewGroup vContainer)
	{
		this.vContainer = vContainer;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
	{
		return false;
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view, url);
		view.setVisibility(View.VISIBLE);
		if (vContainer != null)
			vContainer.setVisibility(View.VISIBLE);
	}
}
