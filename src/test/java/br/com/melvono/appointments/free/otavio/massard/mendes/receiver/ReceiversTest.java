/*
 * Checks that SMS replies and incoming calls change appointment statuses once confirmations have
 * started. sms() builds a real 3GPP SMS_RECEIVED intent byte by byte. That intent either goes
 * through app.sendBroadcast after the main screen starts, or is handed straight to
 * SmsReceiver.onReceive. Calls are driven by setting the call state on Robolectric's
 * ShadowTelephonyManager after CallReceiver has seen a phone-state broadcast. Every test stores
 * appointments through the AppTestCase helpers and then reads status(), the latest notification
 * title or the content resolver's recorded inserts. The @Before step sets the started flag and
 * reads the status codes from integer resources, so assertions compare against those values rather
 * than literals.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;

import br.com.melvono.appointments.free.otavio.massard.mendes.AppTestCase;
import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.Appointment;
import br.com.melvono.appointments.free.otavio.massard.mendes.main.AppPreferences;
import br.com.melvono.appointments.free.otavio.massard.mendes.settings.AppSettings;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowTelephonyManager;

public class ReceiversTest extends AppTestCase {
    /**
     * Status codes are loaded from resources in startConfirmations. They are fields rather than
     * constants because reading them needs the app's resources.
     */
    private int unconfirmed, confirmed, cancelled;

    @Before
    public void startConfirmations() {
        // The receivers act only while this flag is set. The keyword test clears it and shows that
        // an "OK" reply then leaves the appointment unconfirmed.
        AppPreferences.getInstance().setConfirmationStarted(true);
        unconfirmed = app.getResources().getInteger(R.integer.appointment_status_unconfirmed);
        confirmed = app.getResources().getInteger(R.integer.appointment_status_confirmed);
        cancelled = app.getResources().getInteger(R.integer.appointment_status_cancelled);
    }

    /** An SMS_RECEIVED intent with one GSM SMS-DELIVER PDU (3GPP TS 23.040). */
    private static Intent sms(String from, String text) {
        // The sender length byte counts digits, not octets, so "5550001" gives 7 even though its
        // digits fill four octets.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // No SMSC, SMS-DELIVER, sender: digit count, type 0x81, swapped BCD digits padded with F.
        pdu.writeBytes(new byte[] { 0, 4, (byte) from.length(), (byte) 0x81 });
        // Each pair of digits is written low nibble first. "5550001" becomes "5550001F" and is
        // written as 0x55, 0x05, 0x00, 0xF1. For an even number of digits such as "12", the loop
        // stops before the padding F and writes only 0x21. Character.digit with radix 16 is used
        // so the F pad maps to 15, which means the sender must be digits only.
        String digits = from + "F";
        for (int i = 0; i + 1 < digits.length(); i += 2) {
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        // PID 0, DCS 0 (GSM 7-bit), time stamp, septet count, septets packed into octets.
        pdu.writeBytes(new byte[] { 0, 0, 0x42, 0x10, 0x10, 0, 0, 0, 0, (byte) text.length() });
        // pending collects 7-bit characters from the bottom up, and each full octet is written and
        // shifted out. For "yes", 'y' waits as 7 bits. 'e' completes 0xF9, 's' completes 0xF2, and
        // the last 5 leftover bits go out as 0x1C. ByteArrayOutputStream.write keeps only the low
        // 8 bits. The letters used here have the same codes in the GSM default alphabet as in
        // ASCII.
        int pending = 0, bits = 0;
        for (char c : text.toCharArray()) {
            pending |= c << bits;
            for (bits += 7; bits >= 8; bits -= 8, pending >>= 8) {
                pdu.write(pending);
            }
        }
        // Without this final write, the last partial octet, and with it the end of the text, would
        // be lost.
        if (bits > 0) {
            pdu.write(pending);
        }
        // The PDUs go in an Object[] under "pdus", with "format" naming 3gpp, which is the layout
        // of the platform's SMS_RECEIVED broadcast.
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] { pdu.toByteArray() }).putExtra("format", "3gpp");
    }

    @Test
    public void smsWithConfirmationResponseConfirmsAndSchedulesReminder() throws Exception {
        // Selecting calendar 1 makes the confirmation also insert a calendar event, whose title
        // the last assertion reads from the recorded insert.
        AppSettings.getInstance().setSynchronize(1);
        Appointment ann = store("Ann", "5550001", "", 60);
        startMain();

        app.sendBroadcast(sms("5550001", "yes"));
        // idle() runs the queued broadcast delivery and the follow-up work on the main looper
        // before anything is checked.
        idle();
        assertEquals(confirmed, status(ann));
        assertEquals("Ann", notificationTitle());
        assertEquals("Ann (5550001)", shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString("title"));
    }

    /**
     * Two appointments share one number, at 60 and 120 minutes ahead. Sending the state-change
     * broadcast twice before the ring checks that a repeated broadcast does not make one ring
     * confirm both; only the earlier one is confirmed.
     */
    @Test
    public void ringingCallFromAppointmentNumberConfirmsItOnce() throws Exception {
        Appointment ann = store("Ann", "5550001", "", 60);
        Appointment ann2 = store("Ann", "5550001", "", 120);
        startMain();

        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle();
        shadowOf(app.getSystemService(TelephonyManager.class))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "5550001");
        idle();
        assertEquals(confirmed, status(ann));
        assertEquals(unconfirmed, status(ann2));
        assertEquals("Ann", notificationTitle());
    }

    /**
     * Replies must equal the keyword as a whole text, in any case. So "yes please" changes
     * nothing, and "YES" from an unknown number changes nothing. "YeS" from a shared number
     * confirms only the earlier of its two appointments.
     */
    @Test
    public void smsKeywordsMatchWholeTextIgnoringCaseFromFirstMatchingNumber() throws Exception {
        Appointment ann = store("Ann", "5550001", "", 60);
        Appointment ann2 = store("Ann", "5550001", "", 120);
        Appointment bob = store("Bob", "5550002", "", 60);
        SmsReceiver receiver = new SmsReceiver();

        receiver.onReceive(app, sms("5550002", "yes please"));
        receiver.onReceive(app, sms("5550003", "YES"));
        assertEquals(unconfirmed, status(bob));
        receiver.onReceive(app, sms("5550002", "No"));
        assertEquals(cancelled, status(bob));
        receiver.onReceive(app, sms("5550001", "YeS"));
        assertEquals(confirmed, status(ann));
        assertEquals(unconfirmed, status(ann2));

        // After the confirmation reply is changed to "ok", the same "OK" reply is tried three
        // times: with SMS receiving off, with confirmations not started, and then with both
        // enabled. Only the last try confirms.
        AppSettings.getInstance().setConfirmationResponse("ok");
        AppSettings.getInstance().setReceiveSmsConfirmation(false);
        receiver.onReceive(app, sms("5550001", "OK"));
        assertEquals(unconfirmed, status(ann2));
        AppSettings.getInstance().setReceiveSmsConfirmation(true);
        AppPreferences.getInstance().setConfirmationStarted(false);
        receiver.onReceive(app, sms("5550001", "OK"));
        assertEquals(unconfirmed, status(ann2));
        AppPreferences.getInstance().setConfirmationStarted(true);
        receiver.onReceive(app, sms("5550001", "OK"));
        assertEquals(confirmed, status(ann2));
    }

    /**
     * Stored numbers carry punctuation and country or area prefixes, yet "1155550001" matches
     * "(011) 5555-0001" and "0 11 55550002" matches "+55 11 5555-0002". "5555-0003" matches
     * neither.
     */
    @Test
    public void callNumbersMatchLooselyOnlyWhileCallReceivingIsOn() throws Exception {
        Appointment ann = store("Ann", "(011) 5555-0001", "", 60);
        Appointment bob = store("Bob", "+55 11 5555-0002", "", 60);
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));

        AppSettings.getInstance().setReceiveCallConfirmation(false);
        new CallReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // With call receiving off, even a matching ring leaves Ann unconfirmed.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "1155550001");
        assertEquals(unconfirmed, status(ann));

        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        AppSettings.getInstance().setReceiveCallConfirmation(true);
        new CallReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // An off-hook state for a matching number does not confirm Bob; only a ringing state does.
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5555-0002");
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "5555-0003");
        assertEquals(unconfirmed, status(bob));
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "1155550001");
        assertEquals(confirmed, status(ann));
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "0 11 55550002");
        assertEquals(confirmed, status(bob));
    }
}
