/*
 * Robolectric tests of CcUtilsFacebook on top of com.facebook's Session and WebDialog. events()
 * turns the first argument of each reportFacebookEvent call into a FacebookEvent by ordinal. login
 * puts an account with its friends on Session, authenticates and runs the main looper. The tests
 * cover login and friend lists, a missing account, posts and invites, logout, session resume and
 * malformed friend replies.
 */
package com.pelrevex.CcUtils.Facebook;

import static com.pelrevex.CcUtils.Facebook.CcUtilsFacebook.FacebookEvent.*;
import static org.junit.Assert.*;

import android.os.Bundle;

import com.brivibex.dfgl.dada.sasdfiu.TestApp;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.pelrevex.engine.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest
{
	private static List<Object> events()
	{
		List<Object> events = new ArrayList<Object>();
		for (Object[] call : Engine.calls("reportFacebookEvent"))
			events.add(CcUtilsFacebook.FacebookEvent.values()[(Integer) call[0]]);
		return events;
	}

	private static void login(String... friends)
	{
		// Friends are passed as id and name pairs, as the addFriend checks below show.
		Session.setAccount("Ann", "1", friends);
		CcUtilsFacebook.authenticate();
		// Authentication finishes on the main looper, so its events arrive only after idle.
		TestApp.idle();
	}

	@Test
	public void authenticateReportsAccountAndFriendsOnce()
	{
		TestApp.start();
		login("2", "Bob", "3", "Cy");
		// One LOGIN_SUCCESS and one FRIENDS_AVAILABLE, then addFriend once per pair: ("2","Bob"),
		// then ("3","Cy").
		assertEquals(Arrays.asList(LOGIN_SUCCESS, FRIENDS_AVAILABLE), events());
		assertArrayEquals(new Object[] {"2", "Bob"}, Engine.calls("addFriend").get(0));
		assertArrayEquals(new Object[] {"3", "Cy"}, Engine.calls("addFriend").get(1));
		assertEquals("Ann", CcUtilsFacebook.getMyName());
		assertEquals("1", CcUtilsFacebook.getMyUID());

		// An open session fetches no more.
		login("2", "Bob");
		assertEquals(2, events().size());
		assertEquals(2, Engine.count("addFriend"));
	}

	@Test
	public void withoutAccountLoginFailsAndNothingIsSent()
	{
		TestApp.start();
		CcUtilsFacebook.authenticate();
		// Without an account both calls fail: the post shows a toast starting "There was an error
		// while posting", and nothing reaches WebDialog.
		CcUtilsFacebook.postToProfile("N", "D", "", "", "", "");
		CcUtilsFacebook.invite("2", "d", "T", "M", "B", "p");
		TestApp.idle();
		// Only the authentication reports an event; the failed post and invite add none.
		assertEquals(Arrays.asList(NO_LOGIN), events());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There was an error while posting"));
		assertTrue(WebDialog.posts.isEmpty() && WebDialog.requests.isEmpty());
	}

	@Test
	public void postAndInviteSendTheirParametersAndReport()
	{
		TestApp.start();
		login();
		// Arguments are name, description, link, picture, action name and action link; empty ones
		// are left out of the bundle.
		CcUtilsFacebook.postToProfile("Name", "Desc", "http://l", "", "Play", "http://a");
		CcUtilsFacebook.postToProfile("N2", "D2", "", "http://p", "Play", "");
		// The first argument goes to "to", the second to "data", the third to "title" and the
		// fourth to "message".
		CcUtilsFacebook.invite("2,3", "lvl", "Title", "Msg", "Send", "1");
		TestApp.idle();
		assertEquals(Arrays.asList(LOGIN_SUCCESS, FRIENDS_AVAILABLE, POST_SUCCEEDED, POST_SUCCEEDED, INVITE_SUCCEEDED), events());
		Bundle post = WebDialog.posts.get(0);
		// The action name and link become a JSON array holding one object.
		assertEquals("[{\"name\":\"Play\", \"link\":\"http://a\"}]", post.getString("actions"));
		assertEquals("Name Desc http://l", post.getString("name") + " " + post.getString("description") + " " + post.getString("link"));
		// An empty picture argument leaves the key out.
		assertFalse(post.containsKey("picture"));
		// An action without its link is left out, as is an empty link.
		post = WebDialog.posts.get(1);
		assertFalse(post.containsKey("actions") || post.containsKey("link"));
		assertEquals("http://p", post.getString("picture"));
		Bundle request = WebDialog.requests.get(0);
		assertEquals("2,3 Title Msg lvl", request.getString("to") + " " + request.getString("title") + " " + request.getString("message") + " " + request.getString("data"));
	}

	@Test
	public void logoutClosesAndForgetsTheSession()
	{
		TestApp.start();
		login();
		CcUtilsFacebook.logout();
		TestApp.idle();
		// Logout closes the active session and reports NO_LOGIN.
		assertFalse(Session.getActiveSession().isOpened());
		assertEquals(Arrays.asList(LOGIN_SUCCESS, FRIENDS_AVAILABLE, NO_LOGIN), events());

		// After a logout, resuming opens nothing and reports nothing.
		CcUtilsFacebook.resumeSession();
		TestApp.idle();
		assertFalse(Session.getActiveSession().isOpened());
		assertEquals(3, events().size());
	}

	@Test
	public void resumeSessionOpensOnlyASavedSession()
	{
		TestApp.start();
		Session.setAccount("Ann", "1");
		CcUtilsFacebook.resumeSession();
		TestApp.idle();
		// Without a saved session, resumeSession sets no active session, even when an account
		// exists.
		assertNull(Session.getActiveSession());
		CcUtilsFacebook.authenticate();
		TestApp.idle();

		// A new run resumes it without the login UI.
		TestApp.start();
		Session.setAccount("Ann", "1", "2", "Bob");
		CcUtilsFacebook.resumeSession();
		TestApp.idle();
		// TestApp.start reset Engine, so only the resumed login's events and its one friend are
		// counted.
		assertEquals(Arrays.asList(LOGIN_SUCCESS, FRIENDS_AVAILABLE), events());
		assertEquals(1, Engine.count("addFriend"));
	}

	@Test
	public void badFriendAnswers()
	{
		TestApp.start();
		// An entry without a name gives addFriend empty strings.
		login("2", null);
		assertArrayEquals(new Object[] {"", ""}, Engine.last("addFriend"));
		CcUtilsFacebook.logout();
		TestApp.idle();

		// A reply without data is a failed login, and a new login may fetch again.
		login((String[]) null);
		// The first login's two events, NO_LOGIN from the logout, then LOGIN_SUCCESS followed by
		// NO_LOGIN for the login whose friend reply had no data.
		assertEquals(Arrays.asList(LOGIN_SUCCESS, FRIENDS_AVAILABLE, NO_LOGIN, LOGIN_SUCCESS, NO_LOGIN), events());
		login("3", "Cy");
		// After that failure, a new login fetches friends again.
		assertArrayEquals(new Object[] {"3", "Cy"}, Engine.last("addFriend"));
	}
}
