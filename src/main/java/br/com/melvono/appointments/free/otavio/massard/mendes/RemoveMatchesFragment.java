/*
 * Lists the appointments that match a search or a single id, and lets the user delete one or all
 * of them through the inherited action options. onCreate reads the action and query from the
 * fragment arguments. setupListView then posts a SearchResultsLoader on the inherited handler,
 * which reads those fields and fills the list. After a deletion the update dispatcher is notified,
 * the activity's next appointments are refreshed and an automatic backup runs.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes;

import android.content.res.Resources;
import android.os.Bundle;

import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.AppointmentDao;
import br.com.melvono.appointments.free.otavio.massard.mendes.backup.AppointmentBackup;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.UpdateDispatcher;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.APPointmentsApp;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.AppointmentListFragment;

import java.sql.SQLException;

public class RemoveMatchesFragment extends AppointmentListFragment {

	/**
	 * Package-private so SearchResultsLoader can read them; action decides whether query is
	 * treated as search text or as an id.
	 */
	String action;
	String query;

	@Override
	protected int getActionOptionsArrayId() {
		return R.array.RemoveMatchesOptions;
	}

	@Override
	protected void onActionOptionSelected(int optionSelected, int index) {
		try {
			Resources resources = getResources();

			if (optionSelected == resources.getInteger(R.integer.remove_matches_option_this)) {
				deleteAppointment(index);
			} else if (optionSelected == resources.getInteger(R.integer.remove_matches_option_all_matches)) {
				removeAllMatches();
			}

			UpdateDispatcher.getInstance().notifyUpdate();
			activity.refreshNextAppointments();
			AppointmentBackup.getInstance().runAutoBackup();
		} catch (Exception e) {
			e.printStackTrace();
			APPointmentsApp.getInstance().showMessage(R.string.appointments_fragment_remove_failed);
		}
	}

	/**
	 * Deletes, by id, every appointment the adapter currently holds, which means every match shown
	 * in the list.
	 */
	private void removeAllMatches() throws SQLException {
		AppointmentDao dao = AppointmentDao.getInstance();
		for (int i = 0; i < adapter.getCount(); i++) {
			dao.deleteAppointment(adapter.getAppointment(i).getId());
		}
	}

	@Override
	public void update() {
		setupListView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupListView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		// Expects arguments to have been set; both keys are string resources.
		action = arguments.getString(getString(R.string.search_key_action));
		query = arguments.getString(getString(R.string.search_key_query));
	}

	private void setupListView() {
		// Loading is skipped while the handler is null.
		if (handler != null) {
			SearchResultsLoader searchResultsLoader = new SearchResultsLoader(this);
			handler.post(searchResultsLoader);
		}
	}
}
