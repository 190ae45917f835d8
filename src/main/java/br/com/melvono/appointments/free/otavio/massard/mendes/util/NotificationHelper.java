/*
 * Singleton that posts status-bar notifications about confirmations, cancellations and bulk
 * sending of confirmation messages. Each public show method builds a ticker, title and message
 * from string resources and passes them to showNotification. showNotification posts an ongoing
 * notification that opens MainActivity when tapped. Every notification uses the id
 * R.string.app_name, so each new one replaces the one showing, and cancelNotification removes it.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.main.MainActivity;

public class NotificationHelper {
    private static NotificationHelper instance;

    private Context context;

    private NotificationManager notificationManager;

    private NotificationHelper() {
        // Holds the application context, taken from the APPointmentsApp singleton, rather than an
        // activity.
        this.context = APPointmentsApp.getInstance().getApplicationContext();

        this.notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static synchronized NotificationHelper getInstance() {
        if (instance == null)
            instance = new NotificationHelper();

        return instance;
    }

    @SuppressWarnings("deprecation")
    private void showNotification(String ticker, CharSequence title,
            CharSequence message, Bitmap icon) {

        Intent i = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP brings an
        // existing MainActivity to the front and drops the activities above it.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, 0, i, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setSmallIcon(R.drawable.image_notification);
        builder.setTicker(ticker);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setContentIntent(pi);
        // Ongoing notifications cannot be swiped away. This one stays until cancelNotification
        // runs or a later notification replaces it.
        builder.setOngoing(true);
        // The large icon is optional. The send-all and send-started notifications pass null and
        // show only the small icon.
        if (icon != null)
            builder.setLargeIcon(icon);

        // getNotification is the deprecated form of build, which is why the warning is suppressed.
        Notification notification = builder.getNotification();

        // The shared id means at most one notification from this helper is visible at a time.
        notificationManager.notify(R.string.app_name, notification);
    }

    public void showConfirmNotification(String name, Bitmap icon) {
        // The ticker is the name, a space, then the confirm ticker text. The title is just the
        // name.
        showNotification(
                name + " " + context.getString(R.string.appointment_confirm_ticker),
                name, context.getString(R.string.appointment_confirm_message),
                icon);
    }

    public void cancelNotification() {
        notificationManager.cancel(R.string.app_name);
    }

    public void showCancelNotification(String name, Bitmap icon) {
        showNotification(
                name + " " + context.getString(R.string.appointment_cancel_ticker),
                name, context.getString(R.string.appointment_cancel_message),
                icon);
    }

    public void showSendAllNotification() {
        showNotification(
                context.getString(R.string.send_confirmations_all_ticker),
                context.getString(R.string.send_confirmations_all_title),
                context.getString(R.string.send_confirmations_all_message), null);
    }

    public void showSendSentNotification(String name, Bitmap icon) {
        // Here the name is a format argument inside the ticker resource rather than a prefix.
        showNotification(
                context.getString(R.string.send_confirmations_sent_ticker, name),
                name, context.getString(R.string.send_confirmations_sent_message),
                icon);
    }

    public void showSendStartedNotification() {
        showNotification(
                context.getString(R.string.send_confirmations_started_ticker),
                context.getString(R.string.app_name),
                context.getString(R.string.send_confirmations_started_message), null);
    }
}
