package winterwell.jtwitter;

import java.net.URI;

/**
 * Stand-in for the Twitter library's OAuth client: each authorizeUrl() asks for a new request
 * token on this machine's authorisation page (host from the "twitter.auth.host" property,
 * localhost by default), and the client keeps the PIN it is given; its posts need that PIN.
 */
public class OAuthSignpostClient {
	private static int tokens;

	final String consumerKey;
	String requestToken;
	String pin;

	/**
	 * The consumer secret and callback URL are ignored here, unlike the library, which signs its
	 * requests with the secret.
	 */
	public OAuthSignpostClient(String consumerKey, String consumerSecret, String callbackUrl) {
		this.consumerKey = consumerKey;
	}

	public URI authorizeUrl() {
		synchronized (OAuthSignpostClient.class) {
			requestToken = consumerKey + "-" + ++tokens;
		}
		return URI.create("http://" + System.getProperty("twitter.auth.host", "localhost")
			+ "/oauth/authorize?oauth_token=" + requestToken);
	}

	public void setAuthorizationCode(String pin) {
		this.pin = pin;
	}
}
