/*
 * Call-state listener that forwards a ringing caller's number to its CallReceiver for
 * confirmation.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.receiver;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

class CallStateListener extends PhoneStateListener {

	final CallReceiver receiver;

	CallStateListener(CallReceiver receiver) {
		super();
		this.receiver = receiver;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);

		// A null number carries nothing to match, so the event is ignored.
		if (incomingNumber != null) {
			switch (state) {
				// Only the ringing state triggers a confirmation attempt; off-hook and idle do
				// nothing.
				case TelephonyManager.CALL_STATE_RINGING:
					try {
						receiver.confirmAppointmentByNumber(incomingNumber);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
			}
		}
	}

}
