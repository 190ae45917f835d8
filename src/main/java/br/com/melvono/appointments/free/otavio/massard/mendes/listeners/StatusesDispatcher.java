/*
 * Broadcasts a twitter4j ResponseList to all registered status listeners through one lazily
 * created shared instance, calling each listener in registration order.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.listeners;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import twitter4j.ResponseList;

public class StatusesDispatcher {
	
	private List listeners = new ArrayList();
	private static StatusesDispatcher instance;
	
	private StatusesDispatcher() {}
	
	public static synchronized StatusesDispatcher getInstance() {
		
		if (instance == null) instance = new StatusesDispatcher();
		return instance;
		
	}
	
	public void addListener(StatusesListener listener) {
		
		if (!listeners.contains(listener)) listeners.add(listener);
		
	}
	
	public void notifyStatuses(ResponseList statusList) {

		Iterator iterator = listeners.iterator();
		
		while (iterator.hasNext()) {
			
			StatusesListener listener = (StatusesListener) iterator.next();
			
			try {
			
				// Every listener receives the same ResponseList reference, not a copy.
				listener.onStatuses(statusList);
			
			} catch (Exception e) {
				
				// An Exception from one listener is printed and the loop goes on to the next.
				e.printStackTrace();
				
			}
			
		}
		
	}
	
	public void removeListener(StatusesListener listener) {
		
		if (listeners.contains(listener)) listeners.remove(listener);
		
	}

}
