/*
 * Starts the OAuth flow off the main thread. It obtains a request token tied to the app's callback
 * URL, stores it on the manager for AccessTokenTask, and opens the authorization screen at that
 * token's URL.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.twitter;

import android.os.AsyncTask;

import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.APPointmentsApp;

class RequestTokenTask extends AsyncTask<Void, Void, Void> {
	final TwitterManager manager;
	
	
	RequestTokenTask(TwitterManager manager) {
		this.manager = manager;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {
			String callbackUrl = APPointmentsApp.getInstance().getString(R.string.twitter_callback_url);
			manager.requestToken = manager.twitter.getOAuthRequestToken(callbackUrl);
			String urlString = manager.requestToken.getAuthorizationURL();
			manager.startAuthorizationActivity(urlString);
		} catch (Exception e) {
			e.printStackTrace();
			APPointmentsApp.getInstance().showMessage(R.string.twitter_authorization_failed);
			manager.requestToken = null;
			manager.initTwitter();
		}
		return null;
	}
	
}
