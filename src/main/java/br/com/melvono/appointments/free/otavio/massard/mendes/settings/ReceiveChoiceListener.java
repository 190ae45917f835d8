/*
 * Copies each checkbox toggle of the receive dialog into the boolean array that
 * ReceiveConfirmListener reads when the user confirms.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.settings;

import android.content.DialogInterface;

class ReceiveChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    final SettingsFragment fragment;
	private final boolean[] checked;

	ReceiveChoiceListener(SettingsFragment fragment, boolean[] checked) {
        this.fragment = fragment;
		this.checked = checked;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// Indexes 0 to 2 match the array's three slots, and any other index is ignored, so the
		// array is never written out of bounds.
		if (which == 0)
			this.checked[0] = isChecked;
		else if (which == 1)
			this.checked[1] = isChecked;
		else if (which == 2)
			this.checked[2] = isChecked;
	}
}
