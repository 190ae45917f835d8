/*
 * Negative-button listener for the licence dialog. Refusing finishes the activity, so nothing runs
 * without acceptance.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.main;

import android.app.Activity;
import android.content.DialogInterface;

class EulaRefuseListener implements DialogInterface.OnClickListener {

	private final Activity activity;

	EulaRefuseListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		EulaDialog.finishActivity(activity);
	}

}
