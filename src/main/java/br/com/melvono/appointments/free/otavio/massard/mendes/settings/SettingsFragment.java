/*
 * Shows the settings list and reacts to taps on it. onActivityCreated creates a Handler, attaches
 * a SettingsAdapter and registers with IndexDispatcher. The choice listeners in this package save
 * a value to AppSettings and notify IndexDispatcher with a row position; when onIndex is called,
 * it posts a RefreshRunnable that redraws the list. Taps are routed by position: some rows open a
 * dialog, backup and restore call AppointmentBackup directly, and the rest open
 * EditSettingActivity. onDestroy clears the handler and unregisters, so later notifications are
 * dropped.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.backup.AppointmentBackup;
import br.com.melvono.appointments.free.otavio.massard.mendes.calendar.CalendarEntry;
import br.com.melvono.appointments.free.otavio.massard.mendes.calendar.CalendarManager;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.IndexDispatcher;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.IndexListener;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends SherlockListFragment implements AdapterView.OnItemClickListener, IndexListener {
	/**
	 * Set in onActivityCreated and cleared in onDestroy; onIndex checks it for null to skip
	 * refreshes after the fragment is destroyed.
	 */
	private Handler handler;
	/**
	 * Package-private so that RefreshRunnable can call notifyDataSetChanged on it.
	 */
	SettingsAdapter settingsAdapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The handler is bound to the thread that runs onActivityCreated, and posted refreshes run
		// on that thread.
		this.handler = new Handler();

		ListView list = this.getListView();
		list.setScrollingCacheEnabled(false);
		// Rows draw their own divider views, so the list's built-in divider is given zero height.
		list.setDividerHeight(0);
		list.setOnItemClickListener(this);

		this.settingsAdapter = new SettingsAdapter(this.getActivity());
		this.setListAdapter(this.settingsAdapter);

		// Registration happens only after the adapter exists, because a refresh uses
		// settingsAdapter.
		IndexDispatcher.getInstance().addListener(this);

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		this.handler = null;

		IndexDispatcher.getInstance().removeListener(this);

		super.onDestroy();
	}

	@Override
	public void onIndex(int index) {
		// Notifications that arrive after onDestroy has cleared the handler are ignored. Posting
		// moves notifyDataSetChanged onto the handler's thread instead of the caller's.
		if (this.handler != null) {
			RefreshRunnable runnable = new RefreshRunnable(this);
			this.handler.post(runnable);
		}
	}

	private void showSendDialog() {
		AppSettings settings =  AppSettings.getInstance();
		// One array carries the current flags into the dialog. SendChoiceListener updates it on
		// each toggle, and SendConfirmListener reads it on confirm. Each dialog gets a new array,
		// so cancelling leaves AppSettings unchanged.
		boolean checked[] = new boolean[] {settings.isSendSmsConfirmation(), settings.isSendTwitterConfirmation() };
		String sendOptions[] =  this.getResources().getStringArray(R.array.SendOptions);

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle(R.string.settings_screen_send_prompt);
		builder.setIcon(R.drawable.image_more);
		builder.setMultiChoiceItems(sendOptions, checked, new SendChoiceListener(this, checked));
		builder.setPositiveButton(R.string.settings_screen_set_button, new SendConfirmListener(this, checked, settings));
		builder.setNegativeButton(R.string.cancel_button, null);
		builder.show();
	}

	private void showReceiveDialog() {
		AppSettings settings =  AppSettings.getInstance();
		// Uses the same shared-array scheme as the send dialog, with slots for SMS, call and
		// Twitter in that order.
		boolean checked[] = new boolean[] {settings.isReceiveSmsConfirmation(), settings.isReceiveCallConfirmation(), settings.isReceiveTwitterConfirmation() };
		String receiveOptions[] =  this.getResources().getStringArray(R.array.ReceiveOptions);

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle(R.string.settings_screen_receive_prompt);
		builder.setIcon(R.drawable.image_more);
		builder.setMultiChoiceItems(receiveOptions, checked, new ReceiveChoiceListener(this, checked));
		builder.setPositiveButton(R.string.settings_screen_set_button, new ReceiveConfirmListener(this, checked, settings));
		builder.setNegativeButton(R.string.cancel_button, null);
		builder.show();
	}

	private void showShowDialog() {
		FragmentActivity context = this.getActivity();
		String[] showOptions =  this.getResources().getStringArray(R.array.ShowOptions);

		// A plain item list: tapping an item closes the dialog and passes the item's index to
		// ShowChoiceListener.
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item, showOptions);
		AlertDialog.Builder  builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.show_title);
		builder.setIcon(R.drawable.image_more);
		builder.setAdapter(arrayAdapter, new ShowChoiceListener(this));
		builder.show();
	}

	private void showSynchronizeDialog() {
		FragmentActivity context = this.getActivity();
		// Names are added in list order, so the index tapped in the dialog is also the index into
		// calendars, which SynchronizeChoiceListener receives. With no calendars, the dialog has
		// no items to pick.
		List<CalendarEntry> calendars = CalendarManager.getInstance().getCalendarList();
		List<String> calendarNames = new ArrayList<String>(calendars.size());

		for (CalendarEntry entry : calendars)
			calendarNames.add(entry.getDisplayName());

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item, calendarNames);
		AlertDialog.Builder  builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.settings_adapter_synchronize_alert_title);
		builder.setIcon(R.drawable.image_more);
		builder.setAdapter(arrayAdapter, new SynchronizeChoiceListener(this, calendars));
		builder.show();
	}

	private void showUseCloudDialog() {
		FragmentActivity context = this.getActivity();
		// Only the first entry of UseCloudStorageOptions turns cloud storage on, as
		// CloudStorageChoiceListener checks for index 0.
		String[] options =  this.getResources().getStringArray(R.array.UseCloudStorageOptions);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item, options);

		AlertDialog.Builder  builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.settings_screen_use_cloud_title);
		builder.setIcon(R.drawable.image_more);
		builder.setAdapter(arrayAdapter, new CloudStorageChoiceListener(this));
		builder.show();
	}

	private void showReminderDialog() {
		FragmentActivity context = this.getActivity();
		String[] reminderOptions =  this.getResources().getStringArray(R.array.ReminderOptions);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item, reminderOptions);

		AlertDialog.Builder  builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.settings_adapter_reminder_alert_title);
		builder.setIcon(R.drawable.image_more);
		builder.setAdapter(arrayAdapter, new ReminderChoiceListener(this));
		builder.show();
	}

	/**
	 * Positions are compared with the same integer resources that SettingsAdapter uses. Any
	 * position that matches none of the checks, such as number of days or the response texts,
	 * opens EditSettingActivity with that position.
	 */
	private void onSettingClicked(int position) {
		Resources resources = this.getResources();

		if (position == resources.getInteger(R.integer.setting_send))
			this.showSendDialog();
		else if (position == resources.getInteger(R.integer.setting_receive))
			this.showReceiveDialog();
		else if (position == resources.getInteger(R.integer.setting_show))
			this.showShowDialog();
		else if (position == resources.getInteger(R.integer.setting_synchronize))
			this.showSynchronizeDialog();
		else if (position == resources.getInteger(R.integer.setting_reminder))
			this.showReminderDialog();
		else if (position == resources.getInteger(R.integer.setting_use_cloud_storage))
			this.showUseCloudDialog();
		else if (position == resources.getInteger(R.integer.setting_backup))
			AppointmentBackup.getInstance().exportToExternalStorage();
		else if (position == resources.getInteger(R.integer.setting_restore))
			AppointmentBackup.getInstance().importFromExternalStorage();
		else
			this.openEditSettingActivity(position);
	}

	private void openEditSettingActivity(int position) {
		// The position is stored under a key read from a string resource, so the receiving
		// activity must read it with the same resource.
		int keyId = R.string.edit_setting_key_position;
		Bundle params = new Bundle();
		params.putInt(this.getString(keyId), position);

		Intent intent = new Intent(this.getActivity(), EditSettingActivity.class);
		intent.putExtras(params);
		this.startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id) {
		// The row's position alone selects the action; the view and id are not used.
		this.onSettingClicked(position);
	}
}
