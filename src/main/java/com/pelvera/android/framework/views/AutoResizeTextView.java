package com.pelvera.android.framework.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Custom TextView
 *
 */
public class AutoResizeTextView extends AppCompatTextView {

    /**
     * Negative means the text fits, positive means it is too big, and zero ends the search at that
     * size.
     */
    private interface SizeTester {
		/**
		 *
		 * @param suggestedSize
		 *            Size of text to be tested
		 * @param availableSpace
		 *            available space in which text must fit
		 * @return an integer < 0 if after applying {@code suggestedSize} to
		 *         text, it takes less space than {@code availableSpace}, > 0
		 *         otherwise
		 */
		public int onTestSize(int suggestedSize, RectF availableSpace);
	}

	private static final int NO_LINE_LIMIT = -1;
	private TextPaint paint;
	private float _maxTextSize, _minTextSize;
	private int _widthLimit;
	private final RectF _availableSpaceRect = new RectF();
	private final SparseIntArray _textCachedSizes = new SparseIntArray();
	private int _maxLines;
	private float _spacingMult = 1.0f;
	private float _spacingAdd = 0.0f;
	private boolean _enableSizeCache = true;
	private boolean _initiallized = false;
	private boolean _autoSize = false;

	private final SizeTester _sizeTester;

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The default minimum is 6sp in pixels. The maximum starts at the size set from XML or the
		// style.
		_minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				6f, getResources().getDisplayMetrics());
		_maxTextSize = getTextSize();
		// The superclass constructor may already have called the overridden line setters. Zero
		// means none did, so there is no limit.
		if (_maxLines == 0) {
			_maxLines = NO_LINE_LIMIT;
		}
		_autoSize = false;
		_sizeTester = new SizeTester() {
			final RectF textRect = new RectF();

			@Override
			public int onTestSize(int suggestedSize, RectF availableSpace) {
				// Measures with the separate paint copy made in setTypeface, so the view's own
				// paint is not resized during the search.
				if (paint == null) {
					paint = new TextPaint(getPaint());
				}
				paint.setTextSize(suggestedSize);
				String text = getText().toString();
				boolean singleline = getMaxLines() == 1;
				if (singleline) {
					textRect.bottom = paint.getFontSpacing();
					textRect.right = paint.measureText(text);
				} else {

					// Wraps at _widthLimit, which adjustTextSize sets before every search.
					final StaticLayout layout = new StaticLayout(text, paint,
							_widthLimit, Layout.Alignment.ALIGN_NORMAL, _spacingMult,
							_spacingAdd, true);
					// return early if we have more lines
					if (getMaxLines() != NO_LINE_LIMIT
							&& layout.getLineCount() > getMaxLines()) {
						return 1;
					}
					textRect.bottom = layout.getHeight();
					int maxWidth = -1;
					for (int i = 0; i < layout.getLineCount(); i++) {
						if (maxWidth < layout.getLineWidth(i)) {
							maxWidth = (int) layout.getLineWidth(i);
						}
					}
					textRect.right = maxWidth;
				}

				// Only the size matters. Moving the rect to the origin lets contains() compare it
				// against the space starting at (0,0).
				textRect.offsetTo(0, 0);
				if (availableSpace.contains(textRect)) {
					// may be too small, don't worry we will find the best match
					return -1;
				}
				// else, too big
				return 1;
			}
		};
		_initiallized = true;
	}

    public void setAutoSize(boolean autoSize) {
        _autoSize = autoSize;
    }

	@Override
	public void setTypeface(Typeface tf) {
		if (_autoSize) {
			if (paint == null) {
				paint = new TextPaint(getPaint());
			}
			paint.setTypeface(tf);
		}
		super.setTypeface(tf);
	}

	/**
	 * When text changes, re-adjust the text size.
	 */
	@Override
	protected void onTextChanged(final CharSequence text, final int start,
			final int before, final int after) {
		super.onTextChanged(text, start, before, after);
		if (_autoSize) {
			reAdjust();
		}
	}

	/**
	 * If the text view size changed, clear the size cache and re-adjust the
	 * text size.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (_autoSize) {
			// Cached sizes depend on the view bounds, so any size callback drops them.
			_textCachedSizes.clear();
			if (w != oldw || h != oldh) {
				reAdjust();
			}
		}
	}

	@Override
	public void setTextSize(float size) {
		if (!_autoSize) {
			super.setTextSize(size);
			return;
		}
		_maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				size, getResources().getDisplayMetrics());
		_textCachedSizes.clear();
		adjustTextSize();
	}

	@Override
	public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        _maxLines = maxlines;
		if (!_autoSize) {
			return;
		}
		reAdjust();
	}

	@Override
	public int getMaxLines() {
		return _maxLines;
	}

	@Override
	public void setSingleLine() {
        super.setSingleLine();
        _maxLines = 1;
		if (!_autoSize) {
			return;
		}
		reAdjust();
	}

	@Override
	public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
		if (singleLine) {
			_maxLines = 1;
		} else {
			_maxLines = NO_LINE_LIMIT;
		}
		if (!_autoSize) {
			return;
		}
		reAdjust();
	}

	@Override
	public void setLines(int lines) {
		super.setLines(lines);
		_maxLines = lines;
		if (!_autoSize) {
			return;
		}
		reAdjust();
	}

	@Override
	public void setTextSize(int unit, float size) {
		if (!_autoSize) {
			super.setTextSize(unit, size);
			return;
		}
		Context c = getContext();
		Resources r;

		if (c == null)
			r = Resources.getSystem();
		else
			r = c.getResources();
		// The size is converted to pixels and becomes the upper bound of the search.
		_maxTextSize = TypedValue.applyDimension(unit, size,
				r.getDisplayMetrics());
		_textCachedSizes.clear();
		adjustTextSize();
	}

	@Override
	public void setLineSpacing(float add, float mult) {
		super.setLineSpacing(add, mult);
		_spacingMult = mult;
		_spacingAdd = add;
	}

    /**
	 * @param minTextSize
	 *            the minTextSize to set
	 */
	public void setMinTextSize(float minTextSize) {
		_minTextSize = minTextSize;
		if (_autoSize) {
			reAdjust();
		}
	}

	/**
	 * Recompute the text size to fit the available space.
	 */
	private void reAdjust() {
		adjustTextSize();
	}

	/**
	 * Searches whole pixel sizes from the minimum up to one below the maximum. Nothing happens
	 * until the measured width is positive.
	 */
	private void adjustTextSize() {
		if (!this._initiallized) {
			return;
		}
		int startSize = (int) _minTextSize;
		final int heightLimit = getMeasuredHeight() - getCompoundPaddingBottom()
				- getCompoundPaddingTop();
		_widthLimit = getMeasuredWidth() - getCompoundPaddingLeft()
				- getCompoundPaddingRight();
		if (_widthLimit <= 0) {
			return;
		}
		_availableSpaceRect.right = _widthLimit;
		_availableSpaceRect.bottom = heightLimit;
		// Applied through super, so _maxTextSize keeps the requested maximum.
		super.setTextSize(
				TypedValue.COMPLEX_UNIT_PX,
				efficientTextSizeSearch(startSize, (int) _maxTextSize,
						_sizeTester, _availableSpaceRect));
	}

	/**
	 * Set to true to enable text size cache, this will save calculations if you
	 * have lots of text with similar size that will repeatedly change. Caution:
	 * if this is set to true, in a recycler or list view after changing the
	 * text the view size might not change
	 *
	 * @param enable
	 */
	public void setEnableSizeCache(boolean enable) {
		_enableSizeCache = enable;
		_textCachedSizes.clear();
		adjustTextSize();
	}

	private int efficientTextSizeSearch(int start, int end,
			SizeTester sizeTester, RectF availableSpace) {
		if (!_enableSizeCache) {
			return binarySearch(start, end, sizeTester, availableSpace);
		}
		String text = getText().toString();
		// The key is only the text length, so texts of equal length share one size. A 0 from the
		// array means no entry.
		int key = text == null ? 0 : text.length();
		int size = _textCachedSizes.get(key);
		if (size != 0) {
			return size;
		}
		size = binarySearch(start, end, sizeTester, availableSpace);
		_textCachedSizes.put(key, size);
		return size;
	}

	/**
	 * With start 10, end 20 and sizes up to 16 fitting, it tests 14, 17, 15 and 16 and returns 16.
	 * The value end itself is never tested.
	 */
	private int binarySearch(int start, int end, SizeTester sizeTester,
			RectF availableSpace) {
		int lastBest = start;
		int lo = start;
		int hi = end - 1;
		int mid = 0;
		while (lo <= hi) {
			// The unsigned shift gives the right midpoint even if lo + hi overflows int.
			mid = (lo + hi) >>> 1;
			int midValCmp = sizeTester.onTestSize(mid, availableSpace);
			if (midValCmp < 0) {
				lastBest = lo;
				lo = mid + 1;
			} else if (midValCmp > 0) {
				hi = mid - 1;
				lastBest = hi;
			} else {
				return mid;
			}
		}
		// make sure to return last best
		// this is what should always be returned
		return lastBest;

	}
}
