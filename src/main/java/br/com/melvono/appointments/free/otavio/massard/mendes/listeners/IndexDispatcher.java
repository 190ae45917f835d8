/*
 * Holds one lazily created, shared list of index listeners and passes each index to every
 * registered listener in the order they were added. Any Exception a listener throws is printed and
 * skipped.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.listeners;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IndexDispatcher {
	
	private static IndexDispatcher instance;
	
	private List listeners;
	
	private IndexDispatcher() {
		
		listeners = new ArrayList();
		
	}
	
	public static synchronized IndexDispatcher getInstance() {
		
		if (instance == null) instance = new IndexDispatcher();
		return instance;
		
	}
	
	public void notifyIndex(int index) {
	
		Iterator iterator = listeners.iterator();
		
		while (iterator.hasNext()) {
			
			IndexListener listener = (IndexListener) iterator.next();
			
			try {
			
				listener.onIndex(index);
			
			} catch (Exception e) {
				
				e.printStackTrace();
				
			}
			
		}
	}
	
	public void addListener(IndexListener listener) {
		
		// A listener already present, judged by equals, is not added again, so it is called once
		// per index.
		if (!listeners.contains(listener)) listeners.add(listener);
		
	}
	
	public void removeListener(IndexListener listener) {
	
		if (listeners.contains(listener)) listeners.remove(listener);
		
	}

}
