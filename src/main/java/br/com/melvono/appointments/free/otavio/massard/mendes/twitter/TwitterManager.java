/*
 * Handles the app's Twitter use: authorization, posting appointment confirmations and fetching
 * mentions, all through one twitter4j AsyncTwitter client. Authorization takes several steps.
 * startAuthorization launches RequestTokenTask, which stores requestToken and opens
 * TwitterAuthorizationActivity for a result. That result goes to onAuthorizationResult, where
 * AccessTokenTask sets accessToken and requests verification. TwitterCallbackAdapter then calls
 * onUserVerified, which saves the credentials. The package-private fields are the state these
 * tasks share, and each new client is loaded with the credentials stored in TwitterPreferences.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.twitter;

import android.app.Activity;
import android.content.Intent;

import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.Appointment;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.AppointmentDispatcher;
import br.com.melvono.appointments.free.otavio.massard.mendes.settings.AppSettings;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.APPointmentsApp;

import com.android.batataframework.exception.UnavailableException;
import com.android.batataframework.task.TaskScheduler;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterManager {
	/**
	 * Replaced on every initTwitter call; the tasks read this field directly, so they always use
	 * the current client.
	 */
	AsyncTwitter twitter;
	/**
	 * Set between the token request and its exchange; null at other times.
	 */
	RequestToken requestToken;
	/**
	 * Holds a newly obtained token until verification either saves it or discards it.
	 */
	AccessToken accessToken;
	
	private TwitterCallbackAdapter listener = new TwitterCallbackAdapter(this);
	/**
	 * Set only by the Activity constructor; startAuthorizationActivity uses it, and
	 * startAuthorization skips the flow when it is null.
	 */
	private Activity activity;
	
	public TwitterManager() {
		initTwitter();
	}
	
	public TwitterManager(Activity activity) {
		this();
		this.activity = activity;
	}
	
	/**
	 * Called from RequestTokenTask's background thread; the request code comes from the
	 * action_authorize_twitter integer resource.
	 */
	void startAuthorizationActivity(String url) {
		String urlKey = activity.getString(R.string.intent_key_twitter_authorization_url);
		Intent authorize = new Intent(activity, TwitterAuthorizationActivity.class);
		authorize.putExtra(urlKey, url);

		int actionAuthorize = activity.getResources().getInteger(R.integer.action_authorize_twitter);
		activity.startActivityForResult(authorize, actionAuthorize);
	}
	
	/**
	 * Building a new client drops the old client's token and listener; the listener is added again
	 * so callbacks keep reaching TwitterCallbackAdapter. A saved token is applied only when both
	 * the token and its secret are stored.
	 */
	public void initTwitter(){
		twitter = new AsyncTwitterFactory().getInstance();
		twitter.addListener(listener);
		
		TwitterPreferences preferences = TwitterPreferences.getInstance();
		String token = preferences.getToken();
		String tokenSecret = preferences.getTokenSecret();
		if (!(token == null || tokenSecret ==null)) {
			twitter.setOAuthAccessToken(new AccessToken(token, tokenSecret));
		}
	}
	
	public void onAuthorizationResult(Intent intent) {
		new AccessTokenTask(this).execute(intent);
	}
	
	/**
	 * Throws before anything is posted when checkAvailability fails. The post itself is
	 * asynchronous, and its failure is reported through TwitterCallbackAdapter.onException.
	 */
	public void postAppointment(Appointment appointment) throws UnavailableException {
		TaskScheduler.getInstance().checkAvailability();
		
		String message = AppSettings.getInstance().formatTwitterMessage(appointment);
		twitter.updateStatus(message);
	}
	
	public void onUserVerified(User user) {
		// Only a token from the current authorization is saved. The screen name is lowercased
		// before storage, and accessToken is cleared afterwards so the same token cannot be saved
		// again.
		if (accessToken != null) {
			long userId = user.getId();
			String screenName = user.getScreenName().toLowerCase();
			String token = accessToken.getToken();
			String tokenSecret = accessToken.getTokenSecret();
			TwitterPreferences.getInstance().saveCredentials(userId, screenName, token, tokenSecret);
			accessToken = null;
			AppointmentDispatcher.getInstance().notifyLoad();
		} 
	}
	
	public void setAccessToken(AccessToken accessToken) {
		this.accessToken = accessToken;
	}
	
	/**
	 * Authorization is judged by the stored user id alone; 0 is the id written whenever the
	 * credentials are cleared.
	 */
	public boolean isAuthorized() {
		return TwitterPreferences.getInstance().getUserId() != 0;
	}
	
	public void fetchMentions() throws UnavailableException {
		TaskScheduler.getInstance().checkAvailability();
		new FetchMentionsTask(this).execute();
	}

	public void startAuthorization() throws UnavailableException {
		TaskScheduler.getInstance().checkAvailability();
		
		// The not-authorized message is shown even when there is no activity and the flow is
		// skipped.
		APPointmentsApp.getInstance().showMessage(R.string.appointments_screen_twitter_not_authorized);
		if (activity != null) {
			new RequestTokenTask(this).execute();
		}
	}

	/**
	 * Clears the stored credentials, then rebuilds the client, which finds no token to load and so
	 * ends up unauthenticated.
	 */
	public void deauthorize() {
		try {
			TwitterPreferences.getInstance().saveCredentials(0, null, null, null);
			initTwitter();
		} catch (Exception e) {
			e.printStackTrace();
			APPointmentsApp.getInstance().showMessage(R.string.twitter_deauthorization_failed);
		}
	}
	
}
