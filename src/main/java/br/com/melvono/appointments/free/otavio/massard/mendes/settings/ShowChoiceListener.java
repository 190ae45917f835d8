/*
 * Saves the tapped show option's index to AppSettings and notifies IndexDispatcher with the show
 * row's position, so the settings list can redraw that row. It also signals UpdateDispatcher.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.settings;

import android.content.DialogInterface;

import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.IndexDispatcher;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.UpdateDispatcher;

class ShowChoiceListener implements DialogInterface.OnClickListener {
    final SettingsFragment fragment;
	ShowChoiceListener(SettingsFragment fragment) {
        this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The index is stored as it is, so the order of the ShowOptions array fixes what each
		// saved value means.
		AppSettings.getInstance().setShow(which);
		IndexDispatcher.getInstance().notifyIndex(this.fragment.getResources().getInteger(R.integer.setting_show));
		UpdateDispatcher.getInstance().notifyUpdate();
	}
}
