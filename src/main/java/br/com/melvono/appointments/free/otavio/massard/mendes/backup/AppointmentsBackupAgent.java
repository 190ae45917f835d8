/*
 * Hooks the app into Android's key/value backup. onCreate registers a file helper for the
 * appointments backup file and a preferences helper for the settings, and BackupAgentHelper routes
 * each helper's data by its key. Backup and restore share one lock, and a finished restore is
 * followed by re-reading the internal backup.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.settings.AppSettings;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.APPointmentsApp;

import java.io.IOException;

public class AppointmentsBackupAgent extends BackupAgentHelper {

    /**
     * These keys tag each helper's data in the backup set, so changing them stops older backups
     * from restoring into that helper.
     */
    private final String appointmentsBackupKey;
    private final String settingsBackupKey;
    private final String backupFileName;
    /**
     * A zero-length array serves only as the monitor for onBackup and onRestore.
     */
    private final Object[] syncLock;

    public AppointmentsBackupAgent() {
        this.appointmentsBackupKey = "Appointments Backup";
        this.settingsBackupKey = "Settings Backup";
        // Needs the application singleton to exist when the system builds the agent.
        this.backupFileName = APPointmentsApp.getInstance().getString(R.string.backup_file_name);
        this.syncLock = new Object[0];
    }

    @Override
    public void onBackup(
            ParcelFileDescriptor oldState,
            BackupDataOutput data,
            ParcelFileDescriptor newState) throws IOException {
        synchronized (this.syncLock) {
            super.onBackup(oldState, data, newState);
        }
    }

    @Override
    public void onCreate() {
        FileBackupHelper appointments = new FileBackupHelper(this, this.backupFileName);
        SharedPreferencesBackupHelper settings = new SharedPreferencesBackupHelper(this, AppSettings.getInstance().getAppName());

        addHelper(this.appointmentsBackupKey, appointments);
        addHelper(this.settingsBackupKey, settings);
    }

    @Override
    public void onRestore(BackupDataInput data,
            int appVersionCode,
            ParcelFileDescriptor newState) throws IOException {
        synchronized (this.syncLock) {
            super.onRestore(data, appVersionCode, newState);
        }

        // Runs after the helpers have written the restored file, outside the lock.
        AppointmentBackup.getInstance().readInternalBackup();
    }

}
