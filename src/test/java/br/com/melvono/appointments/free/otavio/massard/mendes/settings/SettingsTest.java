/*
 * Checks the settings list opened from the main screen's drawer: its 17 rows, the section headers,
 * the descriptions, the choice dialogs, and EditSettingActivity for typed values. It also checks
 * the description strings that AppSettings builds from stored values. The static helpers open the
 * list, click a row, read a text view inside a row and pick dialog items, and each one idles the
 * main looper. The tall screen qualifier gives every row a laid-out child view, which text()
 * depends on. Calendars answers calendar queries with a fixed cursor.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.settings;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import br.com.melvono.appointments.free.otavio.massard.mendes.AddActivityTest;
import br.com.melvono.appointments.free.otavio.massard.mendes.AppTestCase;
import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Tall enough to lay out all 17 rows. */
@Config(qualifiers = "w480dp-h2000dp")
public class SettingsTest extends AppTestCase {

    /** Android's calendar provider: calendars 7 "Work" and 9 "Home". */
    public static class Calendars extends AddActivityTest.StandIn {
        /**
         * A query without arguments lists both calendars. A query whose first argument is "7"
         * returns only Work, and any other id gives an empty cursor.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "calendar_displayName" });
            if (args == null || args[0].equals("7")) cursor.addRow(new Object[] { 7, "Work" });
            if (args == null) cursor.addRow(new Object[] { 9, "Home" });
            return cursor;
        }
    }

    /** MainActivity → drawer → settings: the settings list. */
    public static ListView openSettings(MainActivity activity) {
        // The home item opens the drawer, and the settings entry inside the drawer is then clicked
        // by its view id.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        activity.findViewById(R.menu.settingsItem).performClick();
        idle();
        return ((SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("settings")).getListView();
    }

    public static void click(ListView list, int row) {
        shadowOf(list).performItemClick(row);
        idle();
    }

    static String text(ListView list, int row, int id) {
        // getChildAt counts only the children on screen, so the adapter position is shifted by the
        // first visible position. The row must be laid out, or the lookup fails.
        return ((TextView) list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(id)).getText().toString();
    }

    public static void choose(ListView list, int row, int... items) {
        click(list, row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Items are clicked in the given order, so in multi-choice dialogs each index toggles that
        // item.
        for (int item : items) shadowOf(dialog).clickOnItem(item);
        // getButton gives null when the dialog has no positive button. For such dialogs the item
        // click alone is the choice.
        if (dialog.getButton(BUTTON_POSITIVE) != null) dialog.getButton(BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void drawerOpensSettingsListWithSectionsTitlesAndValues() {
        ListView list = openSettings(startMain());

        // The 17 rows include the three section headers at positions 0, 5 and 13. sections pairs
        // each position with its title.
        assertEquals(17, list.getAdapter().getCount());
        int[] sections = { 0, R.string.section_general, 5, R.string.section_confirmation, 13, R.string.section_backup };
        for (int i = 0; i < sections.length; i += 2) {
            assertEquals(app.getString(sections[i + 1]), text(list, sections[i], R.section.text));
            assertFalse(list.getAdapter().isEnabled(sections[i]));
        }
        // Row 14 is a setting right after a header and must stay clickable.
        assertTrue(list.getAdapter().isEnabled(14));
        // rows is indexed by position minus one. The null entries stand for the header positions 5
        // and 13, whose texts were checked above.
        String[][] rows = { { "Show", "All" }, { "Calendar", "Don't synchronize" }, { "Reminder", "No reminder" },
                { "Auto remove", "Old appointments are kept" }, null, { "Send requests", "By SMS" },
                { "Receive replies", "By SMS and call" }, { "Days ahead", "Confirm appointments up to 3 days ahead" },
                { "Wait between tries", "Wait 1 minutes between tries" },
                { "Message", AppSettings.getInstance().getLocalizedStandardMessage() },
                { "Confirmation reply", "YES" }, { "Cancellation reply", "NO" }, null,
                { "Cloud backup", "No cloud backup" }, { "Backup", "Save the appointments to external storage" },
                { "Restore", "Replace the appointments with the saved backup" } };
        for (int row = 1; row < 17; row++) {
            if (rows[row - 1] != null) {
                assertEquals(rows[row - 1][0], text(list, row, R.setting.title));
                assertEquals(rows[row - 1][1], text(list, row, R.setting.description));
            }
        }
    }

    @Test
    public void choiceDialogsStoreChoicesAndRowsShowThemAtOnce() {
        // The provider is registered under the calendar authority. The calendar dialog then shows
        // "Don't synchronize" plus Work and Home, which makes 3 items.
        Robolectric.setupContentProvider(Calendars.class, "com.android.calendar");
        ListView list = openSettings(startMain());

        // SMS starts on, so toggling items 0 and 1 on the send row leaves only Twitter, giving "By
        // Twitter". Adding item 2 on the receive row adds Twitter to SMS and call.
        choose(list, 6, 0, 1);
        choose(list, 7, 2);
        choose(list, 1, 0);
        click(list, 2);
        assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        choose(list, 3, 2);
        choose(list, 14, 0);

        assertEquals("By Twitter", text(list, 6, R.setting.description));
        assertEquals("By SMS, call and Twitter", text(list, 7, R.setting.description));
        assertEquals("Today", text(list, 1, R.setting.description));
        assertEquals("Confirmed appointments go to Work", text(list, 2, R.setting.description));
        assertEquals("Remind 15 minutes before", text(list, 3, R.setting.description));
        assertEquals("Appointments are backed up to the cloud", text(list, 14, R.setting.description));
    }

    @Test
    public void sendAndReceiveRefuseEmptyChoiceAndFirstCalendarChoiceUnsets() {
        ListView list = openSettings(startMain());

        // Unticking the only send option would leave no choice. That is refused with a toast, and
        // the row keeps "By SMS".
        choose(list, 6, 0);
        assertEquals(app.getString(R.string.settings_screen_no_choice), ShadowToast.getTextOfLatestToast());
        choose(list, 7, 0, 1);
        assertEquals(app.getString(R.string.settings_screen_no_choice), ShadowToast.getTextOfLatestToast());
        assertEquals("By SMS", text(list, 6, R.setting.description));
        assertEquals("By SMS and call", text(list, 7, R.setting.description));
        // The synchronize dialog's first choice is "don't synchronize".
        AppSettings.getInstance().setSynchronize(7);
        choose(list, 2, 0);
        assertFalse(AppSettings.getInstance().isSynchronizeSet());
    }

    @Test
    public void editSettingShowsValueSavesItNotifiesRowAndFinishes() {
        MainActivity main = startMain();
        ListView list = openSettings(main);
        click(list, 8);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The edit screen learns which setting to edit only from this position extra, which is 8,
        // the days-ahead row.
        assertEquals(8, intent.getIntExtra(app.getString(R.string.edit_setting_key_position), -1));

        EditSettingActivity edit = Robolectric.buildActivity(EditSettingActivity.class, intent).setup().get();
        assertEquals("Days ahead", edit.getSupportActionBar().getTitle());
        TextView value = (TextView) edit.findViewById(R.editSettingActivity.value);
        assertEquals("3", value.getText().toString());
        value.setText("5");
        edit.findViewById(R.editSettingActivity.save).performClick();
        idle();

        assertEquals(5, AppSettings.getInstance().getNumberOfDays());
        assertTrue(edit.isFinishing());
        // The still-open list row shows the new value as soon as the edit is saved.
        assertEquals("Confirm appointments up to 5 days ahead", text(list, 8, R.setting.description));
    }

    @Test
    public void editSettingRefusesNonWholeNumbersAndSavesText() {
        // Rows 4 and 9 hold whole numbers and refuse "2.5", so their screens stay open and their
        // values stay at 0 and 1. Row 11 holds text, accepts "OK" and finishes.
        for (int row : new int[] { 4, 9, 11 }) {
            Intent intent = new Intent(app, EditSettingActivity.class)
                    .putExtra(app.getString(R.string.edit_setting_key_position), row);
            EditSettingActivity edit = Robolectric.buildActivity(EditSettingActivity.class, intent).setup().get();
            ((TextView) edit.findViewById(R.editSettingActivity.value)).setText(row == 11 ? "OK" : "2.5");
            edit.findViewById(R.editSettingActivity.save).performClick();
            idle();
            assertEquals(row == 11, edit.isFinishing());
        }
        assertEquals(app.getString(R.string.edit_setting_not_whole_number), ShadowToast.getTextOfLatestToast());
        AppSettings settings = AppSettings.getInstance();
        assertEquals(0, settings.getAutoRemoveOldAppointments());
        assertEquals(1, settings.getWaitBetweenTries());
        assertEquals("OK", settings.getConfirmationResponse());
    }

    @Test
    public void descriptionsFollowStoredValues() {
        AppSettings settings = AppSettings.getInstance();
        // Bits: 1 SMS, 2 call, 4 Twitter.
        String[] receive = { "By SMS", "By call", "By SMS and call", "By Twitter", "By SMS and Twitter",
                "By call and Twitter", "By SMS, call and Twitter" };
        // Bit 1 is SMS, bit 2 call and bit 4 Twitter, and i = 0 is skipped because it selects
        // nothing. For example, i = 5 turns on SMS and Twitter and expects "By SMS and Twitter".
        for (int i = 1; i < 8; i++) {
            settings.setReceiveSmsConfirmation((i & 1) > 0);
            settings.setReceiveCallConfirmation((i & 2) > 0);
            settings.setReceiveTwitterConfirmation((i & 4) > 0);
            assertEquals(receive[i - 1], settings.getReceiveOptionDescription());
        }
        settings.setSendTwitterConfirmation(true);
        // SMS sending is on by default, so turning Twitter on gives both.
        assertEquals("By SMS and Twitter", settings.getSendOptionDescription());
        settings.setAutoRemoveOldAppointments(30);
        assertEquals("Remove old appointments after 30 days", settings.getAutoRemoveDescription());
        settings.setReminder(5);
        // A stored reminder value of 5 is described as one day before.
        assertEquals("Remind 1 day before", settings.getReminderDescription());
        settings.setShow(9);
        // A show value outside the known options is described as an empty string.
        assertEquals("", settings.getShowOption());
        settings.setStandardMessage("$name$ $canRes$");
        // Placeholders in the stored message are shown as bracketed, localized names.
        assertEquals("[contact] [cancellation reply]", settings.getLocalizedStandardMessage());
    }
}
