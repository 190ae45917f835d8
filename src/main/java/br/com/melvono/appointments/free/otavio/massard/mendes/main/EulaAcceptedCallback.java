/*
 * Hook for an activity that wants to be told after the licence is accepted and saved.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.main;

interface EulaAcceptedCallback {

	public void onEulaAccepted();

}
