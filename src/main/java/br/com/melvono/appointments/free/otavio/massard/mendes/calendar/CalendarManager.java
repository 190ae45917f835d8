/*
 * Singleton that talks to the device calendar provider for appointments. Its constructor resolves
 * the calendars, events and reminders URIs once, either by reflection on provider contract classes
 * or by probing a fixed authority, and picks the display-name column by SDK level.
 * scheduleReminder writes an event, and sometimes a reminder, into the calendar id stored in
 * AppSettings. getSyncedCalendarName looks up that id's name, and getCalendarList lists the
 * calendars the provider returns behind a don't-synchronize entry.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.calendar;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;

import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.Appointment;
import br.com.melvono.appointments.free.otavio.massard.mendes.settings.AppSettings;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.APPointmentsApp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarManager {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static CalendarManager instance;

    /**
     * Authority used for fallback URIs below SDK 8 (FROYO); calendarBase is used from FROYO on.
     */
    private final String legacyCalendarBase;
    private final String calendarBase;

    private final int apiLevel;
    private final String displayNameColumn;
    private final Uri calendarsUri;
    private final Uri eventsUri;
    private final Uri remindersUri;
    private ContentResolver contentResolver;

    private CalendarManager() {
        // The resolver is needed by uriExists() while the URIs below are resolved.
        this.contentResolver = APPointmentsApp.getInstance().getContentResolver();

        this.legacyCalendarBase = "content://calendar/";
        this.calendarBase = "content://com.android.calendar/";

        this.calendarsUri = this.resolveCalendarsUri();
        this.eventsUri = this.resolveEventsUri();
        this.remindersUri = this.resolveRemindersUri();

        this.apiLevel = android.os.Build.VERSION_CODES.HONEYCOMB;

        // Must come after apiLevel is set: getDisplayNameColumn reads that field, which would
        // still be 0 earlier and pick calendar_displayName on every device.
        this.displayNameColumn = this.getDisplayNameColumn();
    }

    /**
     * Turns a reminder length into the hasAlarm flag: 10 gives 1, while 0 or a negative value
     * gives 0.
     */
    private int toFlag(final int minutes) {
        return minutes > 0 ? 1 : 0;
    }

    // Reads CONTENT_URI from the first provider class found, else falls back to the base URI if it can be queried.
    private Uri resolveUri(final List classes, final String baseSegment) {
        Uri uri = null;
        // The try is the loop body, so a class that is missing or lacks an accessible CONTENT_URI
        // is logged and the next name is tried.
        for (int i = 0; i < classes.size(); i ++) try {
            Class clazz = Class.forName((String)(classes.get(i)));
            uri = (Uri)(clazz.getField("CONTENT_URI").get(clazz));
            if (uri != null) {
                break;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        if (uri == null) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
                uri = Uri.parse(this.legacyCalendarBase + baseSegment);
            } else {
                uri = Uri.parse(this.calendarBase + baseSegment);
            }
            if (!this.uriExists(uri)) {
                uri = null;
            }
        }
        return uri;
    }

    /**
     * Synchronized so two threads can't both build it; the first call pays for the reflection and
     * the provider queries.
     */
    public static synchronized CalendarManager getInstance() {
        if (instance == null) {
            instance = new CalendarManager();
        }
        return instance;
    }

    /**
     * Adds a timed event that lasts 15 minutes from the appointment time, in the appointment
     * calendar's time zone. It returns the new event's id, or null when the provider gives no URI.
     */
    private String insertEvent(final int calendarId, final int minutes, final Appointment appointment) {
        Uri uri = null;
        final Calendar calendar = appointment.appointmentCalendar();
        ContentValues values = new ContentValues();
        values.put("calendar_id", calendarId);
        values.put("title", this.buildEventTitle(appointment));
        values.put("dtstart", calendar.getTimeInMillis());
        // 15 minutes is 15 × 60000 = 900000 ms after dtstart.
        values.put("dtend", calendar.getTimeInMillis() + DateUtils.MINUTE_IN_MILLIS * 15L);
        values.put("eventLocation", appointment.getPlace());
        values.put("description", appointment.getType());
        values.put("eventTimezone", calendar.getTimeZone().getID());
        values.put("allDay", 0);
        // hasAlarm is 1 only for a positive reminder length, which is also when scheduleReminder
        // adds a reminder row.
        values.put("hasAlarm", this.toFlag(minutes));

        uri = this.contentResolver.insert(this.eventsUri, values);
        if (uri == null) {
            return null;
        }
        // A new row's URI ends in its id, so .../events/42 yields "42", which becomes the
        // reminder's event_id.
        return uri.getPathSegments().get(uri.getPathSegments().size() - 1);
    }

    /**
     * Links a reminder of the given minutes to the event; the URI the insert returns is not used.
     */
    private void insertReminder(final String eventId, final int minutes) {
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("minutes", minutes);
        this.contentResolver.insert(remindersUri, values);
    }

    /**
     * Any non-null cursor counts, even one with no rows, and it is closed at once.
     */
    private boolean uriExists(final Uri uri) {
        Cursor cursor = this.contentResolver.query(uri, null, null, null, null);
        if (cursor != null) {
            cursor.close();
        }
        return (cursor != null);
    }

    /**
     * Both the phone number and the Twitter name must be non-null, since each is compared with
     * equals.
     */
    private String buildEventTitle(final Appointment appointment) {
        int phoneFlag = 0;
        int twitterFlag = 0;
        String eventTitle = null;

        if (!appointment.getPhoneNumber().equals("")) {
            phoneFlag = 1;
        }
        if (!appointment.getTwitterScreenName().equals("")) {
            twitterFlag = 1;
        }
        final String contactName = appointment.getContactName();
        // With phone 555 and no Twitter the title is "Name (555)", and with both it is "Name (555
        // | handle)". With neither, the last branch still runs and gives "Name ( | )".
        if (phoneFlag != 0 && twitterFlag == 0) {
            eventTitle = contactName + " (" + appointment.getPhoneNumber() + ")";
        } else if (phoneFlag == 0 && twitterFlag != 0) {
            eventTitle = contactName + " (" + appointment.getTwitterScreenName() + ")";
        } else {
            eventTitle = contactName + " (" + appointment.getPhoneNumber() + " | " + appointment.getTwitterScreenName() + ")";
        }

        return eventTitle;
    }

    /**
     * From API 11 (HONEYCOMB) the column is calendar_displayName; below that it is displayName.
     */
    private String getDisplayNameColumn() {
        return android.os.Build.VERSION.SDK_INT >= this.apiLevel? "calendar_displayName" : "displayName";
    }

    private Uri resolveCalendarsUri() {
        // The CalendarContract class is tried first, then the older Calendar class.
        List classes = new ArrayList<String>(2);
        classes.add("android.provider.CalendarContract$Calendars");
        classes.add("android.provider.Calendar$Calendars");
        return this.resolveUri(classes, "calendars");
    }

    private Uri resolveEventsUri() {
        List classes = new ArrayList<String>(2);
        classes.add("android.provider.CalendarContract$Events");
        classes.add("android.provider.Calendar$Events");
        return this.resolveUri(classes, "events");
    }

    private Uri resolveRemindersUri() {
        List classes = new ArrayList<String>(2);
        classes.add("android.provider.CalendarContract$Reminders");
        classes.add("android.provider.Calendar$Reminders");
        return this.resolveUri(classes, "reminders");
    }

    /**
     * Does nothing unless a calendar is chosen. The event is always inserted, but a reminder row
     * is added only for a positive length and an event that the provider took. The reminder
     * setting indexes ReminderValues and must be in range.
     */
    public void scheduleReminder(final Appointment appointment) {
        final AppSettings settings = AppSettings.getInstance();
        if (settings.isSynchronizeSet()) {
            final int synchronize = settings.getSynchronize();
            final int reminder = settings.getReminder();

            // The reminder setting is an index: 2 selects the third value of ReminderValues, and
            // that value is the number of minutes.
            final int minutes = APPointmentsApp.getInstance().getResources().getIntArray(R.array.ReminderValues)[reminder];
            // The synchronize setting is used directly as the calendar_id of the new event.
            final String eventId = this.insertEvent(synchronize, minutes, appointment);
            if (minutes > 0 && eventId != null) {
                this.insertReminder(eventId, minutes);
            }
        }
    }

    public String getSyncedCalendarName() {
        // The don't-synchronize label is also returned when the query gives no cursor or no row
        // has the stored id.
        String calendarName = APPointmentsApp.getInstance().getString(R.string.synchronize_description_dont_synchronize);
        final AppSettings settings = AppSettings.getInstance();
        if (settings.isSynchronizeSet()) {
            final int synchronize = settings.getSynchronize();
            // The id is passed as a selection argument, so the query matches _id against its
            // string form.
            Cursor cursor = this.contentResolver.query(this.calendarsUri,
                    new String[] { this.displayNameColumn },
                    "_id = ?",
                    new String[] { String.valueOf(synchronize)},
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    calendarName = cursor.getString(cursor.getColumnIndex(this.displayNameColumn));
                }
                cursor.close();
            }
        }
        return calendarName;
    }

    public List getCalendarList() {
        final int noValue = AppSettings.getInstance().getNoValue();

        final String dontSynchronize = APPointmentsApp.getInstance().getString(R.string.synchronize_description_dont_synchronize);
        // This entry, with the settings' no-value id, always comes first, so the list is never
        // empty.
        final CalendarEntry dontSynchronizeEntry = new CalendarEntry(noValue, dontSynchronize);

        List<CalendarEntry> list = new ArrayList<CalendarEntry>();
        list.add(dontSynchronizeEntry);

        try {
            Cursor cursor = this.contentResolver.query(this.calendarsUri,
                    new String[]{"_id", this.displayNameColumn},
                    null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Column indexes are looked up once before walking the rows.
                    final int idIndex = cursor.getColumnIndex("_id");
                    final int displayNameIndex = cursor.getColumnIndex(this.displayNameColumn);

                    do {
                        final int id = cursor.getInt(idIndex);
                        final String displayName = cursor.getString(displayNameIndex);
                        final CalendarEntry calendarEntry = new CalendarEntry(id, displayName);
                        list.add(calendarEntry);
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
        } catch (Exception e) {
            APPointmentsApp.getInstance().showMessage(R.string.settings_fragment_load_calendars_failed);
            e.printStackTrace();
        }

        return list;
    }

}
