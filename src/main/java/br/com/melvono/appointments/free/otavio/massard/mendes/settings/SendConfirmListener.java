/*
 * When the send dialog's set button is pressed, saves slot 0 as the SMS flag and slot 1 as the
 * Twitter flag. It then notifies IndexDispatcher with the send row's position, so the list can
 * redraw that row.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.settings;

import android.content.DialogInterface;

import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.IndexDispatcher;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.APPointmentsApp;

class SendConfirmListener implements DialogInterface.OnClickListener {
    final SettingsFragment fragment;
	private final boolean[] checked;
	private final AppSettings settings;

	SendConfirmListener(SettingsFragment fragment, boolean[] checked, AppSettings settings) {
        this.fragment = fragment;
        this.checked = checked;
		this.settings = settings;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// With neither option checked, only a message is shown and the stored send flags stay as
		// they were.
		if (this.checked[0] ||this.checked[1]) {
			this.settings.setSendSmsConfirmation(this.checked[0]);
			this.settings.setSendTwitterConfirmation(this.checked[1]);

			IndexDispatcher.getInstance().notifyIndex(
					this.fragment.getResources().getInteger(R.integer.setting_send));

		} else
			 APPointmentsApp.getInstance().showMessage(R.string.settings_screen_no_choice);
	}
}
