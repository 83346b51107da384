package com.pelvera.android.framework.adapters;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Forwards the text changes of one view to a listener, with the view and its whole new text.
 */
public class TextWatcherAdapter implements TextWatcher {

    public interface TextWatcherListener {
        void onTextChanged(TextView view, String text);
    }

    private final TextView view;
    private final TextWatcherListener listener;

    public TextWatcherAdapter(TextView view, TextWatcherListener listener) {
        this.view = view;
        this.listener = listener;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        listener.onTextChanged(view, s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
