/*
 * Wraps the Google Play games client and app-state client in static calls for a native layer. It
 * covers sign-in, achievements, leaderboards, cloud save keys and a small string store kept in a
 * private file. Sign-in runs from beginSignIn to startConnections. Each onConnected callback
 * raises currentlyConnectedClient and connects the next client, and once both are up,
 * succeedSignIn reports an empty result to onLoginResult. A failed connection is kept in
 * connectionResult and resolved through startResolutionForResult, which returns through
 * onActivityResult. setup, reached from init2, must run before any method that uses a client
 * without a null check, and all state is shared static fields.
 */
package com.pelrevex.CcUtils.GooglePlayServices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;

import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.appstate.OnStateLoadedListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.OnSignOutCompleteListener;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;
import com.pelrevex.CcUtils.CcUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class CcUtilsGooglePlayServices extends CcUtils
{
	
	/*=====================================================================*
	*				STATIC VARIABLES										*
	*=====================================================================*/
	
	public static final String TAG = "CcUtils Google Play Services";
	/**
	 * These request codes go only to the error dialog, achievements and leaderboards screens;
	 * onActivityResult reacts only to RC_RESOLVE.
	 */
	public static int GOOGLEPLAY_SERVICES_REQUEST_CODE = 2048;
	public static int GOOGLEPLAY_SERVICES_ACHIEVEMENTS_REQUEST_CODE = 2049;
	public static int GOOGLEPLAY_SERVICES_LEADERBOARDS_REQUEST_CODE = 2050;
	/**
	 * init2 clears this when Play Services is missing, needs an update or is disabled. After that
	 * every guarded call returns early, and beginSignIn reports an empty result at once.
	 */
	public static boolean enabled = true;
	/**
	 * Single listener instances shared by both clients, so every callback lands in the same static
	 * methods.
	 */
	public static CcUtilsStateListener stateListener = new CcUtilsStateListener();  
	public static CcUtilsGooglePlayServicesListener servicesListener = new CcUtilsGooglePlayServicesListener();
	/**
	 * Index of the client to connect next: 0 is the games client, 1 is the app-state client, and 2
	 * or more means both are connected. killConnections and beginSignIn reset it to 0.
	 */
	public static int currentlyConnectedClient = 0;
	
	
	/**
	 * Along with cloudEnabled, decides sign-out: disabling one feature signs out only when the
	 * other is also off.
	 */
	public static boolean gameCenterEnabled = false;
	public static boolean cloudEnabled = false;
	
	/**
	 * Set when beginSignIn finds a client still connected; onSignOutComplete replays the sign-in
	 * and clears it.
	 */
	public static boolean hasPendingSignIn = false;
	
	/**
	 * Google Play Services requires an internet connection, so set this to true
	 * if there was no internet connection, and connect to auth 
	 * when internet is available.
	 */
	public static boolean waitingForInternetConnection = false;
	
	/**
	 * A TreeMap keeps keys sorted, which setUserDefaults relies on when it writes keys and values
	 * from two parallel arrays.
	 */
	public static TreeMap<String, String> userDefaultsMap = new TreeMap<String,String>();
	
	
	/*=====================================================================*
	*								GOOGLE SDK								*
	*=====================================================================*/
	
	public static String[] scopes;
	
	// resolve result
    static final int RC_RESOLVE = 9001;

    // Request code we use when invoking other Activities to complete the
    // sign-in flow.
    static final int RC_UNUSED = 9002;
    
    /**
     * Null until setup builds them.
     */
    public static GamesClient gamesClient = null;
    public static AppStateClient appStateClient = null;

    
	/*=====================================================================*
	*				STATIC FUNCTIONS										*
	*=====================================================================*/
	public static void setup()
	{
		if(!isReleaseBuild)
		{
			Log.d(TAG, "Initing Games & AppState");
		}
    	Vector<String> scopesVector = new Vector<String>();
    	scopesVector.add("https://www.googleapis.com/auth/games");
    	scopesVector.add("https://www.googleapis.com/auth/appstate");
    	scopes = new String[scopesVector.size()];
    	scopesVector.copyInto(scopes);
    	// Both clients use servicesListener for connection and failure callbacks, so connection
    	// order is driven only by currentlyConnectedClient.
    	gamesClient = new GamesClient.Builder(context, servicesListener, servicesListener).setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL).setScopes(scopes).create();
    	appStateClient = new AppStateClient.Builder(context, servicesListener, servicesListener).setScopes(scopes).create();
	}
	
    /**
     * Joins scopes into one token string, for example "x" then "y" on an empty builder gives
     * "oauth2:x y"; only the first call adds the prefix.
     */
    public static void addToScope(StringBuilder scopeStringBuilder, String scope) {
        if (scopeStringBuilder.length() == 0) {
            scopeStringBuilder.append("oauth2:");
        } else {
            scopeStringBuilder.append(" ");
        }
        scopeStringBuilder.append(scope);
    }
    
	public static void startConnections()
	{
		connectNextClient();
	}
	
	/**
	 * Called once to start and again from onConnected after each increment, so the counter runs 0
	 * (games), 1 (app state), 2 (succeedSignIn). Sign-in succeeds only after both clients connect,
	 * one after another.
	 */
	public static void connectNextClient()
	{
		if(currentlyConnectedClient > 1)
		{
			succeedSignIn();
		}
		else
		{
			connectCurrentClient();
		}
	}
	
	public static void connectCurrentClient()
	{
		// Values above 1 do nothing here; connectNextClient handles them.
		if(currentlyConnectedClient == 0)
		{
			if(!isReleaseBuild)
			{
				Log.d(TAG, "Connecting Games Client");
			}
			gamesClient.connect();
		}
		else if(currentlyConnectedClient == 1)
		{
			if(!isReleaseBuild)
			{
				Log.d(TAG, "Connecting AppState Client");
			}
			appStateClient.connect();
		}
	}
	
	/**
	 * Resetting the index makes the next startConnections begin again with the games client.
	 */
	public static void killConnections()
	{
		if(!isReleaseBuild)
		{
			Log.d(TAG, "Killing Connections");
		}
		if(gamesClient != null)
			gamesClient.disconnect();
		if(appStateClient != null)
			appStateClient.disconnect();
		currentlyConnectedClient = 0;
	}
	
	/**
	 * Unlike killConnections, this leaves currentlyConnectedClient unchanged.
	 */
	public static void reconnectClients()
	{
		if(!isReleaseBuild)
		{
			Log.d(TAG, "Reconnecting");
		}
		if(gamesClient != null)
			gamesClient.reconnect();
		if(appStateClient != null)
			appStateClient.reconnect();
	}
	
	
	public static void init2()
	{
		boolean err = false;

		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (errorCode != ConnectionResult.SUCCESS) {
			Log.d(TAG, "Connection Error: " + errorCode);
		}
		// Only these three codes disable the class; any other non-success code is logged and setup
		// still runs.
		if (errorCode == ConnectionResult.SERVICE_MISSING
				|| errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| errorCode == ConnectionResult.SERVICE_DISABLED) {
			err = true;
		}
		if(err)
		{
			// get error dialog
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode,activity,GOOGLEPLAY_SERVICES_REQUEST_CODE);
			errorDialog.show();

			enabled = false;
		}
		else
		{
			// The format is an int count followed by that many key and value pairs in modified
			// UTF-8, as setUserDefaults writes them. On a missing or truncated file the exception
			// is swallowed, and pairs read before the failure stay in the map.
			File f = new File(activity.getFilesDir().getAbsolutePath()+"/gpsprefs.dat");
			try(FileInputStream fis = new FileInputStream(f); DataInputStream dis = new DataInputStream(fis))
			{
				int count = dis.readInt();
				for(int i = 0; i < count; i++)
				{
					String key = dis.readUTF();
					String value = dis.readUTF();
					userDefaultsMap.put(key, value);
				}
			}
			catch(Exception e)
			{
				
			}
			setup();
			
			// poll once a second for a network connection while a sign in is waiting for it
			updater.post(new Runnable()
			{
				// Runs under the activity lock. Removing this runnable before reposting it keeps
				// only one pending copy, and a waiting sign-in starts on the first tick that finds
				// a network.
				public void run()
				{
					synchronized(activity)
					{
						if(waitingForInternetConnection)
						{
							if(hasNetworkConnection())
							{
								waitingForInternetConnection = false;
								beginSignIn();
							}
						}
						
						updater.removeCallbacks(this);
						updater.postDelayed(this, 1000);
					}
				}
			});
		}
		
	}

	
	/**
	 * Without a network, the sign-in is deferred by a flag that the one-second poll set up in
	 * init2 picks up.
	 */
	public static synchronized void enableGameKit()
	{
		gameCenterEnabled = true;
		
		//ask to be signed in if not enabled
		if(!signedIn)
		{
			if(!hasNetworkConnection())
			{
				waitingForInternetConnection = true;
			}
			else
			{
				beginSignIn();
			}
		}
	}
	
	
	/**
	 * Only clears the flag when the client is not signed in; an existing sign-in is kept while
	 * cloud stays enabled.
	 */
	public static synchronized void disableGameKit()
	{
		gameCenterEnabled = false;
		
		//sign out of services if no services are enabled
		if(!cloudEnabled && signedIn)
		{
			signOut();
		}
	}

	public static synchronized void enableCloud()
	{
		cloudEnabled = true;
		
		//ask to be signed in if not enabled
		if(!signedIn)
		{
			if(!hasNetworkConnection())
			{
				waitingForInternetConnection = true;
			}
			else
			{
				beginSignIn();
			}
		}
	}
	
	
	public static synchronized void disableCloud()
	{
		cloudEnabled = false;
		
		//sign out of services if no services are enabled
		if(!gameCenterEnabled && signedIn)
		{
			signOut();
		}
	}
	

	/**
	 * The same four-part guard as the other games calls: enabled, games client connected, feature
	 * on and signed in.
	 */
	public static synchronized void displayAchievements()
	{
		if(!enabled || !gamesClient.isConnected() || !gameCenterEnabled || !signedIn)
		{	
			return;
		}
		
		activity.startActivityForResult(gamesClient.getAchievementsIntent(), GOOGLEPLAY_SERVICES_ACHIEVEMENTS_REQUEST_CODE);
	}

	//! Reports the current achievement for the given name
	public static synchronized void reportAchievementProgress(final String name, final float percent)
	{
		if(!enabled || !gamesClient.isConnected() || !gameCenterEnabled || !signedIn)
		{	
			return;
		}
		if(!isReleaseBuild)
		{
			Log.d(TAG, "reporting achievement progress for name: '" + name + "' and percent: " + percent);
		}
		// The guard is checked only at call time. The achievement list then loads asynchronously,
		// and the lookup happens in the callback.
		updater.post(new Runnable()
		{
			public void run()
			{
				gamesClient.loadAchievements(new OnAchievementsLoadedListener()
				{
					@Override
					public void onAchievementsLoaded(int statusCode, AchievementBuffer buffer)
					{
						if(statusCode == GamesClient.STATUS_OK)
						{
							for(int i = 0; i < buffer.getCount(); i++)
							{
								Achievement achievement = buffer.get(i);
								// Matched by achievement id against name; the loop stops at the
								// first match.
								if(achievement.getAchievementId().equals(name))
								{
									if(achievement.getType() == Achievement.TYPE_INCREMENTAL)
									{
										// Scales the total steps by percent (0 to 100) and increments
										// only by the difference from the current steps. For example,
										// 20 total steps, percent 50 and 4 current steps give
										// newSteps 10 and an increment of 6. The cast truncates
										// toward zero.
										int newSteps = (int)(achievement.getTotalSteps()*percent/100.0f);
										if(!isReleaseBuild)
										{
											Log.d(TAG, "Increasing step for achievement '" + name + "' from '" + achievement.getCurrentSteps() + "' to '" + newSteps + "'");
										}
										gamesClient.incrementAchievement(name, newSteps-achievement.getCurrentSteps());
									}
									else
									{
										// A standard achievement unlocks only at exactly 100.0;
										// any lower percent leaves it untouched.
										if(percent == 100.0f)
										{
											if(!isReleaseBuild)
											{
												Log.d(TAG, "Unlocking achievement '" + name + "'");
											}
											gamesClient.unlockAchievement(name);
										}
									}
									break;
								}
							}
						}
						// The buffer is closed on every status, including failed loads where it
						// was not read.
						buffer.close();
					}
				});
			}
		});
	}

	public static synchronized void displayLeaderboard(String name)
	{
		if(!enabled || !gamesClient.isConnected() || !gameCenterEnabled || !signedIn)
		{	
			return;
		}
		activity.startActivityForResult(gamesClient.getLeaderboardIntent(name), GOOGLEPLAY_SERVICES_LEADERBOARDS_REQUEST_CODE);
	}

	public static synchronized void submitScore(String cat, int score)
	{
		if(!enabled || !gamesClient.isConnected() || !gameCenterEnabled || !signedIn)
		{	
			return;
		}
		gamesClient.submitScore(cat, score);
	}
	
	/**
	 * Native callback: an empty string means success, and any other string is the error message.
	 */
	public static native void onLoginResult(String error);
	
	/**
	 * A missing key returns "" rather than null.
	 */
	public static synchronized String getUserDefaults(String var)
	{
		String toReturn = userDefaultsMap.get(var);
		if(toReturn == null)
		{
			toReturn = "";
		}
		return toReturn;
		
	}
	
	/**
	 * Rewrites the whole map on every call. If any write fails, the file is deleted, so the next
	 * init2 starts empty while the in-memory map keeps the value.
	 */
	public static synchronized void setUserDefaults(String var, String data)
	{
		userDefaultsMap.put(var, data);
		//write to disk if can ASAP
		
		try(FileOutputStream fos = context.openFileOutput("gpsprefs.dat", Context.MODE_PRIVATE); DataOutputStream dos = new DataOutputStream(fos))
		{
			dos.writeInt(userDefaultsMap.size());
			
			Object[] keys = userDefaultsMap.keySet().toArray();
			Object[] values = userDefaultsMap.values().toArray();
			int len = userDefaultsMap.size();
			// keySet() and values() of a TreeMap iterate in the same sorted key order, so keys[i]
			// always pairs with values[i].
			for(int i = 0; i < len; i++)
			{
				dos.writeUTF((String)keys[i]);
				dos.writeUTF((String)values[i]);
			}
		}
		catch(Exception e)
		{
			//delete the file 
			context.deleteFile("gpsprefs.dat");
		}
		
	}
	
	/**
	 * Has the native side clear its copy, then pushes every entry in sorted key order.
	 */
	public static synchronized void dumpUserDefaults()
	{
		clearUserDefaults();
		for(Map.Entry<String,String> e: userDefaultsMap.entrySet())
		{
			userDefaultsData(e.getKey(),e.getValue());
		}
	}
	
	public static synchronized void setUserDecision(String decision)
	{
		setUserDefaults("UserDecision",decision);
	}
	
	/**
	 * Three outcomes: disabled reports success at once, a connected client defers the sign-in
	 * until sign-out completes, and otherwise the work is posted to updater.
	 */
	public static synchronized void beginSignIn()
	{
		if (!enabled) {
			onLoginResult("");
		} else if ((gamesClient != null && gamesClient.isConnected()) || (appStateClient != null && appStateClient.isConnected())) {
			hasPendingSignIn = true;
			return;
		} else {
		    updater.post(new Runnable()
		    {
				public void run() {
					if (signedIn) {
						onLoginResult("Already signed in");
					} else {
						// Setting autoSignIn lets onStart restart connections on later starts.
						autoSignIn = true;
						currentlyConnectedClient = 0;
						// check if the device has Google Play Services
						int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
						if (result != ConnectionResult.SUCCESS) {
							Dialog err = CcUtilsGooglePlayServices.getErrorDialog(result);
							err.show();
							onLoginResult("Google Play Services not available!");
						} else {
							// get ready for signing in
							userInitiatedSignIn = true;
							
							// if there's already a connection result,
							// save time by performing the action we want
							// immediately
							if (connectionResult != null) {
								resolveConnectionResult();
							} else {
								startConnections();
							}
						}
					}
				}
			});
		}
	}
	
    /**
     * Attempts to resolve a connection failure. This will usually be called when
     * the user clicks the sign-in button, so that we can display UI to guide them
     * through the process.
     */
    public static void resolveConnectionResult() {
    	// Needs a non-null connectionResult; both callers, beginSignIn and onConnectionFailed,
    	// check or set it first.
    	if(connectionResult.hasResolution())
		{
    		
			// Try to return to the game. The best way to do that is to startResolutionForResult().
			try
			{
				// Keeps onStart from starting connections while the resolution activity is in
				// front; onActivityResult clears it.
				expectingActivityResult = true;
				connectionResult.startResolutionForResult(activity, RC_RESOLVE);
			}
			catch (IntentSender.SendIntentException e)
			{
				// Retries the client at the current index without resetting the counter.
				connectCurrentClient();
			}
		}
		else
		{
			giveUp();
		}
    }
    
    /**
     * Clearing autoSignIn stops onStart from retrying. The user sees an error dialog, and native
     * code gets the failure message.
     */
    public static void giveUp() {
    	signInError = true;
    	autoSignIn = false;
    	if (connectionResult != null) {
    		Log.e(TAG, "Giving up with error code " + connectionResult.toString() + " (code " + connectionResult.getErrorCode() + ")");
    		getErrorDialog(connectionResult.getErrorCode()).show();
    		onLoginResult("Failed to sign in due to error: " + connectionResult.toString() + " (code " + connectionResult.getErrorCode() + ")");
    	} else {
    		Log.e("GameHelper", "giveUp() called with no mConnectionResult");
    		onLoginResult("Failed to sign in");
    	}
    }
    
    /**
     * Play Services can return null for codes it has no dialog for. The generic fallback lets
     * callers call show() without a check.
     */
    public static Dialog getErrorDialog(int errorCode) {
    	Dialog dlg = GooglePlayServicesUtil.getErrorDialog(errorCode,activity,RC_UNUSED,null);
    	
    	if(dlg == null)
    	{
	        dlg = new AlertDialog.Builder(context).setMessage("Unknown Error").setNeutralButton(android.R.string.ok, null).create();
    	}
    	
    	return dlg;
    }
    
    /**
     * Reached only from connectNextClient once both clients have connected.
     */
    public static void succeedSignIn() {
    	if(!isReleaseBuild)
    	{
    		Log.d(TAG,"Succeeded signing in");
    	}
    	signedIn = true;
    	signInError = false;
    	autoSignIn = true;
    	userInitiatedSignIn = false;
    	
    	onLoginResult("");
    }
	
	
	/**
	 * State is cleared inside the posted runnable. The games sign-out result arrives in
	 * onSignOutComplete, while killConnections disconnects both clients and resets the index.
	 */
	public static synchronized void signOut()
	{
		if(!enabled || !signedIn)
		{	
			return;
		}
		
		updater.post(new Runnable()
		{
			public void run() {
				
	    		if (!isReleaseBuild) {
	    			Log.d(TAG, "Signing out");
	    		}
	    		
	    		connectionResult = null;
	    		autoSignIn = false;
	    		signedIn = false;
	    		signInError = false;
	    		
				if (gamesClient != null && gamesClient.isConnected()) {
					gamesClient.signOut(servicesListener);
				}
				killConnections();
	    	}
		});
	}
	
	/**
	 * One flag per app-state key, set once that key's load or conflict has been handled;
	 * synchronize allocates it.
	 */
	public static boolean[] synchronizedKeys;
	public static synchronized void synchronize()
	{
		// When not ready, reports completion at once so the native side never waits.
		if(!enabled || !gamesClient.isConnected() || !appStateClient.isConnected() || !signedIn)
		{	
			onSynchronizeComplete();
			return;
		}
		
		// One loadState per key from 0 to getMaxNumKeys minus 1. Each result comes back through
		// stateListener to the static callbacks, which mark the key.
		synchronizedKeys = new boolean[appStateClient.getMaxNumKeys()];
		for(int i = 0; i < appStateClient.getMaxNumKeys(); i++)
		{
			synchronizedKeys[i] = false;
		}
		
		for(int i = 0; i < appStateClient.getMaxNumKeys(); i++)
		{
			appStateClient.loadState(stateListener, i);
		}
	}
	
	
	public static synchronized boolean isSignedIn()
	{
		if (!isReleaseBuild) {
			Log.d(TAG, "Signed in: " + signedIn);
		}
		return signedIn;
	}
	
	public static synchronized boolean isEnabled()
	{
		return enabled;
	}

	public static synchronized void saveData(int key, byte data[])
	{
		if(!enabled || !gamesClient.isConnected() || !appStateClient.isConnected() || !signedIn)
		{	
			return;
		}

		appStateClient.updateState(key, data);
	}
	
	public static native void onStateLoaded(int stateKey, byte[] data);

	public static native byte[] onStateConflict(int stateKey, byte[] localData, byte[] serverData);
	
	/**
	 * Marks the key before anything else. Completion fires when no false flag remains, so with
	 * four keys, whichever callback arrives last triggers onSynchronizeComplete.
	 */
	public static synchronized void onStateLoaded(int statusCode, int stateKey, byte[] data)
	{
		synchronizedKeys[stateKey] = true;
		Log.d(TAG, "StatedLoaded for key '" + stateKey + "'");
		if(!enabled || !gamesClient.isConnected() || !appStateClient.isConnected() || !signedIn)
		{	
			boolean found = false;
			for(int i = 0; i < synchronizedKeys.length; i++)
			{
				if(synchronizedKeys[i] == false)
				{
					found = true;
					break;
				}
			}
			if(!found)
			{
				Log.d(TAG, "Performing SynchronizeComplete!");
				onSynchronizeComplete();
			}
			return;
		}
		else
		{
			
			// Other statuses still mark the key but pass no data to the native side.
			if(statusCode == AppStateClient.STATUS_OK || statusCode == AppStateClient.STATUS_NETWORK_ERROR_STALE_DATA)
			{
				onStateLoaded(stateKey, data);
			}
			
			boolean found = false;
			for(int i = 0; i < synchronizedKeys.length; i++)
			{
				if(synchronizedKeys[i] == false)
				{
					found = true;
					break;
				}
			}
			if(!found)
			{
				onSynchronizeComplete();
			}
		}
	}
	
	public static synchronized void onStateConflict(int stateKey, String ver, byte[] localData, byte[] serverData) {
		//print the key
		Log.d(TAG, "StatedConflict for key '" + stateKey + "'");
		if(!enabled || !gamesClient.isConnected() || !appStateClient.isConnected() || !signedIn)
		{	
			// In this branch no resolveState follows, so the key is marked here to let completion
			// happen.
			synchronizedKeys[stateKey] = true;
			boolean found = false;
			for(int i = 0; i < synchronizedKeys.length; i++)
			{
				if(synchronizedKeys[i] == false)
				{
					found = true;
					break;
				}
			}
			if(!found)
			{
				Log.d(TAG, "Performing SynchronizeComplete!");
				onSynchronizeComplete();
			}
			return;
		}
		else
		{
			// The native side picks the merged bytes. resolveState sends them with the server
			// version ver, and its result comes back through stateListener, which marks the key.
			byte[] newData = onStateConflict(stateKey,  localData, serverData);
			appStateClient.resolveState(stateListener, stateKey, ver, newData);
			
			boolean found = false;
			for(int i = 0; i < synchronizedKeys.length; i++)
			{
				if(synchronizedKeys[i] == false)
				{
					found = true;
					break;
				}
			}
			if(!found)
			{
				onSynchronizeComplete();
			}
		}
	}
	
	public static native void onSynchronizeComplete();
	
	
	public static native void clearUserDefaults();
	
	public static native void userDefaultsData(String key, String data);
	
	/*=====================================================================*
	*				NON JNI THINGS											*
	*=====================================================================*/
	
    public static boolean signInError = false;
    public static boolean expectingActivityResult = false;
    public static boolean signedIn = false;
    
    public static boolean autoSignIn = false;
    public static boolean userInitiatedSignIn = false;
    public static ConnectionResult connectionResult = null;
	
	/**
	 * Forwards both app-state callbacks to the static handlers above.
	 */
	static class CcUtilsStateListener implements OnStateLoadedListener
	{

		@Override
		public void onStateConflict(int stateKey, String ver, byte[] localData,
				byte[] serverData)
		{
			CcUtilsGooglePlayServices.onStateConflict(stateKey, ver, localData,
					serverData);
		}

		@Override
		public void onStateLoaded(int statusCode, int stateKey, byte[] data)
		{
			CcUtilsGooglePlayServices.onStateLoaded(statusCode, stateKey, data);
		}
		
	}
	
	/**
	 * Handles connection, failure and sign-out callbacks for both clients.
	 */
	static class CcUtilsGooglePlayServicesListener implements GooglePlayServicesClient.ConnectionCallbacks,
			GooglePlayServicesClient.OnConnectionFailedListener,
			OnSignOutCompleteListener {
		
		@Override
		public void onConnected(Bundle connectionHint) {
			// Incrementing before connectNextClient moves each connected client on to the next
			// one.
			currentlyConnectedClient++;
			if (!isReleaseBuild) {
				Log.d(TAG, "Connecting client " + currentlyConnectedClient);
			}
			connectNextClient();
		}
		
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			// Kept even when the user did not start sign-in, so a later beginSignIn can resolve it
			// without reconnecting first.
			connectionResult = result;
			Log.e(TAG, "Connection failed with result " + connectionResult.toString());
			if (userInitiatedSignIn) {
				resolveConnectionResult();
    		}
		}
		
		@Override
		public void onDisconnected() {
			if (!isReleaseBuild) {
				Log.d(TAG, "Disconnected");
			}
			// Any disconnect of either client clears the whole sign-in state.
			connectionResult = null;
    		autoSignIn = false;
    		signedIn = false;
    		signInError = false;
		}

		@Override
		public void onSignOutComplete() {
			if (!isReleaseBuild) {
				Log.d(TAG, "Signout complete");
			}
			
			if(gamesClient.isConnected())
			{
				gamesClient.disconnect();
			}
			
			// Replays a sign-in deferred by beginSignIn, then clears the request.
			if(hasPendingSignIn)
			{
				beginSignIn();
			}
			hasPendingSignIn = false;
	        
		}
	}
	
    public static void onStart() {
        // Restarts connections after an earlier sign-in, unless a resolution activity result is
        // still pending.
        if (!expectingActivityResult && autoSignIn) {
        	if (!isReleaseBuild) {
    			Log.d(TAG, "Not expecting an activity result and auto signing in, starting connections");
    		}
        	startConnections();
        }
    }

    public static void onPause() {
    }
    
    
    public static void onResume() {
    	
    }
    
    /**
     * Leaves autoSignIn set, so the next onStart reconnects both clients.
     */
    public static void onStop() {
        if (!isReleaseBuild) {
			Log.d(TAG, "Stopping all clients due to @onStop");
		}
        killConnections();
    	
    	signedIn = false;
        signInError = false;
    }
    
    public static void onDestroy() {
    	
    }
    
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_RESOLVE) {
			expectingActivityResult = false;
			if (!isReleaseBuild) {
				Log.d(TAG, "Got activity result with resultCode " + resultCode);
			}
			// RESULT_OK resumes with the client at the current index; any other result gives up.
			if (resultCode == Activity.RESULT_OK) {
				connectCurrentClient();
			} else {
				giveUp();
			}
		}
    }

}
