/*
 * Posts a tweet for a given username and password by driving the OAuth out-of-band flow inside a
 * WebView. run reuses the cached Twitter client when an earlier authorisation succeeded for the
 * same credentials. Otherwise it stores the tweet and credentials in static fields and, on the
 * updater handler, loads the authorise page and fills in the login form by script. On the next
 * load it hands the page HTML to TweetProxy, which extracts the PIN, completes authorisation and
 * posts. Every outcome is queued as a GLESRunnable that reports a TwitterEvent ordinal once to
 * native code.
 */
package com.pelrevex.CcUtils.Twitter;

import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import com.pelrevex.CcUtils.CcUtils;
import com.pelrevex.CcUtils.CcUtilsRunnableEvent;

import winterwell.jtwitter.OAuthSignpostClient;
import winterwell.jtwitter.Twitter;

public class CcUtilsTwitter extends CcUtils {
	/**
	 * Text waiting to be posted once the PIN arrives, read by TweetProxy.
	 */
	public static String tweet;

	public static OAuthSignpostClient oauthClient = null;
	/**
	 * True only after a PIN was accepted and a post succeeded; run then skips the browser flow.
	 */
	public static boolean gotAuth = false;
	/**
	 * Selects what the next authorise-page load does: true fills in the login form, false scrapes
	 * the page for the PIN.
	 */
	public static boolean requestingAuth = false;
	public static Twitter twitter = null;
	/**
	 * Credentials of the last attempt, which run compares against to decide whether the cached
	 * client can be reused.
	 */
	public static String oldUser = null;
	public static String oldPass = null;
	public static WebView webView = null;

	/**
	 * Reported to native code by ordinal: Success 0, Failure 1, InvalidLogin 2.
	 */
	enum TwitterEvent {
		Success
		,Failure
		,InvalidLogin
	};

	public static class TweetProxy {
		// Scans the page for the 7-digit OAuth PIN and completes the authorization with it
        @JavascriptInterface
        public void processTweet(final String html) {
            int digitCount = 0;
            for (int i = 0; i < html.length(); i++) {
                if (html.charAt(i) >= '0' && html.charAt(i) <= '9') {
        			digitCount++;
                } else {
                    // A run of exactly seven digits followed by a non-digit is taken as the PIN;
                    // for example, "x1234567<" yields "1234567", while an eight-digit run is
                    // skipped. A run at the very end of the HTML is never checked, because the
                    // check only fires on a non-digit.
                    if (digitCount == 7) {
                    	String pin = html.substring(i - digitCount, i - digitCount + 7);
                    	try {
                    		oauthClient.setAuthorizationCode(pin);

                			twitter = new Twitter(oldUser, oauthClient);
                    		twitter.updateStatus(tweet);
                    		gotAuth = true;
                    	} catch(Exception ex) {
                    		Log.d("CcUtils Twitter", "Exception while reading pin: " + ex.getMessage());
                    		addRunnable(CcUtilsRunnableEvent.GLES, new GLESRunnable(TwitterEvent.Failure.ordinal()));
                    		return;
                    	}
                    	addRunnable(CcUtilsRunnableEvent.GLES, new GLESRunnable(TwitterEvent.Success.ordinal()));
                    	return;
                    }
                    digitCount = 0;
        		}
        	}
        	// Reached when no seven-digit run exists, which is reported as rejected credentials.
        	addRunnable(CcUtilsRunnableEvent.GLES, new GLESRunnable(TwitterEvent.InvalidLogin.ordinal()));
        }
	}

	public static void init2(String appId, String secretKey) {
		// "oob" asks for the out-of-band flow, in which the service shows a PIN instead of
		// redirecting to a callback.
		oauthClient = new OAuthSignpostClient(appId, secretKey, "oob");

		CookieSyncManager.createInstance(context);
    }

	private static boolean isAuthPage(String url, String authURL) {
		if (url == null) {
			return false;
		}
		Uri page = Uri.parse(url);
		Uri auth = Uri.parse(authURL);
		// Pages match on host and scheme alone, ignoring case, so any path on the authorisation
		// host counts as an auth page.
		return page.getHost() != null
			&& page.getHost().equalsIgnoreCase(auth.getHost())
			&& page.getScheme() != null
			&& page.getScheme().equalsIgnoreCase(auth.getScheme());
	}

	public static void run(final String user, final String pass, final String tweet_) {
		// The cached client is reused only after a successful authorisation, and only when the
		// user and password equal the stored ones.
		if (gotAuth && (oldUser == null || oldUser.equals(user)) && (oldPass == null || oldPass.equals(pass))) {
			try {
				twitter.updateStatus(tweet_);
			} catch(Exception ex) {
				addRunnable(CcUtilsRunnableEvent.GLES, new GLESRunnable(TwitterEvent.Failure.ordinal()));
				return;
			}
			addRunnable(CcUtilsRunnableEvent.GLES, new GLESRunnable(TwitterEvent.Success.ordinal()));
        	return;
    	}
    	try {
			// This call can throw before any shared state is changed, so a failure here leaves the
			// earlier authorisation and credentials untouched.
			final String authURL = oauthClient.authorizeUrl().toASCIIString();

			requestingAuth = true;
			gotAuth = false;
			tweet = tweet_;
			oldUser = user;
			oldPass = pass;

			updater.post(new Runnable() {
				@Override
				public void run() {
					// Clearing cookies forces a fresh login, so the stored credentials are the
					// ones actually submitted.
					CookieManager.getInstance().removeAllCookie();

					// Only the newest authorisation page is kept
					if (webView != null) {
						webView.destroy();
					}
					webView = new WebView(context);

					webView.getSettings().setAppCacheEnabled(false);
					webView.getSettings().setDatabaseEnabled(false);
					webView.getSettings().setJavaScriptEnabled(true);
					webView.getSettings().setSavePassword(false);
					webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
					webView.addJavascriptInterface(new TweetProxy(), "CcProxy");
					webView.setWebViewClient(new WebViewClient() {
					    @Override
					    public boolean shouldOverrideUrlLoading(WebView view, String url) {
					    	// Returning true for other hosts stops the WebView from following
					    	// links away from the authorisation site.
					    	return !isAuthPage(url, authURL);
					    }

					    @Override
					    public void onPageFinished(WebView view, String url) {
					    	if (!isAuthPage(url, authURL)) {
					    		return;
					    	}
							// The first authorise-page load fills in the form and submits it; the
							// load after submission passes the page to TweetProxy for the PIN.
							if (requestingAuth) {
								// Credentials are quoted as JavaScript string literals
								view.loadUrl("javascript:document.getElementById('username_or_email').value=" + JSONObject.quote(oldUser));
								view.loadUrl("javascript:document.getElementById('password').value=" + JSONObject.quote(oldPass));
								view.loadUrl("javascript:document.getElementById('allow').click()");
								requestingAuth = false;
							} else {
						        view.loadUrl("javascript:window.CcProxy.processTweet(document.getElementsByTagName('html')[0].innerHTML)");
							}
					    }
					});

					webView.loadUrl(authURL);
				}
			});
    	} catch(Exception ex) {
    		Log.d("CcUtils Twitter", "Exception while posting to twitter: " + ex.getMessage());
    		addRunnable(CcUtilsRunnableEvent.GLES, new GLESRunnable(TwitterEvent.Failure.ordinal()));
    	}
	}

	public static class GLESRunnable implements Runnable {
		public int event = 0;
		public boolean done = false;

		public GLESRunnable(int event_) {
			event = event_;
		}

		@Override
		public void run() {
			// The done flag makes the report happen at most once, even if this runnable is run
			// again.
			if (!done) {
				done = true;
				reportTwitterEvent(event);
			}
		}
	}

	public static void onPause() {
	}

	public static void onStop() {
	}

	public static void onResume() {
	}

	public static void onDestroy() {
	}

	/**
	 * Receives a TwitterEvent ordinal on the thread that runs the queued GLES runnables.
	 */
	public static native void reportTwitterEvent(int event);
}
