package br.com.melvono.appointments.free.otavio.massard.mendes.backup;

/**
 * Tells whether the platform's backup service is there: execute returns normally only where the
 * backup API can be loaded, and throws otherwise.
 */
public class AutoBackupTask {

	public static void execute() throws ClassNotFoundException {
		Class.forName("android.app.backup.BackupManager");
	}
}
