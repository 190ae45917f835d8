/*
 * Reloads RemoveMatchesFragment's list when posted to its handler. ACTION_SEARCH runs a text
 * search with the query, and ACTION_VIEW looks the query up as an id. The results then replace the
 * fragment's appointments and the adapter is notified.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes;

import android.content.Intent;

import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.AppointmentDao;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.APPointmentsApp;

import java.util.List;

class SearchResultsLoader implements Runnable {

	final RemoveMatchesFragment fragment;

	SearchResultsLoader(RemoveMatchesFragment searchFragment) {
		fragment = searchFragment;
	}

	@Override
	public void run() {
		try {
			List appointments = null;
			if (fragment.action.equals(Intent.ACTION_SEARCH)) {
				appointments = AppointmentDao.getInstance().search(fragment.query);
			} else if (fragment.action.equals(Intent.ACTION_VIEW)) {
				appointments = AppointmentDao.getInstance().queryById(fragment.query);
			}

			// Any other action leaves appointments null, so the current list is kept; a failed
			// load shows the load-failed message instead.
			if (appointments != null) {
				fragment.appointments.clear();
				fragment.appointments.addAll(appointments);
				fragment.adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
			APPointmentsApp.getInstance().showMessage(R.string.search_fragment_load_failed);
		}
	}
}
