/*
 * AppointmentDispatcher invokes these callbacks; an Exception thrown by one is caught and printed
 * there, so the remaining listeners still run.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.listeners;

import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.Appointment;

public interface AppointmentListener {
	
	/**
	 * The position is passed through unchanged from AppointmentDispatcher.notifyAppointment.
	 */
	public void onAppointment(int position, Appointment appointment);
	public void onStopRequested();
	public void onLoad();
	public void onStatusChanged();

}
