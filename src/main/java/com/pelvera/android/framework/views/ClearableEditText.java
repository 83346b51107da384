/*
 * Text field that shows a clear icon in the right compound-drawable slot while it has focus and
 * holds text. Lifting a touch over the icon empties the field. The view installs itself, through
 * super, as its own touch and focus listener, and it gets text changes through TextWatcherAdapter.
 * The overridden setOnTouchListener and setOnFocusChangeListener only store the caller's listener,
 * and that listener is called after this class's own handling.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.pelvera.android.framework.adapters.TextWatcherAdapter;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

public class ClearableEditText extends TextInputEditText implements View.OnTouchListener, View.OnFocusChangeListener,
        TextWatcherAdapter.TextWatcherListener {

    /**
     * Computed once, when the class is first loaded, so xoneApp.get() must already return the
     * application by then.
     */
    private final static float EIGHT_DIP = Utils.toPixels(xoneApp.get(), 8);

    private Drawable clearDrawable;
    private View.OnTouchListener onTouchListener;
    private OnFocusChangeListener onFocusChangeListener;

    public ClearableEditText(final Context context) {
        super(context);
        init();
    }

    public ClearableEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void setOnTouchListener(final View.OnTouchListener onTouchListener) {
        // The listener is stored instead of passed to super, so this view's onTouch stays
        // installed and can forward events to it.
        this.onTouchListener = onTouchListener;
    }

    @Override
    public void setOnFocusChangeListener(final OnFocusChangeListener onFocusChangeListener) {
        this.onFocusChangeListener = onFocusChangeListener;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        // A right drawable is present only while the clear icon is visible.
        if (getCompoundDrawables()[2] != null) {
            if (clearDrawable == null) {
                return false;
            }
            // For example, with width 400, right padding 16 and an icon 48 wide, a touch at any x
            // above 336 counts as a tap on the icon.
            final boolean tappedX =
                    motionEvent.getX() > (getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth());
            if (tappedX) {
                // Only ACTION_UP clears the text, but down and move events on the icon are still
                // consumed, so they never reach the caller's listener.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                }
                return true;
            }
        }
        if (onTouchListener != null) {
            return onTouchListener.onTouch(view, motionEvent);
        } else {
            return false;
        }
    }

    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {
        // Gaining focus shows the icon only when there is text, and losing focus always hides it.
        if (hasFocus) {
            setClearIconVisible(!TextUtils.isEmpty(getText()));
        } else {
            setClearIconVisible(false);
        }

        if (onFocusChangeListener != null) {
            onFocusChangeListener.onFocusChange(view, hasFocus);
        }
    }

    @Override
    public void onTextChanged(TextView view, String text) {
        // Without focus the icon stays hidden, which matches onFocusChange.
        if (isFocused()) {
            setClearIconVisible(!TextUtils.isEmpty(text));
        }
    }

    private void init() {
        // A right drawable set in XML is reused as the icon, and the system presence_offline
        // drawable is the fallback.
        clearDrawable = getCompoundDrawables()[2];
        if (clearDrawable == null) {
            clearDrawable = getResources().getDrawable(android.R.drawable.presence_offline);
        }
        // add padding so that it is easier to tap on (also shifts the text
        // a bit)
        Rect rect = new Rect();
        // The bounds are the intrinsic size plus 8 dip in each dimension. setCompoundDrawables
        // uses the drawable's own bounds, so they must be set here.
        rect.set(0, 0, (int)(clearDrawable.getIntrinsicWidth() + EIGHT_DIP), (int)(clearDrawable.getIntrinsicHeight() + EIGHT_DIP));
        clearDrawable.setBounds(rect);
        setClearIconVisible(false);
        // The call goes to super because this class's own setter would only store the listener.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        addTextChangedListener(new TextWatcherAdapter(this, this));
    }

    protected void setClearIconVisible(boolean visible) {
        final Drawable x = visible ? clearDrawable : null;
        // The other three compound drawables are passed back unchanged, so only the right slot is
        // replaced.
        setCompoundDrawables(
            getCompoundDrawables()[0],
            getCompoundDrawables()[1],
            x,
            getCompoundDrawables()[3]
        );
    }

}
