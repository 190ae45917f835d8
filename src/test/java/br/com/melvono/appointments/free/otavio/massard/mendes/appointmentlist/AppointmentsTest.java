/*
 * Exercises the appointment list in MainActivity: the two-appointment limit, editing and cloning,
 * long-press menus, filters, sorting with day headers, row colours and automatic removal.
 * Appointments are stored before startMain so the first load shows them, or else reload is called
 * afterwards. Because every test runs at local noon, offsets of up to a day keep an appointment on
 * the intended day, and put may then overwrite its hour.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.appointmentlist;

import static br.com.melvono.appointments.free.otavio.massard.mendes.AddActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.*;

import br.com.melvono.appointments.free.otavio.massard.mendes.*;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.*;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.UpdateDispatcher;
import br.com.melvono.appointments.free.otavio.massard.mendes.main.MainActivity;
import br.com.melvono.appointments.free.otavio.massard.mendes.settings.AppSettings;

import com.android.batataframework.cache.ImageCache;

import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;

public class AppointmentsTest extends AppTestCase {
    private MainActivity main;

    /** An appointment minutes from now with the status and, from 0 on, the hour. */
    private Appointment put(String name, int minutes, int status, int hour) throws Exception {
        // Phone "1" and no Twitter name; the status and hour are set on the stored row and written
        // back with update.
        Appointment appointment = store(name, "1", "", minutes);
        appointment.setStatus(status);
        if (hour >= 0) {
            // Zero-padded like the other fields, so hour 9 is stored as "09".
            appointment.setHour(String.format("%02d", hour));
            appointment.setMinute("00");
        }
        AppointmentDao.getInstance().update(appointment);
        return appointment;
    }

    private String names() {
        String names = "";
        for (Object appointment : list(main).appointments) names += " " + ((Appointment) appointment).getContactName();
        return names.trim();
    }

    /** Long presses a row, then picks the choices in the dialogs that follow. */
    private void longPress(int position, int... choices) {
        ListView listView = list(main).getListView();
        // Calls the listener directly with a null view; it must return true, as a handled long
        // press does.
        assertTrue(listView.getOnItemLongClickListener().onItemLongClick(listView, null, position, 0));
        for (int choice : choices) {
            // Each choice clicks an item of the latest dialog, so every choice but the last must
            // open the dialog the next one lands on.
            shadowOf(dialog()).clickOnItem(choice);
            idle();
        }
    }

    private void tap(int position) {
        shadowOf(list(main).getListView()).performItemClick(position);
        idle();
    }

    private static void reload() {
        // Makes the list query the database again, which a change made outside the list requires.
        UpdateDispatcher.getInstance().notifyUpdate();
        idle();
    }

    private int colour(int id) {
        return app.getResources().getColor(id);
    }

    @Test
    public void twoAppointmentsBlockAddAndCloneWithThePurchaseDialog() throws Exception {
        // Two stored appointments reach the limit. The add button then opens the purchase dialog
        // instead of an editor, and its positive button starts a view intent for the store
        // listing.
        store("Ann", "1", "", 60);
        store("Bob", "2", "", 90);
        main = startMain();
        click(main, R.actionbarMain.add);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        AlertDialog purchase = dialog();
        assertEquals(app.getString(R.string.appointments_screen_only_2_contacts), shadowOf(purchase).getMessage());
        purchase.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " play.google.com", store.getAction() + " " + store.getData().getHost());

        tap(0);
        // Saving a clone at the limit adds nothing, so the count stays 2.
        save(main, editor(main), R.actionbarAdd.clone);
        assertEquals(2, AppointmentDao.getInstance().countOf());
    }

    @Test
    public void tapEditsUnconfirmedAppointmentCloneCopiesItDoneOnesOpenNoEditor() throws Exception {
        Appointment ann = store("Ann", "1", "", 60);
        main = startMain();
        tap(0);
        AddActivity add = editor(main);
        assertEquals("Ann", text(add, R.addActivity.editContactName));
        type(add, R.addActivity.editContactName, "Anna");
        save(main, add, R.actionbarAdd.save);
        // The edit changes the stored row in place rather than adding a new one.
        assertEquals("Anna", ((Appointment) AppointmentDao.getInstance().queryForId(ann.getId())).getContactName());

        tap(0);
        add = editor(main);
        type(add, R.addActivity.editContactName, "Bea");
        // The clone leaves Anna as she is and adds Bea as a new row.
        save(main, add, R.actionbarAdd.clone);
        assertEquals("Anna Bea", names());

        // After these choices, Anna's row no longer opens an editor on tap.
        longPress(0, 0, 1);
        tap(0);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void longPressConfirmsIntoTheChosenCalendarAndCancels() throws Exception {
        CalendarStandIn calendar = Robolectric.setupContentProvider(CalendarStandIn.class, "com.android.calendar");
        // Calendar 7 and reminder setting 2 apply to Ann and Bob.
        AppSettings.getInstance().setSynchronize(7);
        AppSettings.getInstance().setReminder(2);
        store("Ann", "555", "", 60);
        store("Bob", "556", "", 90);
        store("Cid", "557", "", 120);
        store("Dan", "558", "", 150);
        main = startMain();
        // Ann gets an event in calendar 7 with an alarm, plus a reminder row whose event id 1 is
        // the path id returned for that first insert. Bob's second choice 1 leaves status 2 and no
        // event. Cid, with reminder 0, gets an event without an alarm and no reminder row. Dan's
        // insert returns null, so no reminder row follows, yet his status is still 1.
        longPress(0, 0, 0);
        longPress(1, 0, 1);
        AppSettings.getInstance().setReminder(0);
        longPress(2, 0, 0);
        AppSettings.getInstance().setSynchronize(8); // a removed calendar: the provider takes no event
        AppSettings.getInstance().setReminder(2);
        longPress(3, 0, 0);

        String statuses = "";
        for (Object appointment : AppointmentDao.getInstance().queryAllSorted()) statuses += ((Appointment) appointment).getStatus();
        // In sorted order: Ann, Bob, Cid, Dan.
        assertEquals("1211", statuses);
        assertEquals(colour(R.color.color_E37474), ((ColorDrawable) row(main, 1).getBackground()).getColor());
        assertEquals("[events 7 Ann (555) 1, reminders 1 15, events 7 Cid (557) 0, events 8 Dan (558) 1]", calendar.inserted.toString());
    }

    @Test
    public void removeActionsDeleteWhatTheyNameAndDropCachedPhotos() throws Exception {
        put("Old", -60, 0, -1);
        put("Con", 10, 1, -1);
        put("Can", 20, 2, -1);
        Long un1 = put("Un1", 30, 0, -1).getId();
        put("Un2", 40, 0, -1);
        main = startMain();
        // Binding row 3, which is Un1 in date order, loads its photo into the cache.
        row(main, 3);
        assertTrue(ImageCache.getInstance(8).contains(un1));
        longPress(3, 1, 0);
        assertFalse(ImageCache.getInstance(8).contains(un1));
        String left = names();
        // Each pass long presses the first row with a single option; the expected string lists the
        // names left after each option in turn.
        for (int option : new int[] { 4, 1, 2, 3 }) {
            longPress(0, option);
            left += "," + names();
        }
        assertEquals("Old Con Can Un2,Old Con Can,Con Can,Can,", left);
        store("Eve", "1", "", 10);
        store("Fay", "1", "", 20);
        reload();
        // The list was emptied above; with Eve and Fay added, option 1 followed by item 5 deletes
        // every appointment.
        longPress(0, 1, 5);
        assertEquals(0, AppointmentDao.getInstance().countOf());
    }

    @Test
    public void filtersAndShowSettingDecideWhatTheListHolds() throws Exception {
        put("Old", -2 * 1440, 0, -1);
        put("Now", 1, 0, -1);
        put("Con", 2, 1, -1);
        put("Can", 3, 2, -1);
        put("Next", 40 * 1440, 0, -1);
        main = startMain();
        String[] expected = { "Old Now Con Can Next", "Now Next", "Con", "Can", "Old" };
        // Navigation items are tried from 4 down to 0, and expected[filter] is the list each item
        // leaves.
        for (int filter = 4; filter >= 0; filter--) {
            main.getSupportActionBar().setSelectedNavigationItem(filter);
            idle();
            assertEquals(expected[filter], names());
        }
        for (int show = 2; show >= 0; show--) {
            // After each reload, the near appointments stay listed and Next, 40 days out, stays
            // out.
            AppSettings.getInstance().setShow(show);
            reload();
            assertTrue(names().contains("Now Con Can") && !names().contains("Next"));
        }
        assertEquals("Now Con Can", names());
    }

    @Test
    public void listSortsByDateThenNameWithOneHeaderPerDay() throws Exception {
        // Days ahead and hours: Dan 1 d at 09:00, Abe and Cid 1 d at 10:00, Bea 2 d at 08:00, Eve
        // 5 d at 09:00.
        put("Eve", 5 * 1440, 0, 9);
        put("Cid", 1440, 0, 10);
        put("Bea", 2 * 1440, 0, 8);
        put("Abe", 1440, 0, 10);
        put("Dan", 1440, 0, 9);
        main = startMain();
        // Abe comes before Cid because equal times are ordered by name.
        assertEquals("Dan Abe Cid Bea Eve", names());
        String headers = "";
        for (int i = 0; i < 5; i++) headers += row(main, i).findViewById(R.section.layout).getVisibility() == View.VISIBLE ? i : "";
        // Headers appear on the first row of each day: 0 for the first day, 3 for Bea, 4 for Eve.
        assertEquals("034", headers);
        Date bea = list(main).adapter.getAppointment(3).appointmentCalendar().getTime();
        assertEquals(date(bea) + new SimpleDateFormat(" (EEEE)").format(bea),
                ((TextView) row(main, 3).findViewById(R.section.text)).getText().toString());
    }

    @Test
    public void thisMonthListsLaterDaysAfterEarlierOnes() throws Exception {
        for (String day : new String[] { "28", "01" }) {
            // Stored at the current time, then moved to day 28 or day 01 of the current month.
            Appointment appointment = store("Day" + day, "1", "", 0);
            appointment.setDay(day);
            AppointmentDao.getInstance().update(appointment);
        }
        AppSettings.getInstance().setShow(app.getResources().getInteger(R.integer.setting_show_month));
        main = startMain();
        assertEquals("Day01 Day28", names());
    }

    @Test
    public void thisWeekLeavesOutTheSameWeekOfNextYear() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // a zone that Mockito's java.time calls know
        Calendar today = new GregorianCalendar(2026, Calendar.DECEMBER, 17, 12, 0);
        // Every Calendar.getInstance returns a copy of today, so when store adds minutes to its
        // copy, later calls keep the same time.
        try (MockedStatic<Calendar> clock = Mockito.mockStatic(Calendar.class, Mockito.CALLS_REAL_METHODS)) {
            clock.when(Calendar::getInstance).thenAnswer(call -> today.clone());
            store("Now", "1", "", 0);
            // 52 weeks on lands in the same week of the year, one year later; the week filter must
            // leave it out.
            store("Later", "1", "", 52 * 7 * 1440);
            AppSettings.getInstance().setShow(app.getResources().getInteger(R.integer.setting_show_week));
            main = startMain();
            assertEquals("Now", names());
        }
    }

    @Test
    public void rowsAreColouredByStatusOldAndTheConfirmableWindow() throws Exception {
        AppSettings.getInstance().setNumberOfDays(1);
        put("Old", -60, 0, -1);
        // At local noon, In falls on the next day at 23:00, about 35 h ahead, and Out on the day
        // after at 00:00, 36 h ahead. One day covers In but not Out; two days cover both.
        put("In", 1440, 0, 23);
        put("Out", 2 * 1440, 0, 0);
        put("Con", 3 * 1440, 1, -1);
        main = startMain();
        // Date text colours: color_E37474 for Old, color_95CB9A for In, black for Out.
        int[] textColours = { colour(R.color.color_E37474), colour(R.color.color_95CB9A), 0xFF000000 };
        for (int i = 0; i < 3; i++) {
            assertEquals(textColours[i], ((TextView) row(main, i).findViewById(R.appointment.date)).getCurrentTextColor());
            assertEquals(View.VISIBLE, row(main, i).findViewById(R.appointment.imageEdit).getVisibility());
        }
        // Con's whole row takes color_95CB9A and hides the edit icon, while rows 0 to 2 keep
        // theirs.
        assertEquals(colour(R.color.color_95CB9A), ((ColorDrawable) row(main, 3).getBackground()).getColor());
        assertEquals(View.INVISIBLE, row(main, 3).findViewById(R.appointment.imageEdit).getVisibility());
        assertEquals("In", ((Appointment) AppointmentDao.getInstance().queryConfirmable().get(0)).getContactName());
        AppSettings.getInstance().setNumberOfDays(2);
        assertEquals(2, AppointmentDao.getInstance().queryConfirmable().size());
    }

    @Test
    public void autoRemoveDeletesOldAppointmentsPastTheSetDays() throws Exception {
        AppSettings.getInstance().setAutoRemoveOldAppointments(2);
        // With two days set, Gone (three days past, status 0) is removed. Done, older but with
        // status 1, and Kept, one day past, stay.
        put("Gone", -3 * 1440, 0, -1);
        put("Done", -5 * 1440, 1, -1);
        put("Kept", -1440, 0, -1);
        main = startMain();
        assertEquals("Done Kept", names());
        assertEquals(2, AppointmentDao.getInstance().countOf());
    }

    /** Records CalendarManager's inserts as "table values". */
    public static class CalendarStandIn extends StandIn {
        final List<String> inserted = new ArrayList<String>();

        public Uri insert(Uri uri, ContentValues v) {
            String table = uri.getLastPathSegment();
            inserted.add(table + (table.equals("events") ? " " + v.get("calendar_id") + " " + v.get("title") + " "
                    + v.get("hasAlarm") : " " + v.get("event_id") + " " + v.get("minutes")));
            // Returns null for calendar 8. Otherwise the URI ends in the running count, so the
            // first insert gets id 1.
            return Integer.valueOf(8).equals(v.get("calendar_id")) ? null : Uri.withAppendedPath(uri, String.valueOf(inserted.size()));
        }
    }
}
