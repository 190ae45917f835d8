/*
 * Stand-in for the batataframework library's base checked exception; its message is shown to the user.
 */
package com.android.batataframework.exception;

public class FrameworkException extends Exception {

    public FrameworkException(String message) {
        super(message);
    }
}
