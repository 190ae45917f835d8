/*
 * Runnable that calls the activity's updateConfirmationService when run.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.main;

class InitRunnable implements Runnable {

	final MainActivity activity;

	InitRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.updateConfirmationService();
	}

}
