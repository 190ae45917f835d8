/*
 * Saves the tapped reminder option and notifies IndexDispatcher with the reminder row's position,
 * so the list can refresh that row.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.settings;

import android.content.DialogInterface;

import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.IndexDispatcher;

class ReminderChoiceListener implements DialogInterface.OnClickListener {
    final SettingsFragment fragment;
	ReminderChoiceListener(SettingsFragment fragment) {
        this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The option's index itself is stored, so the order of the ReminderOptions array defines
		// the saved values; for example, tapping the third item stores 2.
		AppSettings.getInstance().setReminder(which);
		IndexDispatcher.getInstance().notifyIndex(this.fragment.getResources().getInteger(R.integer.setting_reminder));
	}
}
