/*
 * Asks the client for the user's mentions in the background; the results come back later through
 * TwitterCallbackAdapter.gotMentions.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.twitter;

import android.os.AsyncTask;

class FetchMentionsTask extends AsyncTask<Void, Void, Void> {
	private final TwitterManager manager;
	
	FetchMentionsTask(TwitterManager manager) {
		this.manager = manager;
	}

	@Override
	protected Void doInBackground(Void... params) {
		manager.twitter.getMentions();
		return null;
	}
	
}
