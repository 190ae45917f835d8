/*
 * Drives AddActivity from the action bar, from a contacts pick and through its checks, then
 * inspects what it saves or refuses. The static helpers are shared with other tests. editor builds
 * AddActivity from the intent MainActivity last started for a result and keeps that intent in
 * started. save replays that intent with AddActivity's result, so editor must run before each
 * save. Every click or delivered result is followed by idle, so queued main-thread work finishes
 * before the asserts.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.TextView;

import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.Appointment;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.AppointmentDao;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointmentlist.AppointmentsFragment;
import br.com.melvono.appointments.free.otavio.massard.mendes.main.MainActivity;
import br.com.melvono.appointments.free.otavio.massard.mendes.settings.AppSettings;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.APPointmentsApp;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AddActivityTest extends AppTestCase {
    /**
     * Set by editor and read by save; it holds only the most recent editor's request.
     */
    private static Intent started;

    public static void click(Activity activity, int id) {
        // Searching the decor view finds action bar items as well as content views.
        activity.getWindow().getDecorView().findViewById(id).performClick();
        idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static AddActivity editor(Activity main) {
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        // setup creates, starts and resumes the activity with the intent MainActivity sent.
        AddActivity add = Robolectric.buildActivity(AddActivity.class, started).setup().get();
        idle();
        return add;
    }

    /** Clicks save or clone, hands the result to MainActivity. */
    public static void save(Activity main, AddActivity add, int item) {
        click(add, item);
        // Delivers AddActivity's result code and intent to MainActivity as if the system returned
        // them.
        shadowOf(main).receiveResult(started, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        idle();
    }

    public static AppointmentsFragment list(MainActivity main) {
        return (AppointmentsFragment) main.getSupportFragmentManager().findFragmentByTag("appointments");
    }

    public static View row(MainActivity main, int position) {
        // Passing no view to recycle binds a fresh row for that position on every call.
        return list(main).adapter.getView(position, null, list(main).getListView());
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String date(Date date) {
        return APPointmentsApp.getInstance().formatDate(date);
    }

    private void refused(AddActivity add, int message) {
        click(add, R.actionbarAdd.save);
        // A refusal shows its message as a toast and leaves the activity open.
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
    }

    private String contact(AddActivity add) {
        return text(add, R.addActivity.editContactName) + " " + text(add, R.addActivity.editContactPhoneNumber);
    }

    @Test
    public void addFromActionBarSavesPickedDateAndTimeAndListsIt() throws Exception {
        MainActivity main = startMain();
        click(main, R.actionbarMain.add);
        AddActivity add = editor(main);
        Date now = new Date();
        // A new appointment starts at the current date and time and offers no clone item.
        assertEquals(date(now), text(add, R.addActivity.dateButton));
        assertEquals(APPointmentsApp.getInstance().formatTime(now), text(add, R.addActivity.timeButton));
        assertNull(add.getWindow().getDecorView().findViewById(R.actionbarAdd.clone));

        // The picker's months are zero-based: 0 is the first month, which is stored below as "01".
        click(add, R.addActivity.dateButton);
        ((DatePickerDialog) dialog()).updateDate(2031, 0, 5);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(add, R.addActivity.timeButton);
        ((TimePickerDialog) dialog()).updateTime(9, 7);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(date(new GregorianCalendar(2031, 0, 5).getTime()), text(add, R.addActivity.dateButton));
        type(add, R.addActivity.editContactName, "Ann");
        type(add, R.addActivity.editContactPhoneNumber, "555");
        type(add, R.addActivity.editPlace, "Lab");
        save(main, add, R.actionbarAdd.save);

        Appointment a = (Appointment) AppointmentDao.getInstance().queryForAll().get(0);
        // Splits into day 05, month 01, the year, hour 09, a space and minute 07; each field is
        // kept as a zero-padded string.
        assertEquals("Ann555Lab0501203109 07", a.getContactName() + a.getPhoneNumber() + a.getPlace() + a.getDay()
                + a.getMonth() + a.getYear() + a.getHour() + " " + a.getMinute());
        assertEquals("Ann", ((TextView) row(main, 0).findViewById(R.appointment.contactName)).getText().toString());
    }

    @Test
    public void saveRefusesEachMissingFieldWithItsMessage() {
        AddActivity add = Robolectric.buildActivity(AddActivity.class).setup().get();
        AppSettings settings = AppSettings.getInstance();
        // Each refusal names the first field still missing: the name, then the phone number.
        refused(add, R.string.add_contact_name_empty);
        type(add, R.addActivity.editContactName, "Ann");
        refused(add, R.string.add_phone_number_empty);
        // With SMS sending, SMS receiving and call receiving off and Twitter receiving on, the
        // Twitter name is required instead of the phone, and the last save succeeds without a
        // number.
        settings.setSendSmsConfirmation(false);
        settings.setReceiveSmsConfirmation(false);
        settings.setReceiveCallConfirmation(false);
        settings.setReceiveTwitterConfirmation(true);
        refused(add, R.string.add_twitter_empty);
        type(add, R.addActivity.editTwitterScreenName, "ann");
        click(add, R.actionbarAdd.save);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertTrue(add.isFinishing());
    }

    @Test
    public void fromContactsFillsNameAndNumberWithAChooserForSeveralNumbers() {
        Robolectric.setupContentProvider(ContactsStandIn.class, Contacts.CONTENT_URI.getAuthority());
        AddActivity add = Robolectric.buildActivity(AddActivity.class).setup().get();
        // Contact 1 has one number, filled at once. Contact 2 has two, so a chooser opens and item
        // 1 picks "333". Contact 0 has none, so the number stays empty.
        pick(add, 1);
        assertEquals("Contact 1 111", contact(add));
        pick(add, 2);
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("Contact 2 333", contact(add));
        pick(add, 0);
        assertEquals("Contact 0 ", contact(add));
    }

    private static void pick(AddActivity add, int contact) {
        click(add, R.actionbarAdd.fromContacts);
        IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        // The pick must target the contacts list itself.
        assertEquals(Contacts.CONTENT_URI, pick.intent.getData());
        // The reply's URI ends in the contact id that ContactsStandIn reads back.
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, contact)));
        idle();
    }

    /** Contact i has the numbers NUMBERS[i]. */
    public static class ContactsStandIn extends StandIn {
        /**
         * Indexed by contact id, so only ids 0 to 2 can be answered.
         */
        private static final String[][] NUMBERS = { {}, { "111" }, { "222", "333" } };

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The columns are the projection the caller asks for. The rows below therefore assume
            // a one-column phone query and a three-column contact query.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(Phone.CONTENT_URI)) {
                // args[0] is read as the contact id of the phone query.
                for (String number : NUMBERS[Integer.parseInt(args[0])]) cursor.addRow(new Object[] { number });
            } else {
                int id = (int) ContentUris.parseId(uri);
                // The id, a display name, and the count of that contact's numbers.
                cursor.addRow(new Object[] { id, "Contact " + id, NUMBERS[id].length });
            }
            return cursor;
        }
    }

    public static class StandIn extends ContentProvider {
        /**
         * Every query returns null and no write changes a row; subclasses override only what a
         * test needs.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
