/*
 * Receives the results of the asynchronous Twitter client and turns them into app actions.
 * Mentions go to StatusesDispatcher. A verified user is handed to a background task that saves the
 * credentials. Failed credential checks or status posts clear the authorization or show a message,
 * and the other callbacks keep TwitterAdapter's empty defaults.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.twitter;

import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.StatusesDispatcher;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.APPointmentsApp;

import java.net.HttpURLConnection;

import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.User;

public class TwitterCallbackAdapter extends TwitterAdapter {

	TwitterManager manager;

	public TwitterCallbackAdapter(TwitterManager manager) {
		this.manager = manager;
	}

	@Override
	public void gotMentions(ResponseList statuses) {
		StatusesDispatcher.getInstance().notifyStatuses(statuses);
	}

	@Override
	public void verifiedCredentials(User user) {
		// The saving work runs in VerifyCredentialsTask, which calls the manager's onUserVerified.
		new VerifyCredentialsTask(this).execute(user);
	}

	@Override
	public void onException(TwitterException te, TwitterMethod method) {
		// A failed verification discards the pending access token and wipes the stored
		// credentials, so isAuthorized then returns false.
		if (method == TwitterMethod.VERIFY_CREDENTIALS) {
			manager.setAccessToken(null);
			TwitterPreferences.getInstance().saveCredentials(0, null, null,
					null);
			APPointmentsApp.getInstance().showMessage(
					R.string.twitter_authorization_failed);

		} else if (method == TwitterMethod.UPDATE_STATUS) {
			int statusCode = te.getStatusCode();
			// A 401 means the stored token no longer works, so the manager deauthorizes. A 403
			// means Twitter refused this post, and any other code shows a generic failure.
			if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				manager.deauthorize();
				APPointmentsApp
						.getInstance()
						.showMessage(R.string.appointments_screen_twitter_not_authorized);
				
			} else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
				APPointmentsApp.getInstance().showMessage(
						R.string.twitter_publish_denied);
			} else {
				APPointmentsApp.getInstance().showMessage(
						R.string.twitter_publish_failed);
			}
		}
		// Printed for every method, including those with no specific handling above.
		te.printStackTrace();
	}

	@Override
	public void updatedStatus(Status status) {
	}

}
