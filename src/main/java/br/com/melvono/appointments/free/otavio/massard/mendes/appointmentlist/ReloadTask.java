package br.com.melvono.appointments.free.otavio.massard.mendes.appointmentlist;

/**
 * Upon invocation of its {@link #run()} method, this task reloads the appointments of the fragment and notifies its adapter
 * that the underlying dataset has changed, that will refresh the list view.
 * 
 */
class ReloadTask implements Runnable {
	final AppointmentsFragment appointmentsFragment;

	/**
	 * Create a new task to reload the list of the given fragment.
	 * 
	 * @param appointmentsFragment
	 *            The fragment whose list is reloaded.
	 */
	ReloadTask(AppointmentsFragment appointmentsFragment) {
		this.appointmentsFragment = appointmentsFragment;
	}

	@Override
	public void run() {
		// Loading must come before the notification, which recomputes section starts and redraws
		// the list.
		appointmentsFragment.loadAppointments();
		appointmentsFragment.adapter.notifyDataSetChanged();
	}
}
