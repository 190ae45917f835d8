/*
 * Checks Twitter authorization, posting and reading replies against a local TwitterServer. The
 * server listens on the port given in the twitter4j.restBaseURL system property, so twitter4j
 * calls made by the app reach it. Each test starts a new server and turns off SMS sending, so
 * starting confirmations depends only on the Twitter settings and checks. twitter4j does its work
 * on its own threads, so results are polled with await(), which idles the main looper between 50
 * ms sleeps. Users can be signed in three ways: through twitter4j for saved credentials, through
 * the app's WebView sign-in page, or as other accounts that post mentions for the receiver to
 * read.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import br.com.melvono.appointments.free.otavio.massard.mendes.AppTestCase;
import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.Appointment;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.AppointmentDao;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.StatusesDispatcher;
import br.com.melvono.appointments.free.otavio.massard.mendes.main.MainActivity;
import br.com.melvono.appointments.free.otavio.massard.mendes.service.SendConfirmationService;
import br.com.melvono.appointments.free.otavio.massard.mendes.service.TwitterReceiver;
import br.com.melvono.appointments.free.otavio.massard.mendes.settings.AppSettings;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import twitter.TwitterServer;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/** Authorization, sending and receiving by Twitter, against the stand-in server of stubs/twitter. */
public class TwitterTest extends AppTestCase {
    /**
     * This is the callback URL given when a request token is asked for. The sign-in redirect
     * carries the verifier on it.
     */
    private static final String CALLBACK = "appointments-app://twitter-callback";
    private TwitterServer server;
    private AppSettings settings;

    @Before
    public void startServer() throws Exception {
        server = new TwitterServer(URI.create(System.getProperty("twitter4j.restBaseURL")).getPort());
        server.start();
        settings = AppSettings.getInstance();
        // With SMS sending off, only the Twitter options decide what starting confirmations
        // checks.
        settings.setSendSmsConfirmation(false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void startWithoutUserAuthorizesOnTheSignInPageThenStarts() throws Exception {
        settings.setSendTwitterConfirmation(true);
        store("Ana", "555", "ana", 60);
        MainActivity main = startMain();
        start(main);
        // With no saved user, starting shows "not authorized" and then opens the authorization
        // page.
        assertToast(R.string.appointments_screen_twitter_not_authorized);

        IntentForResult request = awaitAuthorizationPage(main);
        Intent result = signInPage(request, "clinic", null);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        // The verifier is exchanged for a token off the main thread, so the test polls until a
        // user id is saved.
        await(() -> TwitterPreferences.getInstance().getUserId() != 0);
        assertEquals("clinic", TwitterPreferences.getInstance().getScreenName());
        // Each poll idles the main looper, so the service start that follows authorization can
        // run.
        await(() -> { idle(); return shadowOf(app).peekNextStartedService() != null; });
        assertEquals(SendConfirmationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void authorizationFailsOnCallbackWithoutVerifierCancelOrRefusedVerifier() throws Exception {
        settings.setSendTwitterConfirmation(true);
        store("Ana", "555", "ana", 60);
        MainActivity main = startMain();
        start(main);
        IntentForResult request = awaitAuthorizationPage(main);

        // A callback carrying "denied" and no verifier finishes the page without RESULT_OK, so
        // signInPage returns null and a failure toast is shown.
        assertNull(signInPage(request, null, CALLBACK + "?denied=1"));
        assertToast(R.string.twitter_authorization_failed);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        TwitterAuthorizationActivity page = Robolectric.buildActivity(TwitterAuthorizationActivity.class,
                request.intent).setup().get();
        // Going back from the page cancels the sign-in with RESULT_CANCELED.
        page.onBackPressed();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());

        ShadowToast.reset();
        // A verifier that the server does not accept leaves the app unauthorized and shows the
        // failure toast once the background exchange ends.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("oauth_verifier", "not-the-verifier"));
        awaitToast(R.string.twitter_authorization_failed);
        assertFalse(new TwitterManager().isAuthorized());

        // With the server stopped, even getting a request token fails, and starting shows the same
        // failure toast.
        server.stop();
        start(main);
        awaitToast(R.string.twitter_authorization_failed);
    }

    @Test
    public void startPostsEachConfirmableAppointmentByTwitter() throws Exception {
        settings.setSendTwitterConfirmation(true);
        authorize("clinic");
        // The credentials are saved before the main screen starts, so start goes straight to the
        // service.
        Appointment ana = store("Ana", "555", "ana", 60), bob = store("Bob", "556", "bob", 120);
        MainActivity main = startMain();
        start(main);

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SendConfirmationService.class.getName(), service.getComponent().getClassName());
        ServiceController<SendConfirmationService> sender =
                Robolectric.buildService(SendConfirmationService.class, service).create();
        idle();
        // Posts are made from twitter4j's threads, so the test waits until both posts reach the
        // server. They must arrive in order, Ana first.
        await(() -> server.posts("clinic").size() == 2);
        assertEquals(Arrays.asList(settings.formatTwitterMessage(ana), settings.formatTwitterMessage(bob)),
                server.posts("clinic"));
        assertTrue(server.posts("clinic").get(0).startsWith("@ana Hi Ana, your Dentist is on "));
        sender.destroy();
    }

    @Test
    public void postingRefusedShowsWhyAndUnauthorizedPostDeauthorizes() throws Exception {
        authorize("clinic");
        Appointment ana = store("Ana", "555", "ana", 60);
        TwitterManager manager = new TwitterManager();
        manager.postAppointment(ana);
        await(() -> server.posts("clinic").size() == 1);
        // The second, identical post is refused by the server. The app shows why but keeps the
        // user authorized.
        manager.postAppointment(ana);
        awaitToast(R.string.twitter_publish_denied);
        assertTrue(manager.isAuthorized());

        // The server rejects these credentials. Posting with them then shows "not authorized",
        // clears the saved user and adds no post.
        TwitterPreferences.getInstance().saveCredentials(7, "clinic", "7-revoked", "secret");
        new TwitterManager().postAppointment(ana);
        awaitToast(R.string.appointments_screen_twitter_not_authorized);
        assertFalse(manager.isAuthorized());
        assertEquals(1, server.posts("clinic").size());
    }

    @Test
    public void startChecksNetworkTwitterNamesAndTweetLengths() throws Exception {
        settings.setSendTwitterConfirmation(true);
        store("Ana", "555", "ana", 60);
        Appointment bob = store("Bob", "556", "", 120);
        MainActivity main = startMain();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        assertTrue(connected.isConnected());
        // Removing the active network makes start refuse with the platform-style network message.
        shadowOf(network).setActiveNetworkInfo(null);
        start(main);
        assertEquals("No network connection is available.", ShadowToast.getTextOfLatestToast());

        shadowOf(network).setActiveNetworkInfo(connected);
        start(main);
        assertEquals("Bob " + main.getString(R.string.send_confirmations_empty_twitter),
                ShadowToast.getTextOfLatestToast());

        bob.setTwitterScreenName("bob");
        AppointmentDao.getInstance().update(bob);
        // tweetOf(141) makes each tweet 141 characters, one more than 140. Only one toast appears,
        // naming Ana.
        settings.setStandardMessage(tweetOf(141));
        start(main);
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast("Ana" + main.getString(R.string.appointments_screen_twitter_big_tweet)));

        settings.setStandardMessage(tweetOf(140));
        // A 141-character reply is reported for each appointment, because each reply tweet is
        // addressed to its own user.
        settings.setConfirmationResponse(tweetOf(141));
        start(main);
        assertTrue(ShadowToast.showedToast("Ana" + main.getString(R.string.appointments_screen_twitter_big_confirmation_response)));
        assertTrue(ShadowToast.showedToast("Bob" + main.getString(R.string.appointments_screen_twitter_big_confirmation_response)));

        settings.setConfirmationResponse(tweetOf(140));
        settings.setCancellationResponse(tweetOf(141));
        start(main);
        assertTrue(ShadowToast.showedToast("Bob" + main.getString(R.string.appointments_screen_twitter_big_cancelation_response)));
        assertEquals(2, ShadowToast.shownToastCount());

        settings.setCancellationResponse(tweetOf(140));
        start(main);
        // Once every length passes, the missing user is the only problem left. No service starts
        // and the authorization page opens.
        assertToast(R.string.appointments_screen_twitter_not_authorized);
        assertNull(shadowOf(app).getNextStartedService());
        awaitAuthorizationPage(main);
    }

    @Test
    public void receiverStartsWithConfirmationsConfirmsFromMentionAndStops() throws Exception {
        settings.setReceiveTwitterConfirmation(true);
        authorize("clinic");
        Appointment ana = store("Ana", "555", "ana", 60);
        tweet("ana", "@clinic Yes");
        MainActivity main = startMain();
        start(main);

        // Start launches two services here. The first one is skipped and the second must be the
        // receiver. The same order applies to the stopped services below.
        shadowOf(app).getNextStartedService();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(TwitterReceiver.class.getName(), service.getComponent().getClassName());
        ServiceController<TwitterReceiver> receiver = Robolectric.buildService(TwitterReceiver.class, service).create();
        assertTrue(TwitterReceiver.isRunning());
        idle();
        // The mention "@clinic Yes" from ana was posted before start, and fetching it confirms
        // Ana.
        await(() -> status(ana) == app.getResources().getInteger(R.integer.appointment_status_confirmed));

        start(main);
        shadowOf(app).getNextStoppedService();
        assertEquals(TwitterReceiver.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        receiver.destroy();
        assertFalse(TwitterReceiver.isRunning());
    }

    @Test
    public void replyMatchesAuthorAndResponseAfterLeadingMentionsOnceEach() throws Exception {
        authorize("clinic");
        // Two appointments share the author ana. "yes please" is not the whole reply, and dan has
        // no appointment, so the first fetch changes nothing.
        Appointment first = store("Ana", "555", "ana", 60), second = store("Ana", "555", "ana", 120);
        tweet("ana", "@clinic yes please");
        tweet("dan", "@clinic YES");
        // The first try, run as the receiver is created, finds no network: the counting listener,
        // added after the receiver's own, then sees every fetch once the receiver is done with it.
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        ServiceController<TwitterReceiver> receiver = Robolectric.buildService(TwitterReceiver.class).create();
        shadowOf(network).setActiveNetworkInfo(connected);
        AtomicInteger fetches = new AtomicInteger();
        StatusesDispatcher.getInstance().addListener(statuses -> fetches.incrementAndGet());
        int unconfirmed = app.getResources().getInteger(R.integer.appointment_status_unconfirmed);

        fetchAgain(fetches, 1);
        assertEquals(unconfirmed, status(first));
        assertEquals(unconfirmed, status(second));

        // The leading mentions and the double space are skipped before the reply is compared. "nO"
        // cancels only the earlier appointment.
        tweet("ana", "@clinic @dan  nO");
        fetchAgain(fetches, 2);
        assertEquals(app.getResources().getInteger(R.integer.appointment_status_cancelled), status(first));
        assertEquals(unconfirmed, status(second));
        // A third fetch that sees the same tweets does not apply them again, so the second
        // appointment stays unconfirmed.
        fetchAgain(fetches, 3);
        assertEquals(unconfirmed, status(second));

        tweet("ana", "@clinic Yes");
        fetchAgain(fetches, 4);
        assertEquals(app.getResources().getInteger(R.integer.appointment_status_confirmed), status(second));
        receiver.destroy();
    }

    private void fetchAgain(AtomicInteger fetches, int count) throws Exception {
        // Moving the clock on by the wait setting, in minutes, lets the receiver's next scheduled
        // fetch run. The test then waits for the listener to count it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(settings.getWaitBetweenTries()));
        await(() -> fetches.get() == count);
    }

    private static void start(MainActivity main) {
        // Toasts are reset so that the latest-toast and count checks see only this start.
        ShadowToast.reset();
        main.getWindow().getDecorView().findViewById(R.actionbarMain.start).performClick();
        idle();
    }

    private void assertToast(int message) {
        idle();
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
    }

    /** The message is posted from twitter4j's thread after its other work, so it may come later. */
    private void awaitToast(int message) throws Exception {
        await(() -> app.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A text that makes a tweet to "@ana " or "@bob " this long. */
    private static String tweetOf(int length) {
        // "@ana " and "@bob " are 5 characters long, so tweetOf(141) gives 136 'x' characters. The
        // char array starts filled with '\0', and those are replaced.
        return new String(new char[length - 5]).replace('\0', 'x');
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // This polls at most 600 times with 50 ms sleeps, about 30 seconds, then asserts once more
        // so that a timeout fails the test.
        for (int i = 0; i < 600 && !done.call(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    private static IntentForResult awaitAuthorizationPage(MainActivity main) throws Exception {
        // The page may be started after background work, so this polls for it before taking it.
        await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TwitterAuthorizationActivity.class.getName(), request.intent.getComponent().getClassName());
        return request;
    }

    /**
     * Opens the authorization page, lets the browser sign in as the named user (or go to the given
     * URL) and hands the page's WebView the callback, as Android's WebView does, after a step of the
     * sign-in page that loads in it; the page's result.
     */
    private Intent signInPage(IntentForResult request, String screenName, String callback) throws Exception {
        TwitterAuthorizationActivity page = Robolectric.buildActivity(TwitterAuthorizationActivity.class,
                request.intent).setup().get();
        WebView web = findWebView(page.getWindow().getDecorView());
        String url = request.intent.getStringExtra(page.getString(R.string.intent_key_twitter_authorization_url));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Without an explicit callback, the target is the Location that the server redirects to
        // after signing in as screenName.
        String target = callback != null ? callback : redirect(url + "&screen_name=" + screenName);
        // The first load of the authorization URL is left to the WebView. The move to the callback
        // is overridden, and that finishes the page.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        // The proxy answers every method with the target Uri, which is what getUrl() must return.
        WebResourceRequest navigation = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) -> Uri.parse(target));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, navigation));
        assertTrue(page.isFinishing());
        // null means the page finished without RESULT_OK.
        return shadowOf(page).getResultCode() == Activity.RESULT_OK ? shadowOf(page).getResultIntent() : null;
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null if there
     * is none.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView web = findWebView(group.getChildAt(i));
                if (web != null) return web;
            }
        }
        return null;
    }

    /** The Location that the sign-in page answers with. */
    private static String redirect(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 response and its Location header can be read.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    /** Signs a user in on the stand-in through twitter4j, as an app would. */
    private static AccessToken signIn(String screenName) throws Exception {
        twitter4j.Twitter twitter = new TwitterFactory().getInstance();
        RequestToken request = twitter.getOAuthRequestToken(CALLBACK);
        // The verifier is read from the oauth_verifier query parameter of the callback that the
        // server redirects to.
        String callback = redirect(request.getAuthorizationURL() + "&screen_name=" + screenName);
        return twitter.getOAuthAccessToken(request, Uri.parse(callback).getQueryParameter("oauth_verifier"));
    }

    private static void authorize(String screenName) throws Exception {
        AccessToken token = signIn(screenName);
        // Saving the token in TwitterPreferences is what makes the app's TwitterManager treat the
        // user as authorized.
        TwitterPreferences.getInstance().saveCredentials(token.getUserId(), token.getScreenName(),
                token.getToken(), token.getTokenSecret());
    }

    private static void tweet(String screenName, String text) throws Exception {
        // Each call signs in again as screenName and posts as that user, which gives the receiver
        // mentions to read.
        new TwitterFactory().getInstance(signIn(screenName)).updateStatus(text);
    }
}
