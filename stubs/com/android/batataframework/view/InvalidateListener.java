/*
 * Stand-in for the batataframework library's listener told when a view needs to be redrawn.
 */
package com.android.batataframework.view;

public interface InvalidateListener {
    void onInvalidate();
}
