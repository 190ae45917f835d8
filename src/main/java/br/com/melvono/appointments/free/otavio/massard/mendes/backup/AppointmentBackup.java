/*
 * Backs up the appointment database as a plain-text file of twelve lines per appointment, kept in
 * two places: the app's private storage and an APPointments folder on external storage.
 * writeAppointments and readAppointments share one format, in which empty optional fields are
 * written as the backup_dont_have string and turned back into empty strings on read. runAutoBackup
 * rewrites the private copy and may upload it through CloudBackup. Export writes the external
 * copy; import clears the database, reloads it from that copy, then notifies listeners and reruns
 * the auto backup. Private-file reads and writes are serialized on fileLock.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.backup;

import android.content.Context;
import android.os.Environment;

import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.Appointment;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.AppointmentDao;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.UpdateDispatcher;
import br.com.melvono.appointments.free.otavio.massard.mendes.settings.AppSettings;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.APPointmentsApp;

import com.android.batataframework.exception.StorageException;
import com.android.batataframework.storage.StorageHelper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.List;

public class AppointmentBackup {

	private static AppointmentBackup instance;

	private final String backupDir;
	private final String backupFileName;
	/**
	 * Used only as a monitor around the private file, so a read never sees a half-written backup;
	 * the external export and import do not take it.
	 */
	private final Object[] fileLock = new Object[0];
	private Context context;

	private AppointmentBackup() {
		// The trailing slash does no harm when this is passed as the parent in new File(backupDir,
		// name).
		this.backupDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/APPointments/";
		// The same name is used for the private copy and the external copy.
		this.backupFileName = APPointmentsApp.getInstance().getString(R.string.backup_file_name);
		this.context = APPointmentsApp.getInstance().getApplicationContext();
	}

	/**
	 * Lazy and synchronized, so the first call needs APPointmentsApp to be running already,
	 * because the constructor reads its strings and context.
	 */
	public static synchronized AppointmentBackup getInstance() {
		if (instance == null) {
			instance = new AppointmentBackup();
		}
		return instance;
	}

	// Read the list and put the results in the database
	private void readAppointments(final BufferedReader reader) throws IOException, SQLException {
		// Each record is twelve consecutive lines in the order that writeAppointments writes them,
		// and the loop starts a new record whenever one more line exists.
		String line = null;
		while ((line = reader.readLine()) != null) {
			final String contactID = line;
			final String contactName = reader.readLine();
			final String phoneNumber = reader.readLine();
			final String twitterScreenName = reader.readLine();
			final String month = reader.readLine();
			final String day = reader.readLine();
			final String year = reader.readLine();
			final String hour = reader.readLine();
			final String minute = reader.readLine();
			final String place = reader.readLine();
			final String type = reader.readLine();
			final String status = reader.readLine();
			// readLine keeps returning null at the end, so a missing status means a cut record.
			if (status == null) {
				throw new EOFException();
			}

			final String finalContactID;
			final String finalPhoneNumber;
			final String finalTwitterScreenName;
			final String finalPlace;
			final String finalType;
			// Five optional fields hold the backup_dont_have marker and are mapped back to "",
			// while contactName, date, time and status are taken as read.
			if (contactID.equals(this.context.getString(R.string.backup_dont_have))) {
				finalContactID = "";
			} else {
				finalContactID = contactID;
			}
			if (phoneNumber.equals(this.context.getString(R.string.backup_dont_have))) {
				finalPhoneNumber = "";
			} else {
				finalPhoneNumber = phoneNumber;
			}
			if (twitterScreenName.equals(this.context.getString(R.string.backup_dont_have))) {
				finalTwitterScreenName = "";
			} else {
				finalTwitterScreenName = twitterScreenName;
			}
			if (place.equals(this.context.getString(R.string.backup_dont_have))) {
				finalPlace = "";
			} else {
				finalPlace = place;
			}
			if (type.equals(this.context.getString(R.string.backup_dont_have))) {
				finalType = "";
			} else {
				finalType = type;
			}

			// Integer.parseInt can throw NumberFormatException, which is not caught here. Because
			// create runs per record, the records before a bad one stay in the database.
			final Appointment appointment = new Appointment(finalContactID, contactName, finalPhoneNumber,
					finalTwitterScreenName, month, day, year, hour, minute, finalPlace, finalType, Integer
							.parseInt(status));
			AppointmentDao.getInstance().create(appointment);
		}
	}

	/**
	 * Close failures are dropped, so they cannot replace an exception or return value already on
	 * its way out.
	 */
	private void closeQuietly(final Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (final IOException e) {
			}
		}
	}

	// Writes the contents of the list to file
	private void writeAppointments(final OutputStreamWriter writer, final List<Appointment> appointments)
			throws IOException {
		for (final Appointment appointment : appointments) {
			// An empty optional field is written as the marker, so it becomes a visible line that
			// readAppointments turns back into "".
			if (appointment.getContactID().equals("")) {
				writer.write(this.context.getString(R.string.backup_dont_have));
			} else {
				writer.write(appointment.getContactID());
			}
			writer.write("\n");
			writer.write(appointment.getContactName());
			writer.write("\n");
			if (appointment.getPhoneNumber().equals("")) {
				writer.write(this.context.getString(R.string.backup_dont_have));
			} else {
				writer.write(appointment.getPhoneNumber());
			}
			writer.write("\n");
			if (appointment.getTwitterScreenName().equals("")) {
				writer.write(this.context.getString(R.string.backup_dont_have));
			} else {
				writer.write(appointment.getTwitterScreenName());
			}
			writer.write("\n");
			writer.write(appointment.getMonth());
			writer.write("\n");
			writer.write(appointment.getDay());
			writer.write("\n");
			writer.write(appointment.getYear());
			writer.write("\n");
			writer.write(appointment.getHour());
			writer.write("\n");
			writer.write(appointment.getMinute());
			writer.write("\n");
			if (appointment.getPlace().equals("")) {
				writer.write(this.context.getString(R.string.backup_dont_have));
			} else {
				writer.write(appointment.getPlace());
			}
			writer.write("\n");
			if (appointment.getType().equals("")) {
				writer.write(this.context.getString(R.string.backup_dont_have));
			} else {
				writer.write(appointment.getType());
			}
			writer.write("\n");
			writer.write(String.valueOf(appointment.getStatus()));
			// The newline goes only between records. With three appointments, indexes 0 and 1 get
			// a trailing newline and index 2 ends the file, and readLine still returns that last
			// line.
			if (appointments.indexOf(appointment) < (appointments.size() - 1)) {
				writer.write("\n");
			}
		}
	}

	// Will write the contents of the appointments DB onto an internal file
	private boolean writeInternalBackup() throws IOException, SQLException {
		// Opens the private file in MODE_PRIVATE, replacing its earlier contents. The method
		// returns true once the write finishes, and any failure is thrown to the caller instead.
		OutputStreamWriter writer = null;
		try {
			synchronized (this.fileLock) {
				writer = new OutputStreamWriter(this.context.openFileOutput(this.backupFileName, Context.MODE_PRIVATE),
						Charset.forName("UTF-8"));
				writeAppointments(writer, AppointmentDao.getInstance().queryAllSorted());
				writer.flush();
				return true;
			}
		} finally {
			// Runs after the lock is released, closing the writer even when the query or a write
			// fails.
			closeQuietly(writer);
		}
	}

	/**
	 * Error messages go to the user through showMessage rather than being thrown. A
	 * StorageException's own message is shown, and any other failure shows a generic message.
	 */
	public void exportToExternalStorage() {
		OutputStreamWriter writer = null;
		try {
			final StorageHelper storageHelper = StorageHelper.getInstance();
			storageHelper.checkAvailability();

			final List<Appointment> appointments = AppointmentDao.getInstance().queryAllSorted();
			// An empty database is refused with a message, so an export never overwrites an
			// earlier external file with nothing.
			if (appointments.isEmpty()) {
				APPointmentsApp.getInstance().showMessage(R.string.backup_external_storage_appointments_list_empty);
				return;
			}
			final File file = new File(this.backupDir);
			if (!file.exists()) {
				file.mkdir();
			}
			final File backupFile = new File(this.backupDir, this.backupFileName);
			// Passing false truncates any earlier external backup rather than appending to it.
			writer = new OutputStreamWriter(new FileOutputStream(backupFile, false), Charset.forName("UTF-8"));
			writeAppointments(writer, appointments);
			writer.flush();
			APPointmentsApp.getInstance().showMessage(R.string.backup_external_storage_create_finish, this.backupDir);
		} catch (final StorageException e) {
			e.printStackTrace();
			APPointmentsApp.getInstance().showMessage(e.getMessage());
		} catch (final SQLException e) {
			e.printStackTrace();
			APPointmentsApp.getInstance().showMessage(R.string.backup_external_storage_create_failed);
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
			APPointmentsApp.getInstance().showMessage(R.string.backup_external_storage_create_failed);
		} catch (final IOException e) {
			e.printStackTrace();
			APPointmentsApp.getInstance().showMessage(R.string.backup_external_storage_create_failed);
		} finally {
			closeQuietly(writer);
		}
	}

	/**
	 * FileNotFoundException is caught before its parent IOException so the user sees the missing
	 * path.
	 */
	public void importFromExternalStorage() {
		final File backupFile = new File(this.backupDir, this.backupFileName);
		BufferedReader reader = null;
		try {
			final StorageHelper storageHelper = StorageHelper.getInstance();
			storageHelper.checkAvailability();

			reader = new BufferedReader(new InputStreamReader(new FileInputStream(backupFile), Charset
					.forName("UTF-8")));
			// Clearing happens after the file has opened, so a missing file leaves the database
			// untouched. A failure later in the file leaves only the records read so far.
			AppointmentDao.getInstance().clearAll();
			readAppointments(reader);
			APPointmentsApp.getInstance().showMessage(R.string.backup_external_storage_restore_finish);
		} catch (final StorageException e) {
			e.printStackTrace();
			APPointmentsApp.getInstance().showMessage(e.getMessage());
		} catch (final SQLException e) {
			e.printStackTrace();
			APPointmentsApp.getInstance().showMessage(R.string.backup_external_storage_restore_failed);
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
			APPointmentsApp.getInstance().showMessage(R.string.backup_external_storage_doesnt_exist,
					backupFile.getAbsolutePath());
		} catch (final IOException e) {
			e.printStackTrace();
			APPointmentsApp.getInstance().showMessage(R.string.backup_external_storage_restore_failed);
		} catch (final NumberFormatException e) {
			e.printStackTrace();
			APPointmentsApp.getInstance().showMessage(R.string.backup_external_storage_restore_failed);
		} finally {
			// Runs on success and on failure, so listeners refresh and the private backup is
			// rewritten to match whatever the database now holds.
			UpdateDispatcher.getInstance().notifyUpdate();
			runAutoBackup();
			// Close file at the end
			closeQuietly(reader);
		}
	}

	/**
	 * Loads the private backup into the database without clearing it first, so its records are
	 * added to any that already exist. All failures are only logged.
	 */
	public void readInternalBackup() {
		BufferedReader reader = null;
		try {
			synchronized (this.fileLock) {
				reader = new BufferedReader(new InputStreamReader(this.context.openFileInput(this.backupFileName),
						Charset.forName("UTF-8")));
				// Reading inside the lock keeps a concurrent writeInternalBackup from truncating
				// the file halfway through.
				readAppointments(reader);
			}
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final NumberFormatException e) {
			e.printStackTrace();
		} catch (final SQLException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(reader);
		}
	}

	public void runAutoBackup() {
		try {
			// A cloud upload happens only after the private file is written successfully.
			if (writeInternalBackup()) {
				final boolean backupOnCloudStorage = AppSettings.getInstance().isCloudStorage();
				// runBackup is called even when cloud storage is off, because both values are
				// computed before the && test.
				final boolean backupServiceAvailable = APPointmentsApp.getInstance().runBackup();
				if (backupOnCloudStorage && backupServiceAvailable) {
					new CloudBackup(this.context).upload();
				}
			}
		} catch (final FileNotFoundException e) {
			// Failures of the private write are only logged, so callers such as
			// importFromExternalStorage are not interrupted.
			e.printStackTrace();
		} catch (final SQLException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

}
