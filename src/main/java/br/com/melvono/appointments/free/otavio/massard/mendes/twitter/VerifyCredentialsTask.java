/*
 * Calls TwitterManager.onUserVerified for the verified user on a background thread. If anything
 * fails there, the exception is printed and the authorization-failed message is shown.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.twitter;

import android.os.AsyncTask;

import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.APPointmentsApp;

import twitter4j.User;

class VerifyCredentialsTask extends AsyncTask<User, Void, Void> {

	final TwitterCallbackAdapter adapter;

	VerifyCredentialsTask(TwitterCallbackAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	protected Void doInBackground(User... users) {
		try {
			User user = users[0];
			adapter.manager.onUserVerified(user);
		} catch (Exception e) {
			APPointmentsApp.getInstance().showMessage(
					R.string.twitter_authorization_failed);
			e.printStackTrace();
		}
		return null;
	}

}
