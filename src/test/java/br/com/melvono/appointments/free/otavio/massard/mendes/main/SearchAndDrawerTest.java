/*
 * Drives the main activity's search, search results and side drawer under Robolectric. Search
 * intents go to the running activity through the saved controller, which relies on the manifest
 * declaring the activity single-top. Results appear in a fragment tagged "search", and the name
 * helpers read its adapter. Appointments are stored before start(), with minutes from now setting
 * their order, and confirmed() also saves status 1. The drawer is toggled through the home menu
 * item, and its next-appointments list is checked row by row from its views.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.melvono.appointments.free.otavio.massard.mendes.AppTestCase;
import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.RemoveMatchesFragment;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.Appointment;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.AppointmentContentProvider;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.AppointmentDao;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.UpdateDispatcher;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.APPointmentsApp;

import com.actionbarsherlock.app.ActionBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.shadows.ShadowToast;

public class SearchAndDrawerTest extends AppTestCase {

    /** Records the search Android would start; its dialog would then send the SEARCH intent delivered below. */
    @Implements(SearchManager.class)
    public static class StartedSearch extends ShadowSearchManager {
        static ComponentName started;

        @Implementation
        protected void startSearch(String query, boolean select, ComponentName component, Bundle data, boolean global) {
            // Only the target component is kept and no dialog opens, so the test delivers the
            // SEARCH intent itself.
            started = component;
        }
    }

    /**
     * Kept so deliver() can hand later intents to the same activity instance.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        // Saves the licence as accepted before launch so no EULA dialog comes up; StartTest shows
        // that it appears otherwise.
        app.getSharedPreferences("eula", 0).edit().putBoolean("eula.accepted", true).commit();
        controller = launch();
        return controller.get();
    }

    /** The searchable configuration as SearchManager reads it from the activity the SEARCH intent reaches. */
    private SearchableInfo searchable() {
        // Resolves where a search from this package goes and checks that it is this activity in
        // single-top mode, so newIntent reaches the running instance instead of a new one.
        Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().resolveActivity(search, PackageManager.GET_META_DATA).activityInfo;
        assertEquals(MainActivity.class.getName(), info.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
        // Reads the searchable metadata and checks that its suggestion authority belongs to the
        // appointment content provider, which the suggestions test then queries.
        SearchableInfo searchable = SearchableInfo.getActivityMetaData(app, info, 0);
        assertEquals(AppointmentContentProvider.class.getName(),
                app.getPackageManager().resolveContentProvider(searchable.getSuggestAuthority(), 0).name);
        return searchable;
    }

    private void deliver(Intent intent) {
        // idle() lets the posted fragment transactions finish before the caller looks up the
        // results fragment.
        controller.newIntent(intent);
        idle();
    }

    private static RemoveMatchesFragment results(MainActivity activity) {
        return (RemoveMatchesFragment) activity.getSupportFragmentManager().findFragmentByTag("search");
    }

    /**
     * Names come in adapter order, so assertions check both which appointments match and how they
     * are ordered.
     */
    private static List<String> names(RemoveMatchesFragment fragment) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < fragment.adapter.getCount(); i++) {
            names.add(fragment.adapter.getAppointment(i).getContactName());
        }
        return names;
    }

    /**
     * The stored appointment gets status 1 and is written back with update; the drawer's
     * next-appointments list shows only such appointments, while Hugo, stored plainly, is left
     * out.
     */
    private Appointment confirmed(String name, int minutesFromNow) throws Exception {
        Appointment appointment = store(name, "", "", minutesFromNow);
        appointment.setStatus(1);
        AppointmentDao.getInstance().update(appointment);
        return appointment;
    }

    @Test
    @Config(shadows = StartedSearch.class)
    public void searchItemShowsNameAndTwitterMatchesAndBackReturns() throws Exception {
        // Checks the search configuration before anything else runs.
        searchable();
        store("Ana", "5550001", "carla", 60);
        store("Carla", "5551234", "zed", 180);
        store("Bruno", "5559999", "bruno", 120);
        MainActivity activity = start();

        // The action bar search item asks SearchManager to start a search aimed at this activity,
        // which the shadow records.
        activity.getWindow().getDecorView().findViewById(R.actionbarMain.search).performClick();
        idle();
        assertEquals(new ComponentName(app, MainActivity.class), StartedSearch.started);
        // "carl" matches Carla by name and Ana by her Twitter name "carla", but not Bruno; Ana
        // comes first as the earlier appointment.
        deliver(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "carl"));
        assertEquals(List.of("Ana", "Carla"), names(results(activity)));
        ActionBar bar = activity.getSupportActionBar();
        // While results show, the bar carries the search title and drops list navigation.
        assertEquals(activity.getString(R.string.actionbar_search), bar.getTitle());
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, bar.getNavigationMode());

        // Back pops the results and brings back the appointments section with list navigation.
        activity.onBackPressed();
        idle();
        assertNull(results(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("appointments").isVisible());
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
    }

    @Test
    public void newSearchReplacesLastAndBackReturnsToSectionItReplaced() throws Exception {
        store("Ana", "5550001", "", 60);
        store("Bruno", "5554321", "", 120);
        MainActivity activity = start();
        openDrawer(activity);
        // Settings is opened first so the test can check that back returns there rather than to
        // appointments.
        activity.findViewById(R.menu.settingsItem).performClick();
        idle();

        // "4321" matches only Bruno's phone number, so phone numbers are searched too.
        deliver(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "4321"));
        assertEquals(List.of("Bruno"), names(results(activity)));
        deliver(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "An"));
        assertEquals(List.of("Ana"), names(results(activity)));
        // The second search replaces the first results instead of stacking on them, keeping a
        // single back stack entry.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        activity.onBackPressed();
        idle();
        assertNull(results(activity));
        // Back restores settings with its own title and standard navigation.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("settings").isVisible());
        assertEquals("Settings", activity.getSupportActionBar().getTitle());
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, activity.getSupportActionBar().getNavigationMode());
    }

    @Test
    public void removeThisAndRemoveAllMatchesDeleteWhatTheySay() throws Exception {
        store("Ana", "1", "", 60);
        store("Anabel", "2", "", 120);
        store("Mariana", "3", "", 180);
        store("Bruno", "4", "", 240);
        MainActivity activity = start();
        // "ana" matches Ana, Anabel and Mariana regardless of case, but not Bruno.
        deliver(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ana"));
        RemoveMatchesFragment fragment = results(activity);

        // Option 0 on row 1 removes only Anabel; option 1 on row 0 then removes every remaining
        // match, leaving only Bruno in the DAO.
        remove(fragment, 1, 0);
        assertEquals(List.of("Ana", "Mariana"), names(fragment));
        remove(fragment, 0, 1);
        assertEquals(List.of(), names(fragment));
        assertEquals("Bruno", ((Appointment) AppointmentDao.getInstance().queryForAll().get(0)).getContactName());
        assertEquals(1, AppointmentDao.getInstance().countOf());
    }

    /** Long press on a row, "Remove", then the given RemoveMatchesOptions entry. */
    private static void remove(RemoveMatchesFragment fragment, int row, int option) {
        ListView list = fragment.getListView();
        // The view is null and the id 0, so this relies on the listener using only the position.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        // idle lets the removal finish before names() reads the adapter again.
        idle();
    }

    @Test
    public void suggestionsComeFromProviderAndPickedOneIsShown() throws Exception {
        SearchableInfo searchable = searchable();
        store("Ana", "5550001", "ana_t", 60);
        store("Bruno", "5559999", "anab", 120);
        store("Carla", "5551234", "zed", 180);
        MainActivity activity = start();

        // Builds the suggestion URI from the configured authority plus the standard query path, as
        // SearchManager would.
        Uri uri = new Uri.Builder().scheme("content").authority(searchable.getSuggestAuthority())
                .appendPath(SearchManager.SUGGEST_URI_PATH_QUERY).build();
        List<String> rows = new ArrayList<>();
        // The search term goes in as the selection argument, the way SearchManager passes typed
        // text.
        try (Cursor cursor = app.getContentResolver().query(uri, null, searchable.getSuggestSelection(),
                new String[] { "ana" }, null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getInt(3) + "|" + cursor.getString(4));
            }
            // Column order matters here, because the loop above reads columns 1 to 4 by index.
            assertEquals(List.of("_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
                    SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA),
                    List.of(cursor.getColumnNames()));
        }
        int noPhoto = R.drawable.image_no_photo;
        // Carla is left out. Text 2 is the phone number, three spaces, then "@" and the Twitter
        // name; the icon is the no-photo drawable, and the intent data is the appointment id, 1
        // for Ana and 2 for Bruno.
        assertEquals(List.of("Ana|5550001   @ana_t|" + noPhoto + "|1", "Bruno|5559999   @anab|" + noPhoto + "|2"), rows);

        // Picking a suggestion sends its action with the id appended to the data URI; id 2 shows
        // Bruno alone.
        deliver(new Intent(searchable.getSuggestIntentAction(), Uri.parse(searchable.getSuggestIntentData() + "/2")));
        assertEquals(List.of("Bruno"), names(results(activity)));
        // A non-numeric id shows the load-failed toast instead of results.
        deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(searchable.getSuggestIntentData() + "/x")));
        assertEquals(activity.getString(R.string.search_fragment_load_failed), ShadowToast.getTextOfLatestToast());
    }

    private static void openDrawer(MainActivity activity) {
        // The home item toggles the drawer, opening it when closed and closing it when open.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
    }

    @Test
    public void homeTogglesDrawerWhoseEntriesShowSections() {
        MainActivity activity = start();
        ActionBar bar = activity.getSupportActionBar();

        openDrawer(activity);
        assertTrue(activity.menuDrawer.isMenuVisible());
        // Choosing a drawer entry closes the drawer and shows that section.
        activity.findViewById(R.menu.settingsItem).performClick();
        idle();
        assertFalse(activity.menuDrawer.isMenuVisible());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("settings").isVisible());
        assertEquals("Settings", bar.getTitle());
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, bar.getNavigationMode());

        openDrawer(activity);
        activity.findViewById(R.menu.appointmentsItem).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("appointments").isVisible());
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
        // Two toggles in a row leave the drawer closed.
        openDrawer(activity);
        openDrawer(activity);
        assertFalse(activity.menuDrawer.isMenuVisible());
    }

    @Test
    public void drawerListsNextFiveConfirmedWithDateTimeAndWeekday() throws Exception {
        // These are stored out of order; Gil is in the past and Hugo, though sooner than all, is
        // not confirmed. The list takes the five soonest confirmed future ones, Ana 60, Bia 90,
        // Caio 100, Dora 200 and Eva 300 minutes ahead, and leaves out Fabio at 400 as a sixth.
        confirmed("Fabio", 400);
        confirmed("Eva", 300);
        confirmed("Caio", 100);
        confirmed("Ana", 60);
        confirmed("Dora", 200);
        confirmed("Bia", 90);
        confirmed("Gil", -60);
        store("Hugo", "", "", 30);
        MainActivity activity = start();

        openDrawer(activity);
        LinearLayout list = (LinearLayout) activity.findViewById(R.menu.nextAppointmentsContainer);
        assertEquals(List.of("Ana", "Bia", "Caio", "Dora", "Eva"), rowNames(list));
        // Rebuilds Ana's time, 60 minutes from now, to match the first row's date, time and
        // weekday in parentheses.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.MINUTE, 60);
        Date date = when.getTime();
        APPointmentsApp formats = APPointmentsApp.getInstance();
        assertEquals(formats.formatDate(date) + " " + formats.formatTime(date) + new SimpleDateFormat(" (EEEE)").format(date),
                ((TextView) list.getChildAt(0).findViewById(R.nextAppointment.dateTime)).getText().toString());
        // Dividers separate rows, so the last row hides its own.
        assertEquals(View.VISIBLE, list.getChildAt(3).findViewById(R.nextAppointment.divider).getVisibility());
        assertEquals(View.GONE, list.getChildAt(4).findViewById(R.nextAppointment.divider).getVisibility());
    }

    private static List<String> rowNames(LinearLayout list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.nextAppointment.contactName)).getText().toString());
        }
        return names;
    }

    @Test
    public void drawerListFollowsChangesWhileOpenAndBackClosesDrawerFirst() throws Exception {
        MainActivity activity = start();
        // A search is shown first so the test can check that back closes the drawer before it pops
        // the results; with nothing stored, the drawer list starts empty.
        deliver(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "a"));
        openDrawer(activity);
        LinearLayout list = (LinearLayout) activity.findViewById(R.menu.nextAppointmentsContainer);
        assertEquals(List.of(), rowNames(list));

        confirmed("Ana", 60);
        // While the drawer is open, an update notice refreshes its list.
        UpdateDispatcher.getInstance().notifyUpdate();
        idle();
        assertEquals(List.of("Ana"), rowNames(list));

        activity.onBackPressed();
        idle();
        assertFalse(activity.menuDrawer.isMenuVisible());
        assertTrue(results(activity).isVisible());
        // With the drawer closed the same notice leaves the list as it was; reopening the drawer
        // refreshes it.
        confirmed("Bia", 90);
        UpdateDispatcher.getInstance().notifyUpdate();
        idle();
        assertEquals(List.of("Ana"), rowNames(list));
        openDrawer(activity);
        assertEquals(List.of("Ana", "Bia"), rowNames(list));
    }

    @Test
    public void aboutShowsManifestVersionAndCopyrightYears() {
        MainActivity activity = start();
        openDrawer(activity);
        activity.findViewById(R.menu.aboutItem).performClick();
        idle();

        assertEquals("About", activity.getSupportActionBar().getTitle());
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, activity.getSupportActionBar().getNavigationMode());
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.aboutActivity.version)).getText().toString());
        assertEquals("\u00a9 the APPointments authors 2011-" + Calendar.getInstance().get(Calendar.YEAR),
                ((TextView) activity.findViewById(R.aboutActivity.copyright)).getText().toString());
    }
}
