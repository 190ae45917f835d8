/*
 * Stores the linked Twitter account in a private SharedPreferences file behind a lazily created
 * singleton: the user id, the screen name and the OAuth token and secret. saveCredentials writes
 * all four values in one commit, and the package clears them by passing 0 and nulls. The getters
 * return 0 or null when nothing is stored.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.melvono.appointments.free.otavio.massard.mendes.util.APPointmentsApp;

public class TwitterPreferences {
	
	private static TwitterPreferences instance;
	
	private final String prefsName = "preferences_twitter";
	private final String userIdKey = "preference_user_id";
	private final String screenNameKey = "preference_screen_name";
	private final String tokenKey = "preference_token";
	private final String tokenSecretKey = "preference_token_secret";
	
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	
	
	private TwitterPreferences() {
		Context context = APPointmentsApp.getInstance().getApplicationContext();
		// A file separate from the AppSettings file, so these writes do not trigger that class's
		// backup listener.
		preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		editor = preferences.edit();
	}
	
	public static synchronized TwitterPreferences getInstance() {
		if (instance == null) {
			instance = new TwitterPreferences();
		}
		return instance;
	}
	
	/**
	 * On a SharedPreferences editor, putString with null removes the key, so a cleared record
	 * reads back as null from the getters.
	 */
	public void saveCredentials(long userId, String screenName, String token, String tokenSecret) {
		editor.putLong(userIdKey, userId);
		editor.putString(screenNameKey, screenName);
		editor.putString(tokenKey, token);
		editor.putString(tokenSecretKey, tokenSecret);
		editor.commit();
	}

	public String getScreenName() {
		return preferences.getString(screenNameKey, null);
	}
	
	public String getToken() {
		return preferences.getString(tokenKey, null);
	}
	
	public String getTokenSecret() {
		return preferences.getString(tokenSecretKey, null);
	}
	
	public long getUserId() {
		// 0 means no linked account; isAuthorized checks for it.
		return preferences.getLong(userIdKey, 0);
	}
	
}
