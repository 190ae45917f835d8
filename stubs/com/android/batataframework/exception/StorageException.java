/*
 * Stand-in for the batataframework library's exception for unmounted external storage.
 */
package com.android.batataframework.exception;

public class StorageException extends FrameworkException {

    public StorageException(String message) {
        super(message);
    }
}
