/*
 * Follows the tweet flow of CcUtilsTwitter: run opens the OAuth authorise page in a WebView, and
 * the page client fills the login form and then hands the page HTML to the CcProxy JavaScript
 * interface. That interface looks for a seven-digit PIN, passes it to CcUtilsTwitter.oauthClient
 * and posts the tweet. Outcomes reach the engine as reportTwitterEvent calls only at the next
 * TestApp.frame, and posted tweets are read back per user from Twitter.statuses.
 */
package com.pelrevex.CcUtils.Twitter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivibex.dfgl.dada.sasdfiu.TestApp;
import com.pelrevex.engine.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import winterwell.jtwitter.OAuthSignpostClient;
import winterwell.jtwitter.Twitter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TwitterTest.SeenWebView.class)
public class TwitterTest {
	/** Keeps the WebView the code makes and every URL it loads. */
	@Implements(WebView.class)
	public static class SeenWebView extends ShadowWebView {
		/**
		 * These fields are static because the WebView is made inside the code under test; setUp
		 * clears both before each test.
		 */
		static WebView made;
		static List<String> loads = new ArrayList<String>();
		@RealObject WebView real;

		@Implementation
		@Override
		protected void loadUrl(String url) {
			super.loadUrl(url);
			made = real;
			loads.add(url);
		}
	}

	@Before
	public void setUp() {
		TestApp.start();
		TestApp.startEngine();
		SeenWebView.made = null;
		SeenWebView.loads.clear();
	}

	/** run(), then the authorisation page finishes twice: the page's proxy is returned. */
	private CcUtilsTwitter.TweetProxy authorise(String user, String pass, String tweet) {
		CcUtilsTwitter.run(user, pass, tweet);
		TestApp.idle();
		WebView view = SeenWebView.made;
		String auth = SeenWebView.loads.get(0);
		WebViewClient client = shadowOf(view).getWebViewClient();
		// The first finish fills the form and clicks allow, and the second injects the call that
		// hands the page HTML to CcProxy.
		client.onPageFinished(view, auth);
		client.onPageFinished(view, auth);
		return (CcUtilsTwitter.TweetProxy) shadowOf(view).getJavascriptInterface("CcProxy");
	}

	private Object[] events() {
		// Nothing may be reported before a frame, because events are handed to the engine only by
		// TestApp.frame.
		assertEquals(0, Engine.count("reportTwitterEvent"));
		TestApp.frame();
		List<Object[]> calls = Engine.calls("reportTwitterEvent");
		return calls.isEmpty() ? null : calls.get(0);
	}

	@Test
	public void pinOnThePagePostsTheTweetForTheUser() {
		CcUtilsTwitter.TweetProxy proxy = authorise("ann", "p\"w", "hello");
		assertTrue(SeenWebView.loads.get(0).startsWith("http://localhost/oauth/authorize?oauth_token="));
		// The double quote in the password is escaped as \" inside the injected JavaScript string,
		// so it cannot end that string early.
		assertEquals(Arrays.asList(SeenWebView.loads.get(0),
			"javascript:document.getElementById('username_or_email').value=\"ann\"",
			"javascript:document.getElementById('password').value=\"p\\\"w\"",
			"javascript:document.getElementById('allow').click()",
			"javascript:window.CcProxy.processTweet(document.getElementsByTagName('html')[0].innerHTML)"),
			SeenWebView.loads);

		proxy.processTweet("<p>Your PIN: 1234567</p>");

		// A seven-digit run in the page is taken as the PIN: event 0 is reported, and the tweet is
		// posted for ann.
		assertArrayEquals(new Object[] {0}, events());
		assertEquals(Arrays.asList("hello"), Twitter.statuses.get("ann"));

		// once authorised, the same user posts at once, in whatever strings the engine passes
		CcUtilsTwitter.run(new String("ann"), new String("p\"w"), "again");
		assertEquals(Arrays.asList("hello", "again"), Twitter.statuses.get("ann"));
		// Equal but distinct strings reuse the session, so no page loads again and the tweet posts
		// at once; its event still waits for a frame.
		assertEquals(5, SeenWebView.loads.size());
		TestApp.frame();
		assertEquals(2, Engine.count("reportTwitterEvent"));
	}

	@Test
	public void aFailedPostOrLoginIsReportedAndEndsNoPostWithTheOldSession() {
		authorise("ann", "pw", "hello").processTweet("1234567 ");
		// the session's post fails, as when its token was revoked
		Twitter session = CcUtilsTwitter.twitter;
		// A fresh, unauthorised session put in place of the working one makes the post fail,
		// reported as event 1.
		CcUtilsTwitter.twitter = new Twitter("ann", new OAuthSignpostClient("k", "s", "oob"));
		CcUtilsTwitter.run("ann", "pw", "lost");
		TestApp.frame();
		assertArrayEquals(new Object[] {1}, Engine.last("reportTwitterEvent"));
		CcUtilsTwitter.twitter = session;

		// after a wrong password, the same wrong password does not post with the old session
		authorise("ann", "bad", "x").processTweet("<b>wrong</b>");
		// The earlier failed login must stop the same wrong password from posting through ann's
		// old session, so only hello stays posted.
		CcUtilsTwitter.run("ann", "bad", "y");
		assertEquals(Arrays.asList("hello"), Twitter.statuses.get("ann"));
	}

	@Test
	public void otherHostsAreLeftAlone() {
		CcUtilsTwitter.run("ann", "pw", "hello");
		TestApp.idle();
		WebView view = SeenWebView.made;
		WebViewClient client = shadowOf(view).getWebViewClient();
		String auth = SeenWebView.loads.get(0);
		// A finished load of any other URL, including null, injects nothing, and the client
		// overrides loading it; only the authorise URL may load, and the flow keeps waiting for
		// authorisation.
		for (String other : new String[] {"http://example.com/oauth", "https://localhost/x", "about:blank", null}) {
			client.onPageFinished(view, other);
			assertEquals(other, true, client.shouldOverrideUrlLoading(view, other));
		}
		assertFalse(client.shouldOverrideUrlLoading(view, auth));
		assertEquals(1, SeenWebView.loads.size());
		assertTrue(CcUtilsTwitter.requestingAuth);
	}

	@Test
	public void pageWithoutSevenDigitPinIsInvalidLogin() {
		// six or eight digits are no PIN
		authorise("ann", "pw", "hello").processTweet("123456 12345678 <b>x</b>");

		// Runs of six or eight digits do not count, so the page is a failed login: event 2 is
		// reported and nothing is posted.
		assertArrayEquals(new Object[] {2}, events());
		assertNull(Twitter.statuses.get("ann"));
	}

	@Test
	public void failedPostIsFailure() {
		// the client loses the PIN, as when the token exchange fails
		CcUtilsTwitter.oauthClient = new OAuthSignpostClient("k", "s", "oob") {
			@Override
			public void setAuthorizationCode(String pin) {
			}
		};
		authorise("ann", "pw", "hello").processTweet("1234567 ");

		assertArrayEquals(new Object[] {1}, events());
		assertNull(Twitter.statuses.get("ann"));
	}
}
