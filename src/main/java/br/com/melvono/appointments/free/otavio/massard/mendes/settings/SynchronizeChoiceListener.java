/*
 * Stores the calendar tapped in the synchronize dialog as the synchronize setting, then notifies
 * IndexDispatcher with that row's position, so the list can show the new choice.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.settings;

import android.content.DialogInterface;

import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.calendar.CalendarEntry;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.IndexDispatcher;

import java.util.List;

class SynchronizeChoiceListener implements DialogInterface.OnClickListener {
    final SettingsFragment fragment;
	/**
	 * A raw list of CalendarEntry in the order shown in the dialog; the cast in onClick depends on
	 * that element type.
	 */
	private final  List calendars;

	SynchronizeChoiceListener(SettingsFragment fragment, List calendars) {
        this.fragment = fragment;
		this.calendars = calendars;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which indexes straight into the list: tapping the second name gives which = 1 and
		// calendars.get(1), and that entry's calendar id is saved.
		CalendarEntry calendar = (CalendarEntry) this.calendars.get(which);
		AppSettings.getInstance().setSynchronize(calendar.getCalendarId());
		IndexDispatcher.getInstance().notifyIndex(this.fragment.getResources().getInteger(R.integer.setting_synchronize));
	}
}
