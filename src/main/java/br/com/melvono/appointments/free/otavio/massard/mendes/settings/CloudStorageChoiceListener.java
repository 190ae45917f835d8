/*
 * Handles a tap in the cloud storage choice dialog. It saves the choice to AppSettings and
 * notifies IndexDispatcher with the position of the cloud storage row, so listeners such as
 * SettingsFragment can redraw that row.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.settings;

import android.content.DialogInterface;

import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.IndexDispatcher;

class CloudStorageChoiceListener implements DialogInterface.OnClickListener {
    final SettingsFragment fragment;
	CloudStorageChoiceListener(SettingsFragment fragment) {
        this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the first option (index 0) turns cloud storage on; any other index turns it off.
		boolean useCloud = (which == 0);
		AppSettings.getInstance().setCloudStorage(useCloud);
		IndexDispatcher.getInstance().notifyIndex(this.fragment.getResources().getInteger(R.integer.setting_use_cloud_storage));
	}
}
