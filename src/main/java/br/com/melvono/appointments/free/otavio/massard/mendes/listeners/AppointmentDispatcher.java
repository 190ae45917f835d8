/*
 * Keeps one shared, lazily created registry of appointment listeners and fans four kinds of events
 * out to them: an appointment with its position, a load, a start and a stop. Each notify method
 * walks the list in registration order and calls one callback per listener. It catches and prints
 * any Exception, so a failing listener does not keep later ones from being called.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.listeners;

import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.Appointment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppointmentDispatcher {
	
	private static AppointmentDispatcher instance;
		
	/**
	 * Kept in registration order with no equal duplicates, because addListener checks contains,
	 * which compares with equals.
	 */
	private List listeners;
	
	private AppointmentDispatcher() {
		
		listeners = new ArrayList();
		
	}
	
	public static synchronized AppointmentDispatcher getInstance() {
		
		if (instance == null) instance = new AppointmentDispatcher();
		return instance;
		
	}
	
	/**
	 * The position is forwarded untouched; this class gives it no meaning.
	 */
	public void notifyAppointment(int position, Appointment appointment) {
	
		// Adding or removing a listener from inside a callback can make the iterator throw
		// ConcurrentModificationException from next, which sits outside the try and so is not
		// caught.
		Iterator iterator = listeners.iterator();
		
		while (iterator.hasNext()) {
			
			AppointmentListener listener = (AppointmentListener) iterator.next();
			
			try {
			
				listener.onAppointment(position, appointment);
			
			} catch (Exception e) {
				
				e.printStackTrace();
				
			}
			
		}
	}
	
	public void addListener(AppointmentListener listener) {
		
		if (!listeners.contains(listener)) listeners.add(listener);
		
	}
	
	public void notifyLoad() {
		
		Iterator iterator = listeners.iterator();
		
		while (iterator.hasNext()) {
			
			AppointmentListener listener = (AppointmentListener) iterator.next();
			
			try {
			
				listener.onLoad();
			
			} catch (Exception e) {
				
				e.printStackTrace();
				
			}
			
		}
		
	}
	
	public void removeListener(AppointmentListener listener) {
	
		if (listeners.contains(listener)) listeners.remove(listener);
		
	}
	
	public void notifyStart() {
		
		Iterator iterator = listeners.iterator();
		
		while (iterator.hasNext()) {
			
			AppointmentListener listener = (AppointmentListener) iterator.next();
			
			try {
			
				// notifyStart delivers onStatusChanged; no callback in the interface is named for
				// start.
				listener.onStatusChanged();
			
			} catch (Exception e) {
				
				e.printStackTrace();
				
			}
			
		}
		
	}
	
	public void notifyStop() {

		Iterator iterator = listeners.iterator();
		
		while (iterator.hasNext()) {
			
			AppointmentListener listener = (AppointmentListener) iterator.next();
			
			try {
			
				listener.onStopRequested();
			
			} catch (Exception e) {
				
				e.printStackTrace();
				
			}
			
		}
		
	}

}
