/*
 * Connects incoming calls to appointment confirmation. onReceive checks the stored preference and
 * the setting, then registers a CallStateListener. That listener calls back into
 * confirmAppointmentByNumber, which matches the caller against the confirmable appointments. A
 * match is marked confirmed, saved, announced to listeners and followed by an automatic backup.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.Appointment;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.AppointmentDao;
import br.com.melvono.appointments.free.otavio.massard.mendes.backup.AppointmentBackup;
import br.com.melvono.appointments.free.otavio.massard.mendes.calendar.CalendarManager;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.AppointmentDispatcher;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.UpdateDispatcher;
import br.com.melvono.appointments.free.otavio.massard.mendes.main.AppPreferences;
import br.com.melvono.appointments.free.otavio.massard.mendes.settings.AppSettings;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.NotificationHelper;

import java.sql.SQLException;
import java.util.List;

/**
 * Registers a call-state listener on a broadcast, but only while confirmations are started and
 * call confirmation is enabled; it replaces the one that an earlier broadcast registered. The
 * listener confirms the first appointment whose number rings.
 */
public class CallReceiver extends BroadcastReceiver {

	/**
	 * Static so that a later receiver instance can find and unregister the listener an earlier
	 * broadcast left behind.
	 */
	private static CallStateListener stateListener;
	/**
	 * Set in onReceive before registration. The listener later uses it through this receiver, so
	 * it keeps the context of the broadcast that registered it.
	 */
	private Context context;

	private void registerCallListener() {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (stateListener != null) {
			// Without this, each broadcast would add another listener and one ring would confirm
			// the same caller several times.
			telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_NONE);
		}
		stateListener = new CallStateListener(this);
		telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * Shows the confirm notification and then schedules a reminder for the appointment.
	 */
	private void confirmAppointment(Appointment appointment) {
		String contactName = appointment.getContactName();
		Bitmap contactPhoto = appointment.contactPhoto();
		NotificationHelper.getInstance().showConfirmNotification(contactName, contactPhoto);
		CalendarManager.getInstance().scheduleReminder(appointment);
	}

	/**
	 * Only the first matching appointment is confirmed. position is its index in the confirmable
	 * list; a match at index 2 sends notifyAppointment(2, appointment). An SQLException propagates
	 * to CallStateListener.
	 */
	void confirmAppointmentByNumber(String phoneNumber) throws SQLException {
		AppointmentDao appointmentDao = AppointmentDao.getInstance();
		List<Appointment> confirmable = appointmentDao.queryConfirmable();
		int position;

		for (position = 0; position < confirmable.size(); position++) {
			Appointment appointment = confirmable.get(position);
			// PhoneNumberUtils.compare tolerates formatting differences between the stored number
			// and the caller's number.
			if (PhoneNumberUtils.compare(appointment.getPhoneNumber(), phoneNumber)) {
				confirmAppointment(appointment);
				// The status is set only after the notification and reminder, and then saved.
				appointment.setStatus(context.getResources().getInteger(R.integer.appointment_status_confirmed));
				appointmentDao.update(appointment);

				AppointmentDispatcher.getInstance().notifyAppointment(position, appointment);

				UpdateDispatcher.getInstance().notifyUpdate();

				// The backup runs after the update is saved and listeners are notified, so it
				// includes the new status.
				AppointmentBackup.getInstance().runAutoBackup();

				break;
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		AppPreferences preferences = AppPreferences.getInstance();
		boolean isConfirmationStarted = preferences.isConfirmationStarted();
		AppSettings settings = AppSettings.getInstance();
		boolean receiveCall = settings.isReceiveCallConfirmation();

		// Both conditions are required. Otherwise nothing is registered, and a listener from an
		// earlier broadcast stays active.
		if (isConfirmationStarted && receiveCall) {
			this.context = context;
			registerCallListener();
		}
	}

}
