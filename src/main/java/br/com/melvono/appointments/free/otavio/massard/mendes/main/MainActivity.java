/*
 * Main screen that shows one of three sections (the appointment list, settings or about) in a
 * single fragment container, with a side drawer of upcoming confirmed appointments, a filter
 * spinner in the action bar, and a search view that is pushed over the current section. New and
 * edited appointments come back from AddActivity through onActivityResult, are stored with
 * AppointmentDao, and then trigger an update broadcast, a confirmation-service check and an auto
 * backup. Starting confirmations runs a chain of checks on the confirmable appointments before the
 * sending and receiving services are started. The fields currentSection, navigationEnabled and the
 * two ignore flags carry state between the section methods, the back-stack callback and the
 * spinner callback. Dispatcher listeners are registered at the end of onCreate and removed in
 * onDestroy, and cross-thread work is posted through the handler, which is cleared on destroy.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.main;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.melvono.appointments.free.otavio.massard.mendes.AboutFragment;
import br.com.melvono.appointments.free.otavio.massard.mendes.AddActivity;
import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.RemoveMatchesFragment;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.Appointment;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.AppointmentDao;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointmentlist.AppointmentsFragment;
import br.com.melvono.appointments.free.otavio.massard.mendes.backup.AppointmentBackup;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.AppointmentDispatcher;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.AppointmentListener;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.IndexDispatcher;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.IndexListener;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.UpdateDispatcher;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.Updatable;
import br.com.melvono.appointments.free.otavio.massard.mendes.service.SendConfirmationService;
import br.com.melvono.appointments.free.otavio.massard.mendes.service.TwitterReceiver;
import br.com.melvono.appointments.free.otavio.massard.mendes.settings.AppSettings;
import br.com.melvono.appointments.free.otavio.massard.mendes.settings.SettingsFragment;
import br.com.melvono.appointments.free.otavio.massard.mendes.twitter.TwitterManager;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.APPointmentsApp;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.NotificationHelper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.batataframework.exception.FrameworkException;
import com.android.batataframework.task.TaskScheduler;
import com.android.batataframework.view.MenuScrollView;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.widget.MenuDrawerManager;

public class MainActivity extends SherlockFragmentActivity
        implements FragmentManager.OnBackStackChangedListener,
        View.OnClickListener, Updatable,
        AppointmentListener, IndexListener, ActionBar.OnNavigationListener {
    /**
     * Fragment tags; showFragment uses them to find a fragment already in the container, and the
     * search tag also decides whether a transaction goes on the back stack.
     */
    private final String
            appointmentsTag = "appointments", searchTag = "search",
            settingsTag = "settings", aboutTag = "about";
    /**
     * Section ids, stored in currentSection and also used as indexes into the MenuOptions string
     * array, so that array's order must match these values.
     */
    private final int
            appointmentsSection = 0, settingsSection = 1, aboutSection = 2;
    /**
     * Target of openPlayStore's view intent.
     */
    private final String playStoreUrl =
            "https://play.google.com/store/apps/details?id=com.example.appointments";
    private final int lastSectionIndex = 2;

    private FragmentManager fragmentManager;
    private ActionBar actionBar;
    /**
     * Drawer wrapper that owns the content and menu layouts; its visibility decides whether
     * update() and toggleMenu rebuild the upcoming list.
     */
    MenuDrawerManager menuDrawer;
    /**
     * navigationEnabled selects list or standard action bar mode in updateNavigationMode;
     * ignoreNextNavigation swallows the first spinner callback after setup; ignoreBackStackChange
     * swallows the callback caused by showFragment's own pop.
     */
    private boolean
            navigationEnabled, ignoreNextNavigation,
            ignoreBackStackChange;
    /**
     * selectedFilter is the spinner position saved in AppPreferences; initialOrientation is
     * captured once in onCreate and never updated.
     */
    private int
            currentSection, selectedFilter, initialOrientation;
    private TwitterManager twitterAuthorizer;
    /**
     * Main-thread handler for posted runnables; it is set to null in onDestroy, and the posting
     * methods check for null before using it.
     */
    private Handler handler;

    /**
     * The back stack holds at most the one search entry: only search transactions are added to it,
     * and any existing entry is popped first. Section fragments are replaced only when no fragment
     * with that tag is present, while a search always replaces, so a second search pops the first
     * before adding itself.
     */
    private void showFragment(Fragment fragment, String tag) {
        boolean isSearch = tag.equals(searchTag);

        if (fragmentManager.findFragmentByTag(tag) == null || isSearch) {
            if (fragmentManager.getBackStackEntryCount() == 1) {
                // The pop below fires onBackStackChanged; the flag makes that callback do nothing,
                // so the section is not re-shown in the middle of this replacement.
                ignoreBackStackChange = true;
                fragmentManager.popBackStack();
            }
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.mainActivity.fragmentContainer, fragment, tag);
            if (isSearch) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        }
    }

    /**
     * Packs the intent action and the query under resource-defined keys for RemoveMatchesFragment,
     * shows it with the search title, and switches the action bar to standard mode so the filter
     * spinner is hidden while searching.
     */
    private void showSearch(String intentAction, String terms) {
        Bundle extras = new Bundle();

        extras.putString(getString(R.string.search_key_action), intentAction);
        extras.putString(getString(R.string.search_key_query), terms);

        Fragment searchFragment = new RemoveMatchesFragment();
        searchFragment.setArguments(extras);
        showFragment(searchFragment, searchTag);

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.actionbar_search);

        navigationEnabled = false;
        updateNavigationMode();
    }

    /**
     * Stops at the first appointment with an empty phone number, shows a message naming that
     * contact and returns false; an empty list passes.
     */
    private boolean validatePhoneNumbers(List<Appointment> appointments) {
        for (Appointment appointment : appointments) {
            if (appointment.getPhoneNumber().equals("")) {
                APPointmentsApp.getInstance().showMessage(appointment.getContactName() +
                        " "+ getString(R.string.send_confirmations_empty_phone));
                return false;
            }
        }
        return true;
    }

    /**
     * Same first-failure rule as the phone check, applied to the Twitter screen name.
     */
    private boolean validateTwitterNames(List<Appointment> appointments) {
        for (Appointment appointment : appointments) {
            if (appointment.getTwitterScreenName().equals("")) {
                APPointmentsApp.getInstance().showMessage(appointment.getContactName() +
                        " "+ getString(R.string.send_confirmations_empty_twitter));
                return false;
            }
        }
        return true;
    }

    /**
     * Checks three 140-character limits per appointment: the formatted outgoing tweet, and the
     * confirmation and cancellation replies, each built as "@" + screen name + " " + message. An
     * oversize tweet aborts at once; an oversize reply marks the result invalid and moves on, so
     * every offending contact is reported. Example: a 10-character screen name adds 12 characters,
     * so a confirmation message longer than 128 characters fails.
     */
    private boolean validateTweetLengths(List<Appointment> confirmed) {
        AppSettings settings = AppSettings.getInstance();
        String confirmationMessage = settings.getConfirmationResponse();
        String cancellationMessage = settings.getCancellationResponse();

        boolean valid = true;
        StringBuilder error = new StringBuilder();

        for (Appointment appointment : confirmed) {
            if (settings.formatTwitterMessage(appointment).length() > 140) {
                error.append(appointment.getContactName());
                error.append(getString(R.string.appointments_screen_twitter_big_tweet));
                APPointmentsApp.getInstance().showMessage(error.toString());
                return false;
            }

            String response, screenName = appointment.getTwitterScreenName();
            response = "@" + screenName + " " + confirmationMessage;
            if (response.length() > 140) {
                error.append(appointment.getContactName());
                error.append(getString(R.string.appointments_screen_twitter_big_confirmation_response));
                APPointmentsApp.getInstance().showMessage(error.toString());
                error.setLength(0);
                valid = false;
                // After a confirmation-reply failure the cancellation reply of the same
                // appointment is not checked.
                continue;
            }

            response = "@" + screenName + " " + cancellationMessage;
            if (response.length() > 140) {
                error.append(appointment.getContactName());
                error.append(getString(R.string.appointments_screen_twitter_big_cancelation_response));
                APPointmentsApp.getInstance().showMessage(error.toString());
                error.setLength(0);
                valid = false;
            }
        }

        return valid;
    }

    /**
     * Ensures the confirmations start conditions are met.
     * @return True if confirmations can be started. False otherwise.
     */
    final boolean prepareConfirmations() {
        boolean allowStart = true;

        try {
            List<Appointment> confirmed = AppointmentDao.getInstance().queryConfirmable();
            AppSettings settings = AppSettings.getInstance();

            if (confirmed.isEmpty()) {
                APPointmentsApp.getInstance().showMessage(R.string.no_appointment_to_confirm);
                allowStart = false;
            }

            if (allowStart && settings.isSmsOrCallConfirmationEnabled()) {
                allowStart = validatePhoneNumbers(confirmed);
            }

            if (allowStart && settings.isTwitterConfirmationEnabled()) {
                TaskScheduler.getInstance().checkAvailability();
            }

            if (allowStart && settings.isTwitterConfirmationEnabled()) {
                allowStart = validateTwitterNames(confirmed);
            }

            if (allowStart && settings.isTwitterConfirmationEnabled()) {
                allowStart = validateTweetLengths(confirmed);
            }

            if (allowStart && settings.isTwitterConfirmationEnabled()) {
                // When not authorized, the authorization flow is started and this call returns
                // false; its result arrives in onActivityResult under action_authorize_twitter.
                if (!twitterAuthorizer.isAuthorized()) {
                    allowStart = false;
                    twitterAuthorizer.startAuthorization();
                }
            }
        } catch (FrameworkException e) {
            e.printStackTrace();
            APPointmentsApp.getInstance().showMessage(e.getMessage());
            allowStart = false;
        } catch (Exception e) {
            e.printStackTrace();
            APPointmentsApp.getInstance().showMessage(R.string.appointments_fragment_start_failed);
            allowStart = false;
        }

        return allowStart;
    }

    /**
     * Invalidating the options menu re-runs onPrepareOptionsMenu after the mode change.
     */
    private void updateNavigationMode() {
        if (navigationEnabled) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        } else {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * Removes the local database of that name at each creation; exceptions are dropped so startup
     * continues even if the removal fails.
     */
    private void deleteTwitterDatabase() {
        try {
            deleteDatabase("Twitter Database");
        } catch (Exception ignored) {}
    }

    /**
     * Builds the filter spinner from the FilterOptions array and preselects the saved filter. The
     * title is hidden because the spinner occupies that place in list mode.
     */
    private void setupActionBar() {
        Resources resources = getResources();
        String[] filtersOptions = resources.getStringArray(R.array.FilterOptions);
        ArrayAdapter<CharSequence> filters = new ArrayAdapter<>(
                this, R.layout.actionbar_spinner_item, filtersOptions
        );
        filters.setDropDownViewResource(R.layout.actionbar_spinner_dropdown_item);

        actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setIcon(R.drawable.ic_menu);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(filters, this);
        actionBar.setSelectedNavigationItem(selectedFilter);

        // Pads the home icon by 10 dp on each side; the library's own home view id is tried when
        // the platform id is not found, and nothing happens if neither is present.
        int homePadding = (int) APPointmentsApp.getInstance().dpToPixels(10f);
        ImageView homeIcon = (ImageView) findViewById(android.R.id.home);
        if (homeIcon == null) {
            homeIcon = (ImageView) findViewById(R.id.abs__home);
        }
        if (homeIcon != null) {
            homeIcon.setPadding(homePadding, 0, homePadding, 0);
        }
    }

    /**
     * The drawer manager owns the content view, so the section container and the menu views are
     * looked up only after both layouts are set here. Each of the three menu entries takes its
     * label from MenuOptions at its section index and routes clicks to onClick.
     */
    private void setupMenuDrawer() {
        menuDrawer = new MenuDrawerManager(this, MenuDrawer.MENU_DRAG_WINDOW);
        menuDrawer.setContentView(R.layout.main_activity);
        menuDrawer.setMenuView(R.layout.menu);
        ((MenuScrollView) menuDrawer.getMenuView())
                .setOnScrollChangedListener(new MenuDrawerInvalidator(this));

        Resources resources = getResources();
        String[] menuOptions = resources.getStringArray(R.array.MenuOptions);

        TextView menuOption = (TextView) findViewById(R.menu.appointmentsItem);
        menuOption.setText(menuOptions[appointmentsSection]);
        menuOption.setOnClickListener(this);

        menuOption = (TextView) findViewById(R.menu.settingsItem);
        menuOption.setText(menuOptions[settingsSection]);
        menuOption.setOnClickListener(this);

        menuOption = (TextView) findViewById(R.menu.aboutItem);
        menuOption.setText(menuOptions[aboutSection]);
        menuOption.setOnClickListener(this);

        refreshNextAppointments();
    }

    /**
     * The order matters: listeners, including this activity's update(), refresh first, then the
     * confirmation service is started or notified, then the backup runs.
     */
    private void notifyAppointmentsChanged() {
        UpdateDispatcher.getInstance().notifyUpdate();
        updateConfirmationService();
        AppointmentBackup.getInstance().runAutoBackup();
    }

    /**
     * Posts a StartupRunnable instead of acting directly, so callers on any thread run it later on
     * the main thread; after onDestroy the request is dropped.
     */
    private void toggleConfirmations() {
        if (handler != null) {
            handler.post(new StartupRunnable(this));
        }
    }

    /**
     * Opens the store page with ACTION_VIEW.
     */
    final void openPlayStore() {
        Intent storeIntent = new Intent(Intent.ACTION_VIEW);
        storeIntent.setData(Uri.parse(playStoreUrl));
        startActivity(storeIntent);
    }

    /**
     * Re-enables list navigation so the filter spinner returns; the caller must run
     * updateNavigationMode to apply it.
     */
    private void showAppointmentsSection() {
        currentSection = appointmentsSection;
        showFragment(new AppointmentsFragment(), appointmentsTag);

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setTitle("");
        navigationEnabled = true;
    }

    /**
     * Takes its title from MenuOptions at the settings index and turns list navigation off; the
     * caller applies the mode.
     */
    private void showSettingsSection() {
        currentSection = settingsSection;
        showFragment(new SettingsFragment(), settingsTag);

        actionBar.setDisplayShowTitleEnabled(true);
        String[] menuOptions = getResources().getStringArray(R.array.MenuOptions);
        String actionBarTitle = menuOptions[settingsSection];
        actionBar.setTitle(actionBarTitle);
        navigationEnabled = false;
    }

    /**
     * Same pattern as the settings section, using the about index for the title.
     */
    private void showAboutSection() {
        currentSection = aboutSection;
        showFragment(new AboutFragment(), aboutTag);

        actionBar.setDisplayShowTitleEnabled(true);
        String[] menuOptions = getResources().getStringArray(R.array.MenuOptions);
        String actionBarTitle = menuOptions[aboutSection];
        actionBar.setTitle(actionBarTitle);
        navigationEnabled = false;
    }

    /**
     * Records the started flag first, so onPrepareOptionsMenu shows the stop icon after the
     * invalidation at the end. The first-start dialog appears only once because the first-start
     * flag is cleared right after. TwitterReceiver is started only when receiving is enabled and
     * it is not already running.
     */
    final void startConfirmationServices() {
        AppPreferences settings = AppPreferences.getInstance();
        settings.setConfirmationStarted(true);
        if (settings.isFirstStart()) {
            showFirstStartDialog();
            settings.setFirstStart(false);
        }

        Intent intent = new Intent(this, SendConfirmationService.class);
        startService(intent);
        if (AppSettings.getInstance().isReceiveTwitterConfirmation() && !TwitterReceiver.isRunning()) {
            intent = new Intent(this, TwitterReceiver.class);
            startService(intent);
        }

        supportInvalidateOptionsMenu();
    }

    /**
     * Clears the started flag and the notification before stopping the services; the Twitter
     * receiver is stopped only when receiving is enabled.
     */
    final void stopConfirmationServices() {
        AppPreferences.getInstance().setConfirmationStarted(false);
        NotificationHelper.getInstance().cancelNotification();
        Intent intent = new Intent(this, SendConfirmationService.class);
        stopService(intent);

        if (AppSettings.getInstance().isReceiveTwitterConfirmation()) {
            intent = new Intent(this, TwitterReceiver.class);
            stopService(intent);
        }

        supportInvalidateOptionsMenu();
    }

    private void toggleMenu() {
        // The list is rebuilt only when the drawer is about to open. While it is open, update
        // keeps it current.
        if (!menuDrawer.isMenuVisible()) {
            refreshNextAppointments();
        }
        menuDrawer.toggleMenu();
    }

    /**
     * Clears the drawer's container and rebuilds one row per upcoming confirmed appointment,
     * showing date, time and the weekday in parentheses in the default locale, for example "date
     * time (Monday)". The last row's divider is hidden. Any exception is printed and leaves the
     * rows built so far.
     */
    public final void refreshNextAppointments() {
        try {
            LinearLayout nextAppointments = (LinearLayout)findViewById(R.menu.nextAppointmentsContainer);
            nextAppointments.removeAllViews();
            List<Appointment> nextConfirmed = AppointmentDao.getInstance().queryUpcomingConfirmed();
            if (!nextConfirmed.isEmpty()) {
                LayoutInflater inflater = getLayoutInflater();
                SimpleDateFormat day = new SimpleDateFormat(" (EEEE)");
                APPointmentsApp app = APPointmentsApp.getInstance();

                for (Appointment appointment : nextConfirmed) {
                    View container = inflater.inflate(R.layout.next_appointment, null, false);
                    TextView contact = (TextView) container.findViewById(R.nextAppointment.contactName);
                    contact.setText(appointment.getContactName());

                    Date appointmentTime = appointment.appointmentCalendar().getTime();
                    StringBuilder dateTime = new StringBuilder();
                    dateTime.append(app.formatDate(appointmentTime));
                    dateTime.append(" ");
                    dateTime.append(app.formatTime(appointmentTime));
                    dateTime.append(day.format(appointmentTime));
                    contact = (TextView) container.findViewById(R.nextAppointment.dateTime);
                    contact.setText(dateTime.toString());

                    if (nextConfirmed.indexOf(appointment) == nextConfirmed.size() - 1) {
                        container.findViewById(R.nextAppointment.divider).setVisibility(View.GONE);
                    }

                    nextAppointments.addView(container);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both this callback and onStopRequested go through the same posted startup request.
     */
    @Override
    public void onLoad() {
        toggleConfirmations();
    }

    /**
     * Reacts only when the index equals the setting_number_of_days resource value, posting an
     * InitRunnable.
     */
    @Override
    public void onIndex(int index) {
        if (index == getResources().getInteger(R.integer.setting_number_of_days) && handler != null) {
            handler.post(new InitRunnable(this));
        }
    }

    @Override
    public void onAppointment(int position, Appointment appointment) {}

    /**
     * Reached through UpdateDispatcher, including the broadcasts sent by this activity; the drawer
     * list is refreshed only while the drawer is open, which keeps toggleMenu's assumption true.
     */
    @Override
    public void update() {
        if (handler != null && menuDrawer.isMenuVisible()) {
            handler.post(new RefreshRunnable(this));
        }
    }

    /**
     * Only an edit request copies the appointment's fields into extras under resource keys, so for
     * a create request the appointment may be null and the editor starts empty. The request code
     * comes back unchanged to onActivityResult.
     */
    public void startAppointmentEditor(int requestCode, Appointment appointment) {
        Resources resources = getResources();
        Intent intent = new Intent(this, AddActivity.class);

        if (requestCode == resources.getInteger(R.integer.action_edit_appointment)) {
            Bundle extras = new Bundle();
            extras.putLong(resources.getString(R.string.add_key_id), appointment.getId());
            extras.putString(resources.getString(R.string.add_key_contact_id), appointment.getContactID());
            extras.putString(resources.getString(R.string.add_key_contact_name), appointment.getContactName());
            extras.putString(resources.getString(R.string.add_key_phone_number), appointment.getPhoneNumber());
            extras.putString(resources.getString(R.string.add_key_twitter_screen_name), appointment.getTwitterScreenName());
            extras.putString(resources.getString(R.string.add_key_month), appointment.getMonth());
            extras.putString(resources.getString(R.string.add_key_day), appointment.getDay());
            extras.putString(resources.getString(R.string.add_key_year), appointment.getYear());
            extras.putString(resources.getString(R.string.add_key_hour), appointment.getHour());
            extras.putString(resources.getString(R.string.add_key_minute), appointment.getMinute());
            extras.putString(resources.getString(R.string.add_key_place), appointment.getPlace());
            extras.putString(resources.getString(R.string.add_key_type), appointment.getType());
            extras.putInt(resources.getString(R.string.add_key_status), appointment.getStatus());
            intent.putExtras(extras);
        }

        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onStopRequested() {
        toggleConfirmations();
    }

    @Override
    public void onStatusChanged() {}

    public void showFirstStartDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.appointments_screen_first_start_title));
        builder.setMessage(getString(R.string.appointments_screen_first_start_message));
        builder.setNeutralButton(getString(android.R.string.ok), null);
        builder.show();
    }

    /**
     * Shown when the appointment limit is reached; its positive button is handled by an
     * ActionClickListener.
     */
    public void showPurchaseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.appointments_screen_first_start_title));
        builder.setMessage(getString(R.string.appointments_screen_only_2_contacts));
        builder.setPositiveButton(getString(R.string.purchase), new ActionClickListener(this));
        builder.setNegativeButton(getString(android.R.string.ok), null);
        builder.show();
    }

    /**
     * Current spinner position, also persisted in AppPreferences.
     */
    public int getSelectedFilter() {
        return selectedFilter;
    }

    /**
     * Does nothing when confirmations were never started.
     */
    public void updateConfirmationService() {
        AppPreferences settings = AppPreferences.getInstance();
        boolean started = settings.isConfirmationStarted();
        if (started && !SendConfirmationService.isRunning()) {
            // Confirmations are on but the service is not running: start it.
            startConfirmationServices();
        } else if (started && SendConfirmationService.isRunning()) {
            // The service is already running: notify the appointment listeners.
            AppointmentDispatcher.getInstance().notifyStop();
        }
    }

    /**
     * Opens the editor for a new appointment while fewer than two exist, and otherwise shows the
     * purchase dialog; errors are only printed.
     */
    private void addAppointment() {
        try {
            if (canAddAppointment()) {
                startAppointmentEditor(getResources().getInteger(R.integer.action_create_appointment), null);
            } else {
                showPurchaseDialog();
            }
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    /**
     * True while fewer than two appointments are stored; with two stored, countOf returns 2 and
     * creation is refused.
     */
    private boolean canAddAppointment() throws SQLException {
        AppointmentDao dao = AppointmentDao.getInstance();
        return dao.countOf() < 2;
    }

    /**
     * Creates the record without checking the limit, which addAppointment checks before the editor
     * opens.
     */
    private void saveNewAppointment(Bundle extras) throws SQLException {
        Appointment appointment = appointmentFromBundle(extras);
        AppointmentDao dao = AppointmentDao.getInstance();
        dao.create(appointment);
        notifyAppointmentsChanged();
    }

    private void updateAppointment(Bundle extras) throws SQLException {
        Appointment appointment = appointmentFromBundle(extras);
        AppointmentDao dao = AppointmentDao.getInstance();
        dao.update(appointment);
        notifyAppointmentsChanged();
    }

    /**
     * Applies the two-appointment limit to a record returned from an edit request as a new one.
     */
    private void createAppointmentIfAllowed(Bundle extras) throws SQLException {
        if (canAddAppointment()) {
            Appointment appointment = appointmentFromBundle(extras);
            AppointmentDao dao = AppointmentDao.getInstance();
            dao.create(appointment);
            notifyAppointmentsChanged();
        } else {
            showPurchaseDialog();
        }
    }

    /**
     * Rebuilds an Appointment from the editor's extras under the same keys startAppointmentEditor
     * uses. An id above the appointment_new_id resource keeps that id, so the DAO updates the
     * existing row; otherwise the constructor without an id is used for a new record.
     */
    private Appointment appointmentFromBundle(Bundle extras) {
        Appointment appointment;
        Resources resources = getResources();
        long id = extras.getLong(resources.getString(R.string.add_key_id));
        String contactId = extras.getString(resources.getString(R.string.add_key_contact_id));
        String contactName = extras.getString(resources.getString(R.string.add_key_contact_name));
        String phoneNumber = extras.getString(resources.getString(R.string.add_key_phone_number));
        String screenName = extras.getString(resources.getString(R.string.add_key_twitter_screen_name));
        String month = extras.getString(resources.getString(R.string.add_key_month));
        String day = extras.getString(resources.getString(R.string.add_key_day));
        String year = extras.getString(resources.getString(R.string.add_key_year));
        String hour = extras.getString(resources.getString(R.string.add_key_hour));
        String minute = extras.getString(resources.getString(R.string.add_key_minute));
        String place = extras.getString(resources.getString(R.string.add_key_place));
        String type = extras.getString(resources.getString(R.string.add_key_type));
        int status = extras.getInt(resources.getString(R.string.add_key_status));
        if (id > resources.getInteger(R.integer.appointment_new_id)) {
            appointment = new Appointment(id, contactId, contactName, phoneNumber,
                                            screenName, month, day, year, hour, minute,
                                            place, type, status );
        } else {
            appointment = new Appointment(contactId, contactName, phoneNumber, screenName,
                                            month, day, year, hour, minute,
                                            place, type, status);
        }
        return appointment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            Resources resources = getResources();
            if (requestCode == resources.getInteger(R.integer.action_create_appointment)
                    && resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                saveNewAppointment(extras);
            } else if (requestCode == resources.getInteger(R.integer.action_edit_appointment)
                    && resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                updateAppointment(extras);
            } else if (requestCode == resources.getInteger(R.integer.action_edit_appointment)
                    && resultCode == RESULT_FIRST_USER) {
                Bundle extras = data.getExtras();
                createAppointmentIfAllowed(extras);
            } else if (requestCode == resources.getInteger(R.integer.action_authorize_twitter)) {
                if (resultCode == RESULT_OK) {
                    twitterAuthorizer.onAuthorizationResult(data);
                } else if (resultCode == RESULT_CANCELED) {
                    twitterAuthorizer.initTwitter();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            APPointmentsApp.getInstance().showMessage(R.string.appointments_fragment_edit_failed);
        }
    }

    @Override
    public void onBackPressed() {
        if (menuDrawer.isMenuVisible()) {
            menuDrawer.closeMenu();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onBackStackChanged() {
        if (ignoreBackStackChange) {
            ignoreBackStackChange = false;
        } else if (fragmentManager.getBackStackEntryCount() == 0) {
            switch (currentSection) {
                case appointmentsSection:
                    showAppointmentsSection();
                    break;
                case settingsSection:
                    showSettingsSection();
                    break;
                case aboutSection:
                    showAboutSection();
                    break;
            }
            updateNavigationMode();
        }
    }

    @Override
    public void onClick(View view) {
        int itemId = view.getId();

        menuDrawer.setActiveView(view);

        switch (itemId) {
            case R.menu.appointmentsItem:
                showAppointmentsSection();
                break;

            case R.menu.settingsItem:
                showSettingsSection();
                break;

            case R.menu.aboutItem:
                showAboutSection();
                break;
        }

        updateNavigationMode();
        menuDrawer.closeMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation != initialOrientation && menuDrawer.isMenuVisible()) {
            menuDrawer.closeMenu();
            handler.postDelayed(new OpenMenuRunnable(this), 100);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);

        navigationEnabled = true;
        ignoreNextNavigation = true;
        ignoreBackStackChange = false;
        currentSection = appointmentsSection;
        selectedFilter = AppPreferences.getInstance().getFilterOption();
        initialOrientation = getResources().getConfiguration().orientation;
        handler = new Handler();
        fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(this);
        twitterAuthorizer = new TwitterManager(this);

        setupActionBar();
        setupMenuDrawer();
        showAppointmentsSection();
        EulaDialog.ensureEulaAccepted(this);
        deleteTwitterDatabase();

        UpdateDispatcher.getInstance().addListener(this);
        AppointmentDispatcher.getInstance().addListener(this);
        IndexDispatcher.getInstance().addListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSherlock().getMenuInflater().inflate(R.menu.actionbar_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        handler = null;
        UpdateDispatcher.getInstance().removeListener(this);
        AppointmentDispatcher.getInstance().removeListener(this);
        IndexDispatcher.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                toggleMenu();
                return true;

            case R.actionbarMain.start:
                toggleConfirmations();
                break;

            case R.actionbarMain.add:
                addAppointment();
                break;

            case R.actionbarMain.search:
                super.onSearchRequested();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        if (ignoreNextNavigation) {
            ignoreNextNavigation = false;
        } else {
            selectedFilter = itemPosition;
            AppPreferences.getInstance().setFilterOption(itemPosition);
            UpdateDispatcher.getInstance().notifyUpdate();
        }

        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        try {
            setIntent(intent);
            String intentAction;

            if (intent != null && (intentAction = intent.getAction()) != null) {
                if (intentAction.equals(Intent.ACTION_SEARCH) || intentAction.equals(Intent.ACTION_VIEW)) {
                    String searchQueryString = intentAction.equals(Intent.ACTION_SEARCH) ?
                            intent.getStringExtra(SearchManager.QUERY) :
                            intent.getData().getLastPathSegment();
                    showSearch(intentAction, searchQueryString);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem startItem = menu.findItem(R.actionbarMain.start);

        if (AppPreferences.getInstance().isConfirmationStarted()) {
            startItem.setIcon(R.drawable.ic_stop);
        } else {
            startItem.setIcon(R.drawable.ic_play);
        }

        return super.onPrepareOptionsMenu(menu);
    }

}
