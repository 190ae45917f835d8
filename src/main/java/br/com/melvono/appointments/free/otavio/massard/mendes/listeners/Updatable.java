package br.com.melvono.appointments.free.otavio.massard.mendes.listeners;

/**
 * Implemented by anything that UpdateDispatcher should refresh through update.
 */
public interface Updatable {

	void update();
	
}
