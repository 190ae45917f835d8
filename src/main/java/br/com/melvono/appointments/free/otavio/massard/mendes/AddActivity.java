/*
 * Edits one appointment and hands it back to the caller as intent extras. onCreate sets
 * new-appointment defaults and builds the views; loadExtras then overwrites them when the
 * launching intent carries an existing appointment, which also turns on edit mode and the clone
 * menu item. The chosen date and time live in one Calendar that the picker dialogs update, and
 * contacts come from the system picker, with a selection dialog when a contact has several
 * numbers. Saving validates the inputs against the confirmation settings, packs every field under
 * resource-string keys, sets RESULT_OK or RESULT_FIRST_USER for a clone, and finishes.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.TimePicker;

import br.com.melvono.appointments.free.otavio.massard.mendes.settings.AppSettings;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.APPointmentsApp;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.batataframework.ui.KeyboardUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AddActivity extends SherlockActivity implements OnDateSetListener, OnTimeSetListener, OnClickListener,
		OnEditorActionListener {

	private Button dateButton;
	/**
	 * Holds the selected date and time; setDate and setTime write it, and saveAppointment reads it
	 * to build the date and time extras.
	 */
	private Calendar calendar;

	/**
	 * Starts as the resource-defined new-appointment id, is replaced by the passed-in id when
	 * editing, and is reset to the new id when saving as a clone.
	 */
	private long appointmentId;
	/**
	 * Package-private so that PhoneNumberSelectListener can fill the name and phone inputs after a
	 * number is chosen from the dialog.
	 */
	EditText contactNameInput;
	EditText phoneNumberInput;
	/**
	 * Id of the picked or passed-in contact, empty until one is known; originalContactId keeps the
	 * value loaded from the intent so a clone can tell whether the contact was changed.
	 */
	private String contactId;
	private String originalContactId;
	private EditText twitterInput;
	private EditText placeInput;
	private EditText typeInput;
	/**
	 * Defaults to the unconfirmed status resource; otherwise it is passed through from the extras
	 * unchanged.
	 */
	private int status;
	private Button timeButton;
	/**
	 * Set to true only when loadExtras finds extras; it controls whether the clone menu item is
	 * visible.
	 */
	private boolean editing;
	private DatePickerDialog datePickerDialog;
	private TimePickerDialog timePickerDialog;

	private final String emptyString = "";

	/**
	 * Pads values under 10 with a leading zero, so 7 becomes "07" and 12 stays "12"; used for the
	 * month, day, hour and minute extras.
	 */
	private String formatTwoDigits(int number) {
		String result = String.valueOf(number);
		if (number < 10) {
			result = "0" + result;
		}
		return result;
	}

	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.actionbar_add);
	}

	/**
	 * Changes only the hour and minute, so the date already in calendar is kept; the button shows
	 * the app's time format.
	 */
	private void setTime(int hour, int minute) {
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		String timeText = APPointmentsApp.getInstance().formatTime(calendar.getTime());
		timeButton.setText(timeText);
	}

	/**
	 * monthOfYear is zero-based, as Calendar and DatePickerDialog expect, so callers holding a
	 * one-based month subtract 1 first.
	 */
	private void setDate(int year, int monthOfYear, int dayOfMonth) {
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, monthOfYear);
		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		String dateText = APPointmentsApp.getInstance().formatDate(calendar.getTime());
		dateButton.setText(dateText);
	}

	/**
	 * Reads the first row for the picked contact. The name and phone inputs are cleared first, and
	 * contactId must be set before loadPhoneNumbers, which uses it as its query argument. A
	 * contact without phone numbers fills only the name; if the cursor has no row, nothing
	 * changes.
	 */
	private void loadContact(Uri contactUri) {
		String[] projection = new String[] { ContactsContract.Data._ID, ContactsContract.Data.DISPLAY_NAME,
				ContactsContract.Contacts.HAS_PHONE_NUMBER };
		ContentResolver contentResolver = getContentResolver();
		Cursor cursor = contentResolver.query(contactUri, projection, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				contactNameInput.setText(emptyString);
				phoneNumberInput.setText(emptyString);

				int contactIdIndex = cursor.getColumnIndex(ContactsContract.Data._ID);
				int contactNameIndex = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
				int contactHasPhoneNumberIndex = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);

				contactId = cursor.getString(contactIdIndex);
				String contactName = cursor.getString(contactNameIndex);

				int hasPhoneNumber = cursor.getInt(contactHasPhoneNumberIndex);
				if (hasPhoneNumber > 0) {
					loadPhoneNumbers(contactName);
				} else {
					contactNameInput.setText(contactName);
				}
			}
			cursor.close();
		}
	}

	/**
	 * Collects every number stored for contactId. Exactly one number fills name and phone at once,
	 * while two or more open a selection dialog that fills them later. If the query returns no
	 * rows, both inputs stay empty because loadContact already cleared them.
	 */
	private void loadPhoneNumbers(String contactName) {
		String[] projection = new String[] { Phone.NUMBER };
		String selection = Phone.CONTACT_ID + " = ?";
		String[] selectionArgs = new String[] { contactId };
		ContentResolver contentResolver = getContentResolver();
		Cursor phoneNumberCursor = contentResolver.query(Phone.CONTENT_URI, projection, selection, selectionArgs, null);
		if (phoneNumberCursor != null) {
			if (phoneNumberCursor.moveToFirst()) {
				List<String> phoneNumbers = new ArrayList<String>();

				int phoneNumberIndex = phoneNumberCursor.getColumnIndex(Phone.NUMBER);
				do {
					phoneNumbers.add(phoneNumberCursor.getString(phoneNumberIndex));
				} while (phoneNumberCursor.moveToNext());
				if (phoneNumbers.size() == 1) {
					contactNameInput.setText(contactName);
					phoneNumberInput.setText(phoneNumbers.get(0));
				} else {
					showPhoneNumberDialog(contactName, phoneNumbers);
				}
			}
			phoneNumberCursor.close();
		}
	}

	/**
	 * The adapter and the listener share the same list, so the index the dialog reports maps
	 * straight to the number shown at that position.
	 */
	private void showPhoneNumberDialog(String contactName, List<String> phoneNumbers) {
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item,
				phoneNumbers);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.add_select_phone_number));
		DialogInterface.OnClickListener listener = new PhoneNumberSelectListener(this, contactName, phoneNumbers);
		builder.setAdapter(arrayAdapter, listener);
		builder.show();
	}

	/**
	 * Does nothing when validation fails, so the screen stays open with the validation message
	 * shown.
	 */
	private void saveAppointment(boolean saveAsClone) {
		if (validateInput()) {
			if (saveAsClone) {
				// A clone gets the new-appointment id, so the result no longer carries the edited
				// appointment's id.
				appointmentId = getResources().getInteger(R.integer.appointment_new_id);
				// A clone does not reuse the original appointment's contact id
				if (originalContactId.equals(contactId)) {
					contactId = emptyString;
				}
			}

			String contactName = contactNameInput.getText().toString();
			String phoneNumber = phoneNumberInput.getText().toString();
			String twitterScreenName = twitterInput.getText().toString();
			// Calendar months are zero-based, so 1 is added: January (0) is sent as "01", and
			// loadExtras reverses this.
			String month = formatTwoDigits(calendar.get(Calendar.MONTH) + 1);
			String day = formatTwoDigits(calendar.get(Calendar.DAY_OF_MONTH));
			String year = String.valueOf(calendar.get(Calendar.YEAR));
			String hour = formatTwoDigits(calendar.get(Calendar.HOUR_OF_DAY));
			String minute = formatTwoDigits(calendar.get(Calendar.MINUTE));
			String place = placeInput.getText().toString();
			String type = typeInput.getText().toString();

			// The keys are string resources, the same ones loadExtras reads, so writing and
			// reading use identical names.
			Resources resources = getResources();
			Bundle extras = new Bundle();
			extras.putLong(resources.getString(R.string.add_key_id), appointmentId);
			extras.putString(resources.getString(R.string.add_key_contact_id), contactId);
			extras.putString(resources.getString(R.string.add_key_contact_name), contactName);
			extras.putString(resources.getString(R.string.add_key_phone_number), phoneNumber);
			extras.putString(resources.getString(R.string.add_key_twitter_screen_name), twitterScreenName);
			extras.putString(resources.getString(R.string.add_key_month), month);
			extras.putString(resources.getString(R.string.add_key_day), day);
			extras.putString(resources.getString(R.string.add_key_year), year);
			extras.putString(resources.getString(R.string.add_key_hour), hour);
			extras.putString(resources.getString(R.string.add_key_minute), minute);
			extras.putString(resources.getString(R.string.add_key_place), place);
			extras.putString(resources.getString(R.string.add_key_type), type);
			extras.putInt(resources.getString(R.string.add_key_status), status);

			Intent intent = new Intent();
			intent.putExtras(extras);

			// RESULT_FIRST_USER marks a clone so the caller can tell it apart from a plain save.
			if (saveAsClone) {
				setResult(Activity.RESULT_FIRST_USER, intent);
			} else {
				setResult(Activity.RESULT_OK, intent);
			}

			// The keyboard is hidden from whichever view has focus before the activity finishes.
			View currentFocus = getCurrentFocus();
			KeyboardUtil.getInstance().hideKeyboard(currentFocus);
			finish();
		}
	}

	/**
	 * Loads the light label font and the normal input font from assets, finds every view, and sets
	 * both buttons and both picker dialogs to the current moment. It must run before loadExtras,
	 * which writes into these views and dialogs.
	 */
	private void initViews() {
		AssetManager assets = getAssets();
		Typeface typeLight = Typeface.createFromAsset(assets, "ClearfaceGothicLTStd-Light.otf");
		Typeface typeNormal = Typeface.createFromAsset(assets, "verdana.ttf");

		TextView contactNameLabel = (TextView) findViewById(R.addActivity.textContactLabel);
		contactNameLabel.setTypeface(typeLight);
		contactNameInput = (EditText) findViewById(R.addActivity.editContactName);
		contactNameInput.setTypeface(typeNormal);
		phoneNumberInput = (EditText) findViewById(R.addActivity.editContactPhoneNumber);
		phoneNumberInput.setTypeface(typeNormal);
		twitterInput = (EditText) findViewById(R.addActivity.editTwitterScreenName);
		twitterInput.setTypeface(typeNormal);

		TextView dateLabel = (TextView) findViewById(R.addActivity.textDate);
		dateLabel.setTypeface(typeLight);

		Calendar now = Calendar.getInstance();
		String date = APPointmentsApp.getInstance().formatDate(now.getTime());

		dateButton = (Button) findViewById(R.addActivity.dateButton);
		dateButton.setText(date);
		dateButton.setOnClickListener(this);

		String time = APPointmentsApp.getInstance().formatTime(now.getTime());

		timeButton = (Button) findViewById(R.addActivity.timeButton);
		timeButton.setText(time);
		timeButton.setOnClickListener(this);
		// Both dialogs report back to this activity through onDateSet and onTimeSet; the time
		// picker follows the device's 24-hour setting.
		datePickerDialog = new DatePickerDialog(this, this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now
				.get(Calendar.DATE));
		timePickerDialog = new TimePickerDialog(this, this, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), DateFormat.is24HourFormat(this));

		TextView othersLabel = (TextView) findViewById(R.addActivity.textOthers);
		othersLabel.setTypeface(typeLight);

		placeInput = (EditText) findViewById(R.addActivity.editPlace);
		placeInput.setTypeface(typeNormal);

		typeInput = (EditText) findViewById(R.addActivity.editType);
		typeInput.setTypeface(typeNormal);
		// Pressing Done on this last field saves through onEditorAction.
		typeInput.setOnEditorActionListener(this);
	}

	/**
	 * Any extras at all switch the screen into edit mode. Every date and time value must be
	 * present as a numeric string, since Integer.parseInt fails on null or on non-digits.
	 */
	private void loadExtras() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {

				Resources resources = getResources();
				appointmentId = extras.getLong(resources.getString(R.string.add_key_id));
				contactId = extras.getString(resources.getString(R.string.add_key_contact_id));
				originalContactId = contactId;
				contactNameInput.setText(extras.getString(resources.getString(R.string.add_key_contact_name)));
				phoneNumberInput.setText(extras.getString(resources.getString(R.string.add_key_phone_number)));
				twitterInput.setText(extras.getString(resources.getString(R.string.add_key_twitter_screen_name)));

				int year = Integer.parseInt(extras.getString(resources.getString(R.string.add_key_year)));
				int month = Integer.parseInt(extras.getString(resources.getString(R.string.add_key_month)));
				int day = Integer.parseInt(extras.getString(resources.getString(R.string.add_key_day)));
				// The stored month is one-based, for example "03" for March, so 1 is subtracted
				// for Calendar.
				setDate(year, month - 1, day);
				int hour = Integer.parseInt(extras.getString(resources.getString(R.string.add_key_hour)));
				int minute = Integer.parseInt(extras.getString(resources.getString(R.string.add_key_minute)));
				setTime(hour, minute);

				// Syncs the dialogs with the loaded values so they open on the stored date and
				// time instead of the current moment.
				datePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
						.get(Calendar.DAY_OF_MONTH));
				timePickerDialog.updateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
				placeInput.setText(extras.getString(resources.getString(R.string.add_key_place)));
				typeInput.setText(extras.getString(resources.getString(R.string.add_key_type)));
				status = extras.getInt(resources.getString(R.string.add_key_status));
				editing = true;

				// Makes onPrepareOptionsMenu run again, so the clone item appears now that editing
				// is true.
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Checks in order and stops at the first failure, showing its message. The name is always
	 * required, the phone number only when SMS or call confirmation is on, and the Twitter screen
	 * name only when Twitter confirmation is on.
	 */
	private boolean validateInput() {
		boolean result = false;

		Editable contactNameText = contactNameInput.getText();
		if (contactNameText == null || contactNameText.toString().equals("")) {
			APPointmentsApp.getInstance().showMessage(R.string.add_contact_name_empty);
		} else {
			Editable phoneNumberText = phoneNumberInput.getText();
			AppSettings appSettings = AppSettings.getInstance();
			boolean smsOrCallConfirmationEnabled = appSettings.isSmsOrCallConfirmationEnabled();
			if ((phoneNumberText == null || phoneNumberText.toString().equals("")) && smsOrCallConfirmationEnabled) {
				APPointmentsApp.getInstance().showMessage(R.string.add_phone_number_empty);
			} else {
				Editable twitterScreenNameText = twitterInput.getText();
				boolean twitterConfirmationEnabled = AppSettings.getInstance().isTwitterConfirmationEnabled();
				if ((twitterScreenNameText == null || twitterScreenNameText.toString().equals("")) && twitterConfirmationEnabled) {
					APPointmentsApp.getInstance().showMessage(R.string.add_twitter_empty);
				} else {
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Hides the keyboard, then starts the system contact picker with the request code from
	 * resources; any exception while launching is only printed.
	 */
	private void pickContact() {
		try {
			View currentFocus = getCurrentFocus();
			KeyboardUtil.getInstance().hideKeyboard(currentFocus);
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, getResources().getInteger(R.integer.action_pick_contact));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Other request codes and a cancelled pick are ignored; the result's data URI identifies
		// the chosen contact.
		if (requestCode == getResources().getInteger(R.integer.action_pick_contact) && resultCode == RESULT_OK) {
			loadContact(intent.getData());
		}
	}

	@Override
	public void onClick(View v) {
		// In each case the keyboard is hidden first so it does not cover the dialog.
		switch (v.getId()) {
		case R.addActivity.dateButton:
			KeyboardUtil.getInstance().hideKeyboard(dateButton);
			datePickerDialog.show();
			break;
		case R.addActivity.timeButton:
			KeyboardUtil.getInstance().hideKeyboard(timeButton);
			timePickerDialog.show();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_activity);

		// Defaults for a new appointment are set before initViews and loadExtras, and loadExtras
		// may overwrite them.
		Resources resources = getResources();
		appointmentId = resources.getInteger(R.integer.appointment_new_id);
		contactId = emptyString;
		originalContactId = emptyString;
		status = resources.getInteger(R.integer.appointment_status_unconfirmed);
		editing = false;
		calendar = Calendar.getInstance();

		setupActionBar();
		initViews();
		loadExtras();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSherlock().getMenuInflater();
		inflater.inflate(R.menu.actionbar_add, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		setDate(year, monthOfYear, dayOfMonth);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only Done on the type field saves; returning false lets the default editor-action
		// handling continue.
		if (v.getId() == R.addActivity.editType && actionId == EditorInfo.IME_ACTION_DONE) {
			saveAppointment(false);
		}
		return false;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Clone returns true right away, while the other items fall through to the superclass's
		// onOptionsItemSelected.
		switch (item.getItemId()) {
		case R.actionbarAdd.fromContacts:
			pickContact();
			break;
		case R.actionbarAdd.clone:
			saveAppointment(true);
			return true;
		case R.actionbarAdd.save:
			saveAppointment(false);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The clone item is shown only while an existing appointment is being edited.
		menu.findItem(R.actionbarAdd.clone).setVisible(editing);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the search key from starting a search on this screen.
		return false;
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		setTime(hourOfDay, minute);
	}
}
