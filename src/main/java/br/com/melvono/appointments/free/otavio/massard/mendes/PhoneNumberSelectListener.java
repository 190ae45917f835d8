/*
 * Fills AddActivity's contact name and phone inputs when a number is chosen in the selection
 * dialog; the reported index is used directly on the same list that backs the dialog's adapter.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes;

import android.content.DialogInterface;

import java.util.List;

class PhoneNumberSelectListener implements DialogInterface.OnClickListener {

	private final List<String> phoneNumbers;
	private final String contactName;
	final AddActivity activity;

	PhoneNumberSelectListener(AddActivity activity, String contactName, List<String> phoneNumbers) {
		this.activity = activity;
		this.contactName = contactName;
		this.phoneNumbers = phoneNumbers;
	}

	@Override
	public void onClick(DialogInterface dialog, int indexSelected) {
		activity.contactNameInput.setText(contactName);
		activity.phoneNumberInput.setText(phoneNumbers.get(indexSelected));
	}
}
