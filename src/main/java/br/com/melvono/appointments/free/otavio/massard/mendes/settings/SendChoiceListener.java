/*
 * Copies each checkbox toggle of the send dialog into the array shared with SendConfirmListener.
 * Only indexes 0 and 1 are recorded, matching the array's two slots.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.settings;

import android.content.DialogInterface;

class SendChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    final SettingsFragment fragment;
	private final boolean[] checked;

	SendChoiceListener(SettingsFragment fragment, boolean[] checked) {
        this.fragment = fragment;
		this.checked = checked;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		if (which == 0)
			this.checked[0] = isChecked;
		else if (which == 1)
			this.checked[1] = isChecked;
	}
}
