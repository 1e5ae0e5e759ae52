// Stand-in for the services library's client base and its two callback interfaces, with the connection the
// games and app state clients share: connect() answers on the main looper, connected, or failed when a test
// set a failure for the next connect. disconnect() is the caller's own and is not reported to the callbacks.
package com.google.android.gms.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * In the library GooglePlayServicesClient is an interface; here it is a base class the stub
 * clients extend.
 */
public abstract class GooglePlayServicesClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);

		/**
		 * Nothing here ever calls onDisconnected, which the library calls when the service
		 * connection drops.
		 */
		void onDisconnected();
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	/** What both clients' builders share: the client, made at once; the scopes only matter to a real sign-in. */
	public static class ClientBuilder<B, C>
	{
		private final C client;

		protected ClientBuilder(C client)
		{
			this.client = client;
		}

		@SuppressWarnings("unchecked")
		public B setScopes(String... scopes)
		{
			return (B) this;
		}

		public C create()
		{
			// Every create() returns the one client made with the builder, where the library
			// builds a new client each time.
			return client;
		}
	}

	private static ConnectionResult nextFailure = null;

	/** Test setup: the next connect() of either client fails with this code, with a resolution or not. */
	public static void failNextConnect(int errorCode, boolean resolvable)
	{
		nextFailure = new ConnectionResult(errorCode, resolvable ? new Intent("resolve.connection") : null);
	}

	protected final Context context;
	protected final Handler main = new Handler(Looper.getMainLooper());
	private final ConnectionCallbacks callbacks;
	private final OnConnectionFailedListener failedListener;
	private boolean connecting = false;
	private boolean connected = false;

	protected GooglePlayServicesClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
	{
		this.context = context;
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	public void connect()
	{
		if (connecting || connected)
		{
			return;
		}
		connecting = true;
		main.post(new Runnable()
		{
			public void run()
			{
				// A disconnect() before this runs cancels the attempt.
				if (!connecting)
				{
					return;
				}
				connecting = false;
				ConnectionResult failure = nextFailure;
				nextFailure = null;
				if (failure != null)
				{
					failedListener.onConnectionFailed(failure);
				}
				else
				{
					connected = true;
					callbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect()
	{
		connecting = false;
		connected = false;
	}

	public void reconnect()
	{
		disconnect();
		connect();
	}

	public boolean isConnected()
	{
		return connected;
	}
}
