// Stand-in for the services library's AppStateClient: cloud save slots kept in memory, as this device's copy
// and the server's, each with a version. A write while both agree goes to both; a slot whose server version
// differs from this device's (a test set newer server data) loads as a conflict until resolved against
// that server version. Answers come on the main looper; offline, a slot loads as stale local data.
package com.google.android.gms.appstate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.common.GooglePlayServicesClient;

public class AppStateClient extends GooglePlayServicesClient
{
	public static final int STATUS_OK = 0;
	public static final int STATUS_NETWORK_ERROR_STALE_DATA = 1;
	/** A slot nothing was ever saved to. */
	static final int STATUS_NO_DATA = 2;
	private static final int KEYS = 4;

	private static byte[][] local = new byte[KEYS][];
	private static byte[][] server = new byte[KEYS][];
	private static int[] localVersion = new int[KEYS];
	private static int[] serverVersion = new int[KEYS];

	/** Test setup: another device saved this slot, so the server holds a newer version than this device. */
	public static void setServerState(int key, byte[] data)
	{
		server[key] = data;
		serverVersion[key]++;
	}

	/** The slot as the server holds it. */
	public static byte[] serverState(int key)
	{
		return server[key];
	}

	public static class Builder extends ClientBuilder<Builder, AppStateClient>
	{
		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
		{
			super(new AppStateClient(context, callbacks, failedListener));
		}
	}

	private AppStateClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
	{
		super(context, callbacks, failedListener);
	}

	public int getMaxNumKeys()
	{
		return KEYS;
	}

	public void loadState(OnStateLoadedListener listener, int stateKey)
	{
		// Unlike the library, which throws IllegalStateException when the client is not connected,
		// no call here checks isConnected.
		answer(listener, stateKey);
	}

	public void updateState(int stateKey, byte[] data)
	{
		local[stateKey] = data;
		if (localVersion[stateKey] == serverVersion[stateKey])
		{
			server[stateKey] = data;
			localVersion[stateKey] = ++serverVersion[stateKey];
		}
	}

	public void resolveState(OnStateLoadedListener listener, int stateKey, String resolvedVersion, byte[] resolvedData)
	{
		// Only a resolution of the server's current version settles the slot.
		if (String.valueOf(serverVersion[stateKey]).equals(resolvedVersion))
		{
			local[stateKey] = resolvedData;
			server[stateKey] = resolvedData;
			localVersion[stateKey] = ++serverVersion[stateKey];
		}
		answer(listener, stateKey);
	}

	private void answer(final OnStateLoadedListener listener, final int key)
	{
		main.post(new Runnable()
		{
			public void run()
			{
				NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				if (network == null || !network.isConnected())
				{
					listener.onStateLoaded(local[key] == null ? STATUS_NO_DATA : STATUS_NETWORK_ERROR_STALE_DATA, key, local[key]);
				}
				else if (localVersion[key] != serverVersion[key])
				{
					listener.onStateConflict(key, String.valueOf(serverVersion[key]), local[key], server[key]);
				}
				else
				{
					listener.onStateLoaded(server[key] == null ? STATUS_NO_DATA : STATUS_OK, key, server[key]);
				}
			}
		});
	}
}
