/*
 * Routes every URL the WebView is about to load to the activity's handleUrl: true stops the load,
 * false lets the page load.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.twitter;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class AuthorizationWebViewClient extends WebViewClient {

	final TwitterAuthorizationActivity activity;
	
	AuthorizationWebViewClient(TwitterAuthorizationActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return activity.handleUrl(url);
	}
	
}
