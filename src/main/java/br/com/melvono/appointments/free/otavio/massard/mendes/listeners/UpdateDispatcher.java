/*
 * Keeps one lazily created, shared list of Updatable objects. On notifyUpdate it calls update on
 * each in the order added, printing any Exception and continuing with the rest.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.listeners;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UpdateDispatcher {
	
	private List listeners = new ArrayList();
	private static UpdateDispatcher instance;
	
	private UpdateDispatcher() {}
	
	public static synchronized UpdateDispatcher getInstance() {
		
		if (instance == null) instance = new UpdateDispatcher();
		return instance;
		
	}
	
	public void addListener(Updatable listener) {
		
		if (!listeners.contains(listener)) listeners.add(listener);
		
	}
	
	public void notifyUpdate() {

		Iterator iterator = listeners.iterator();
		
		while (iterator.hasNext()) {
			
			Updatable listener = (Updatable) iterator.next();
			
			try {
			
				listener.update();
			
			} catch (Exception e) {
				
				e.printStackTrace();
				
			}
			
		}
		
	}
	
	public void removeListener(Updatable listener) {
		
		// contains uses equals, and remove drops the first equal entry; because addListener
		// refuses duplicates, at most one such entry exists.
		if (listeners.contains(listener)) listeners.remove(listener);
		
	}

}
