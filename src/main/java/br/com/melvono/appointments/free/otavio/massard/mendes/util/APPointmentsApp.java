/*
 * Application subclass that stores itself in a static field from its constructor, so other code
 * can reach the application context. It formats dates and times using the device's locale and user
 * settings, and runs the automatic backup.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.util;

import android.text.format.DateFormat;

import br.com.melvono.appointments.free.otavio.massard.mendes.backup.AutoBackupTask;

import com.android.batataframework.app.BaseApplication;

import java.util.Date;

public class APPointmentsApp extends BaseApplication {
    private static APPointmentsApp instance;

    public APPointmentsApp() {
        instance = this;
    }

    /**
     * Calling the constructor is what fills the field, because the constructor assigns it.
     */
    public static synchronized APPointmentsApp getInstance() {
        if (instance == null)
            new APPointmentsApp();
        return instance;
    }

    public String formatDate(Date date) {
        return DateFormat.getDateFormat(getApplicationContext()).format(date);
    }

    public String formatTime(Date date) {
        return DateFormat.getTimeFormat(getApplicationContext()).format(date);
    }

    /**
     * Any Throwable from the backup, errors included, is swallowed, so the caller sees only false.
     */
    public boolean runBackup() {
        boolean success = false;
        try {
            AutoBackupTask.execute();
            success = true;
        } catch (Throwable ignored) {
        }

        return success;
    }
}
