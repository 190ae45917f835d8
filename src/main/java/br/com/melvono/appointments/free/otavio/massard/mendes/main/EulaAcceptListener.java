/*
 * Positive-button listener for the licence dialog. It stores acceptance first and then notifies
 * the activity, if that activity opted in through EulaAcceptedCallback.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

class EulaAcceptListener implements DialogInterface.OnClickListener {

	private final SharedPreferences preferences;
	private final Activity activity;

	EulaAcceptListener(SharedPreferences preferences, Activity activity) {
		this.preferences = preferences;
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		EulaDialog.saveEulaAccepted(preferences);
		// Activities that do not implement the callback still get the flag saved, but receive no
		// notification.
		if(activity instanceof EulaAcceptedCallback) {
			EulaAcceptedCallback callback = (EulaAcceptedCallback) activity;
			callback.onEulaAccepted();
		}
	}

}
