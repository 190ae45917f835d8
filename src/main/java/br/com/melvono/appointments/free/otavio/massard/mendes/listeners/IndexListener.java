/*
 * Receives each index passed unchanged by IndexDispatcher.notifyIndex.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.listeners;

public interface IndexListener {
	
	public void onIndex(int index);

}
