/*
 * Process-wide singleton over one private shared-preferences file. It holds the list filter
 * selection, whether confirmations are started, and a first-start flag. Each setter writes through
 * one shared editor and commits synchronously before returning. Each getter reads directly and
 * falls back to a default when the key is absent.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.main;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.APPointmentsApp;

public class AppPreferences {

	/**
	 * Created lazily on the first getInstance call and kept for the life of the process.
	 */
	private static AppPreferences instance;

	private final String preferencesName = "Running Settings";
	private final String confirmationKey = "Confirmation Started";
	private final String firstStartKey = "First Start";
	private final String filterKey = "preference_filter_selection";

	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	/**
	 * Needs the application singleton to be ready, because the preferences file comes from the
	 * application context.
	 */
	private AppPreferences() {
		preferences = APPointmentsApp.getInstance().getApplicationContext()
				.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		// One editor is kept for the instance's lifetime and reused by every setter.
		editor = preferences.edit();
	}

	/**
	 * Synchronized so that two threads racing on the first call cannot build two instances.
	 */
	public static synchronized AppPreferences getInstance() {
		if (instance == null) {
			instance = new AppPreferences();
		}
		return instance;
	}

	public void setFilterOption(int option) {
		editor.putInt(filterKey, option);
		editor.commit();
	}

	public void setConfirmationStarted(boolean started) {
		editor.putBoolean(confirmationKey, started);
		editor.commit();
	}

	/**
	 * When nothing has been stored yet, the "all" filter option integer resource is returned.
	 */
	public int getFilterOption() {
		APPointmentsApp app = APPointmentsApp.getInstance();
		int defaultOption = app.getResources().getInteger(
				R.integer.filter_option_all);
		return preferences.getInt(filterKey, defaultOption);
	}

	public void setFirstStart(boolean firstStart) {
		editor.putBoolean(firstStartKey, firstStart);
		editor.commit();
	}

	public boolean isConfirmationStarted() {
		return preferences.getBoolean(confirmationKey, false);
	}

	/**
	 * Defaults to true, so this stays true until setFirstStart(false) has been committed.
	 */
	public boolean isFirstStart() {
		return preferences.getBoolean(firstStartKey, true);
	}

}
