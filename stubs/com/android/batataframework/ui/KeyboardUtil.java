/*
 * Stand-in for the batataframework library's keyboard helper: hides the soft keyboard of a view.
 */
package com.android.batataframework.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtil {
    private static KeyboardUtil instance;

    public static synchronized KeyboardUtil getInstance() {
        if (instance == null)
            instance = new KeyboardUtil();
        return instance;
    }

    /** Does nothing for a null view, such as a window without focus. */
    public void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) view.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
