/*
 * Loads the list's appointments from AppointmentDao for the period chosen in AppSettings and the
 * filter chosen in the activity, and carries out the remove options offered for the list. Each
 * load first purges appointments that the auto-remove setting no longer keeps. Reloads never run
 * inline: onActivityCreated and update post a ReloadTask to the handler, which calls
 * loadAppointments and then the adapter's notifyDataSetChanged, so section positions are
 * recomputed after the list is refilled. A removal is followed by an update notification and an
 * automatic backup, unless an exception interrupts it.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.appointmentlist;

import android.content.res.Resources;
import android.os.Bundle;

import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.Appointment;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.AppointmentDao;
import br.com.melvono.appointments.free.otavio.massard.mendes.backup.AppointmentBackup;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.UpdateDispatcher;
import br.com.melvono.appointments.free.otavio.massard.mendes.settings.AppSettings;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.APPointmentsApp;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.AppointmentListFragment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Loads a list of appointments.
 * 
 */
public class AppointmentsFragment extends AppointmentListFragment {
	/**
	 * Filters a list of appointments according to the current filter option.
	 * 
	 * @param appointments
	 *            The appointments to be filtered.
	 * @return The filtered list.
	 */
	private List filterAppointments(List appointments) {
		// The "all" option returns the input list unchanged. Any other option that matches none of
		// the known values returns an empty list, because filteredAppointments starts out empty.
		Resources resources = this.getResources();
		int filterOption = activity.getSelectedFilter();
		if (filterOption != resources.getInteger(R.integer.filter_option_all)) {
			List filteredAppointments = new ArrayList(0);
			if (filterOption == resources.getInteger(R.integer.filter_option_old)) {
				filteredAppointments = filterOld(appointments);
			} else if (filterOption == resources.getInteger(R.integer.filter_option_confirmed)) {
				filteredAppointments = filterConfirmed(appointments);
			} else if (filterOption == resources.getInteger(R.integer.filter_option_cancelled)) {
				filteredAppointments = filterCancelled(appointments);
			} else if (filterOption == resources.getInteger(R.integer.filter_option_unconfirmed)) {
				filteredAppointments = filterUnconfirmed(appointments);
			}
			return filteredAppointments;
		}
		return appointments;
	}

	private List filterCancelled(List appointments) {
		List cancelledAppointments = new ArrayList();
		for (Iterator it = appointments.iterator(); it.hasNext();) {
			Appointment appointment = (Appointment) it.next();
			// The status integer resource is read again for each appointment and compared with
			// getStatus.
			if (appointment.getStatus() == this.getResources().getInteger(R.integer.appointment_status_cancelled)) {
				cancelledAppointments.add(appointment);
			}
		}
		return cancelledAppointments;
	}

	private List filterConfirmed(List appointments) {
		List confirmedAppointments = new ArrayList();
		for (Iterator it = appointments.iterator(); it.hasNext();) {
			Appointment appointment = (Appointment) it.next();
			if (appointment.getStatus() == this.getResources().getInteger(R.integer.appointment_status_confirmed)) {
				confirmedAppointments.add(appointment);
			}
		}
		return confirmedAppointments;
	}

	/**
	 * Removes an appointment once it is old and its date plus the configured number of days is not
	 * after now. With a setting of 3 and an appointment on the 10th at 09:00, removal happens on
	 * or after the 13th at 09:00. A setting of 0 or less turns removal off, and backup and
	 * notification run only if at least one appointment was deleted.
	 */
	private void runAutoRemove() {
		try {
			int autoRemoveOldAppointments = AppSettings.getInstance().getAutoRemoveOldAppointments();
			// Check if we should remove some old appointments
			if (autoRemoveOldAppointments > 0) {
				AppointmentDao dao = AppointmentDao.getInstance();
				List appointments = dao.queryForAll();
				boolean appointmentsRemoved = false;
				for (Iterator it = appointments.iterator(); it.hasNext();) {
					Appointment appointment = (Appointment) it.next();
					// Check if the appointment is old
					if (appointment.isOld()) {
						Calendar currentDate = Calendar.getInstance();
						Calendar finalDate = appointment.appointmentCalendar();
						// Add the days to set the final date
						finalDate.add(Calendar.DAY_OF_MONTH, autoRemoveOldAppointments);
						// Make sure that the final date is not greater than now
						if (finalDate.compareTo(currentDate) <= 0) {
							// Remove the appointment
							dao.deleteAppointment(appointment.getId());
							appointmentsRemoved = true;
						}
					}
				}
				// Check if any appointment have been removed
				if (appointmentsRemoved) {
					// Run the auto backup
					AppointmentBackup.getInstance().runAutoBackup();
					// Notify the list update
					UpdateDispatcher.getInstance().notifyUpdate();
				}
			}
		} catch (Exception e) {
			// Failures are reported but not rethrown, so loadAppointments still loads the list
			// afterwards.
			e.printStackTrace();
			APPointmentsApp.getInstance().showMessage(R.string.appointments_fragment_remove_old_failed);
		}
	}

	/**
	 * Keeps old appointments of any status, the same test that deleteOldAppointments uses.
	 */
	private List filterOld(List appointments) {
		List oldAppointments = new ArrayList();
		for (Iterator it = appointments.iterator(); it.hasNext();) {
			Appointment appointment = (Appointment) it.next();
			if (appointment.isOld()) {
				oldAppointments.add(appointment);
			}
		}
		return oldAppointments;
	}

	/**
	 * Queries every appointment and deletes each old one by id, one call at a time; an
	 * SQLException propagates to onActionOptionSelected.
	 */
	private void deleteOldAppointments() throws SQLException {
		AppointmentDao dao = AppointmentDao.getInstance();
		List allAppointments = dao.queryForAll();
		for (Iterator it = allAppointments.iterator(); it.hasNext();) {
			Appointment appointment = (Appointment) it.next();
			if (appointment.isOld()) {
				dao.deleteAppointment(appointment.getId());
			}
		}
	}

	/**
	 * Old appointments are excluded, so an old unconfirmed appointment appears only under the old
	 * filter. deleteUnconfirmedAppointments applies the same test.
	 */
	private List filterUnconfirmed(List appointments) {
		List unconfirmedAppointments = new ArrayList();
		for (Iterator it = appointments.iterator(); it.hasNext();) {
			Appointment appointment = (Appointment) it.next();
			if (appointment.getStatus() == this.getResources().getInteger(R.integer.appointment_status_unconfirmed)) {
				if (!appointment.isOld()) {
					unconfirmedAppointments.add(appointment);
				}
			}
		}
		return unconfirmedAppointments;
	}

	private void deleteUnconfirmedAppointments() throws SQLException {
		AppointmentDao dao = AppointmentDao.getInstance();
		List allAppointments = dao.queryForAll();
		for (Iterator it = allAppointments.iterator(); it.hasNext();) {
			Appointment appointment = (Appointment) it.next();
			if (appointment.getStatus() == this.getResources().getInteger(R.integer.appointment_status_unconfirmed)) {
				if (!appointment.isOld()) {
					dao.deleteAppointment(appointment.getId());
				}
			}
		}
	}

	@Override
	protected int getActionOptionsArrayId() {
		return R.array.RemoveOptions;
	}

	@Override
	protected void onActionOptionSelected(int which, int positionToBeRemoved) {
		// Any exception skips the notification, the next-appointments refresh and the backup, and
		// shows a failure message instead. A which value that matches no option deletes nothing
		// but still notifies and backs up.
		try {
			// Get the resources
			Resources resources = this.getResources();
			if (which == resources.getInteger(R.integer.remove_option_this)) {
				// Delete the appointment on the given position
				deleteAppointment(positionToBeRemoved);
			} else if (which == resources.getInteger(R.integer.remove_option_old)) {
				deleteOldAppointments();
			} else if (which == resources.getInteger(R.integer.remove_option_confirmed)) {
				AppointmentDao.getInstance().deleteConfirmed();
			} else if (which == resources.getInteger(R.integer.remove_option_cancelled)) {
				AppointmentDao.getInstance().deleteCancelled();
			} else if (which == resources.getInteger(R.integer.remove_option_unconfirmed)) {
				deleteUnconfirmedAppointments();
			} else if (which == resources.getInteger(R.integer.remove_option_all)) {
				AppointmentDao.getInstance().clearAll();
			}
			// Notify the list update
			UpdateDispatcher.getInstance().notifyUpdate();
			activity.refreshNextAppointments();
			// Run the automatic backup
			AppointmentBackup.getInstance().runAutoBackup();
		} catch (Exception e) {
			e.printStackTrace();
			// Notify the user
			APPointmentsApp.getInstance().showMessage(R.string.appointments_fragment_remove_failed);
		}
	}

	/*
	 * Loads the appointments to be shown according to the settings and the current filter.
	 */
	final void loadAppointments() {
		// Removes the old appointments that the auto remove setting no longer keeps
		runAutoRemove();
		try {
			List appointments = new ArrayList(0);
			// A show value that matches no setting leaves the list empty, so the view ends up
			// cleared.
			int show = AppSettings.getInstance().getShow();
			Resources resources = getResources();
			if (show == resources.getInteger(R.integer.setting_show_day)) {
				// Get all the appointments for today
				appointments = AppointmentDao.getInstance().queryToday();
			} else if (show == resources.getInteger(R.integer.setting_show_week)) {
				// Get all the appointments for this week
				appointments = AppointmentDao.getInstance().queryThisWeek();
			} else if (show == resources.getInteger(R.integer.setting_show_month)) {
				// Get all the appointments for this month
				appointments = AppointmentDao.getInstance().queryThisMonth();
			} else if (show == resources.getInteger(R.integer.setting_show_all)) {
				// Get all the appointments
				appointments = AppointmentDao.getInstance().queryAllSorted();
			}
			List filteredAppointments = filterAppointments(appointments);
			// The list is cleared and refilled in place rather than reassigned, so any other
			// holder of this list object sees the new contents.
			this.appointments.clear();
			this.appointments.addAll(filteredAppointments);
		} catch (Exception e) {
			e.printStackTrace();
			APPointmentsApp.getInstance().showMessage(R.string.appointments_fragment_load_failed);
		}
	}

	/**
	 * Posts a {@link ReloadTask}.
	 */
	private void postReload() {
		// Without a handler the reload is silently dropped; posting defers the load until the
		// handler's thread runs it.
		if (handler != null) {
			ReloadTask task = new ReloadTask(this);
			handler.post(task);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		postReload();
	}

	@Override
	public void update() {
		// Data changes go through the same posted reload as the first load.
		postReload();
	}
}
