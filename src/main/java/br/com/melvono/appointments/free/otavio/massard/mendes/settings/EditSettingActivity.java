/*
 * position is read once in onCreate and kept in a field. onCreate and onClick both branch on it
 * through isPosition, testing the settings in the same order. onCreate also sets numeric, and
 * onClick uses that flag to choose between parsing a whole number and saving the text as typed.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.settings;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.IndexDispatcher;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.APPointmentsApp;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Edits the setting of the row whose position SettingsFragment passes under
 * edit_setting_key_position: number of days, wait between tries and auto remove take a whole
 * number, the standard message and the two responses take text. Saving stores the value, tells
 * IndexDispatcher the position and finishes.
 */
public class EditSettingActivity extends SherlockActivity implements OnClickListener {
	private int position;
	private boolean numeric;
	private EditText valueInput;

	private boolean isPosition(int settingId) {
		// Compares with the value of the integer resource that settingId names, not with the
		// resource id itself.
		return position == getResources().getInteger(settingId);
	}

	/**
	 * A negative result means the text is not a whole number.
	 */
	private int parseWholeNumber(String text) {
		// Integer.parseInt takes an optional sign, so "+5" gives 5 and "-3" gives -3. A negative
		// number is refused just like "abc" or "99999999999", which overflows an int; zero passes.
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_setting_activity);
		Resources resources = getResources();
		// Without the extra, position is -1 and, unless some setting's integer is also -1, it
		// falls through to the cancellation response.
		position = getIntent().getIntExtra(resources.getString(R.string.edit_setting_key_position), -1);
		AppSettings settings = AppSettings.getInstance();
		int titleId;
		String value;
		// Assumed here; the text branch below clears it.
		numeric = true;
		if (isPosition(R.integer.setting_number_of_days)) {
			titleId = R.string.number_of_days_title;
			value = String.valueOf(settings.getNumberOfDays());
		} else if (isPosition(R.integer.setting_wait_between_tries)) {
			titleId = R.string.wait_between_tries_title;
			value = String.valueOf(settings.getWaitBetweenTries());
		} else if (isPosition(R.integer.setting_auto_remove)) {
			titleId = R.string.auto_remove_title;
			value = String.valueOf(settings.getAutoRemoveOldAppointments());
		} else {
			numeric = false;
			if (isPosition(R.integer.setting_standard_message)) {
				titleId = R.string.standard_message_title;
				value = settings.getStandardMessage();
			} else if (isPosition(R.integer.setting_confirmation_response)) {
				titleId = R.string.confirmation_response_title;
				value = settings.getConfirmationResponse();
			} else {
				titleId = R.string.cancellation_response_title;
				value = settings.getCancellationResponse();
			}
		}
		getSupportActionBar().setTitle(titleId);
		valueInput = (EditText) findViewById(R.editSettingActivity.value);
		if (numeric) {
			// Only the keyboard changes; onClick still checks the text itself.
			valueInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		valueInput.setText(value);
		findViewById(R.editSettingActivity.save).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		AppSettings settings = AppSettings.getInstance();
		String text = valueInput.getText().toString();
		if (numeric) {
			// Numbers are trimmed before parsing, while text settings below are stored exactly as
			// typed, spaces included.
			int number = parseWholeNumber(text.trim());
			if (number < 0) {
				APPointmentsApp.getInstance().showMessage(R.string.edit_setting_not_whole_number);
				// Returns before anything is stored or finished, so the screen stays open with the
				// typed value.
				return;
			}
			if (isPosition(R.integer.setting_number_of_days)) {
				settings.setNumberOfDays(number);
			} else if (isPosition(R.integer.setting_wait_between_tries)) {
				settings.setWaitBetweenTries(number);
			} else {
				settings.setAutoRemoveOldAppointments(number);
			}
		} else if (isPosition(R.integer.setting_standard_message)) {
			settings.setStandardMessage(text);
		} else if (isPosition(R.integer.setting_confirmation_response)) {
			settings.setConfirmationResponse(text);
		} else {
			settings.setCancellationResponse(text);
		}
		// Sent after the value is stored, so a listener that reads the setting again sees the new
		// value.
		IndexDispatcher.getInstance().notifyIndex(position);
		finish();
	}
}
