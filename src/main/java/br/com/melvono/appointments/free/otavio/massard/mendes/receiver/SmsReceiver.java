/*
 * Confirms or cancels an appointment from an incoming SMS reply. onReceive checks the stored
 * preference and the setting, takes the first message from the intent, and stores the sender, the
 * uppercased body and both uppercased keywords in fields. updateAppointmentStatus then scans the
 * confirmable appointments, asking resolveStatus for each. The first one whose status changes is
 * saved, announced to listeners and followed by an automatic backup.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;

import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.Appointment;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.AppointmentDao;
import br.com.melvono.appointments.free.otavio.massard.mendes.backup.AppointmentBackup;
import br.com.melvono.appointments.free.otavio.massard.mendes.calendar.CalendarManager;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.AppointmentDispatcher;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.UpdateDispatcher;
import br.com.melvono.appointments.free.otavio.massard.mendes.main.AppPreferences;
import br.com.melvono.appointments.free.otavio.massard.mendes.settings.AppSettings;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.APPointmentsApp;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.NotificationHelper;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.SmsHelper;

import java.sql.SQLException;
import java.util.List;

public class SmsReceiver extends BroadcastReceiver {

	/**
	 * These four fields are filled by onReceive for each broadcast, before updateAppointmentStatus
	 * reads them through resolveStatus.
	 */
	private String sender;
	private String messageBody;
	private String confirmKeyword;
	private String cancelKeyword;

	/**
	 * A status counts as changed only when its integer is greater than the unconfirmed value, so
	 * this relies on the confirmed and cancelled resource values being larger. Only the first
	 * changed appointment is updated, and its list index i is passed to the dispatcher.
	 */
	private void updateAppointmentStatus() throws SQLException {
		APPointmentsApp app = APPointmentsApp.getInstance();
		int defaultStatus = app.getResources().getInteger(
				R.integer.appointment_status_unconfirmed);
		AppointmentDao appointmentDao = AppointmentDao.getInstance();
		List<Appointment> confirmable = appointmentDao.queryConfirmable();

		for (int i = 0; i < confirmable.size(); i++) {
			Appointment appointment = confirmable.get(i);
			// resolveStatus already shows the notification for a match, so the notification
			// appears before the update is saved.
			int status = resolveStatus(appointment);
			if (status > defaultStatus) {
				appointment.setStatus(status);
				appointmentDao.update(appointment);

				AppointmentDispatcher.getInstance().notifyAppointment(i, appointment);

				UpdateDispatcher.getInstance().notifyUpdate();

				// The backup runs after the save, so it includes the new status.
				AppointmentBackup.getInstance().runAutoBackup();
				break;
			}
		}
	}

	private void notifyCancelled(Appointment appointment) {
		String contactName = appointment.getContactName();
		Bitmap contactPhoto = appointment.contactPhoto();
		NotificationHelper.getInstance().showCancelNotification(contactName,
				contactPhoto);
	}

	private void notifyConfirmed(Appointment appointment) {
		String contactName = appointment.getContactName();
		Bitmap contactPhoto = appointment.contactPhoto();
		NotificationHelper.getInstance().showConfirmNotification(contactName,
				contactPhoto);

		CalendarManager.getInstance().scheduleReminder(appointment);
	}

	/**
	 * Starts from unconfirmed and changes only when the sender matches the appointment's number
	 * and the whole body equals a keyword. For example, a body "ok" becomes "OK" and matches a
	 * confirmation keyword "ok". A body "ok thanks" matches neither keyword, so the status stays
	 * unconfirmed.
	 */
	private int resolveStatus(Appointment appointment) {
		APPointmentsApp app = APPointmentsApp.getInstance();
		Resources resources = app.getResources();
		int status = resources.getInteger(R.integer.appointment_status_unconfirmed);

		if (PhoneNumberUtils.compare(appointment.getPhoneNumber(), sender)) {
			// The confirmation keyword is checked first, so if both keywords are equal a matching
			// reply always confirms.
			if (messageBody.equals(confirmKeyword)) {
				notifyConfirmed(appointment);
				status = resources.getInteger(R.integer.appointment_status_confirmed);
			} else if (messageBody.equals(cancelKeyword)) {
				notifyCancelled(appointment);
				status = resources.getInteger(R.integer.appointment_status_cancelled);
			}
		}

		return status;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Catch-all so that a database or parsing error is only printed and does not escape
		// onReceive.
		try {
			AppPreferences preferences = AppPreferences.getInstance();
			boolean isConfirmationStarted = preferences
					.isConfirmationStarted();
			AppSettings settings = AppSettings.getInstance();
			boolean receiveSms = settings.isReceiveSmsConfirmation();

			if (isConfirmationStarted && receiveSms) {
				SmsHelper helper = new SmsHelper();
				// Only the message the helper returns is examined; a null result means nothing is
				// processed.
				SmsMessage smsMessage = helper.getFirstSmsMessage(intent);

				if (smsMessage != null) {
					sender = smsMessage.getDisplayOriginatingAddress();
					// Both the body and the keywords are uppercased, which makes the comparison
					// case-insensitive.
					messageBody = smsMessage.getDisplayMessageBody()
							.toUpperCase();

					confirmKeyword = settings.getConfirmationResponse()
							.toUpperCase();
					cancelKeyword = settings.getCancellationResponse()
							.toUpperCase();

					updateAppointmentStatus();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
