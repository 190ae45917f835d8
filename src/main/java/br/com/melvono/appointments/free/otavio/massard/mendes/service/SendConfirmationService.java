package br.com.melvono.appointments.free.otavio.massard.mendes.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;

import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.Appointment;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.AppointmentDao;
import br.com.melvono.appointments.free.otavio.massard.mendes.settings.AppSettings;
import br.com.melvono.appointments.free.otavio.massard.mendes.twitter.TwitterManager;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.APPointmentsApp;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.NotificationHelper;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.SmsHelper;

import com.android.batataframework.exception.UnavailableException;

import java.util.List;

/**
 * Sends every confirmable appointment that is not done yet its confirmation request, by SMS and by
 * Twitter as the send options say. Each try runs on the main thread; the next try follows after
 * the "wait between tries" setting, in minutes. When no appointment is left to confirm, the
 * service stops itself.
 */
public class SendConfirmationService extends Service implements Runnable {
	private static boolean running;

	private Handler handler;
	private TwitterManager twitterManager;

	public static boolean isRunning() {
		return running;
	}

	/**
	 * True when the appointment got every enabled kind of request.
	 */
	private boolean send(Appointment appointment) {
		AppSettings settings = AppSettings.getInstance();
		boolean sent = true;
		if (settings.isSendSmsConfirmation()) {
			new SmsHelper().sendSms(appointment);
		}
		if (settings.isSendTwitterConfirmation()) {
			try {
				twitterManager.postAppointment(appointment);
			} catch (UnavailableException e) {
				APPointmentsApp.getInstance().showMessage(e.getMessage());
				sent = false;
			}
		}
		if (sent) {
			NotificationHelper.getInstance().showSendSentNotification(appointment.getContactName(),
					appointment.contactPhoto());
		}
		return sent;
	}

	@Override
	public void run() {
		try {
			List<Appointment> confirmable = AppointmentDao.getInstance().queryConfirmable();
			if (confirmable.isEmpty()) {
				stopSelf();
				return;
			}
			boolean allSent = true;
			for (Appointment appointment : confirmable) {
				allSent &= send(appointment);
			}
			if (allSent) {
				NotificationHelper.getInstance().showSendAllNotification();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		handler.postDelayed(this, AppSettings.getInstance().getWaitBetweenTries() * DateUtils.MINUTE_IN_MILLIS);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		handler = new Handler();
		twitterManager = new TwitterManager();
		NotificationHelper.getInstance().showSendStartedNotification();
		handler.post(this);
	}

	@Override
	public void onDestroy() {
		running = false;
		handler.removeCallbacks(this);
		super.onDestroy();
	}
}
