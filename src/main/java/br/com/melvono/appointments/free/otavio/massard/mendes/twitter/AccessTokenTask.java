/*
 * Exchanges the OAuth verifier returned by the authorization screen for an access token on a
 * background thread. It then asks Twitter to verify the credentials, and the result arrives
 * through TwitterCallbackAdapter.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.twitter;

import android.content.Intent;
import android.os.AsyncTask;

import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.APPointmentsApp;

class AccessTokenTask extends AsyncTask<Intent, Void, Void> {
	
	final TwitterManager manager;
	
	
	AccessTokenTask(TwitterManager manager) {
		this.manager = manager;
	}
	
	@Override
	protected Void doInBackground(Intent... intents) {
		try {
			Intent result = intents[0];
			// A null request token means no authorization is in progress or it was already used,
			// so no exchange is attempted.
			if (manager.requestToken!=null) {
				String oauthVerifier = result.getStringExtra("oauth_verifier");
				manager.accessToken = manager.twitter.getOAuthAccessToken(manager.requestToken, oauthVerifier);
				// Clearing the request token stops the same token from being exchanged twice.
				manager.requestToken = null;
				
				manager.twitter.verifyCredentials();
			} else {
				APPointmentsApp.getInstance().showMessage(R.string.twitter_authorization_failed);
			}
		} catch (Exception e) {
			e.printStackTrace();
			manager.requestToken = null;
			manager.accessToken = null;
			manager.initTwitter();
			
			APPointmentsApp.getInstance().showMessage(R.string.twitter_authorization_failed);
		}
		
		return null;
	}
	
}
