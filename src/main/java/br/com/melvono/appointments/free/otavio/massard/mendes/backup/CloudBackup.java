package br.com.melvono.appointments.free.otavio.massard.mendes.backup;

import android.content.Context;

/**
 * Asks Android's backup service to back the app up; the service then runs
 * AppointmentsBackupAgent, which sends the internal backup file and the settings.
 */
public class CloudBackup {
	private final Context context;

	public CloudBackup(Context context) {
		this.context = context;
	}

	public void upload() {
		new android.app.backup.BackupManager(context).dataChanged();
	}
}
