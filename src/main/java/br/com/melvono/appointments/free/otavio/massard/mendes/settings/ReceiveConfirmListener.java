/*
 * Applies the receive dialog's choices when the set button is pressed. It reads the array that
 * ReceiveChoiceListener has been updating, saves the three flags to AppSettings and notifies
 * IndexDispatcher with the receive row's position.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.settings;

import android.content.DialogInterface;

import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.IndexDispatcher;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.APPointmentsApp;

class ReceiveConfirmListener implements DialogInterface.OnClickListener {
    final SettingsFragment fragment;
	private final boolean[] checked;
	private final AppSettings settings;

	ReceiveConfirmListener(SettingsFragment fragment, boolean[] checked, AppSettings settings) {
        this.fragment = fragment;
		this.checked = checked;
		this.settings = settings;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// At least one way must stay checked. With none checked, a message is shown and nothing is
		// saved, so the stored flags keep their previous values.
		if (checked[0] || checked[1] || checked[2]) {
			// Slot order is fixed as SMS, call, Twitter, matching the array built in
			// SettingsFragment.showReceiveDialog.
			this.settings.setReceiveSmsConfirmation(checked[0]);
			this.settings.setReceiveCallConfirmation(checked[1]);
			this.settings.setReceiveTwitterConfirmation(checked[2]);

			IndexDispatcher.getInstance().notifyIndex(
					this.fragment.getResources().getInteger(R.integer.setting_receive));

		} else
			 APPointmentsApp.getInstance().showMessage(R.string.settings_screen_no_choice);
	}
}
