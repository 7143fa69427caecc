package com.neo.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * TextWatcher for callers that only care about the finished change, given to afterTextChanged2.
 */
public abstract class TextWatcherAdapter implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        afterTextChanged2(editable);
    }

    public abstract void afterTextChanged2(Editable editable);
}
