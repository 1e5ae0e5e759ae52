/*
 * Wraps Facebook SDK session, dialog and Graph calls for native code, and posts each dialog or
 * session call as a Runnable through updater. Session callbacks from openActiveSession all arrive
 * at onSessionStateChange. It moves status from CANT_LOGIN through FETCH_NOT_TRIGGERED and
 * FETCHING to FRIENDS_AVAILABLE, or back to CANT_LOGIN on a failure. Along the way it fills myName
 * and myUID, hands each friend to addFriend and reports progress through reportFacebookEvent using
 * FacebookEvent ordinals. The activity must forward onActivityResult so that a login UI opened by
 * authenticate can finish.
 */
package com.pelrevex.CcUtils.Facebook;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.Facebook;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.pelrevex.CcUtils.CcUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CcUtilsFacebook extends CcUtils
{
    /**
     * Tracks login and friend-fetch progress; onSessionStateChange starts a new fetch only while
     * the value is CANT_LOGIN.
     */
    static enum FacebookStatus
    {
        /**
         * The session is open, but the friend fetch has not been started yet
         */
        FETCH_NOT_TRIGGERED,
        
        PROMPTING_FOR_LOGIN,
        
        /**
         * Not logged in, or the login failed
         */
        CANT_LOGIN,
        
        /**
         * The friend fetch has been initiated
         */
        FETCHING,
        
        /**
         * The friend fetch has been completed
         */
        FRIENDS_AVAILABLE,
        
        /**
         * The user logged out
         */
        LOGGED_OUT
    }
	
	/**
	 * Sent to native code as ordinals, so reordering or inserting constants changes the ids the
	 * native side receives.
	 */
	static enum FacebookEvent
	{
		LOGIN_SUCCESS,

		NO_LOGIN,

		FRIENDS_AVAILABLE,

		POST_SUCCEEDED,

		LOGOUT_SUCCESS,

		NO_INTERNET,

		INVITE_SUCCEEDED
	}

	public static Facebook facebook = null;

	/**
	 * Starts at CANT_LOGIN so that the first opened session triggers the profile and friends
	 * fetch.
	 */
	public static FacebookStatus status = FacebookStatus.CANT_LOGIN;

	
	public static void init2()
	{
	}
	
	/**
	 * True on Android 2.2 (FROYO, API 8) and later.
	 */
	public static boolean isSupported()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}
	
	/**
	 * Opens a Requests dialog for the active session; recipients go unchanged into the "to"
	 * parameter.
	 */
	public static void invite(String recipients, String data, String title, String message, String buttonLabel, String puid)
	{
		final Bundle params = new Bundle();
		params.putString("to", recipients);
		params.putString("title", title);
		params.putString("message", message);
		params.putString("data", data);

		updater.post(new Runnable() {
            @Override
            public void run() {
                new WebDialog.RequestsDialogBuilder(context, Session.getActiveSession(), params)
                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                            @Override
                            public void onComplete(Bundle values, FacebookException error) {
                                // Success is reported only when a request id comes back.
                                if (error == null && values.getString("request") != null)
                                    reportFacebookEvent(FacebookEvent.INVITE_SUCCEEDED.ordinal());
                            }
                        })
                        .build().show();
            }
        });
	}
	
	/**
	 * Closes the active session and clears its cached token; status is not touched here and
	 * changes only in onSessionStateChange.
	 */
	public static void logout()
	{
		updater.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						Session.getActiveSession().closeAndClearTokenInformation();
					}
				}
		);
	}
	
	public static void resumeSession()
	{
		// Opens only a saved session, without the login UI.
		openActiveSession(false);
	}

	/**
	 * Unlike resumeSession, this may show the login UI, whose result reaches the session through
	 * onActivityResult.
	 */
	public static void authenticate()
	{
		openActiveSession(true);
	}

	/**
	 * The status callback passes each session state change to onSessionStateChange.
	 */
	static void openActiveSession(final boolean allowLoginUI)
	{
		updater.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						Session.openActiveSession(activity, allowLoginUI,
								new Session.StatusCallback()
		                {
		                	@Override
		                    public void call(Session session, SessionState state, Exception exception) {
		                		CcUtilsFacebook.onSessionStateChange(state, exception);
		                    }
		                }
		        );
					}
				}
		);
	}
	
	/**
	 * Shows a feed dialog for the active session. link, picture, actionName and actionLink must be
	 * non-null because their lengths are read, and an empty value leaves that parameter out.
	 */
	public static void postToProfile(String name, String description, String link, String picture, String actionName, String actionLink)
	{
		if (!isReleaseBuild)
			Log.d("CcUtils Facebook", "postToProfile: name: " + name + "; message: " + description + "; link: " + link + "; image: " + picture + "; appName: " + actionName + "; appLink: " + actionLink);
		final Bundle params = new Bundle();
		params.putString("name", name);
		params.putString("description", description);
		if (link.length() > 0)
			params.putString("link", link);
		if (picture.length() > 0)
			params.putString("picture", picture);
		// The actions entry is a one-element JSON array, added only when both parts are non-empty;
		// for actionName Play, it holds one object whose name is Play and whose link is
		// actionLink.
		if (actionName.length() > 0 && actionLink.length() > 0)
			params.putString("actions", "[{\"name\":\"" + actionName + "\", \"link\":\"" + actionLink + "\"}]");

		updater.post(new Runnable() {
            @Override
            public void run() {
                WebDialog feedDialog = new WebDialog.FeedDialogBuilder(context,
                        Session.getActiveSession(),
                        params)
                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                            @Override
                            public void onComplete(Bundle values, FacebookException error) {
                                if (error == null) {
                                    // When the story is posted, report the success
                                    final String postId = values.getString("post_id");
                                    // A completed dialog without a post_id reports nothing.
                                    if (postId != null) {
                                        reportFacebookEvent(FacebookEvent.POST_SUCCEEDED.ordinal());
                                    }
                                } else if (error instanceof FacebookOperationCanceledException) {
                                    // The dialog was cancelled, nothing to report
                                } else {
                                    // Any other error
									Toast.makeText(context,
											"There was an error while posting to your feed: " + error.getLocalizedMessage(),
											Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .build();
                feedDialog.show();
            }
        });
	}

	/**
	 * Null until the me request in onSessionStateChange returns a user.
	 */
	public static String getMyName()
	{
		return myName;
	}
	
	public static String getMyUID()
	{
		return myUID;
	}

	/**
	 * Set together with myUID from the me request; both stay null before the first successful
	 * login and keep their old values after later failures.
	 */
	public static String myName;

	public static String myUID;
	
	public static void onPause()
	{
	
	}

	/**
	 * Acts on an opened state only while status is CANT_LOGIN, so repeated open or token-update
	 * callbacks do not refetch. Transitional states are ignored, and any other closed or failed
	 * state reports NO_LOGIN.
	 */
	public static void onSessionStateChange(SessionState state, Exception exception)
	{
		if (state.isOpened())
		{
			switch (status)
			{
				case CANT_LOGIN:
				{
					// Set before the request runs, so an open callback arriving meanwhile falls to
					// the default case.
					status = FacebookStatus.FETCH_NOT_TRIGGERED;
					
					Request req = Request.newMeRequest(Session.getActiveSession(),
							new Request.GraphUserCallback()
							{
								@Override
								public void onCompleted(GraphUser user, Response response)
								{
									if (user != null)
									{
										myName = user.getName();
										myUID = user.getId();
										reportFacebookEvent(FacebookEvent.LOGIN_SUCCESS.ordinal());
										
										// The friends request runs from inside this callback, so
										// it starts only after myName and myUID are set; its FQL
										// query, set below, asks for the uid and name of friends
										// who also use the app.
										status = FacebookStatus.FETCHING;
										
										// second request to load the friends list
										Request req = Request.newGraphPathRequest(Session.getActiveSession(), "/fql",
												new Request.Callback()
												{
													@Override
													public void onCompleted(Response response)
													{
														GraphObject graphObject = response.getGraphObject();
														if (graphObject != null)
														{
															JSONArray results;
															try
															{
																JSONObject obj = graphObject.getInnerJSONObject();
																results = obj.getJSONArray("data");
															}
															catch (Exception e)
															{
																// A response without a data array counts as a failed
																// login, not as an empty friends list.
																status = FacebookStatus.CANT_LOGIN;
																reportFacebookEvent(FacebookEvent.NO_LOGIN.ordinal());
																return;
															}
															
															// Each row gives one addFriend call even if parsing
															// fails: a row with name Ann but no uid gives
															// addFriend("", "Ann").
															for (int i = 0; i < results.length(); ++i)
															{
																String name = "";
																String uid = "";
																try
																{
																	JSONObject obj = (JSONObject)results.get(i);
																	name = obj.getString("name");
																	uid = obj.getString("uid");
																}
																catch (JSONException e)
																{
																	e.printStackTrace();
																}
																addFriend(uid, name);
															}

															// An empty data array still reaches
															// FRIENDS_AVAILABLE, with no addFriend calls.
															status = FacebookStatus.FRIENDS_AVAILABLE;
															reportFacebookEvent(FacebookEvent.FRIENDS_AVAILABLE.ordinal());
														}
														else
														{
															status = FacebookStatus.CANT_LOGIN;
															reportFacebookEvent(FacebookEvent.NO_LOGIN.ordinal());
														}
													}
												});

										Bundle params = new Bundle();
										params.putString("q", "SELECT uid, name FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1=me()) AND is_app_user");
										req.setParameters(params);
										// Runs the friends request synchronously, blocking the
										// thread running this callback.
										Request.executeAndWait(req);
									}
									else
									{
										status = FacebookStatus.CANT_LOGIN;
										reportFacebookEvent(FacebookEvent.NO_LOGIN.ordinal());
									}
								}
							});

					// Runs the me request synchronously on the thread that delivered the session
					// callback.
					Request.executeAndWait(req);
					break;
				}

				default:
				{
					break;
				}
			}
		}
		else if (state != SessionState.OPENING && state != SessionState.OPENED_TOKEN_UPDATED && state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED)
		{
			reportFacebookEvent(FacebookEvent.NO_LOGIN.ordinal());
			status = FacebookStatus.CANT_LOGIN;
		}
	}
	
	public static void onResume()
	{

	}
	
	/**
	 * Called once per friend row, from the thread running the friends callback.
	 */
	public static native void addFriend(String uid, String name);
	
	public static native void reportFacebookEvent(int eventId);
	
	public static void onStop()
	{

	}
	
	public static void onDestroy()
	{

	}
	
	/**
	 * Forwarding each activity result lets the session finish a login started by authenticate; a
	 * null active session is skipped.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Session session = Session.getActiveSession();
        if (session != null)
            session.onActivityResult(activity, requestCode, resultCode, data);
	}
}
