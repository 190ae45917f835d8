/*
 * Stand-in for the batataframework library's base application (no registry serves it): shows
 * messages as toasts from any thread and converts dp to pixels.
 */
package com.android.batataframework.app;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.Toast;

public class BaseApplication extends Application {
    private static BaseApplication current;

    public BaseApplication() {
        current = this;
    }

    /** The newest application object, for the helpers that take no context. */
    public static BaseApplication getCurrent() {
        return current;
    }

    public void showMessage(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void showMessage(int resId, Object... formatArgs) {
        showMessage(getString(resId, formatArgs));
    }

    public float dpToPixels(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
}
