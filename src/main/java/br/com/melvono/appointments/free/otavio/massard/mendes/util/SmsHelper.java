/*
 * Stateless SMS helper. It reads the first message from a received SMS broadcast intent, and sends
 * an appointment's formatted text to the appointment's phone number as a multipart message.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.util;

import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.Appointment;
import br.com.melvono.appointments.free.otavio.massard.mendes.settings.AppSettings;

import java.util.ArrayList;

public class SmsHelper {
    public SmsMessage getFirstSmsMessage(Intent intent) {
        // The intent must carry a "pdus" extra; if it is absent, pdus.length below throws a
        // NullPointerException.
        Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");

        byte[][] pduObjs = new byte[pdus.length][];

        for (int i = 0; i < pdus.length; i++)
            pduObjs[i] = (byte[]) pdus[i];

        int pduCount = pduObjs.length;
        SmsMessage[] messages = null;

        // An empty PDU array returns null. Otherwise every PDU is parsed, but only the first
        // message is returned.
        if (pduCount != 0) {
            messages = new SmsMessage[pduCount];

            for (int i = 0; i < pduCount; i++) {
                messages[i] = SmsMessage.createFromPdu(pduObjs[i]);
            }

            return messages[0];
        }

        return null;
    }

    public void sendSms(Appointment item) {
        // The text comes from AppSettings formatting this appointment.
        String message = AppSettings.getInstance().formatMessage(item);

        SmsManager sms = SmsManager.getDefault();

        // divideMessage splits text longer than one SMS into parts. The null intents below mean no
        // sent or delivery reports are requested.
        ArrayList<String> messages = sms.divideMessage(message);

        sms.sendMultipartTextMessage(item.getPhoneNumber(), null, messages, null, null);
    }
}
