/*
 * Receives the ResponseList passed unchanged by StatusesDispatcher.notifyStatuses.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.listeners;

import twitter4j.ResponseList;

public interface StatusesListener {
	
	public void onStatuses(ResponseList statusList);

}
