/*
 * Stores the app's user settings in one private SharedPreferences file, reached through a lazily
 * created singleton. It also builds the outgoing confirmation texts and the summary strings shown
 * for each setting. Every setter writes through one shared editor and commits at once. The
 * instance registers itself as the file's change listener, so each committed change starts an
 * automatic backup. Message templates hold $…$ placeholders that the format methods replace with
 * appointment data or localized labels, and getters fall back to fixed or resource defaults for
 * keys never written.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.settings;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.Appointment;
import br.com.melvono.appointments.free.otavio.massard.mendes.backup.AppointmentBackup;
import br.com.melvono.appointments.free.otavio.massard.mendes.calendar.CalendarManager;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.APPointmentsApp;

import java.util.Date;

public class AppSettings implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Created on the first getInstance call; the constructor reads the application context, so
	 * APPointmentsApp must already exist by then.
	 */
	private static AppSettings instance;

	/**
	 * Doubles as the SharedPreferences file name, so changing it would leave previously stored
	 * settings in a file nobody reads.
	 */
	private final String appName = "APPointments Settings";
	/**
	 * Preference keys: if one is renamed, its stored value is no longer found and the matching
	 * getter returns its default.
	 */
	private final String sendSmsKey = "Send Confirmation By Sms";
	private final String sendTwitterKey = "Send Confirmation By Twitter";
	private final String receiveSmsKey = "Receive Confirmation By Sms";
	private final String receiveCallKey = "Receive Confirmation By Call";
	private final String receiveTwitterKey = "Receive Confirmation By Twitter";
	private final String numberOfDaysKey = "Number of Days";
	private final String waitBetweenTriesKey = "Wait Between Tries";
	private final String autoRemoveKey = "Auto Remove Old Appointments";
	private final String showKey = "Show";
	private final String synchronizeKey = "Synchronize";
	private final String reminderKey = "Reminder";
	private final String standardMessageKey = "Standard Message";
	private final String confirmationResponseKey = "Confirmation Response";
	private final String cancellationResponseKey = "Cancellation Response";
	private final String cloudStorageKey = "Cloud Storage";
	/**
	 * Default for the synchronize key: getSynchronize returns it when nothing was stored and
	 * isSynchronizeSet compares against it, so a real stored choice must differ from it.
	 */
	private final int noValue = -723;
	
	/**
	 * Template placeholders, replaced with String.replace: every exact occurrence is substituted,
	 * and text that differs from a tag in any character is left as it is.
	 */
	private final String nameTag = "$name$";
	private final String dateTag = "$date$";
	private final String timeTag = "$time$";
	private final String placeTag = "$place$";
	private final String typeTag = "$type$";
	private final String confResTag = "$conRes$";
	private final String canResTag = "$canRes$";
	
	private SharedPreferences preferences;
	/**
	 * One editor shared by all setters; each setter puts a single value and calls commit, which
	 * writes synchronously, so no two settings are batched into one write.
	 */
	private SharedPreferences.Editor editor;

	private AppSettings() {
		preferences = APPointmentsApp.getInstance().getApplicationContext()
				.getSharedPreferences(appName, Context.MODE_PRIVATE);
		// From here on, onSharedPreferenceChanged runs for changes to this file, including those
		// made by the setters below.
		preferences.registerOnSharedPreferenceChangeListener(this);
		editor = preferences.edit();
	}

	/**
	 * Synchronized so that two threads calling at the same time before creation still get a single
	 * instance.
	 */
	public static synchronized AppSettings getInstance() {
		if (instance == null)
			instance = new AppSettings();
		return instance;
	}

	public String getTypeTag() {
		return typeTag;
	}
	
	public String getCanResTag() {
		return canResTag;
	}
	
	public String getConfResTag() {
		return confResTag;
	}
	
	public String getDateTag() {
		return dateTag;
	}
	
	public String getNameTag() {
		return nameTag;
	}
	
	public String getPlaceTag() {
		return placeTag;
	}
	
	public String getTimeTag() {
		return timeTag;
	}
	
	/**
	 * Renders the stored template for display: each tag becomes a localized label naming the field
	 * instead of real appointment data, so the user sees the template's layout.
	 */
	public String getLocalizedStandardMessage() {
		Context context = APPointmentsApp.getInstance().getApplicationContext();
		String message = getStandardMessage();
		message = message.replace(nameTag, context.getString(R.string.settings_adapter_appointments_contact));
		message = message.replace(dateTag, context.getString(R.string.settings_adapter_appointments_date));
		message = message.replace(timeTag, context.getString(R.string.settings_adapter_appointments_time));
		message = message.replace(placeTag, context.getString(R.string.settings_adapter_appointments_place));
		message = message.replace(typeTag, context.getString(R.string.settings_adapter_appointments_type));
		message = message.replace(confResTag, context.getString(R.string.settings_adapter_confirmation_response));
		message = message.replace(canResTag, context.getString(R.string.settings_adapter_cancellation_response));
		return message;
	}
	
	public int getWaitBetweenTries() {
		// Defaults to 1 when never set; setWaitBetweenTries stores the value as minutes.
		return preferences.getInt(waitBetweenTriesKey, 1);
	}

	public boolean isSynchronizeSet() {
		// True once setSynchronize has stored any value other than noValue.
		return getSynchronize() != noValue;
	}

	public boolean isReceiveCallConfirmation() {
		// Defaults: receiving by SMS or call and sending by SMS start enabled, while the Twitter
		// options and cloud storage start disabled.
		return preferences.getBoolean(receiveCallKey, true);
	}

	public boolean isReceiveSmsConfirmation() {
		return preferences.getBoolean(receiveSmsKey, true);
	}

	public boolean isReceiveTwitterConfirmation() {
		return preferences.getBoolean(receiveTwitterKey, false);
	}

	public boolean isSendSmsConfirmation() {
		return preferences.getBoolean(sendSmsKey, true);
	}

	public boolean isSendTwitterConfirmation() {
		return preferences.getBoolean(sendTwitterKey, false);
	}
	
	public boolean isCloudStorage() {
		return preferences.getBoolean(cloudStorageKey, false);
	}

	/**
	 * True if any SMS or call channel is on, so with default settings it returns true.
	 */
	public boolean isSmsOrCallConfirmationEnabled() {
		boolean send = isSendSmsConfirmation();
		boolean receiveSms = isReceiveSmsConfirmation();
		boolean call = isReceiveCallConfirmation();
		return send || receiveSms || call;
	}

	public boolean isTwitterConfirmationEnabled() {
		boolean send = isSendTwitterConfirmation();
		boolean receive = isReceiveTwitterConfirmation();
		return send || receive;
	}
	
	/**
	 * Fills the stored template with the appointment's contact name, formatted date and time,
	 * place, type and the two stored response words. Example: template "$name$, reply $conRes$"
	 * with contact name "client" and confirmation response "YES" becomes "client, reply YES".
	 * String.replace throws NullPointerException if any replacement value is null.
	 */
	public String formatMessage(Appointment appointment) {
		String template = getStandardMessage();
		String confirmationResponse = getConfirmationResponse();
		String cancellationResponse = getCancellationResponse();
	
		// Date and time are both taken from one Date, so they always describe the same instant.
		Date time = appointment.appointmentCalendar().getTime();
		String date = APPointmentsApp.getInstance().formatDate(time);
		String hour = APPointmentsApp.getInstance().formatTime(time);
		
		String message = template.replace(nameTag, appointment.getContactName());
		message = message.replace(dateTag, date);
		message = message.replace(timeTag, hour);
		message = message.replace(placeTag, appointment.getPlace());
		message = message.replace(typeTag, appointment.getType());
		message = message.replace(confResTag, confirmationResponse);
		message = message.replace(canResTag, cancellationResponse);
		return message;
	}
	
	public void setCancellationResponse(String cancellationResponse) {
		editor.putString(cancellationResponseKey, cancellationResponse);
		editor.commit();
	}
	
	public void setReceiveCallConfirmation(boolean value) {
		editor.putBoolean(receiveCallKey, value);
		editor.commit();
	}
	
	/**
	 * A stored 0 means no automatic removal, as getAutoRemoveDescription shows.
	 */
	public void setAutoRemoveOldAppointments(int interval) {
		editor.putInt(autoRemoveKey, interval);
		editor.commit();
	}
	
	public int getAutoRemoveOldAppointments() {
		return preferences.getInt(autoRemoveKey, 0);
	}
	
	/**
	 * Performs the same substitutions as formatMessage, then prefixes "@", the appointment's
	 * screen name and a space so the status mentions that account. A change to the tags must be
	 * made in both methods.
	 */
	public String formatTwitterMessage(Appointment appointment) {
		String template = getStandardMessage();
		String confirmationResponse = getConfirmationResponse();
		String cancellationResponse = getCancellationResponse();
		Date time = appointment.appointmentCalendar().getTime();
		String date = APPointmentsApp.getInstance().formatDate(time);
		String hour = APPointmentsApp.getInstance().formatTime(time);
		String message = template.replace(nameTag, appointment.getContactName());
		message = message.replace(dateTag, date);
		message = message.replace(timeTag, hour);
		message = message.replace(placeTag, appointment.getPlace());
		message = message.replace(typeTag, appointment.getType());
		message = message.replace(confResTag, confirmationResponse);
		message = message.replace(canResTag, cancellationResponse);
		return "@" + appointment.getTwitterScreenName() + " " + message;
	}
	
	public void setConfirmationResponse(String confirmationResponse) {
		editor.putString(confirmationResponseKey, confirmationResponse);
		editor.commit();
	}
	
	public void setReceiveSmsConfirmation(boolean value) {
		editor.putBoolean(receiveSmsKey, value);
		editor.commit();
	}
	
	/**
	 * getNumberOfDays returns 3 until this is called.
	 */
	public void setNumberOfDays(int days) {
		editor.putInt(numberOfDaysKey, days);
		editor.commit();
	}

	/**
	 * Falls back to a localized resource default; the same value fills $canRes$ in formatted
	 * messages.
	 */
	public String getCancellationResponse() {
		return preferences.getString(cancellationResponseKey,
				APPointmentsApp.getInstance().getString(R.string.settings_adapter_default_cancellation_response));
	}
	
	public void setStandardMessage(String message) {
		editor.putString(standardMessageKey, message);
		editor.commit();
	}
	
	public void setReceiveTwitterConfirmation(boolean value) {
		editor.putBoolean(receiveTwitterKey, value);
		editor.commit();
	}

	/**
	 * getReminderDescription uses the stored value as an index into the ReminderOptions array.
	 */
	public void setReminder(int minutes) {
		editor.putInt(reminderKey, minutes);
		editor.commit();
	}

	/**
	 * Falls back to a localized resource default; the same value fills $conRes$ in formatted
	 * messages.
	 */
	public String getConfirmationResponse() {
		return preferences.getString(confirmationResponseKey,
				APPointmentsApp.getInstance().getString(R.string.settings_adapter_default_confirmation_response));
	}
	
	public void setSendSmsConfirmation(boolean value) {
		editor.putBoolean(sendSmsKey, value);
		editor.commit();
	}
	
	/**
	 * Stores a position in the ShowOptions array, which getShowOption reads back as an index.
	 */
	public void setShow(int show) {
		editor.putInt(showKey, show);
		editor.commit();
	}

	public int getNumberOfDays() {
		return preferences.getInt(numberOfDaysKey, 3);
	}

	public void setSendTwitterConfirmation(boolean value) {
		editor.putBoolean(sendTwitterKey, value);
		editor.commit();
	}

	public void setSynchronize(int synchronize) {
		editor.putInt(synchronizeKey, synchronize);
		editor.commit();
	}

	public String getAppName() {
		return appName;
	}
	
	public void setWaitBetweenTries(int minutes) {
		editor.putInt(waitBetweenTriesKey, minutes);
		editor.commit();
	}
	
	public void setCloudStorage(boolean value) {
		editor.putBoolean(cloudStorageKey, value);
		editor.commit();
	}

	public int getReminder() {
		// Defaults to 0, the first ReminderOptions entry.
		return preferences.getInt(reminderKey, 0);
	}

	/**
	 * Returns the don't-remove text when the period is 0; otherwise the period fills the remove
	 * text's placeholder, e.g. 7 is inserted as 7.
	 */
	public String getAutoRemoveDescription() {
		Context context = APPointmentsApp.getInstance().getApplicationContext();
		int period = getAutoRemoveOldAppointments();
		if (period == 0) {
			return context.getString(R.string.auto_remove_description_dont_remove);
		}
		return context.getString(R.string.auto_remove_description_remove, period);
	}

	public int getNoValue() {
		return noValue;
	}

	public String getNumberOfDaysDescription() {
		int numberOfDays = getNumberOfDays();
		return APPointmentsApp.getInstance().getString(R.string.number_of_days_description, numberOfDays);
	}

	/**
	 * Any exception, such as a stored position outside the ShowOptions array, is printed and
	 * leaves the empty string as the result.
	 */
	public String getShowOption() {
		String showOption = "";
		try {
			int position = getShow();
			showOption = APPointmentsApp.getInstance().getResources()
					.getStringArray(R.array.ShowOptions)[position];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return showOption;
	}

	/**
	 * Picks one localized text for the on/off combination of SMS, call and Twitter receiving. The
	 * SMS-only text is the starting value, and it is also what remains when no branch below
	 * matches.
	 */
	public String getReceiveOptionDescription() {
		Context context = APPointmentsApp.getInstance().getApplicationContext();
		boolean sms = isReceiveSmsConfirmation();
		boolean call = isReceiveCallConfirmation();
		boolean twitter = isReceiveTwitterConfirmation();

		String description = context.getString(R.string.receive_option_sms);
		if (!sms && call && !twitter) {
			description = context.getString(R.string.receive_option_call);
		}
		else if (!sms && !call && twitter) {
			description = context.getString(R.string.receive_option_twitter);
		}
		else if (sms && call && !twitter) {
			description = context.getString(R.string.receive_option_sms_and_call);
		}
		else if (sms && !call && twitter) {
			description = context.getString(R.string.receive_option_sms_and_twitter);
		}
		else if (!sms && call && twitter) {
			description = context.getString(R.string.receive_option_call_and_twitter);
		}
		else if (sms && call && twitter) {
			description = context.getString(R.string.receive_option_sms_and_call_and_twitter);
		}
		return description;
	}

	/**
	 * Position 0 is shown as the bare array entry; higher positions are wrapped in
	 * reminder_description_add. An index outside the array is caught, printed, and yields the
	 * empty string.
	 */
	public String getReminderDescription() {
		String description = "";
		try {
			Context context = APPointmentsApp.getInstance().getApplicationContext();
			int position = getReminder();
			String[] descriptions = context.getResources().getStringArray(R.array.ReminderOptions);
			description = descriptions[position];
			if (position > 0) {
				description = context.getString(R.string.reminder_description_add,
						description);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return description;
	}

	/**
	 * The SMS text is the default; Twitter alone or both together replace it.
	 */
	public String getSendOptionDescription() {
		Context context = APPointmentsApp.getInstance().getApplicationContext();
		boolean sms = isSendSmsConfirmation();
		boolean twitter = isSendTwitterConfirmation();
		String description = context.getString(R.string.send_option_sms);
		if (!sms && twitter) {
			description = context.getString(R.string.send_option_twitter);
		}
		else if (sms && twitter) {
			description = context.getString(R.string.send_option_sms_and_twitter);
		}
		return description;
	}

	/**
	 * CalendarManager supplies a calendar name. When that name equals the localized
	 * don't-synchronize text, that text is returned as is; otherwise the name is inserted into the
	 * synchronize text.
	 */
	public String getSynchronizeDescription() {
		Context context = APPointmentsApp.getInstance().getApplicationContext();
		String syncedCalendar = CalendarManager.getInstance().getSyncedCalendarName();
		String synchronize = context.getString(R.string.synchronize_description_dont_synchronize);
		if (!syncedCalendar.equals(synchronize)) {
			synchronize = context.getString(R.string.synchronize_description_synchronize,
					syncedCalendar);
		}
		return synchronize;
	}

	/**
	 * Ignores the key, so a change to any setting in this file leads to an auto backup run.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		AppointmentBackup.getInstance().runAutoBackup();
	}

	public String getCloudStorageDescription() {
		Context context = APPointmentsApp.getInstance().getApplicationContext();
		boolean cloudSync = isCloudStorage();
		String cloudDescription = context.getString(R.string.use_cloud_option_no);
		if (cloudSync) {
			cloudDescription = context.getString(R.string.use_cloud_option_yes);
		}
		return cloudDescription;
	}

	public String getWaitBetweenTriesDescription() {
		int waitTime = getWaitBetweenTries();
		return APPointmentsApp.getInstance().getString(R.string.wait_between_tries_description,
				waitTime);
	}

	/**
	 * The default comes from the setting_show_all integer resource, so an unset preference means
	 * that option.
	 */
	public int getShow() {
		return preferences.getInt(showKey, APPointmentsApp.getInstance().getResources()
				.getInteger(R.integer.setting_show_all));
	}

	public String getStandardMessage() {
		return preferences.getString(standardMessageKey,
				APPointmentsApp.getInstance().getString(R.string.settings_adapter_default_standard_message));
	}

	public int getSynchronize() {
		// Returns noValue while no choice has been stored.
		return preferences.getInt(synchronizeKey, noValue);
	}
}
