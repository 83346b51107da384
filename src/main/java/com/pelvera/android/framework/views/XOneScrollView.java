/*
 * A NestedScrollView whose touch scrolling can be switched off and which reports each scroll
 * change to a single listener. Every constructor starts with scrolling enabled.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

import com.pelvera.interfaces.IScrollViewListener;

public class XOneScrollView extends NestedScrollView implements IScrollViewListener {

	private boolean bScrollingEnabled;

	private OnScrollChangedListener onScrollChangedListener;

	public XOneScrollView(Context context) {
		super(context);
		init();
	}

	public XOneScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public XOneScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		bScrollingEnabled = true;
	}

	public void setScrollingEnabled(boolean bEnabled) {
		this.bScrollingEnabled = bEnabled;
	}

	public boolean isScrollingEnabled() {
		return bScrollingEnabled;
	}

	@Override
	public void setOnScrollChangedListener(OnScrollChangedListener onScrollChangedListener) {
		this.onScrollChangedListener = onScrollChangedListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// On every scroll change, the parent is asked not to intercept touch events.
		getParent().requestDisallowInterceptTouchEvent(true);

		if (null != onScrollChangedListener) {
			onScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While scrolling is disabled, touch events are returned unhandled, so dragging does not
		// scroll. Scrolling from code is not blocked.
		if (isScrollingEnabled()) {
			return super.onTouchEvent(ev);
		}

		return false;
	}

}
