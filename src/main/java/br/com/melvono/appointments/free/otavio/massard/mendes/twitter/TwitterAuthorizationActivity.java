/*
 * Shows the Twitter authorization page in a full-screen WebView and finishes with the user's OAuth
 * verifier as its result. The page URL arrives as an extra in the starting intent.
 * AuthorizationWebViewClient passes each navigation to handleUrl, which watches for the app's
 * callback URL. The activity returns RESULT_OK with the verifier, or RESULT_CANCELED after a
 * failure message.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.twitter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.APPointmentsApp;

import com.actionbarsherlock.app.SherlockActivity;

public class TwitterAuthorizationActivity extends SherlockActivity {

	private WebView webView;
	/**
	 * Created as a field initializer; this only stores a reference to the activity, so nothing of
	 * the activity is used before onCreate.
	 */
	private WebViewClient webViewClient = new AuthorizationWebViewClient(this);
	
	/**
	 * Returns null, after already calling finishWithFailure, when there is no starting intent or
	 * it lacks the URL extra; the caller must check for null.
	 */
	private String getAuthorizationUrl() {
		String urlKey = getString(R.string.intent_key_twitter_authorization_url);
		
		Intent startingIntent = getIntent();
		String authorizationUrl = null;
		
		if (startingIntent!=null) {
			authorizationUrl = startingIntent.getStringExtra(urlKey);
		}
		
		if (authorizationUrl==null) {
			finishWithFailure();
		}
		
		return authorizationUrl;
	}

	/**
	 * Any URL that contains the callback string counts as a match. The verifier goes back on the
	 * starting intent, where AccessTokenTask reads it under the same "oauth_verifier" key. Other
	 * URLs load in the WebView.
	 */
	final boolean handleUrl(String url) {
		String callBackUrl = getString(R.string.twitter_callback_url);
		if (url.contains(callBackUrl)) {
			Uri uri = Uri.parse(url);
			String verifier = uri.getQueryParameter("oauth_verifier");
			if (verifier!=null) {
				// Reusing the starting intent keeps its URL extra next to the added verifier.
				Intent returnIntent = getIntent();
				returnIntent.putExtra("oauth_verifier", verifier);
				setResult(RESULT_OK, returnIntent);
				finish();
			} else {
				finishWithFailure();
			}
			// Returning true keeps the WebView from loading the callback URL itself once the
			// activity is finishing.
			return true;
		}
		return false;
	}
	
	private void finishWithFailure() {
		APPointmentsApp.getInstance()
				.showMessage(R.string.twitter_authorization_failed);
		setResult(RESULT_CANCELED);
		finish();
	}
	
	private void createWebView() {
		// Both dimensions fill the parent, so the page covers the whole screen.
		FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT );
		webView = new WebView(this);
		webView.setLayoutParams(viewParams);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createWebView();
		setContentView(webView);
		String authorizationUrl = getAuthorizationUrl();
		
		// On null the activity is already finishing, so no page is loaded.
		if (authorizationUrl!=null) {
			// Make webView to handle the page
			webView.setWebViewClient(webViewClient);
			webView.loadUrl(authorizationUrl);
		}
	}
	
}
