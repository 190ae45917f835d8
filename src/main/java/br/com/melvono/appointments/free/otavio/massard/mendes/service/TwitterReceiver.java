/*
 * Turns Twitter replies into appointment status changes. onCreate registers the service with
 * StatusesDispatcher and posts run on a main-thread Handler. run asks TwitterManager to fetch
 * mentions and then posts itself again. onStatuses takes the mention lists that arrive as a
 * listener, skips ids already seen, and hands each new one to answerMention, which saves the
 * status and tells AppointmentDispatcher, UpdateDispatcher and AppointmentBackup. onDestroy undoes
 * both the registration and the pending post.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.service;

import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;

import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.Appointment;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.AppointmentDao;
import br.com.melvono.appointments.free.otavio.massard.mendes.backup.AppointmentBackup;
import br.com.melvono.appointments.free.otavio.massard.mendes.calendar.CalendarManager;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.AppointmentDispatcher;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.StatusesDispatcher;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.StatusesListener;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.UpdateDispatcher;
import br.com.melvono.appointments.free.otavio.massard.mendes.settings.AppSettings;
import br.com.melvono.appointments.free.otavio.massard.mendes.twitter.TwitterManager;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.APPointmentsApp;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.NotificationHelper;

import com.android.batataframework.exception.UnavailableException;

import java.sql.SQLException;
import java.util.List;

import twitter4j.ResponseList;
import twitter4j.Status;

/**
 * While running, fetches the user's mentions after every "wait between tries" minutes. A mention
 * from a confirmable appointment's Twitter name whose text, after its leading @mentions, is the
 * confirmation or cancellation response confirms or cancels that appointment, as SmsReceiver does
 * for texts.
 */
public class TwitterReceiver extends Service implements StatusesListener, Runnable {
	/**
	 * Static so isRunning can be asked without a service instance; it is true from onCreate until
	 * onDestroy.
	 */
	private static boolean running;

	private Handler handler;
	private TwitterManager twitterManager;
	/**
	 * Highest mention id handled so far. It starts at 0, so the first list received is answered in
	 * full, and it only grows.
	 */
	private long lastMentionId;

	public static boolean isRunning() {
		return running;
	}

	/**
	 * Only the first confirmable appointment of the mention's author is changed.
	 */
	private void answerMention(Status mention) throws SQLException {
		Resources resources = getResources();
		AppSettings settings = AppSettings.getInstance();
		// Strips only the leading run of @names and the spaces after them. "@clinic @ann  Yes "
		// becomes "Yes", while "Yes @clinic" keeps its trailing name and matches neither response.
		String reply = mention.getText().replaceFirst("^(@\\w+\\s*)+", "").trim();
		int status;
		// Case is ignored, so "yes" matches a response of "Yes". If both responses are the same
		// text, the confirmation branch wins.
		if (reply.equalsIgnoreCase(settings.getConfirmationResponse())) {
			status = resources.getInteger(R.integer.appointment_status_confirmed);
		} else if (reply.equalsIgnoreCase(settings.getCancellationResponse())) {
			status = resources.getInteger(R.integer.appointment_status_cancelled);
		} else {
			return;
		}
		AppointmentDao appointmentDao = AppointmentDao.getInstance();
		// Read again for each mention, so it already holds what an earlier mention of the same
		// list saved.
		List<Appointment> confirmable = appointmentDao.queryConfirmable();
		for (int i = 0; i < confirmable.size(); i++) {
			Appointment appointment = confirmable.get(i);
			if (appointment.getTwitterScreenName().equalsIgnoreCase(mention.getUser().getScreenName())) {
				NotificationHelper notificationHelper = NotificationHelper.getInstance();
				if (status == resources.getInteger(R.integer.appointment_status_confirmed)) {
					notificationHelper.showConfirmNotification(appointment.getContactName(), appointment.contactPhoto());
					CalendarManager.getInstance().scheduleReminder(appointment);
				} else {
					notificationHelper.showCancelNotification(appointment.getContactName(), appointment.contactPhoto());
				}
				appointment.setStatus(status);
				appointmentDao.update(appointment);
				// i is the position in the confirmable list, not in the full appointment list.
				AppointmentDispatcher.getInstance().notifyAppointment(i, appointment);
				UpdateDispatcher.getInstance().notifyUpdate();
				AppointmentBackup.getInstance().runAutoBackup();
				return;
			}
		}
	}

	/**
	 * Every fetch returns the older mentions again: each is answered once, oldest first.
	 */
	@Override
	public synchronized void onStatuses(ResponseList statusList) {
		// Kept apart from lastMentionId so every mention of the list is compared with the id from
		// before it. Example, with the newest first as the loop assumes: lastMentionId 100 and ids
		// [105, 103, 99] skip 99, answer 103 then 105, and leave 105.
		long newestId = lastMentionId;
		for (int i = statusList.size() - 1; i >= 0; i--) {
			Status mention = (Status) statusList.get(i);
			if (mention.getId() > lastMentionId) {
				try {
					answerMention(mention);
				} catch (Exception e) {
					e.printStackTrace();
				}
				newestId = Math.max(newestId, mention.getId());
			}
		}
		lastMentionId = newestId;
	}

	@Override
	public void run() {
		try {
			twitterManager.fetchMentions();
		} catch (UnavailableException e) {
			APPointmentsApp.getInstance().showMessage(e.getMessage());
		}
		// Rescheduled even after a failed fetch. A wait of 5 gives 5 × 60000 = 300000 ms; a wait
		// of 0 runs again as soon as the main thread is free.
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
		// Registered before run is posted, so onStatuses is already listening when the first fetch
		// happens.
		StatusesDispatcher.getInstance().addListener(this);
		handler.post(this);
	}

	@Override
	public void onDestroy() {
		running = false;
		// Removing the pending run and the listener stops both the polling loop and any further
		// answers from this instance.
		handler.removeCallbacks(this);
		StatusesDispatcher.getInstance().removeListener(this);
		super.onDestroy();
	}
}
