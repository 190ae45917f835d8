/*
 * Before each test, clears through reflection the static instance field of every listed singleton
 * and the running flag of both services, then fixes the default time zone; after the test, the
 * zone is put back. startMain and launch bring MainActivity up from the manifest. store and status
 * write and read appointments through AppointmentDao, whose instance the reset has just cleared.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.Appointment;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.AppointmentDao;
import br.com.melvono.appointments.free.otavio.massard.mendes.backup.AppointmentBackup;
import br.com.melvono.appointments.free.otavio.massard.mendes.calendar.CalendarManager;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.AppointmentDispatcher;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.IndexDispatcher;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.StatusesDispatcher;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.UpdateDispatcher;
import br.com.melvono.appointments.free.otavio.massard.mendes.main.AppPreferences;
import br.com.melvono.appointments.free.otavio.massard.mendes.main.MainActivity;
import br.com.melvono.appointments.free.otavio.massard.mendes.service.SendConfirmationService;
import br.com.melvono.appointments.free.otavio.massard.mendes.service.TwitterReceiver;
import br.com.melvono.appointments.free.otavio.massard.mendes.settings.AppSettings;
import br.com.melvono.appointments.free.otavio.massard.mendes.twitter.TwitterPreferences;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.DatabaseHelper;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.NotificationHelper;

import com.android.batataframework.cache.ImageCache;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Base of the app's tests: every test starts with fresh singletons (the app keeps them in static
 * fields, which outlive Robolectric's per-test application), and starts MainActivity from the
 * manifest's launcher intent, as Android does, on a screen wide enough for every action bar item.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public abstract class AppTestCase {
    /**
     * Each class must declare a static field named instance, or getDeclaredField throws and every
     * test fails before it starts.
     */
    private static final Class<?>[] SINGLETONS = {
            AppSettings.class, AppPreferences.class, AppointmentDao.class, DatabaseHelper.class,
            AppointmentBackup.class, NotificationHelper.class, CalendarManager.class,
            TwitterPreferences.class, AppointmentDispatcher.class, UpdateDispatcher.class,
            IndexDispatcher.class, StatusesDispatcher.class, ImageCache.class };
    /**
     * Each must declare a static boolean named running.
     */
    private static final Class<?>[] SERVICES = { SendConfirmationService.class, TwitterReceiver.class };

    protected Application app;
    private TimeZone zone;

    @Before
    public void resetSingletons() throws Exception {
        for (Class<?> singleton : SINGLETONS) {
            setStatic(singleton, "instance", null);
        }
        for (Class<?> service : SERVICES) {
            // Otherwise a service left marked running by an earlier test would still report
            // isRunning as true.
            setStatic(service, "running", false);
        }
        app = RuntimeEnvironment.getApplication();
        // Each test runs at noon of its local time, so that appointments minutes or hours away stay on that day.
        zone = TimeZone.getDefault();
        // Example: at 03:00 UTC, sinceMidnight is 3 h and the offset is 12 h - 3 h = +9 h, so
        // local time is 12:00. At 18:00 UTC the offset is -6 h. Offsets stay within ±12 h, which
        // fits an int of milliseconds.
        long day = 24 * 3600000, sinceMidnight = System.currentTimeMillis() % day;
        // Set before test code creates any Calendar, so store and the app work in the same zone.
        TimeZone.setDefault(new SimpleTimeZone((int) (day / 2 - sinceMidnight), "Noon"));
    }

    @After
    public void restoreTimeZone() {
        // Later test classes in the same JVM do not reset the zone themselves, so this step keeps
        // them from inheriting the shifted one.
        TimeZone.setDefault(zone);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible lets the write reach fields that are not public; passing null as the
        // target works only for static fields.
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts MainActivity through the launcher intent, with the EULA already accepted. */
    protected MainActivity startMain() {
        // Written before launch, so MainActivity sees the EULA as accepted on its first start.
        app.getSharedPreferences("eula", 0).edit().putBoolean("eula.accepted", true).commit();
        return launch().get();
    }

    /** The launcher activity of the manifest, created, started, resumed and visible. */
    protected ActivityController<MainActivity> launch() {
        // The same intent a home screen would send, with the launcher entry's action and
        // categories.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs whatever starting the activity posted to the main looper before the caller asserts.
        idle();
        return controller;
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    protected static int status(Appointment appointment) throws Exception {
        // Read back from the database, not from the object passed in, which the code under test
        // may not have changed.
        return ((Appointment) AppointmentDao.getInstance().queryForId(appointment.getId())).getStatus();
    }

    /** The title of the app's notification (all of them share one id). */
    protected String notificationTitle() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.string.app_name)
                .extras.getString("android.title");
    }

    /** Stores an unconfirmed appointment the given number of minutes from now. */
    protected Appointment store(String name, String phone, String twitter, int minutesFromNow) throws Exception {
        // With the zone fixed at noon, +60 gives 13:00 on the same day.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.MINUTE, minutesFromNow);
        // The month comes before the day in this constructor. Every field is formatted in the zone
        // set in @Before, matching the Calendar above.
        Appointment appointment = new Appointment("", name, phone, twitter,
                new SimpleDateFormat("MM").format(when.getTime()), new SimpleDateFormat("dd").format(when.getTime()),
                String.valueOf(when.get(Calendar.YEAR)), new SimpleDateFormat("HH").format(when.getTime()),
                new SimpleDateFormat("mm").format(when.getTime()), "Clinic", "Dentist",
                app.getResources().getInteger(R.integer.appointment_status_unconfirmed));
        AppointmentDao.getInstance().create(appointment);
        return appointment;
    }
}
