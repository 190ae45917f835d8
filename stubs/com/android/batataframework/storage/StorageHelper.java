/*
 * Stand-in for the batataframework library's storage helper: refuses when external storage is not mounted.
 */
package com.android.batataframework.storage;

import android.os.Environment;

import com.android.batataframework.exception.StorageException;

public class StorageHelper {
    private static StorageHelper instance;

    public static synchronized StorageHelper getInstance() {
        if (instance == null)
            instance = new StorageHelper();
        return instance;
    }

    public void checkAvailability() throws StorageException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            throw new StorageException("The external storage is not available.");
    }
}
