/*
 * Runnable that toggles confirmation services from the stored flag.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.main;

class StartupRunnable implements Runnable {

	final MainActivity activity;

	StartupRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		AppPreferences preferences = AppPreferences.getInstance();
		boolean isConfirmationStarted = preferences
				.isConfirmationStarted();

		// If confirmations are running they are stopped. Otherwise they start only when
		// prepareConfirmations returns true.
		if (isConfirmationStarted) {
			activity.stopConfirmationServices();
		} else if (activity.prepareConfirmations()) {
			activity.startConfirmationServices();
		}
	}

}
