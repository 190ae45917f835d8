/*
 * Stand-in for the batataframework library's exception for a missing network connection.
 */
package com.android.batataframework.exception;

public class UnavailableException extends FrameworkException {

    public UnavailableException(String message) {
        super(message);
    }
}
