package winterwell.jtwitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Twitter library's client: posts a status for its user when its OAuth client
 * holds a PIN, keeping the statuses per user in memory; without a PIN the post fails.
 */
public class Twitter {
	/** Statuses posted, by user, oldest first. */
	public static final Map<String, List<String>> statuses = new HashMap<String, List<String>>();

	private final String user;
	private final OAuthSignpostClient client;

	public Twitter(String user, OAuthSignpostClient client) {
		this.user = user;
		this.client = client;
	}

	/**
	 * Returns nothing, unlike the library's method, which gives back the posted Status.
	 */
	public void updateStatus(String status) {
		if (client.pin == null) {
			throw new IllegalStateException("not authorised: no PIN");
		}
		synchronized (statuses) {
			List<String> posted = statuses.get(user);
			if (posted == null) {
				posted = new ArrayList<String>();
				statuses.put(user, posted);
			}
			posted.add(status);
		}
	}
}
