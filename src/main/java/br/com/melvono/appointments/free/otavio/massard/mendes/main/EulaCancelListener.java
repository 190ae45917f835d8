/*
 * Cancel listener for the licence dialog. Cancelling, such as with the back key, finishes the
 * activity.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.main;

import android.app.Activity;
import android.content.DialogInterface;

class EulaCancelListener implements DialogInterface.OnCancelListener {

	private final Activity activity;

	EulaCancelListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		EulaDialog.finishActivity(activity);
	}

}
