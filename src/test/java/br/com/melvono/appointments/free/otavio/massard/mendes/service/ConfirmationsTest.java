/*
 * Checks the main screen's start button, the SendConfirmationService that sends SMS requests on a
 * timer, and the rules for which appointments are confirmable. The @Before step registers a proxy
 * as the "isms" binder service so SmsManager.getDefault() can be used under Robolectric. Helpers
 * click the start button and read its icon, find the last started service and move the main
 * looper's clock. Results are read from AppPreferences, Robolectric's lists of started and stopped
 * services, notifications, dialogs, toasts and the ShadowSmsManager's last sent message. Timing in
 * the service test rests on the wait setting being counted in minutes, so a value of 2 means 120
 * seconds.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.support.v4.app.ListFragment;
import android.widget.TextView;

import br.com.melvono.appointments.free.otavio.massard.mendes.AppTestCase;
import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.Appointment;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.AppointmentDao;
import br.com.melvono.appointments.free.otavio.massard.mendes.main.AppPreferences;
import br.com.melvono.appointments.free.otavio.massard.mendes.main.MainActivity;
import br.com.melvono.appointments.free.otavio.massard.mendes.settings.AppSettings;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

public class ConfirmationsTest extends AppTestCase {

    /** The phone's SMS service, which SmsManager.getDefault() asks for its subscription. */
    @Before
    public void smsService() {
        // Primitive-returning methods must not answer null, since unboxing null would throw. So
        // int methods answer 1, boolean methods answer false, asBinder answers a new Binder, and
        // every other method answers null.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
                (p, m, a) -> m.getReturnType() == int.class ? (Object) 1 : m.getReturnType() == boolean.class
                        ? (Object) false : m.getName().equals("asBinder") ? new Binder() : null));
    }

    private void play(MainActivity activity) {
        activity.getWindow().getDecorView().findViewById(R.actionbarMain.start).performClick();
        idle();
    }

    private int startIcon(MainActivity activity) {
        TextView start = activity.getWindow().getDecorView().findViewById(R.actionbarMain.start);
        // Index 0 of the compound drawables is the drawable on the text's start side. Its source
        // resource id is compared with ic_play or ic_stop.
        return shadowOf(start.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    private static void assertService(Intent intent) {
        assertEquals(SendConfirmationService.class.getName(), intent.getComponent().getClassName());
    }

    private static void pass(int seconds) {
        // Moves the paused main looper's clock forward and runs every task that falls due in that
        // span. This is how the service's delayed tries are fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    @Test
    public void playStartsConfirmationsEditRestartsThemAndStopEndsThem() throws Exception {
        store("Ann", "5550001", "", 60);
        MainActivity activity = startMain();

        play(activity);
        assertTrue(AppPreferences.getInstance().isConfirmationStarted());
        // This first start intent is kept and later used to build the service, so its notification
        // exists when stop is checked.
        Intent started = shadowOf(app).getNextStartedService();
        assertService(started);
        assertEquals(app.getString(R.string.appointments_screen_first_start_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(R.drawable.ic_stop, startIcon(activity));

        // Not running (as after stopping itself): a saved edit starts it again.
        shadowOf(((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("appointments")).getListView())
                .performItemClick(0);
        Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The editor's own intent is passed back as the result data with RESULT_OK, which counts
        // as a saved edit.
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, editor);
        idle();
        assertService(shadowOf(app).getNextStartedService());

        ServiceController<SendConfirmationService> service =
                Robolectric.buildService(SendConfirmationService.class, started).create();
        assertEquals(1, notifications().size());
        play(activity);
        assertFalse(AppPreferences.getInstance().isConfirmationStarted());
        assertService(shadowOf(app).getNextStoppedService());
        assertEquals(0, notifications().size());
        assertEquals(R.drawable.ic_play, startIcon(activity));
        service.destroy();

        // After the dialogs are reset, a later start shows no first-start dialog, so that message
        // appears only the first time.
        ShadowAlertDialog.reset();
        play(activity);
        assertTrue(AppPreferences.getInstance().isConfirmationStarted());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void playRefusesWithoutConfirmableAppointmentOrPhoneNumber() throws Exception {
        MainActivity activity = startMain();
        // With nothing stored, play shows a toast and starts nothing.
        play(activity);
        assertEquals(app.getString(R.string.no_appointment_to_confirm), ShadowToast.getTextOfLatestToast());

        // An appointment with an empty phone number blocks the start while SMS options are on. The
        // toast is the contact's name followed by the message.
        store("Bob", "", "", 60);
        play(activity);
        assertEquals("Bob " + app.getString(R.string.send_confirmations_empty_phone),
                ShadowToast.getTextOfLatestToast());
        assertFalse(AppPreferences.getInstance().isConfirmationStarted());
        assertNull(shadowOf(app).getNextStartedService());

        // Without SMS or call options the phone number is not needed.
        AppSettings.getInstance().setSendSmsConfirmation(false);
        AppSettings.getInstance().setReceiveSmsConfirmation(false);
        AppSettings.getInstance().setReceiveCallConfirmation(false);
        play(activity);
        assertTrue(AppPreferences.getInstance().isConfirmationStarted());
    }

    @Test
    public void serviceSendsSmsEachWaitUntilNoneLeftAndStopsAtOnce() throws Exception {
        // A wait of 2 means 120 seconds between tries. The checks at 119 and 120 seconds show that
        // a try does not come early.
        Appointment ann = store("Ann", "5550001", "", 60);
        AppSettings.getInstance().setWaitBetweenTries(2);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

        // Created by hand, as create() would also run the first try.
        SendConfirmationService service = Robolectric.buildService(SendConfirmationService.class).get();
        service.onCreate();
        assertTrue(SendConfirmationService.isRunning());
        assertEquals(app.getString(R.string.app_name), notificationTitle());
        // idle() runs the first try, which sends the SMS and changes the notification title to the
        // all-sent one.
        idle();
        assertEquals("5550001", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals(AppSettings.getInstance().formatMessage(ann),
                String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));
        assertEquals(app.getString(R.string.send_confirmations_all_title), notificationTitle());

        sms.clearLastSentMultipartTextMessageParams();
        pass(119);
        assertNull(sms.getLastSentMultipartTextMessageParams());
        pass(1);
        assertEquals("5550001", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());

        // Once the only appointment is confirmed, the next try finds nothing left to send and the
        // service stops itself without sending.
        ann.setStatus(app.getResources().getInteger(R.integer.appointment_status_confirmed));
        AppointmentDao.getInstance().update(ann);
        sms.clearLastSentMultipartTextMessageParams();
        pass(120);
        assertNull(sms.getLastSentMultipartTextMessageParams());
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.onDestroy();

        // stopService ends the tries at once.
        store("Cid", "5550002", "", 60);
        service = Robolectric.buildService(SendConfirmationService.class).get();
        service.onCreate();
        service.onDestroy();
        assertFalse(SendConfirmationService.isRunning());
        pass(600);
        assertNull(sms.getLastSentMultipartTextMessageParams());
    }

    @Test
    public void confirmableAppointmentsAreUndoneNotOldAndWithinNumberOfDays() throws Exception {
        // With one day allowed, the offsets are in minutes: 60 and exactly 1440 are inside the
        // window, 2880 is outside and -5 is already past.
        AppSettings.getInstance().setNumberOfDays(1);
        Appointment soon = store("Soon", "1", "", 60);
        Appointment tomorrow = store("Tomorrow", "2", "", 24 * 60);
        Appointment later = store("Later", "3", "", 2 * 24 * 60);
        Appointment old = store("Old", "4", "", -5);
        Appointment done = store("Done", "5", "", 90);
        done.setStatus(app.getResources().getInteger(R.integer.appointment_status_confirmed));
        AppointmentDao.getInstance().update(done);
        Appointment pastDone = store("PastDone", "6", "", -5);
        // This status is set on the object only and not saved, so the isDone and isOld checks read
        // the object. The query still excludes this appointment because it lies in the past.
        pastDone.setStatus(app.getResources().getInteger(R.integer.appointment_status_cancelled));

        assertTrue(soon.isConfirmable() && tomorrow.isConfirmable() && done.isConfirmable());
        assertFalse(later.isConfirmable() || old.isConfirmable());
        // Here "old" means past and not done. A past appointment that is cancelled is done, not
        // old.
        assertTrue(old.isOld() && !old.isDone() && done.isDone() && pastDone.isDone());
        assertFalse(pastDone.isOld() || soon.isOld());
        // The query keeps only undone appointments inside the window, ordered by time. Done, the
        // confirmed one, is confirmable but not returned, which leaves Soon and then Tomorrow.
        List<?> confirmable = AppointmentDao.getInstance().queryConfirmable();
        assertEquals(2, confirmable.size());
        assertEquals("Soon", ((Appointment) confirmable.get(0)).getContactName());
        assertEquals("Tomorrow", ((Appointment) confirmable.get(1)).getContactName());
    }
}
