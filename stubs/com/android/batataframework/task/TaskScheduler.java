/*
 * Stand-in for the batataframework library's task scheduler: only its availability check, which
 * refuses when the device has no network connection.
 */
package com.android.batataframework.task;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.batataframework.app.BaseApplication;
import com.android.batataframework.exception.UnavailableException;

public class TaskScheduler {
    private static TaskScheduler instance;

    public static synchronized TaskScheduler getInstance() {
        if (instance == null)
            instance = new TaskScheduler();
        return instance;
    }

    public void checkAvailability() throws UnavailableException {
        ConnectivityManager manager = (ConnectivityManager) BaseApplication.getCurrent()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        if (network == null || !network.isConnected())
            throw new UnavailableException("No network connection is available.");
    }
}
