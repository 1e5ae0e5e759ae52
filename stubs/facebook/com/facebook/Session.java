// Stand-in for the Facebook SDK's Session: the active session, opened for the account a test sets. An opened
// session stays saved in the app's preferences (as a token would) until it is closed and cleared.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

public class Session
{
	public interface StatusCallback
	{
		void call(Session session, SessionState state, Exception exception);
	}

	static String name = null;
	static String id = null;
	/** uid, name, uid, name... of the friends who use the app; null: the account shares no friend list. */
	static String[] friends = null;
	private static Session active = null;

	private final SharedPreferences saved;
	private final StatusCallback callback;
	private SessionState state = SessionState.CREATED;

	private Session(Activity activity, StatusCallback callback)
	{
		saved = activity.getSharedPreferences("session", 0);
		this.callback = callback;
	}

	/** The account that logs in: its name, id and friends who use the app (uid, name pairs). */
	public static void setAccount(String name, String id, String... friends)
	{
		Session.name = name;
		Session.id = id;
		Session.friends = friends;
	}

	public static Session getActiveSession()
	{
		return active;
	}

	/** Without login UI only a saved session opens; otherwise it answers null and reports nothing. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback)
	{
		Session session = new Session(activity, callback);
		boolean wasSaved = session.saved.getBoolean("open", false);
		if (!allowLoginUI && !wasSaved)
			return null;
		active = session;
		session.set(SessionState.OPENING, null);
		// Any account set with setAccount logs in at once, with no login activity or permission
		// prompt as in the SDK, and the user can never cancel.
		if (wasSaved || name != null)
		{
			session.saved.edit().putBoolean("open", true).apply();
			session.set(SessionState.OPENED, null);
		}
		else
			session.set(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("No account to log in"));
		return session;
	}

	private void set(SessionState state, Exception exception)
	{
		this.state = state;
		callback.call(this, state, exception);
	}

	public boolean isOpened()
	{
		return state.isOpened();
	}

	public void closeAndClearTokenInformation()
	{
		saved.edit().clear().apply();
		set(SessionState.CLOSED, null);
	}

	/** The login completes while opening, so no activity result is the session's. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data)
	{
		return false;
	}
}
