/*
 * Runnable that opens the activity's menu drawer when run.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.main;

class OpenMenuRunnable implements Runnable {

	final MainActivity activity;

	OpenMenuRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.menuDrawer.openMenu();
	}

}
