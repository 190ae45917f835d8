/*
 * Dialog click listener that, on whichever button it is attached to, calls the held main
 * activity's openPlayStore.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.main;

import android.content.DialogInterface;

class ActionClickListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	ActionClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.openPlayStore();
	}

}
