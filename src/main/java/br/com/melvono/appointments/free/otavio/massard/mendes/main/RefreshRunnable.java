/*
 * Runnable that calls the activity's refreshNextAppointments when run.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.main;

class RefreshRunnable implements Runnable {

	final MainActivity activity;

	RefreshRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.refreshNextAppointments();
	}

}
